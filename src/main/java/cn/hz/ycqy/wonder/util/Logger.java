/*
 * debugMessage always uses the one fixed tag, while the other methods pass the caller's tag
 * straight through at the matching log level.
 */
package cn.hz.ycqy.wonder.util;

import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class Logger {
    private static final String TAG = "Wonder";

    public static void debugMessage(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
