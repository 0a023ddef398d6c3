/*
 * Drives a printer over Android's USB host API. connect opens the device, claims interface 0 and
 * picks bulk endpoints. Every command then goes through sendBytes, which does chunked bulk writes,
 * and readBytes, which polls bulk reads; the query methods read fields at fixed offsets of the
 * reply. printImage sends a header, then data packets one at a time, each waiting for an
 * acknowledgement that carries a packet index and a status byte. Cancellation is shared through
 * the volatile isCancel flag and cancelLock, and isCancel stays set until resetCancel is called.
 * Firmware updates follow the same send-and-read pattern and post progress and failure to the main
 * thread.
 */
package com.evbelor.lib.mt800.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.evbelor.lib.mt800.HPRTPrinterHelper;
import com.evbelor.lib.mt800.PrinterStatus;
import com.evbelor.lib.mt800.UpdateFirmwareCallback;
import com.evbelor.lib.mt800.core.PacketUtil;
import com.evbelor.lib.mt800.core.PrintData;
import com.evbelor.lib.mt800.log.util.LogUtil;

import java.io.InputStream;
import java.util.List;

public class UsbPrinterImpl extends UsbPrinterBase {

    /**
     * Obtained from the Context in connect and used only there to open the device.
     */
    private UsbManager usbManager = null;

    /**
     * Set by connect. disconnect nulls only the connection, so isConnected depends on this field
     * alone.
     */
    private UsbDeviceConnection mConnection = null;
    private UsbEndpoint mWriteEndpoint = null;
    private UsbEndpoint mReadEndpoint = null;

    /**
     * These are static, so every instance in the process shares them: only one packet exchange
     * runs at a time, and cancel checks exclude each other across instances.
     */
    private static final Object printLock = new Object();
    private static final Object cancelLock = new Object();
    private static boolean opened = false;

    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread.
     */
    private static class MainHandler extends Handler {
        MainHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * Set at the start of each printImage call and read by sendPacket to choose the compressed or
     * plain packet builder.
     */
    private boolean isCompression = false;

    private MainHandler handler = new MainHandler();

    /**
     * Write timeout in milliseconds for sendBytes, changed through setTimeout. Reads use their own
     * timeWait instead.
     */
    private int timeout = 1000;

    private volatile boolean isPrinting = false;
    private volatile boolean isCancel = false;

    /**
     * sendIndex is the index of the next packet printImage sends, and acknowledgements can move it
     * backwards. Both fields are zeroed at the start of each job.
     */
    volatile int waitId;
    volatile int sendIndex;

    /**
     * printImage's final loop sleeps in 500 ms steps until both flags are true or the job is
     * cancelled, so they must be set from elsewhere.
     */
    boolean ackReceived = false;
    boolean finished = false;

    /**
     * Counts consecutive error acknowledgements. Any good reply resets it, and a sixth consecutive
     * error aborts the job.
     */
    private int resendCount = 0;
    /**
     * When this is 0, printImage ends the job with thirteen 0x0a bytes; any other value, including
     * the initial -1, ends it with one 0x0c byte.
     */
    private volatile int paper = -1;

    /**
     * Refreshed after each data packet that is written successfully.
     */
    long lastActivityTime = System.currentTimeMillis();

