package com.evbelor.lib.mt800.log.util;

/**
 * The USB link's name for the library's log.
 */
public class LogUtil {
    public static void log(String tag, String message) {
        LogUtils.log(tag, message);
    }
}
