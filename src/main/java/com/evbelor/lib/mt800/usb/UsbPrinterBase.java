package com.evbelor.lib.mt800.usb;

/**
 * What the USB link shares: the command prefixes and a hex dump for the log.
 */
public abstract class UsbPrinterBase implements UsbPrinter {
    /** Prefix of the printer settings (density, standby time). */
    protected byte[] printer = {(byte) 0xA5, 0x10};
    /** Prefix of the identity queries (name, customer code). */
    protected byte[] imageConverter = {(byte) 0xA5, 0x01};

    protected String formatBytes(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
