/*
 * Sends every SDK message to android.util.Log: log at info level, debug at debug level and error
 * at error level. The varargs form formats with String.format first.
 */
package com.galtenor.lbsdk.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
