/* Billing stand-in for the CCB net-pay SDK (not served by any registry): no payment is ever made; every payment answers unpaid. */
package com.ccb.ccbnetpay.platform;

/** A way to pay. */
public abstract class Platform {
    public enum PayStyle {
        APP_OR_H5_PAY
    }

    public abstract void pay();
}
