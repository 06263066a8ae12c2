/*
 * Static logging front end that turns a tag or source object, a message and an optional throwable
 * into one text entry. It writes that entry to a fixed default logger and then to each logger in
 * the registry map. Object-based overloads derive the tag from the caller's simple class name, and
 * throwable overloads append the stack trace to the message. Error entries that carry a throwable
 * are also passed to StatsHelper.reportError with the application instance. release() flushes the
 * same set of loggers.
 */
package com.syvovio.common;

import android.text.TextUtils;
import android.util.Log;

import com.syvovio.CHApplication;
import com.syvovio.channel.StatsHelper;
import com.syvovio.logging.AndroidLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Logger {

    /**
     * Extra loggers, written after the default one in HashMap iteration order, which has no fixed
     * sequence; null values are skipped by both writeLog and release.
     */
    private static HashMap<String, com.syvovio.logging.Logger> loggers = new HashMap<String, com.syvovio.logging.Logger>();

    private static final com.syvovio.logging.Logger defaultLogger = new AndroidLogger();

    public static void logDebug(Object object, String msg) {
        writeLog(Log.DEBUG, object, msg);
    }

    public static void logError(Object object, String msg) {
        writeLog(Log.ERROR, object, msg);
    }

    public static void logInfo(Object object, String msg) {
        writeLog(Log.INFO, object, msg);
    }

    public static void logWarn(Object object, String msg) {
        writeLog(Log.WARN, object, msg);
    }

    /**
     * Throwable-only variants route through the tag overloads, so an object-based error ends in
     * logError(String, String, Throwable) and shares its stats report.
     */
    public static void logError(Object object, Throwable error) {
        logError(tagOf(object), error);
    }

    public static void logWarn(Object object, Throwable error) {
        logWarn(tagOf(object), error);
    }

    public static void logException(Object object, Throwable error) {
        logError(object, error);
    }

    public static void error(Object object, Throwable error) {
        logError(object, error);
    }

    public static void logErrorMessage(Object object, String msg) {
        logError(object, msg);
    }

    public static void logMessage(Object object, String msg) {
        logInfo(object, msg);
    }


    public static void logDebug(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg);
    }

    public static void logError(String tag, String msg) {
        writeLog(Log.ERROR, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        writeLog(Log.INFO, tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        writeLog(Log.VERBOSE, tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        writeLog(Log.WARN, tag, msg);
    }

    /**
     * A null message becomes "" in writeLog, so the entry holds only the stack trace.
     */
    public static void logError(String tag, Throwable error) {
        logError(tag, (String) null, error);
    }

    public static void logWarn(String tag, Throwable error) {
        logWarn(tag, (String) null, error);
    }

    /**
     * Only this overload reports to StatsHelper; message-only logError calls and every warning are
     * written to the loggers but not reported.
     */
    public static void logError(String tag, String msg, Throwable error) {
        writeLog(Log.ERROR, tag, msg, error);
        StatsHelper.reportError(CHApplication.getInstance(), tag, msg, error);
    }

    public static void logWarn(String tag, String msg, Throwable error) {
        writeLog(Log.WARN, tag, msg, error);
    }

    private static String stackTraceToString(Throwable error) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        error.printStackTrace(printer);
        String errorMsg = writer.toString();
        return errorMsg;
    }

    /**
     * Example: an instance of com.example.ui.MainActivity gives "MainActivity"; a nested class
     * keeps its "Outer$Inner" form because only text up to the last dot is cut. A null object
     * gives null, which writeLog later replaces with "UNKNOWN".
     */
    private static String tagOf(Object object) {
        if (object == null) {
            return null;
        } else {
            String tagName = object.getClass().getName();
            int i = tagName.lastIndexOf('.');
            if (i != -1) {
                tagName = tagName.substring(i + 1);
            }
            return tagName;
        }
    }

    private static void writeLog(int logLevel, Object source, String msg) {
        writeLog(logLevel, tagOf(source), msg, null);
    }

    private static void writeLog(int logLevel, String tagName, String msg) {
        writeLog(logLevel, tagName, msg, null);
    }

    /**
     * Example: tag null, message "load failed" and an exception become tag "UNKNOWN" and "load
     * failed\n" followed by the trace; with an empty or null message the entry is the trace alone.
     */
    private static void writeLog(int logLevel, String tagName, String msg, Throwable error) {
        if (null == tagName) {
            tagName = "UNKNOWN";
        }
        if (msg == null) {
            msg = "";
        }
        if (error != null) {
            if (!TextUtils.isEmpty(msg)) {
                msg = msg + "\n" + stackTraceToString(error);
            } else {
                msg = stackTraceToString(error);
            }
        }

        writeToLogger(defaultLogger, logLevel, tagName, msg);
        Iterator<com.syvovio.logging.Logger> itr = loggers.values().iterator();
        while (itr.hasNext()) {
            com.syvovio.logging.Logger logger = itr.next();
            if (logger != null) {
                writeToLogger(logger, logLevel, tagName, msg);
            }
        }
    }

    /**
     * A level other than these five, such as Log.ASSERT, matches no case and the entry is dropped
     * without error.
     */
    private static void writeToLogger(com.syvovio.logging.Logger logger, int logLevel, String tagName, String msg) {
        switch (logLevel) {
            case Log.VERBOSE:
                logger.verbose(tagName, msg);
                break;
            case Log.DEBUG:
                logger.debug(tagName, msg);
                break;
            case Log.ERROR:
                logger.error(tagName, msg);
                break;
            case Log.INFO:
                logger.info(tagName, msg);
                break;
            case Log.WARN:
                logger.warn(tagName, msg);
                break;
        }
    }

    /**
     * Flushes but does not clear the registry, so logging keeps working after this call.
     */
    public static void release() {
        defaultLogger.flush();
        Iterator<com.syvovio.logging.Logger> itr = loggers.values().iterator();
        while (itr.hasNext()) {
            com.syvovio.logging.Logger logger = itr.next();
            if (logger != null) {
                logger.flush();
            }
        }
    }

}
