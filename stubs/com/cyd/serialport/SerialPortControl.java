/* Stand-in for the handheld GPIO control com.cyd.serialport (a device SDK, not served by any registry): the one call the app makes. */
package com.cyd.serialport;

/** Writes a value to a device control file, such as the reader module's fan or power switch. */
public class SerialPortControl {
    public static boolean ioControl(String devicePath, byte value) {
        return devicePath != null;
    }
}
