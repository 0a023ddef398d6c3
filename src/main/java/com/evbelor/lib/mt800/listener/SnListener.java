package com.evbelor.lib.mt800.listener;

/**
 * Told the printer's serial number.
 */
public interface SnListener {
    void onSn(String serialNumber);
}
