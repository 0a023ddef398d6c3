package com.evbelor.lib.mt800.listener;

/**
 * Told the printer's name.
 */
public interface NameListener {
    void onName(String name);
}
