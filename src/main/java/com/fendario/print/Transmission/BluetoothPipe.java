/*
 * Presents a BluetoothSocket as a Pipe. Each public constructor obtains or receives a socket and
 * hands it to setBluetoothSocket, which connects it if needed and caches its input and output
 * streams. send, read and available then go straight to those streams. IO errors are printed and
 * turned into false or -1 rather than thrown. close nulls the streams and socket so that later
 * calls report failure the same way. setTimeOut reaches the socket's internal mSocket by
 * reflection and caches it for later calls.
 */
package com.fendario.print.Transmission;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Looper;

import com.fendario.print.Utils.BluetoothUtils;
import com.fendario.print.Utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public final class BluetoothPipe extends Pipe {

    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothUtils bluetoothUtils;
    private LocalSocket mSocket;

    /**
     * Shared by the address and pairing constructors. A null BluetoothUtils instance ends
     * construction with an IOException before any socket is touched.
     */
    private BluetoothPipe() throws IOException {
        bluetoothUtils = BluetoothUtils.getInstance();
        if (bluetoothUtils == null){
            throw new IOException("该设备不支持蓝牙功能");
        }
    }

    /**
     * 连接指定地址的蓝牙设备
     * @param bluetoothAddress 蓝牙MAC地址
     * @throws IOException
     */
    public BluetoothPipe(String bluetoothAddress) throws IOException {
        // this() runs first so that bluetoothUtils is ready for the address lookup.
        this();
        setBluetoothSocket(bluetoothUtils.getConnectBluetoothSocket(bluetoothAddress));
    }

    /**
     * Uses the static getConnectBluetoothSocket overload, so no BluetoothUtils instance is looked
     * up here.
     */
    public BluetoothPipe(BluetoothDevice bluetoothDevice) throws IOException {
        setBluetoothSocket(BluetoothUtils.getConnectBluetoothSocket(bluetoothDevice));
    }

    /**
     * Pairing and connecting block, so this constructor refuses to run on the main thread and
     * throws a RuntimeException there. Pairing with the PIN is tried only for an unbonded device.
     * The finally block cancels pairing if the device is still unbonded after the connect attempt,
     * whether that attempt succeeded or threw.
     */
    public BluetoothPipe(Context context, String bluetoothAddress, String PIN) throws IOException {
        this();
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("you should call this method  at sub thread");
        }
        BluetoothDevice bluetoothDevice = bluetoothUtils.getBluetoothDevice(bluetoothAddress);
        if(bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
            bluetoothUtils.pairBluetoothDevice(context, bluetoothAddress, PIN);
        }
        BluetoothSocket connectSocket = BluetoothUtils.getConnectBluetoothSocket(bluetoothDevice);
        try {
             setBluetoothSocket(connectSocket);
        }catch (IOException e){
            // Rewraps the failure so callers still see an IOException, with the original kept as
            // its cause.
            throw new IOException(e);
        }finally {
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
                bluetoothUtils.cancelPairBluetoothDevice();
            }
        }

    }

    public BluetoothPipe(BluetoothSocket socket) throws IOException {
        setBluetoothSocket(socket);
    }

    /**
     * A null socket becomes an IOException, and an already connected socket is reused without
     * calling connect again. Fields are assigned only after connect returns, so a failed connect
     * sets no streams.
     */
    private void setBluetoothSocket(BluetoothSocket socket) throws IOException {
        if (socket == null){
            throw new IOException("Bluetooth is not enabled");
        }
        if (!socket.isConnected()){
            socket.connect();
        }
        this.socket = socket;
        inputStream = this.socket.getInputStream();
        outputStream = this.socket.getOutputStream();
    }


    @Override
    public boolean send(byte[] buf, int off, int len) {
        if (outputStream != null){
            try {
                // true means only that write returned without an IOException. After close, the
                // null stream gives false.
                outputStream.write(buf,off,len);
                return true;
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    public int read(byte[] buf, int off, int len) {
        if (inputStream != null){
            try {
                // Passes through the stream's count, including its -1 at end of stream. Errors and
                // a closed pipe also give -1.
                return inputStream.read(buf, off, len);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return -1;
    }


    @Override
    public void close() {
        try {
            // Each resource is nulled after closing, so send, read, available and isConnected
            // treat the pipe as closed.
            if (inputStream != null){
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null){
                outputStream.close();
                outputStream = null;
            }
            if (socket != null){
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean setTimeOut(int time) {
        try {
            // 通过反射取得BluetoothSocket内部的LocalSocket来设置读超时
            if (mSocket==null) {
                Field field = socket.getClass().getDeclaredField("mSocket");
                field.setAccessible(true);
                mSocket = ((LocalSocket) field.get(socket));
            }
            mSocket.setSoTimeout(time);
            timeOut=time;
            return true;
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.e("BluetoothPipe Set time out is failed");
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (socket !=null){
            return socket.isConnected();
        }
        return false;
    }

    public int available() {
        // -1 marks a closed pipe or an error, so it can be told apart from 0 bytes waiting.
        if (inputStream != null){
            try {
                return inputStream.available();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return -1;
    }

}
