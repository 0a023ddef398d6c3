package com.evbelor.lib.mt800.log;

/**
 * Where the library's log goes.
 */
public interface ILog {
    void log(String tag, String message);
}