    @Override
    public void updateFirmware(InputStream inputStream, UpdateFirmwareCallback callback) {
        try {
            Thread.sleep(500);
            byte[] data = PacketUtil.readStream(inputStream);
            // Each element is one firmware chunk; buildFirmwarePacket wraps chunk i for sending.
            List<byte[]> allPck = PacketUtil.splitFirmware(data);
            int total = allPck.size();
            boolean isTrue = true;
            for (int i = 0; i < total; i++) {
                byte[] sendData = PacketUtil.buildFirmwarePacket(allPck, i);
                if (sendBytes(sendData)) {
                    isTrue = true;
                    boolean isReturn = false;
                    while (isTrue) {
                        // Waits up to 500 ms for an answer to the packet just sent.
                        byte[] b = readBytes(500);
                        // An empty array means no answer arrived in the window, so the packet is
                        // sent once more and a longer 3000 ms read loop follows.
                        if (b.length == 0) {
                            if (!sendBytes(sendData)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.failure();
                                    }
                                });
                                break;
                            }
                            while (isTrue) {
                                byte[] result = readBytes(3000);
                                LogUtil.log("bytes2", formatBytes(result));
                                if (result.length == 0) {
                                    isTrue = false;
                                    isReturn = false;
                                }
                                if (formatBytes(result).contains("")) {
                                    isReturn = true;
                                    isTrue = false;
                                }
                            }
                        }
                        if (formatBytes(b).contains("")) {
                            isReturn = true;
                            isTrue = false;
                        }
                    }
                    if (!isReturn) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failure();
                            }
                        });
                        return;
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure();
                        }
                    });
                    return;
                }
                // Integer percent of packets done. For example, with total 8 and i 2 the result is
                // 3*100/8 = 37.
                int progress = (i + 1) * 100 / total;
                // After the last packet the connection is closed before the final progress is
                // posted, so the 100 callback arrives with the printer disconnected.
                if (progress == 100) {
                    disconnect();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(progress);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other failure paths, this one calls back directly on the current thread
            // rather than through the main-thread handler.
            callback.failure();
        }
    }

    @Override
    public boolean clearBuffer() {
        try {
            byte[] sendData = new byte[]{};
            sendBytes(sendData);
            byte[] data = readBytes(1000);
            LogUtil.log("clearBuffer", formatBytes(data));
            // Success requires a reply with byte 3 equal to 0x01. A reply shorter than four bytes
            // throws inside the try and gives false.
            if (data.length > 0 && data[3] == 0x01) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * set density
     */
    @Override
    public boolean setDensity(int level) {
        try {
            // The level is cast to a byte, so values outside -128..255 wrap; for example, 300
            // becomes 44.
            byte[] order = new byte[]{((byte) 0xcb), 0x00, 0x01, (byte) level};
            byte[] sendData = PacketUtil.concat(printer, order);
            sendBytes(sendData);
            byte[] data = readBytes(1000);
            LogUtil.log("setDensity", formatBytes(data));
            // The printer accepts the setting when byte 2 of its reply is zero. No reply within
            // the read window counts as failure.
            if (data.length > 0 && data[2] == 0x00) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean connect(Context context, UsbDevice device) {
        try {
            mConnection = null;
            // State is cleared first, so a failed open reports false instead of a previous
            // connection's result.
            opened = false;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            mConnection = usbManager.openDevice(device);
            if (mConnection != null) {
                // Only the first interface is examined. Endpoints are assigned only when that
                // interface has the printer class.
                UsbInterface usbInterface = device.getInterface(0);
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                    if (UsbConstants.USB_CLASS_PRINTER == usbInterface.getInterfaceClass()) {
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            mReadEndpoint = usbEndpoint;
                            // An interface with a single endpoint uses that endpoint for both
                            // reading and writing.
                            if (usbInterface.getEndpointCount() == 1) {
                                mWriteEndpoint = usbEndpoint;
                            }
                        }
                    }
                    if (UsbConstants.USB_CLASS_PRINTER == usbInterface.getInterfaceClass()) {
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mWriteEndpoint = usbEndpoint;
                            if (usbInterface.getEndpointCount() == 1) {
                                mReadEndpoint = usbEndpoint;
                            }
                        }
                    }
                }
                // Passing true forces the interface to be claimed even if a kernel driver holds
                // it.
                mConnection.claimInterface(usbInterface, true);
                opened = true;
            }
        } catch (Exception e) {
            opened = false;
        }
        return opened;
    }

    @Override
    public boolean sendBytes(byte[] dataToSend) {
        try {
            // Data is written in chunks of at most 10000 bytes. For example, 25000 bytes go out as
            // two full chunks and then a 5000-byte remainder.
            int total = 10000;
            byte[] data = new byte[total];
            int sendLength = dataToSend.length;
            int result = 0;
            int times = sendLength / total;
            for (int t = 0; t < times; t++) {
                for (int i = t * total; i < (t + 1) * total; i++) {
                    data[i % total] = dataToSend[i];
                }
                result = mConnection.bulkTransfer(mWriteEndpoint, data, total, timeout);
                // A failed full chunk stops the transfer at once. Otherwise the result of the last
                // transfer decides the return value.
                if (result < 0) {
                    return false;
                }
            }
            if (sendLength % total != 0) {
                int tempLength = dataToSend.length - times * total;
                data = new byte[tempLength];
                for (int i = times * total; i < dataToSend.length; i++) {
                    data[i - times * total] = dataToSend[i];
                }
                result = mConnection.bulkTransfer(mWriteEndpoint, data, data.length, timeout);
            }
            // An empty array makes no transfer at all and returns true, because result stays 0.
            return result >= 0;
        } catch (Exception e) {
        }
        // Any exception, such as a null connection before connect, is swallowed and reported as
        // false.
        return false;
    }

    @Override
    public boolean printImage(byte[] b, int dataWidth, boolean compress) {
        this.isCompression = compress;
        long printDataStart = System.currentTimeMillis();
        // After a cancel, every later call clears the buffer and returns true without printing
        // until resetCancel is called.
        if (isCancel) {
            clearBuffer();
            return true;
        }
        byte[] printOrder = new byte[]{};
        if (compress) {
            printOrder = new byte[]{};
        }
        PrintData printData = PacketUtil.buildPrintData(b, dataWidth);
        int dataHeight = printData.height;
        byte[] data = printData.data;
        // The header is the print order, then the fixed helper width, then the row count computed
        // by buildPrintData.
        byte[] header = PacketUtil.concatAll(new byte[][]{printOrder, PacketUtil.intToBytes(HPRTPrinterHelper.WIDTH),
                PacketUtil.intToBytes(dataHeight)});
        LogUtil.log("test", "height == " + dataHeight);
        LogUtil.log("test", "dataLength == " + data.length);
        waitId = 0;
        sendIndex = 0;
        resendCount = 0;
        try {
            isPrinting = true;
            ackReceived = false;
            finished = false;
            // If a cancel is already pending this throws InterruptedException. The catch then
            // returns false, and finally still clears the buffer.
            sendWithCancelCheck(header);

            List<byte[]> allPck = PacketUtil.splitPrintData(data);
            LogUtil.log("test", "size-----" + allPck.size());
            while ((sendIndex < allPck.size()) && !isCancel) {
                // The send and its acknowledgement read are kept together under the lock so no
                // other exchange can slip between them.
                synchronized (printLock) {
                    sendPacket(allPck, sendIndex);
                    byte[] recvData = readBytes(1000);
                    LogUtil.log("recvData", formatBytes(recvData));
                    // The reply carries the acknowledged packet index at offset 3 and a status
                    // byte at offset 5. An empty reply makes the index read or the status read
                    // throw.
                    int tempIndex = PacketUtil.readShort(recvData, 3);
                    if (recvData[5] == 0) {
                        // The index advances only when the printer confirms the packet just sent,
                        // so a stale acknowledgement causes the same packet to be sent again.
                        if (tempIndex == sendIndex)
                            sendIndex++;
                        resendCount = 0;
                    } else {
                        LogUtil.log("test", "data error--------------- reSendTimes -> " + resendCount);
                        // On an error status, sending restarts from the index the printer reports.
                        // For example, a nack naming 5 while 7 was being sent resends 5, 6 and 7.
                        sendIndex = tempIndex;
                        resendCount++;
                        // resendCount reaches 6 on the sixth error in a row. isCancel is then left
                        // true, so later jobs return early until resetCancel is called.
                        if (resendCount > 5) {
                            clearBuffer();
                            isCancel = true;
                            return false;
                        }
                    }
                }
            }
            long sendFinishTime = System.currentTimeMillis();
            LogUtil.log("send", "send finish=====> " + (sendFinishTime - printDataStart) + "");

            // A cancel during the packet loop is reported as true, matching the early-exit case.
            if (isCancel) {
                clearBuffer();
                return true;
            }
            if (paper == 0) {
                sendWithCancelCheck(new byte[]{0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a});
            } else {
                sendWithCancelCheck(new byte[]{0x0c});
            }
            // Both flags are cleared right before waiting, so only signals that arrive after the
            // feed command can end the wait.
            ackReceived = false;
            finished = false;
            while ((!finished || !ackReceived) && !isCancel) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // An empty answer to a data packet ends here too: the job failed.
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the returns inside try, so the buffer is cleared again
            // even after an abort has already cleared it.
            isPrinting = false;
            clearBuffer();
        }
        // Returns false if the wait ended because of a cancel, and true when the printer reported
        // completion.
        return !isCancel;
    }

    private boolean sendPacket(List<byte[]> allPck, int index) {
        // An index past the end sends nothing and returns false.
        if (index >= allPck.size()) {
            return false;
        }
        LogUtil.log("test", "sendData------wait_id=" + waitId + " send_id=" + index);
        byte[] sendData = isCompression ? PacketUtil.buildCompressedPacket(allPck, index) : PacketUtil.buildDataPacket(allPck, index);
        try {
            long pckFirst = System.currentTimeMillis();
            boolean isSend = sendWithCancelCheck(sendData);
            if (isSend) {
                long pckEnd = System.currentTimeMillis();
                lastActivityTime = pckEnd;
                LogUtil.log("test", index + " time= " + (pckEnd - pckFirst));
                return isSend;
            }
            LogUtil.log("test", "" + index);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return state
     */
    private int parseState(byte[] state) {
        LogUtil.log("test", "dispatchState---" + formatBytes(state));
        // The two state bytes are read as one 16-bit value, and bits are tested in a fixed
        // priority where the first match wins. For example, a value with bits 2 and 16 set gives
        // 1, and a value with none of the tested bits gives 8.
        int s = PacketUtil.readShort(state, 0);
        int result = 1;
        if ((s & 2) == 2) {
            result = 1;
        } else if ((s & 8) == 8) {
            result = 2;
        } else if ((s & 16) == 16) {
            result = 3;
        } else if ((s & 32) == 32) {
            result = 4;
        } else if ((s & 512) == 512) {
            result = 9;
        } else if ((s & 64) == 64) {
            result = 7;
        } else if ((s & 1) == 1) {
            result = 6;
        } else if ((s & 128) == 128) {
            result = 5;
        } else {
            result = 8;
        }
        return result;
    }

    private boolean sendWithCancelCheck(byte[] data) throws InterruptedException {
        // The flag check and the write happen under the same lock that cancelPrint holds, so a
        // cancel cannot start between the check and the send.
        synchronized (cancelLock) {
            if (isCancel) {
                throw new InterruptedException("cancel send");
            }
            return sendBytes(data);
        }
    }

    @Override
    public byte[] readBytes(long timeWait) {
        byte[] temp = new byte[1024];
        byte[] result = new byte[0];
        int i = 0;
        try {
            // Makes up to ten attempts, each sleeping timeWait/10 and then reading with that same
            // timeout. With 1000, this is ten rounds of 100 ms plus up to 100 ms per read.
            while (i < 10) {
                Thread.sleep(timeWait / 10);
                i++;
                int ret = mConnection.bulkTransfer(mReadEndpoint, temp, temp.length, (int) (timeWait / 10));
                // The first non-empty read wins and is copied to an array of exactly its length,
                // at most 1024 bytes. A timeout or an exception returns an empty array, never
                // null.
                if (ret > 0) {
                    result = new byte[ret];
                    for (int j = 0; j < ret; j++) {
                        result[j] = temp[j];
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }


    @Override
    public void resetCancel() {
        // Must be called after any cancel or aborted job, or printImage keeps returning early.
        isCancel = false;
    }

    @Override
    public boolean setStandbyTime(int val) {
        try {
            byte[] content = new byte[]{};
            // PacketUtil.timeToBytes encodes val, and the result goes after the inherited printer
            // prefix. Success is judged, as in setDensity, by a zero at reply byte 2.
            byte[] time = PacketUtil.timeToBytes(val);
            content = PacketUtil.concat(content, time);
            byte[] sendData = PacketUtil.concat(printer, content);
            sendBytes(sendData);
            byte[] data = readBytes(1000);
            LogUtil.log("setStandbyTime", formatBytes(data));
            if (data.length > 0 && data[2] == 0x00) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void disconnect() {
        // The endpoints and the static opened flag are left as they are; only the connection is
        // released.
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isConnected() {
        return mConnection != null;
    }

    @Override
    public boolean cancelPrint() {
        // The buffer is cleared before the flag is set, all under cancelLock, so no packet write
        // can interleave. The return value is clearBuffer's result, not whether a job was actually
        // stopped.
        synchronized (cancelLock) {
            LogUtil.log("", "--------------------start-----------------------");
            boolean flag = clearBuffer();
            isCancel = true;
            LogUtil.log("", "---------------------end------------------------");
            return flag;
        }
    }

    /**
     * return surplus of carbon ribbon
     */
    @Override
    public int getCarbonSurplus() {
        try {
            byte[] order = new byte[]{};
            sendBytes(order);
            byte[] data = readBytes(1000);
            LogUtil.log("carbonSurplus", formatBytes(data));
            if (data.length > 0) {
                // The remaining amount is read as an int starting at reply offset 5. No reply or
                // an exception gives -1.
                return PacketUtil.readInt(data, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * return serial number of carbon ribbon to which the printer is equipped
     */
    @Override
    public String getCarbonNo() {
        try {
            byte[] order = new byte[]{};
            sendBytes(order);
            byte[] data = readBytes(1000);
            LogUtil.log("carbonNo", formatBytes(data));
            if (data.length > 0) {
                // Byte 5 holds the text length plus one. For example, a value of 9 copies the 8
                // bytes at offsets 6 to 13.
                byte[] serial = new byte[data[5] - 1];
                System.arraycopy(data, 6, serial, 0, serial.length);
                return new String(serial).replaceAll("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get printer name
     */
    @Override
    public String getPrinterName() {
        try {
            // send name
            byte[] content = new byte[]{};
            // The request starts with the inherited imageConverter bytes, and the whole reply,
            // with no header skipped, becomes the name.
            byte[] sendData = PacketUtil.concat(imageConverter, content);
            sendBytes(sendData);

            // recv name
            byte[] data = readBytes(1000);
            LogUtil.log("printerName", formatBytes(data));
            if (data.length > 0) {
                return new String(data).replaceAll("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get printer version
     */
    @Override
    public String getFirmwareVersion() {
        try {
            byte[] order = new byte[]{};
            sendBytes(order);
            byte[] data = readBytes(1000);
            LogUtil.log("firmwareVersion", formatBytes(data));
            if (data.length > 0) {
                // Byte 3 holds the version length plus one, and the text starts at offset 4.
                byte[] version = new byte[data[3] - 1];
                System.arraycopy(data, 4, version, 0, version.length);
                return new String(version).replaceAll("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get serial number
     */
    @Override
    public String getPrinterNo() {
        try {
            byte[] order = new byte[]{};
            sendBytes(order);
            byte[] data = readBytes(1000);
            LogUtil.log("printerNo", formatBytes(data));
            if (data.length > 0) {
                // Byte 2 holds the serial length plus one, and the text starts at offset 3.
                byte[] serial = new byte[data[2] - 1];
                System.arraycopy(data, 3, serial, 0, serial.length);
                return new String(serial).replaceAll("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get customer code
     */
    @Override
    public String getCustomerCode() {
        try {
            // send code
            byte[] content = new byte[]{};
            byte[] sendData = PacketUtil.concat(imageConverter, content);
            sendBytes(sendData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // recv code
        byte[] data = readBytes(1000);
        LogUtil.log("customerCode", formatBytes(data));
        if (data.length > 0) {
            return new String(data).replaceAll("", "");
        } else {
            return null;
        }
    }

    @Override
    public PrinterStatus getPrinterStatus() {
        try {
            byte[] order = new byte[]{};
            sendBytes(order);
            byte[] data = readBytes(1000);
            LogUtil.log("printerStatus", formatBytes(data));
            if (data.length > 0) {
                // The reply layout is: state word at bytes 5 and 6, a flag byte at 7, carbon at 8,
                // an int surplus from 9, paper type at 13, another byte at 14 and a short from 15.
                // A reply too short for these offsets falls into the catch and returns null.
                byte[] stateByte = {data[5], data[6]};
                int printerState = parseState(stateByte);
                // Bit 0x100 of the state word is not used by parseState; here, cutter is true when
                // that bit is clear.
                boolean cutter = (PacketUtil.readShort(stateByte, 0) & 0x100) != 0x100;
                boolean readReading = data[7] == 0x01;
                byte carbon = data[8];
                int carbonSurplus = PacketUtil.readInt(data, 9);
                byte paperType = data[13];
                PrinterStatus ps = new PrinterStatus(printerState, carbon, carbonSurplus, paperType, data[14], PacketUtil.readShort(data, 15), cutter, readReading);
                return ps;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
