/*
 * Sends errors with their stack traces, and debug text, to the Android log under one fixed tag.
 */
package app.core.util;

import android.util.Log;

/**
 * Writes errors and debug lines to the Android log under one tag.
 */
public final class ErrorLogger {
    private static final String TAG = "RugbyLeagueNews";

    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        // An exception without a message is logged with the text "null", but still with its stack
        // trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(Throwable e) {
        // Produces the same output as log.
        log(e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
