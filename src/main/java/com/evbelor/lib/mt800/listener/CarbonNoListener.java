package com.evbelor.lib.mt800.listener;

/**
 * Told the model of the ribbon in the printer.
 */
public interface CarbonNoListener {
    void onCarbonNo(String carbonNo);
}
