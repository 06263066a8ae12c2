/*
 * A tag-and-message logging contract with levels from verbose to error, plus flush.
 */
package com.syvovio.logging;

public interface Logger {

    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void flush();
}
