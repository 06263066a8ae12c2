/*
 * Implements Logger by sending each level to the matching android.util.Log call with the same tag
 * and message. flush has nothing to do, because nothing is buffered here.
 */
package com.syvovio.logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void flush() {
    }
}
