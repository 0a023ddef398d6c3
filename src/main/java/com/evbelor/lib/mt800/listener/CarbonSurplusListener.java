package com.evbelor.lib.mt800.listener;

/**
 * Told how much ribbon is left.
 */
public interface CarbonSurplusListener {
    void onCarbonSurplus(int surplus);
}
