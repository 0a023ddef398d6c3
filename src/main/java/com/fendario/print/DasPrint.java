package com.fendario.print;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class DasPrint {

    /**
     * Native
     **/
    private native int dsscan(Context context);
    public native boolean DSOpenUsb();
    public native void DSCloseUsb();
    public native boolean DSPrint(byte[] datas, int length);
    private native byte[] venderRequest(byte reqType, byte[] data);
    private native boolean setVenderRequest(byte reqType, byte[] data, int length);
    public native byte[] getPrinterID(byte bSubClass);
    private native byte[] getFromPrint(byte[] padata, int dlen, byte[] buff);
    private native byte[] standRequest(byte bReqType, byte[] data, int len);

    private Context mContext;

    public native boolean DSHasPermission();

    /**
     * Constructor
     * 
     */
    public DasPrint(Context context) {
        this.mContext = context;
    }

    /**
     * Scan for printers
     * 
     * @return true is obtain device
     */
    public boolean DSScanUsb() {
        if (dsscan(mContext) == 0)
            return true;
        return false;
    }

    /**
     * Send to Vender
     * 
     * @param bReqType request type
     * @return 128 bytes of reply, or null
     */
    public byte[] DSVenderRequest(byte bReqType) {

        byte[] datas = new byte[128];
        datas = venderRequest(bReqType, datas);
        if (datas.length != 128)
            return null;
        else
            return datas;
    }

    /**
     * Get data from print
     * 
     * @param padata data sent to the printer
     * @return reply from the printer
     */
    public byte[] _getFromPrint(byte[] padata) {
        byte[] buff = new byte[1024];
        return getFromPrint(padata, padata.length, buff);

    }

    /**
     * Get Printer Status
     * 
     * @return -1 for fail
     */
    public byte DSGetStatus() {
        byte[] data = new byte[128];
        data = standRequest((byte) 0x01, data, 1);
        System.out.println(data.length);
        if (data.length != 128)
            return -1;
        else
            return data[0];
    }


    /**
     * Get Printer Status
     * 
     * @return Status
     */
    public byte[] DSGetDeviceStatus() {// Get Printer Status
        byte[] data = new byte[64];

        data = venderRequest((byte) 0x06, data);
        if (data.length > 0) {
            return data;
        } else {
            return null;
        }
    }

    // Get Printer Model
    public String DSGetPrinterModel() {
        byte[] data = new byte[128];
        String str = "";
        data = standRequest((byte) 0, data, 128);
        if (data.length != 128)
            return null;
        else
            str = new String(data);
        String model = "";
        for (int i = 0; i < str.length() - 3; i++) {
            if (str.charAt(i) == 'M' && str.charAt(i + 1) == 'D'
                    && str.charAt(i + 2) == 'L' && str.charAt(i + 3) == ':') {
                for (int j = i + 4; j < str.length(); j++) {
                    if (str.charAt(j) != ';') {
                        model = model + str.charAt(j);
                    } else {
                        break;
                    }
                }
            }
        }
        return model;
    }

    // Get Manufacturer of printer
    public String DSGetMFG() {
        byte[] data = new byte[128];
        String str = "";
        data = standRequest((byte) 0, data, 128);
        System.out.println(data.length + "@@@@@@@@" + new String(data));
        if (data.length != 128)
            return null;
        else
            str = new String(data);
        String mfg = "";
        for (int i = 0; i < str.length() - 3; i++) {
            if (str.charAt(i) == 'M' && str.charAt(i + 1) == 'F'
                    && str.charAt(i + 2) == 'G' && str.charAt(i + 3) == ':') {
                for (int j = i + 4; j < str.length(); j++) {
                    if (str.charAt(j) != ';') {
                        mfg = mfg + str.charAt(j);
                    } else {
                        break;
                    }

                }
            }
        }
        return mfg;
    }

    /**
     * clear printer cache
     * 
     * @return true for yes or false for no
     */
    public boolean DSClearCache() {
        return setVenderRequest((byte) 0x01, new byte[4], 4);
    }

    /**
     * get tag page length
     * 
     * @return Page length
     */
    public double DSGetPageLen() {
        byte[] buff = new byte[1024];
        byte[] datas = new byte[] {};
        datas = getFromPrint(datas, 3, buff);
        if (datas.length == 1024) {
            int temp = (datas[5] & 0xFF) + ((datas[6] & 0xFF) << 8);
            return temp / (double) (20 * 18);
        } else {
            return -1;
        }
    }

    /**
     * get tag paper length
     * 
     * @return true for yes, false for no
     */
    public boolean DSGetPageLenCmd() {
        byte[] buff = new byte[1024];
        byte[] datas = new byte[] {};
        datas = getFromPrint(datas, 0x04, buff);
        if (datas.length == 1024 && datas[4] != 0)
            return true;
        else
            return false;
    }

    /**
     * get tag paper cut
     * 
     * @return true for yes, false for no
     */
    public boolean DSGetPaperCutCmd() {
        byte[] buff = new byte[1024];
        byte[] datas = new byte[] {};
        datas = getFromPrint(datas, 0x04, buff);
        if (datas.length == 1024 && datas[0] != 0)
            return true;
        else
            return false;
    }

    /**
     * set Printer usb port mark
     * 
     * @param str usb port mark
     * @return true or false
     */
    public boolean DSSetUsbPortMark(String str) {
        byte[] data = new byte[9];
        data[0] = 0x1d;
        data[1] = 0x04;
        data[2] = 0x17;
        if (str.length() > 6)
            return false;
        byte[] temp_str = str.getBytes();
        // the mark must fit into the 6 bytes after the command header
        if (temp_str.length > 6)
            return false;
        for (int i = 0; i < temp_str.length; i++) {
            data[3 + i] = temp_str[i];
        }
        return DSPrint(data, data.length);
    }

    /**
     * get Printer usb port mark
     * 
     * @return usb port mark
     */
    public String DSGetUsbPortMark() {
        byte[] data;
        data = DSVenderRequest((byte) 0x0A);
        byte[] value = new byte[6];
        if (data != null) {
            for (int i = 0; i < 6; i++)
                value[i] = data[i];
            return new String(value);
        } else {
            return null;
        }
    }

    /**
     * Get Printer ID
     * 
     * @param bSubClass 0 returns the reply without its first two bytes,
     *            any other value returns the 7th ';'-separated field
     * 
     * @return PrinterIDString
     */
    public String getPrinterIDGeneral(byte bSubClass) {
        String printerIDStr = null;
        try {
            byte[] data = getPrinterID(bSubClass);

            if (bSubClass == (byte) 0) {

                if (data == null) {
                    return null;
                }

                int numBytes = 0;
                for (int b = 127; b > 0; b--) {
                    if (data[b] != 0) {
                        numBytes = b + 1;
                        break;
                    }
                }

                if (numBytes == 0) {
                    return null;
                } else {
                    byte[] temp = new byte[numBytes - 2];
                    for (int b = 2, t = 0; b < numBytes; b++, t++) {
                        temp[t] = data[b];
                    }
                    printerIDStr = new String(temp);
                }
            } else {
                String result = null;
                if (data != null) {
                    result = new String(data, "ASCII");
                } else {
                    return null;
                }

                String strInfo[] = result.split(";");

                printerIDStr = strInfo[6];

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return printerIDStr;
    }

    /**
     * Get DS vender request 0x07
     * 
     * @return reply without trailing zero bytes, or null
     */
    public String DSGetPrID() {
        byte[] tempdata;
        tempdata = DSVenderRequest((byte) 0x07);
        if (tempdata == null) {
            System.out.println("Vender return null");
            return null;
        } else {
            int numBytes = 0;
            for (int b = 127; b > 0; b--) {
                if (tempdata[b] != 0) {
                    numBytes = b + 1;
                    break;
                }
            }
            if (numBytes == 0) {
                System.out.println("Vender return zero");
                return null;
            } else {
                byte[] temp = new byte[numBytes];
                for (int b = 0; b < numBytes; b++) {
                    temp[b] = tempdata[b];
                }
                return new String(temp);
            }

        }

    }

    /**
     * reboot the print.
     * 
     * @return true if the request was accepted
     */
    public boolean DSReboot() {
        boolean ret;
        ret = setVenderRequest((byte) 0x05, new byte[4], 4);
        if (ret)
            DSCloseUsb();
        return ret;
    }

    /**
     * get the voltage for open paper and close paper
     * 
     * @return two voltages, or null
     */
    public double[] DSGetPaperThreshold() {
        double[] temp = {.1, .1};
        byte[] buff = new byte[1024];
        int temp1, temp2;
        byte[] datas = new byte[] {};
        datas = getFromPrint(datas, 3, buff);
        if (datas.length == 1024) {
            temp1 = (datas[2] & 0xFF) + ((datas[3] & 0xFF) << 8);
            temp2 = (datas[7] & 0xFF) + ((datas[8] & 0xFF) << 8);
            temp[0] = (temp1 * 3.3) / 1024;
            temp[1] = (temp2 * 3.3) / 1024;
            BigDecimal bd = new BigDecimal(temp[0]);
            BigDecimal bd1 = new BigDecimal(temp[1]);
            temp[0] = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            temp[1] = bd1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            System.out.println(datas[2] + " ," + datas[3] + " ," + datas[7]
                    + " ," + datas[8]);
            return temp;
        } else {
            return null;
        }
    }

    /**
     * set automatically load paper
     * 
     * @return true if the request was accepted
     */
    public boolean DSAutoPageLoad() {
        byte[] data = {0x0};
        DSPrint(data, 1);
        return setVenderRequest((byte) 0x03, new byte[4], 4);
    }

    /**
     * set automatically unload paper
     * 
     * @return true if the request was accepted
     */
    public boolean DSAutoPageUnload() {
        byte[] data = {0x0};
        DSPrint(data, 1);
        return setVenderRequest((byte) 0x04, new byte[4], 4);
    }


    /**
     * Get total page number
     * 
     * @return -1 for fail
     */
    public int DSGetTotalPageNum() {
        byte[] tempdata;
        tempdata = DSVenderRequest((byte) 0x08);
        if (tempdata == null) {
            return -1;
        } else {
            int temp = (tempdata[3] & 0xFF) + ((tempdata[2] & 0xFF) << 8) + ((tempdata[1] & 0xFF) << 16)
                    + ((tempdata[0] & 0xFF) << 24);
            return temp;
        }

    }

    /**
     * Get current page number
     * 
     * @return -1 for fail
     */
    public int DSGetCurrentPageNum() {
        byte[] tempdata;
        tempdata = DSVenderRequest((byte) 0x08);
        if (tempdata == null) {
            return -1;
        } else {
            int temp = (tempdata[7] & 0xFF) + ((tempdata[6] & 0xFF) << 8) + ((tempdata[5] & 0xFF) << 16)
                    + ((tempdata[4] & 0xFF) << 24);
            return temp;
        }

    }

    /**
     * Check PE rectify status
     * 
     * @return true if the status byte is zero, false otherwise or on failure
     */
    public boolean DSIsRectifyPE() {
        byte[] states;

        states = DSVenderRequest((byte) 0x06);

        if (states == null) {
            System.out.println("failed...");
            return false;
        }
        if (states[1] == 0x0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check all items rectify status
     * 
     * @return true if rectified, false otherwise or on failure
     */
    public boolean DSIsRectified() {
        byte[] states;

        states = DSVenderRequest((byte) 0x06);

        if (states == null) {
            System.out.println("failed...");
            return false;
        }
        if ((states[1] & 0x20) != 0x0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check is rectifying
     * 
     * @return true if is rectifying, false it not
     */
    public boolean DSIsRectifying() {
        byte[] states;

        states = DSVenderRequest((byte) 0x06);

        if (states == null) {
            System.out.println("failed...");
            return false;
        }
        if ((states[1] & 0x40) != 0x0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * check is failed to rectify
     * 
     * @return true if is failed, false it not
     */
    public boolean DSIsRectifyFail() {
        byte[] states;

        states = DSVenderRequest((byte) 0x06);

        if (states == null) {
            System.out.println("failed...");
            return false;
        }
        if ((states[1] & 0x80) != 0x0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Print string or hex
     * 
     * @param str text or hex string
     * @param isHex true if str is a hex string
     * @return true if printed
     */
    public boolean DSPrintData(String str, boolean isHex) {
        byte[] temp;
        if (isHex) {
            temp = hexStringToBytes(str);
            return temp != null && DSPrint(temp, temp.length);
        } else {
            try {
                System.out.println(str);
                temp = str.getBytes("GBK");
                return DSPrint(temp, temp.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    private byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    static {
        System.loadLibrary("DSComm");
    }

}
