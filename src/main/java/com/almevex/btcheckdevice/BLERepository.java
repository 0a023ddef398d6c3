package com.almevex.btcheckdevice;

import android.os.IBinder;

import com.almevex.btcheckdevice.socket.PackageWriter;
import com.ble.ble.BleService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The link to the "YR" test device: connects through the BLE service, sends the commands and
 * hands each reply to the listeners of its command byte. Connection changes go to the listeners
 * of -1, as "01" (connected) or "00" (disconnected).
 */
public class BLERepository {
    public static final byte CMD_CONNECTION = -1;
    public static final byte CMD_TEST = 0x01;
    public static final byte CMD_DEBUG_TEST_DATA = 0x02;
    public static final byte CMD_POWER_STATUS = 0x26;

    public static BLERepository def = new BLERepository();

    private final Map<Byte, Set<IBLEResponse>> responses = new HashMap<>();
    private final Map<String, LeDevice> pending = new HashMap<>();
    private final Map<String, LeDevice> connected = new LinkedHashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BleService bleService;

    private final BleService.Callback callback = new BleService.Callback() {
        @Override
        public void onConnectionChanged(String address, boolean isConnected) {
            synchronized (BLERepository.this) {
                LeDevice device = pending.remove(address);
                if (isConnected && device != null) {
                    connected.put(address, device);
                } else {
                    connected.remove(address);
                }
                received.reset();
            }
            deliver(CMD_CONNECTION, new String[]{isConnected ? "01" : "00"});
        }

        @Override
        public void onReceive(String address, byte[] data) {
            received.write(data, 0, data.length);
            byte[] buffer = received.toByteArray();
            int length = buffer.length < PackageWriter.HEADER_LENGTH ? -1
                    : PackageWriter.hexByteArrayToInt(new byte[]{buffer[1], buffer[2]});
            if (length < 0 || buffer.length < PackageWriter.HEADER_LENGTH + length) {
                return;
            }
            received.reset();
            received.write(buffer, PackageWriter.HEADER_LENGTH + length, buffer.length - PackageWriter.HEADER_LENGTH - length);
            String[] hex = new String[length];
            for (int i = 0; i < length; i++) {
                hex[i] = String.format("%02x", buffer[PackageWriter.HEADER_LENGTH + i] & 0xff);
            }
            deliver(buffer[0], hex);
        }
    };

    public synchronized void addBLEResponse(byte cmd, IBLEResponse response) {
        if (!responses.containsKey(cmd)) {
            responses.put(cmd, new CopyOnWriteArraySet<IBLEResponse>());
        }
        responses.get(cmd).add(response);
    }

    public synchronized void removeBLEResponse(byte cmd, IBLEResponse response) {
        if (responses.containsKey(cmd)) {
            responses.get(cmd).remove(response);
        }
    }

    private void deliver(byte cmd, String[] hexDatas) {
        Set<IBLEResponse> listeners;
        synchronized (this) {
            listeners = responses.get(cmd);
        }
        if (listeners != null) {
            for (IBLEResponse listener : listeners) {
                listener.onResponse(cmd, hexDatas);
            }
        }
    }

    /** Takes the BLE service once it is bound. */
    public void start(IBinder binder) {
        bleService = ((BleService.LocalBinder) binder).getService();
        bleService.setCallback(callback);
    }

    public synchronized void stop() {
        bleService = null;
        pending.clear();
        connected.clear();
    }

    public synchronized List<LeDevice> getConnectedDevices() {
        return new ArrayList<>(connected.values());
    }

    public synchronized boolean isConnected() {
        return !connected.isEmpty();
    }

    /** True when the service is there and the device is neither connected nor connecting. */
    public synchronized boolean canConnected(LeDevice leDevice) {
        return bleService != null && !connected.containsKey(leDevice.getAddress()) && !pending.containsKey(leDevice.getAddress());
    }

    public void connect(LeDevice leDevice) {
        boolean started;
        synchronized (this) {
            pending.put(leDevice.getAddress(), leDevice);
            started = bleService != null && bleService.connect(leDevice.getAddress());
        }
        if (!started) {
            callback.onConnectionChanged(leDevice.getAddress(), false);
        }
    }

    public void sendPowerStatusCmd() {
        send(CMD_POWER_STATUS, new byte[0]);
    }

    /** Asks for the result of test type 1 to 4. */
    public void sendTestCmd(byte type) {
        send(CMD_TEST, new byte[]{type});
    }

    /** Asks for the result of test type 1 to 4 with its whole line. */
    public void sendDebugTestDataCmd(byte type) {
        send(CMD_DEBUG_TEST_DATA, new byte[]{type});
    }

    private synchronized void send(byte cmd, byte[] payload) {
        if (bleService != null && !connected.isEmpty()) {
            bleService.send(connected.keySet().iterator().next(), PackageWriter.pack(cmd, payload));
        }
    }
}
