package com.fendario.print.Utils;

import android.util.Log;

/**
 * The printer library's log. Its debug messages are off: isSetLog() is false.
 */
public class LogUtils {
    private static final String TAG = "DSPrint";

    public static boolean isSetLog() {
        return false;
    }

    /** Logs the message when enabled is true. */
    public static void SetDsLog(String message, boolean enabled) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
