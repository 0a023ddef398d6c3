package com.evbelor.lib.mt800.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.evbelor.lib.mt800.PrinterStatus;
import com.evbelor.lib.mt800.UpdateFirmwareCallback;

import java.io.InputStream;

public interface UsbPrinter {
    /**
     * update firmware
     */
    void updateFirmware(InputStream inputStream, UpdateFirmwareCallback callback);

    /**
     * clear buffer
     */
    boolean clearBuffer();

    /**
     * set density
     */
    boolean setDensity(int level);

    /**
     * connect printer
     */
    boolean connect(Context mContext, UsbDevice device);

    boolean sendBytes(byte[] dataToSend);

    boolean printImage(byte[] b, int width, boolean isCompression);

    byte[] readBytes(long timeWait);

    void resetCancel();

    /**
     * set standby time
     */
    boolean setStandbyTime(int val);

    void disconnect();

    boolean isConnected();

    boolean cancelPrint();

    /**
     * return surplus of carbon ribbon
     */
    int getCarbonSurplus();

    /**
     * return serial number of carbon ribbon to which the printer is equipped
     */
    String getCarbonNo();

    /**
     * get printer name
     */
    String getPrinterName();

    /**
     * get printer version
     */
    String getFirmwareVersion();

    /**
     * get serial number
     */
    String getPrinterNo();

    /**
     * get customer code
     */
    String getCustomerCode();

    /**
     * get printer status
     */
    PrinterStatus getPrinterStatus();

}
