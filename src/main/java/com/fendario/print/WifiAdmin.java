/*
 * Controls the device's Wi-Fi through WifiManager: switching it on and off, scanning, reading
 * connection details, managing configured networks and a Wi-Fi lock. It also runs a TCP link to a
 * printer given as "host:port". WIFILink stores the address and starts mRunnable on a new thread.
 * That thread posts status strings to the caller's Handler, opens the link through native methods,
 * takes the streams and connected state back from native getters, then keeps reading into the
 * shared buffer and count fields. The request methods clear buffer, write through WFSend and poll
 * count until the reader thread reports bytes. WIFIClose closes the streams and socket, calls
 * native setClose and interrupts the reader thread.
 */
package com.fendario.print;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public class WifiAdmin {
    /**
     * Receives every status message from the reader thread, each with what code 1 and a Bundle
     * holding the status string under the key "READDATE".
     */
    private final Handler mHandler;
    // 定义几个成员变量
    private WifiInfo mWifiInfo; // 已经建立好网络连接的信息
    private List<ScanResult> listResult; // 描述扫描到的接入点的信息
    private ScanResult mScanResult; // 扫描结果的描述信息
    private WifiManager mWifiManager; // 是wifi连接的管理类
    private List<WifiConfiguration> mWifiConfiguration; // 描述wifi的信息
    /**
     * Assigned only by creatWifiLock, so creatWifiLock must run before acquireWifiLock or
     * releaseWifiLock, which dereference it.
     */
    WifiManager.WifiLock mWifiLock;

    // 字符缓冲区
    private StringBuffer mStringBuffer = new StringBuffer();

    /**
     * Static, so it is shared by all instances; it holds the uppercase hex of the whole 256-byte
     * buffer from the last read that returned bytes, and stays null until then.
     */
    public static String readMessage;// 读取消息

    // 增添套接字部分
    private Socket mSocketClient = null;

    // 增添线程部分
    private Thread mThreadClient = null;

    /**
     * Status text returned by ReadStat: "0" when connecting starts, "1" or " 1" for an unusable
     * address, "3:" plus the exception on a connect failure, and ":" plus the message on a read
     * failure.
     */
    private String recvMessageClient = ""; // 接收的消息

    /**
     * Static, so the latest WIFILink call on any instance decides the address; the reader thread
     * reads it once, when it starts.
     */
    private static String ipaddress;// 打印机IP地址

    private OutputStream ops = null;

    /**
     * Static; the reader loop runs only while it is true and WFSend refuses to write when it is
     * false; it is set from native getConnectedState after opening and cleared on the failure
     * paths and in WIFIClose.
     */
    private static boolean isConnecting;// 是否连接打印机成功

    /**
     * Set to true by the reader thread when a received buffer's hex starts with '2'; nothing in
     * this class sets it back to false.
     */
    public boolean flag = false;// 是否接收到确认消息

    /**
     * Read by the reader thread when it opens the link, so setTimeOut affects only connections
     * started after it.
     */
    private int timeout = 10000;// 连接打印机超时限定值，单位毫秒

    /**
     * Receive buffer written by the reader thread; the request methods zero it before sending and
     * read it after a reply.
     */
    byte[] buffer = new byte[256];

    /**
     * Byte count of the last read; the request methods set it to 0 and take any positive value as
     * the sign that a reply has arrived.
     */
    int count = 0;

    private InputStream is = null;

    // 定义接入类的一个实例
    public WifiAdmin(Context context, Handler mHandler) {
        // 取得wifi服务
        mylog("\tGet a WifiAdmin instance\r\n");
        // The connection info and the configured-network list are read only once, here; mWifiInfo
        // is refreshed only by connect(), and mWifiConfiguration is never read again.
        mWifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // 取得wifi连接信息，获取描述信息的实体
        mWifiInfo = mWifiManager.getConnectionInfo();
        // 取得配置好的网络
        mWifiConfiguration = mWifiManager.getConfiguredNetworks();
        this.mHandler = mHandler;
    }

    static {
        // Runs once, when the class is initialised, and loads the library that supplies the native
        // methods declared below.
        System.loadLibrary("DSComm");
    }

    // 将byte数组转换为十六进制字符串
    private String bytes2HexString(byte[] b) {
        // Each byte becomes two uppercase hex digits, so {0x0A, (byte)0xFF} gives "0A" + "FF" =
        // "0AFF"; with the zero padding, character pair n always matches byte n.
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops sign extension, so (byte)0xFF gives "ff" and not "ffffffff".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    public void setTimeOut(int timeoutVal) {
        timeout = timeoutVal;
    }

    public int readMessageLength() {
        // 尚未收到数据时长度为0
        return readMessage == null ? 0 : readMessage.length();
    }

    public String ReadStat() {
        mylog("\tEnter WifiAdmin.ReadStat()\r\n");
        // The native state code is turned into text; for 1 or 6 the last status string is
        // returned, otherwise the code itself.
        int flag = getNstate();
        String wifiState = "" + flag;
        if (wifiState.equals("1") || wifiState.equals("6")) {
            mylog("\tWifiAdmin.ReadStat() returned:" + recvMessageClient + "\r\n");
            return recvMessageClient;
        }
        // getNstate is called again here and below, so the number logged or returned can differ
        // from the one just tested.
        mylog("\tWifiAdmin.ReadStat() returned:" + getNstate() + "\r\n");
        return "" + getNstate();
    }

    // 打开wifi功能
    public void WFOpen() {
        mylog("\tEnter WifiAdmin.WFOpen()\r\n");
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    // 关闭Wifi功能
    public void WFClose() {
        mylog("\tEnter WifiAdmin.WFClose()\r\n");
        // 关闭停止线程
        WIFIClose();
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    // 检查当前的WIFI状态
    public int WFStat() {
        return mWifiManager.getWifiState();
    }

    // 开始扫描网络
    public void scan() {
        // startScan only requests a scan and does not wait; getScanResults returns whatever
        // results are available now, which may come from an earlier scan.
        mWifiManager.startScan();
        // 得到扫描结果
        listResult = mWifiManager.getScanResults();
        if (listResult != null) {
            Log.i("WifiAdmin", "when this area have wifi\u951b\u5bb2lease check sacn result");
        } else {
            Log.i("WifiAdmin", "when this area no wifi");
        }

    }

    // 得到搜索结果
    public String getScanResult() {
        // 每次点击扫描之前清空上一次的扫描结果
        if (mStringBuffer != null) {
            // A new buffer each call, so the text lists only this call's results.
            mStringBuffer = new StringBuffer();
        }
        // 开始扫描网络
        scan();
        listResult = mWifiManager.getScanResults();
        if (listResult != null) {
            for (int i = 0; i < listResult.size(); i++) {
                // 得到扫描结果
                mScanResult = listResult.get(i);
                // Each access point gives a line "n
                // :SSID->BSSID->capabilities->frequency->level->describeContents", numbered from 1
                // and followed by a blank line.
                mStringBuffer = mStringBuffer
                        .append(i + 1).append(" :").append(mScanResult.SSID)
                        // 得到接入点的BSSID
                        .append("->").append(mScanResult.BSSID)
                        // 网络类型
                        .append("->").append(mScanResult.capabilities)
                        // 接入点的频率
                        .append("->").append(mScanResult.frequency)
                        // 接入点的信号强度
                        .append("->").append(mScanResult.level)
                        .append("->").append(mScanResult.describeContents())
                        .append("\n\n");
            }
        }
        Log.i("WifiAdmin", mStringBuffer.toString());
        return mStringBuffer.toString();
    }

    // 建立连接
    public void connect() {
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    // 断开完成WIFI网络连接
    public void disconnectWifi() {
        int netId = getNetworkId();
        // When mWifiInfo is null, getNetworkId gives 0, so network 0 is the one disabled.
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
        // 置为空用于判断网络连接
        mWifiInfo = null;
    }

    public void checkNetWorkState() {
        if (mWifiInfo != null) {
            Log.i("WifiAdmin", "network normal");
        } else {
            Log.i("WifiAdmin", "network disconnect");
        }

    }

    // 得到连接的ID
    public int getNetworkId() {
        // Returns 0 both when there is no info and when the info holds id 0.
        return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
    }

    // 得到IP地址
    public int getIPAddress() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }

    // 锁定wifi锁
    public void acquireWifiLock() {
        mWifiLock.acquire();
    }

    // 释放wifi锁
    public void releaseWifiLock() {
        // 判断是否锁定
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

    }

    // 创建一个wifilock锁
    public void creatWifiLock() {
        mWifiLock = mWifiManager.createWifiLock("Test");
    }

    // 得到配置好的网络
    public List<WifiConfiguration> getConfiguration() {
        return mWifiConfiguration;
    }

    // 指定配置好的网络
    public void connectConfiguration(int index) {
        // 索引超出配置好网络的范围则返回
        if (index >= mWifiConfiguration.size())
            return;
        // 连接配置好的指定ID的网络
        mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, true);
    }

    public String getMacAddress() {
        // Returns the literal text "NULL" instead of null when there is no connection info, as do
        // the next two getters.
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }

    public String getBSSID() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }

    public String getWifiInfo() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
    }

    public int addNetwork(WifiConfiguration wcg) {
        int wcgID = mWifiManager.addNetwork(wcg);
        // Enables the new network with disableOthers set to true, so the device is steered to it.
        mWifiManager.enableNetwork(wcgID, true);

        return wcgID;
    }

    // 建立读取套接字并设置为异步

    public void WIFILink(String ipaString) {
        mylog("\tEnter WifiAdmin.WIFILink(String ipaString) and param=" + ipaString + "\r\n");
        // The address must look like "host:port"; it is only parsed later, on the reader thread.
        ipaddress = ipaString;
        mThreadClient = new Thread(mRunnable);
        // Returns at once; the outcome arrives through the Handler messages and through WIFIState.
        mThreadClient.start();
    }

    // 判断是连接状态
    public boolean WIFIState() {
        mylog("\tEnter WifiAdmin.WIFIState()\r\n");
        boolean con = getConnectedState();
        mylog("\tWifiAdmin.WIFIState() returned:" + con + "\r\n");
        return con;
    }

    // 关闭套接字 增添函数并将套接字设置为空

    public void WIFIClose() {
        mylog("\tEnter WifiAdmin.WIFIClose()\r\n");
        try {

            // Each resource is closed and then set to null, so a repeat call skips it; if a close
            // throws, the later closes and the isConnecting reset are skipped and the exception is
            // only logged.
            if (null != ops) {
                mylog("");
                ops.close();
                ops = null;
                mylog("");
            }

            if (null != is) {
                mylog("");
                is.close();
                is = null;
                mylog("");
            }
            if (null != mSocketClient) {
                mylog("");
                mSocketClient.close();
                mSocketClient = null;
                mylog("");
            }

            isConnecting = false;
        } catch (IOException e) {
            e.printStackTrace();
            mylog("" + e.toString() + "\r\n");
        }
        // The native setClose and the thread interrupt run whether or not a close threw.
        setClose();
        if (null != mThreadClient) {
            mylog("");
            // The reader loop tests isConnecting, not the thread's interrupt flag.
            mThreadClient.interrupt();
            mThreadClient = null;
            mylog("");
        }
        mylog("\tOut WifiAdmin.WIFIClose()\r\n");
    }

    // 返回操作状态
    private native int getNstate();

    /**
     * Takes the socket, host, port and timeout, the current ops and is (null before the first
     * link), the handler, a byte array and an int.
     */
    private native void openWifiport(Socket mSocketClient, String HOST,
            int PORT, int timeout, OutputStream ops,
            InputStream is, final Handler mHandler, final byte[] buffer,
            final int count);

    private native boolean getConnectedState();

    private native OutputStream getO();

    private native InputStream getI();

    private native void setClose();

    /**
     * Decodes pairs of characters, high digit first, so "1A2b" gives {0x1A, 0x2B}; an odd length
     * is rejected before any output is allocated.
     */
    public static byte[] decodeHex(final char[] data) {

        final int len = data.length;

        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        final byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // The first character of a pair is shifted into the high four bits; the index passed
            // in is used only for the error message.
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    protected static int toDigit(final char ch, final int index) {
        // Character.digit accepts upper- and lowercase hex and returns -1 for any other character.
        final int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch
                    + " at index " + index);
        }
        return digit;
    }

    @SuppressWarnings("unused")
    private String getInfoBuff(char[] buff, int count) {
        // Copies the first count chars; a count larger than buff.length throws
        // ArrayIndexOutOfBoundsException.
        char mBuff[] = new char[count];
        for (int i = 0; i < count; i++) {
            mBuff[i] = buff[i];
        }
        return new String(mBuff);
    }

    // 发送数据

    public boolean WFSend(byte[] cmd) {
        mylog("\tEnter WifiAdmin.WFSend(byte[] data)\r\n");
        // Writing needs all three: the connected flag, a socket and an output stream; which one is
        // missing is logged.
        if (!isConnecting || mSocketClient == null || ops == null) {
            mylog("\tWifiAdmin.WFSend(byte[] data) returned :false with info:" + isConnecting
                    + "," + (mSocketClient != null ? "trur," : "false,") + (ops != null ? "true" : "false")
                    + "\r\n");
            return false;
        }
        try {
            ops.write(cmd);
        } catch (IOException e) {
            System.out.println("" + e.toString());
            e.printStackTrace();
            mylog("\tWifiAdmin.WFSend(byte[] data) returned :false with exception:" + e.toString() + "\r\n");
            return false;
        }
        mylog("\tWifiAdmin.WFSend(byte[] data) returned :true" + "\r\n");
        return true;
    }

    public String _WFGetPrID() {
        mylog("\tEnter WifiAdmin._WFGetPrID()\r\n");
        byte[] localBuff = new byte[256];
        count = 0;
        // Copying the zeroed local array clears the shared buffer, and resetting count keeps an
        // old reply from being taken as the answer to this request.
        System.arraycopy(localBuff, 0, buffer, 0, 256);

        // Sends a zero-length write; if WFSend fails, null is returned without waiting.
        if (WFSend(new byte[] {}))
            ;
        else
            return null;
        System.out.println("");
        mylog("");
        // 最多等待两秒
        for (int i = 0; i < 20; i++) {
            try {
                if (count > 0)
                    break;
                else
                    Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("读机号两秒延时结束");
        mylog("\t\t读机号两秒延时结束:" + count + "\r\n");
        if (count > 0) {
            count = 0;
            // Decodes all 256 bytes with the default charset; trim removes the zero padding, so
            // "AB12" followed by 252 zero bytes gives "AB12".
            String readStr = new String(buffer);
            readStr = readStr.trim();
            // Clears the buffer again so the next request starts empty.
            System.arraycopy(localBuff, 0, buffer, 0, 256);
            return readStr;

        } else {
            count = 0;
            System.arraycopy(localBuff, 0, buffer, 0, 256);
            return null;
        }

    }

    /**
     * Same send-and-poll flow as _WFGetPrID, also sending a zero-length write.
     */
    public String _WFGetStatus() {
        mylog("\tEnter WifiAdmin._WFGetStatus()\r\n");
        byte[] localBuff = new byte[256];
        count = 0;
        System.arraycopy(localBuff, 0, buffer, 0, 256);

        if (WFSend(new byte[] {}))
            ;
        else
            return null;
        System.out.println("");
        mylog("");
        // 最多等待两秒
        for (int i = 0; i < 20; i++) {
            try {
                if (count > 0)
                    break;
                else
                    Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("状态两秒延时结束");
        mylog("\t\t状态两秒延时结束:" + count + "\r\n");
        if (count > 0) {
            count = 0;
            String readStr = new String(buffer);
            readStr = readStr.trim();

            System.arraycopy(localBuff, 0, buffer, 0, 256);
            return readStr;

        } else {
            count = 0;
            System.arraycopy(localBuff, 0, buffer, 0, 256);
            return null;
        }
    }

    /**
     * Sends the caller's command and returns the raw reply bytes instead of text, or null if the
     * send fails or nothing arrives within about two seconds.
     */
    public byte[] readData(byte[] cmd) {
        // The log line uses the _WFGetStatus name.
        mylog("\tEnter WifiAdmin._WFGetStatus()\r\n");
        byte[] localBuff = new byte[256];
        count = 0;
        System.arraycopy(localBuff, 0, buffer, 0, 256);

        if (WFSend(cmd))
            ;
        else
            return null;
        System.out.println("");
        mylog("");
        // 最多等待两秒
        for (int i = 0; i < 20; i++) {
            try {
                if (count > 0)
                    break;
                else
                    Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("状态两秒延时结束");
        mylog("\t\t状态两秒延时结束:" + count + "\r\n");
        if (count > 0) {
            count = 0;
            String readStr = new String(buffer);
            readStr = readStr.trim();

            if (buffer != null) {
                // Prints the first two reply bytes, in decimal and in hex.
                System.out.println("" + (buffer[0] & 0xFF) + ",,,"
                        + (buffer[1] & 0xFF));
                System.out.println(""
                        + Integer.toHexString((buffer[0] & 0xFF)) + ",,,"
                        + Integer.toHexString((buffer[1] & 0xFF)));
            }

            // 清空接收缓冲区之前先复制收到的数据
            byte[] result = new byte[256];
            // The result is always 256 bytes, zero-filled after the reply; the reply length is not
            // returned, since count was already reset.
            System.arraycopy(buffer, 0, result, 0, 256);

            System.arraycopy(localBuff, 0, buffer, 0, 256);
            System.out.println((localBuff[0] & 0xFF) + ",,," + (localBuff[1] & 0xFF));
            return result;
        } else {
            count = 0;
            System.arraycopy(localBuff, 0, buffer, 0, 256);
            return null;
        }
    }

    // 连接打印机并循环读取数据的线程

    private Runnable mRunnable = new Runnable() {
        public void run()

        {
            // The address is taken from the static field once, when the thread starts.
            String ipString = ipaddress;
            if (ipString.length() > 0) {
                int p = ipString.indexOf(":");
                if ((p != -1) && ipString.substring(p + 1).matches("\\d{1,5}")) {
                    String ipHost = ipString.substring(0, p);
                    int ipPort = Integer
                            .parseInt(ipString.substring(p + 1));
                    Log.d("", "" + ipHost + ":" + ipPort);
                    try {

                        // 连接服务器
                        mylog("");
                        mSocketClient = new Socket();
                        mSocketClient.setSendBufferSize(1000);
                        mSocketClient.setReceiveBufferSize(1000);
                        // This local byte[] named count hides the field; it and a random int from
                        // 0 to 65534 go in the native call's buffer and count positions.
                        byte[] count = new byte[24];
                        int i = (int) (Math.random() * 65535);

                        // 将连接状态修改为连接
                        recvMessageClient = "0";
                        Message msgmessage = mHandler.obtainMessage(1);
                        Bundle bdExist = new Bundle();
                        bdExist.putString("READDATE", recvMessageClient);
                        msgmessage.setData(bdExist);
                        mHandler.sendMessage(msgmessage);

                        openWifiport(mSocketClient, ipHost, ipPort, timeout,
                                ops, is, mHandler, count, i);

                        // After the native open, the streams and the connected state come from the
                        // native getters; if the state is false, the read loop is skipped and the
                        // thread ends.
                        ops = getO();
                        is = getI();
                        isConnecting = getConnectedState();

                        mylog("");

                    } catch (Exception e) {
                        e.printStackTrace();
                        mylog("\t\t\t连接发生异常：" + e.toString() + "\r\n");
                        // On a connect failure, a "3:" status is posted and the thread ends.
                        recvMessageClient = "3:" + e.toString() + "\n";
                        isConnecting = false;
                        // 将连接状态修改为未连接

                        Message msgmessage = mHandler.obtainMessage(1);
                        Bundle bdExist = new Bundle();
                        bdExist.putString("READDATE", recvMessageClient);
                        msgmessage.setData(bdExist);
                        mHandler.sendMessage(msgmessage);
                        return;
                    }

                    while (isConnecting) {
                        try {

                            // Blocking read; the byte count goes into the field polled by the
                            // request methods, and -1 at end of stream ends the loop.
                            count = is.read(buffer);

                            if (count > 0) {

                                System.out.println("读到字节数：" + count);
                                mylog("\t\t\t数据读取成功，读到" + count + "");

                                // buffer2String
                                readMessage = bytes2HexString(buffer);

                                // Tests the first hex digit only, that is, a first byte from 0x20
                                // to 0x2F; a reply starting 0x21 sets flag.
                                if (readMessage.regionMatches(0, "2", 0, 1)) {// identify
                                                                              // stop
                                                                              // the
                                                                              // HexString
                                    // command
                                    flag = true;
                                    System.out.println("" + readMessage);
                                }

                            } else if (count < 0) {
                                break; // 打印机已关闭连接
                            } else {
                                mylog("");
                                // A zero-byte read just loops back to read again.
                                continue; // 继续等待收取数据
                            }
                        } catch (Exception e) {
                            mylog("\t\t\t数据读取发生异常:" + e.toString() + "\r\n");
                            recvMessageClient = ":" + e.getMessage() + "\n";
                            System.out
                                    .println("Exception" + recvMessageClient);
                            // Only a read timeout keeps the loop going; any other exception ends
                            // the thread.
                            if (!(e instanceof SocketTimeoutException)) {
                                break; // 跳出循环，只有读超时才继续等待
                            }

                        }

                    }
                } else {
                    // A missing colon or a bad port posts " 1", with a leading space, which
                    // differs from the "1" posted for an empty address.
                    recvMessageClient = " 1";
                    Message msgmessage = mHandler.obtainMessage(1);
                    Bundle bdExist = new Bundle();
                    bdExist.putString("READDATE", recvMessageClient);
                    msgmessage.setData(bdExist);
                    mHandler.sendMessage(msgmessage);
                    isConnecting = false;
                    mylog("");
                    return;
                }
            } else {
                recvMessageClient = "1";
                isConnecting = false;
                Message msgmessage = mHandler.obtainMessage(1);
                Bundle bdExist = new Bundle();
                bdExist.putString("READDATE", recvMessageClient);
                msgmessage.setData(bdExist);
                mHandler.sendMessage(msgmessage);
                mylog("");
                return;
            }

        }

    };

    // 用于log显示的

    private boolean mylog(String logString) {
        // Appends only when logdata.txt already exists in external storage and returns false
        // otherwise; each call opens and closes the file, and an empty string writes nothing.
        File f = new File(Environment.getExternalStorageDirectory()
                + "/logdata.txt");
        if (!f.exists()) {
            return false;
        }
        try {
            FileOutputStream fout = new FileOutputStream(f, true);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            byte[] ls = logString.getBytes("UTF-8");
            bos.write(ls);
            bos.close();
            fout.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

}
