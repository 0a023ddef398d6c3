package com.almevex.btcheckdevice;

/**
 * A BLE device seen in a scan; two are the same device when their addresses are equal.
 */
public class LeDevice {
    private final String name;
    private final String address;
    private final int rssi;
    private final byte[] scanRecord;

    public LeDevice(String name, String address, int rssi, byte[] scanRecord) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LeDevice && address.equals(((LeDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
