/* Billing stand-in for the CCB net-pay SDK (not served by any registry): no payment is ever made; every payment answers unpaid. */
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

/** Pays through the CCB app or page; this stand-in always reports the payment as not made. */
public class CcbPayPlatform extends Platform {
    private final Builder builder;

    private CcbPayPlatform(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void pay() {
        builder.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.listener.onFailed("unpaid: no CCB payment service on this device");
            }
        });
    }

    public static class Builder {
        private Activity activity;
        private CcbPayResultListener listener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            return this;
        }

        public Builder setPayStyle(PayStyle payStyle) {
            return this;
        }

        public CcbPayPlatform build() {
            return new CcbPayPlatform(this);
        }
    }
}
