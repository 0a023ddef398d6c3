/*
 * Turns a device reply into typed values; the reply is held as an array of hex byte strings plus
 * the command it answers. handleResult parses the strings into bytes and treats a first element of
 * "01" as success. For a successful reply it decodes the rest by command: "26" gives a power
 * reading, "1" gives a list of peaks, and "2" gives a 512-point line followed by peaks. Results
 * stay in the fields and are read through the getters, so handleResult must run after setCmd and
 * setResponse.
 */
package com.almevex.btcheckdevice.model;

import com.almevex.btcheckdevice.Zlog;
import com.almevex.btcheckdevice.socket.PackageWriter;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceResponse {
    /**
     * Stays -1 until a successful "26" reply sets it.
     */
    private int power = -1;
    private String cmd;
    private String[] response;
    private boolean isSuccess = false;
    private ArrayList<Peak> peaks;
    private int[] line;

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String[] getResponse() {
        return response;
    }

    public void setResponse(String[] response) {
        this.response = response;
    }

    public void handleResult() {
        if (this.response != null && this.response.length > 0) {
            // The first element is a status code; anything but exactly "01" leaves isSuccess false
            // and skips decoding.
            this.isSuccess = "01".equals(response[0]);
        } else {
            // A null or empty response leaves every field as it was.
            return;
        }

        byte[] rr = makeBytes(response);

        if (this.cmd != null && this.isSuccess) {
            switch (cmd) {
                case "26": {
                    // Reads the two bytes after the status byte, so the reply needs at least three
                    // elements.
                    byte[] pByte = new byte[2];
                    System.arraycopy(rr, 1, pByte, 0, 2);
                    int p = PackageWriter.hexByteArrayToInt(pByte);
                    Zlog.syso("power:" + p);
                    this.power = p;
                }break;

                case "1": {
                    // Everything after the status byte is peak data, seven bytes per peak.
                    byte[] pByte = new byte[rr.length - 1];
                    System.arraycopy(rr, 1, pByte, 0, pByte.length);

                    ArrayList<Peak> peaks = getFromBytes(pByte);
                    this.peaks = peaks;
                }break;

                case "2": {
                    int respLength = rr.length;
                    Zlog.syso("respLength:" + respLength);
                    // The layout is one status byte, then 6*512 = 3072 line bytes holding 512
                    // two-byte values, then peak bytes. For example, 3087 bytes leave 14 peak
                    // bytes, which give two peaks. A reply of 3073 bytes or fewer is not decoded.
                    if (respLength > (6 * 512 + 1)) {

                        byte[] lineByte = new byte[6 * 512];
                        byte[] pByte = new byte[rr.length - (6 * 512 + 1)];

                        System.arraycopy(rr, 1, lineByte, 0, 512 * 6);
                        System.arraycopy(rr, 6 * 512 + 1, pByte, 0, pByte.length);

                        Zlog.syso("lineBytes:" + 6 * 512 + ",peakBytes:" + pByte.length);

                        int[] lineValues = getLineFromBytes(lineByte);
                        ArrayList<Peak> peaks = getFromBytes(pByte);

                        this.line = lineValues;
                        this.peaks = peaks;
                    }
                }break;

                default:break;
            }
        }
    }


    private int[] getLineFromBytes(byte[] rr){
        // every 2 bytes form one line value
        int[] ints = new int[rr.length / 2];

        byte t = 0;
        int i = 0;

        // An odd trailing byte is dropped, since ints holds rr.length / 2 values; for example, 5
        // bytes give 2 values.
        for (int j = 0; j < rr.length; j++) {
            if ( j % 2 == 0){
                t = rr[j];
            } else {
                // Pairs the held even-index byte with this odd-index byte, in that order, before
                // conversion.
                int b1 = PackageWriter.hexByteArrayToInt(new byte[]{t, rr[j]});
                ints[i ++] = b1;
            }
        }

        return ints;
    }

    private ArrayList<Peak> getFromBytes(byte[] rr) {
        // 7bytes 为一个 peak
        // 2bytes 为 index
        // 2bytes 为 height
        // 其余为 area

        ArrayList<Peak> peaks = new ArrayList<>();

        // aLine collects one seven-byte group, and the three slices are reused for every peak.
        byte[] aLine = new byte[7];
        byte[] bIndex = new byte[2];
        byte[] bHeight = new byte[2];
        byte[] bArea = new byte[3];

        int count = 0;
        for (byte rrr : rr) {
            aLine[count] = rrr;
            // count runs 0 to 6, so the seventh byte completes a group and resets count. A
            // trailing group shorter than seven bytes yields no peak; for example, 15 bytes give
            // two peaks and the last byte is dropped.
            if (count == 6) {
                count = 0;
                System.arraycopy(aLine, 0, bIndex, 0, 2);
                System.arraycopy(aLine, 2, bHeight, 0, 2);
                System.arraycopy(aLine, 4, bArea, 0, 3);
                Zlog.syso("index:" + Arrays.toString(bIndex));
                Zlog.syso("height:" + Arrays.toString(bHeight));
                Zlog.syso("area:" + Arrays.toString(bArea));

                Peak peak = new Peak();
                peak.setIndex(PackageWriter.hexByteArrayToInt(bIndex));
                peak.setArea(PackageWriter.hexByteArrayToInt(bArea));
                peak.setHeight(PackageWriter.hexByteArrayToInt(bHeight));

                peaks.add(peak);
                continue;
            }

            count++;
        }

        return peaks;
    }

    private byte[] makeBytes(String[] response) {
        byte[] bytes = new byte[response.length];
        for (int i = 0; i < response.length; i++) {
            // Each string is parsed as hex and narrowed to a byte, so "ff" becomes -1; a non-hex
            // string throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(response[i], 16);
        }

        return bytes;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public ArrayList<Peak> getPeaks() {
        return peaks;
    }

    public void setPeaks(ArrayList<Peak> peaks) {
        this.peaks = peaks;
    }

    @Override
    public String toString() {
        return "DeviceResponse{" +
                "cmd='" + cmd + '\'' +
                ", response=" + Arrays.toString(response) +
                '}';
    }
}
