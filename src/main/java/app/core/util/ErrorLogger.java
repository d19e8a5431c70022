/*
 * Writes errors and debug lines to the Android log under one tag; logError includes the stack
 * trace and prints a null message as null.
 */
package app.core.util;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "actson";

    private ErrorLogger() {
    }

    public static void logError(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
