/*
 * Declares the printer API that client code calls. A connection is opened from a string address.
 * Most queries pass their result to a typed listener instead of returning it, while setters and
 * raw byte transfers return a boolean for success. Print, cancel and lifecycle operations complete
 * the surface, and state listeners can be added or removed apart from one-off queries. The
 * interface fixes only the signatures, so threading and call order are left to implementations.
 */
package com.evbelor.lib.mt800.api;

import com.evbelor.lib.mt800.UpdateFirmwareCallback;
import com.evbelor.lib.mt800.listener.AuthMileageListener;
import com.evbelor.lib.mt800.listener.CarbonNoListener;
import com.evbelor.lib.mt800.listener.CarbonSurplusListener;
import com.evbelor.lib.mt800.listener.CustomerListener;
import com.evbelor.lib.mt800.listener.NameListener;
import com.evbelor.lib.mt800.listener.PrinterStateListener;
import com.evbelor.lib.mt800.listener.SnListener;
import com.evbelor.lib.mt800.listener.VersionListener;

import java.io.InputStream;

public interface PrinterController {

    boolean connect(String mac);

    void updateFirmware(InputStream inputStream, UpdateFirmwareCallback callback);

    void queryPrinterState(PrinterStateListener listener);

    void queryVersion(VersionListener listener);

    void querySerialNumber(SnListener listener);

    void queryCarbonNo(CarbonNoListener listener);

    void queryCarbonSurplus(CarbonSurplusListener listener);

    void queryAuthMileage(int index, AuthMileageListener listener);

    void queryPrinterName(NameListener listener);

    /**
     * Unlike the other queries, this one both takes a listener and returns a String.
     */
    String queryCustomer(CustomerListener listener);

    boolean setAuthCode(String version, String authCode);

    boolean setStandbyTime(int val);

    boolean setDensity(int level);

    boolean sendBytes(byte[] data);

    /**
     * Takes an explicit length together with the array, whereas sendBytes takes only the array.
     */
    boolean sendBytesOf(byte[] data, int length);

    boolean printImage(byte[] data, int width, boolean isCompression);

    byte[] readBytes(long timeWait);

    void cancelPrint();

    void addStateListener(PrinterStateListener listener);

    void removeStateListener(PrinterStateListener listener);

    boolean isConnected();

    boolean isBusy();

    byte[] readRawResponse();

    void resetCancel();

    void reset();

    void stop();

    void disconnect();

    void release();
}
