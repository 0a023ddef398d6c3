/* Stand-in for the handheld UHF reader SDK com.uhf.base (a device SDK, not served by any registry): only the members the app calls; the reader is simulated (uhfsim.TagField). */
package com.uhf.base;

/** Where the handheld's reader module is: its serial port, device code and power switch. */
public class KeyInfo {
    public String getSerialPortName() {
        return "/dev/ttyS4";
    }

    public String getDeviceCode() {
        return "M118";
    }

    public String getPowerManagerName() {
        return "/sys/class/uhf/power";
    }
}
