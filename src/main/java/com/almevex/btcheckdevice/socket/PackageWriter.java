package com.almevex.btcheckdevice.socket;

/**
 * The device's packet: one command byte, the payload length as two bytes (high byte first), then
 * the payload. A reply's payload starts with its status byte (0x01 for success).
 */
public class PackageWriter {
    public static final int HEADER_LENGTH = 3;

    public static byte[] pack(byte cmd, byte[] payload) {
        byte[] packet = new byte[HEADER_LENGTH + payload.length];
        packet[0] = cmd;
        packet[1] = (byte) (payload.length >> 8);
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, HEADER_LENGTH, payload.length);
        return packet;
    }

    /** The bytes as one unsigned number, high byte first. */
    public static int hexByteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
