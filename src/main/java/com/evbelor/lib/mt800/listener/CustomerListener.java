package com.evbelor.lib.mt800.listener;

/**
 * Told the printer's customer code.
 */
public interface CustomerListener {
    void onCustomerCode(String customerCode);
}
