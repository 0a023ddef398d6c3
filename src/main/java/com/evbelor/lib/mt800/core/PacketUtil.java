package com.evbelor.lib.mt800.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/**
 * The printer's packets, for both links. To the printer: 0xA5, command, payload length (two
 * bytes, high first), payload. From the printer: 0xA5, command, payload length (one byte),
 * payload; a data packet's answer carries its index (two bytes) and a status (0 is fine), so the
 * index stands at offset 3 and the status at 5. Numbers are big-endian.
 */
public class PacketUtil {
    public static final byte HEAD = (byte) 0xA5;
    public static final byte CMD_DATA = 0x21;
    public static final byte CMD_COMPRESSED_DATA = 0x22;
    public static final byte CMD_FIRMWARE = 0x40;
    private static final int FIRMWARE_CHUNK = 512;
    private static final int PRINT_CHUNK = 2048;

    /** A packet to the printer. */
    public static byte[] packet(byte cmd, byte[] payload) {
        return concat(new byte[]{HEAD, cmd, (byte) (payload.length >> 8), (byte) payload.length}, payload);
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static List<byte[]> splitFirmware(byte[] firmware) {
        return split(firmware, FIRMWARE_CHUNK);
    }

    public static byte[] buildFirmwarePacket(List<byte[]> packets, int index) {
        return packet(CMD_FIRMWARE, concat(intToBytes(index), packets.get(index)));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    public static byte[] concatAll(byte[][] parts) {
        byte[] joined = new byte[0];
        for (byte[] part : parts) {
            joined = concat(joined, part);
        }
        return joined;
    }

    /** The raster of rows rows as it is printed. */
    public static PrintData buildPrintData(byte[] bits, int rows) {
        PrintData printData = new PrintData();
        printData.height = rows;
        printData.data = bits;
        return printData;
    }

    /** A number of up to 65535 as two bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static List<byte[]> splitPrintData(byte[] data) {
        return split(data, PRINT_CHUNK);
    }

    private static List<byte[]> split(byte[] data, int size) {
        List<byte[]> parts = new ArrayList<>();
        for (int from = 0; from < data.length; from += size) {
            parts.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        return parts;
    }

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }

    public static int readInt(byte[] data, int offset) {
        return readShort(data, offset) << 16 | readShort(data, offset + 2);
    }

    /** A print data packet whose chunk is deflated. */
    public static byte[] buildCompressedPacket(List<byte[]> packets, int index) {
        Deflater deflater = new Deflater();
        deflater.setInput(packets.get(index));
        deflater.finish();
        byte[] buffer = new byte[packets.get(index).length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        return packet(CMD_COMPRESSED_DATA, concat(intToBytes(index), Arrays.copyOf(buffer, length)));
    }

    public static byte[] buildDataPacket(List<byte[]> packets, int index) {
        return packet(CMD_DATA, concat(intToBytes(index), packets.get(index)));
    }

    /** Minutes as two bytes. */
    public static byte[] timeToBytes(int minutes) {
        return intToBytes(minutes);
    }
}
