/*
 * Callback interface that receives one integer result code.
 */
package com.evbelor.lib.mt800.listener;

public interface AuthMileageListener {
    void onResult(int code);
}
