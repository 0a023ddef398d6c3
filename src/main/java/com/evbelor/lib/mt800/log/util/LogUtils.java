package com.evbelor.lib.mt800.log.util;

import android.util.Log;

import com.evbelor.lib.mt800.log.ILog;

/**
 * The library's log: to the logger set by init, else to Android's log.
 */
public class LogUtils {
    private static ILog logger;

    public static void setLogger(ILog log) {
        logger = log;
    }

    public static void log(String tag, String message) {
        if (logger != null) {
            logger.log(tag, message);
        } else {
            Log.d(tag, message);
        }
    }
}
