/*
 * Callback for device responses: a command byte and its hex-string payload.
 */
package com.almevex.btcheckdevice;

public interface IBLEResponse {
    void onResponse(Byte responseCmd, String[] hexDatas);
}
