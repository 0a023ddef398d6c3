/* Billing stand-in for the CCB net-pay SDK (not served by any registry): no payment is ever made; every payment answers unpaid. */
package com.ccb.ccbnetpay.message;

import java.util.Map;

/** Told how a payment ended. */
public interface CcbPayResultListener {
    void onSuccess(Map<String, String> result);

    void onFailed(String message);
}
