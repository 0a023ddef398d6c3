/* Stand-in for the vendor BLE SDK's service (not served by any registry): a bound Service doing the BLE work on Android's BluetoothGatt, with only the members the app calls. */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A serial link over BLE: after connecting it discovers the device's services, listens on the
 * first characteristic that notifies and writes to the first one that takes writes.
 */
public class BleService extends Service {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Told when a device is ready or gone, and what it sends. */
    public interface Callback {
        void onConnectionChanged(String address, boolean connected);

        void onReceive(String address, byte[] data);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Map<String, BluetoothGattCharacteristic> writers = new ConcurrentHashMap<>();
    private Callback callback;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatts.remove(address);
                writers.remove(address);
                gatt.close();
                callback.onConnectionChanged(address, false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic reader = null;
            BluetoothGattCharacteristic writer = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (reader == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        reader = characteristic;
                    }
                    if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writer = characteristic;
                    }
                }
            }
            String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS || reader == null || writer == null) {
                gatt.disconnect();
                return;
            }
            gatt.setCharacteristicNotification(reader, true);
            BluetoothGattDescriptor config = reader.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            writers.put(address, writer);
            callback.onConnectionChanged(address, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.onReceive(gatt.getDevice().getAddress(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onReceive(gatt.getDevice().getAddress(), characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Writes the data in pieces that fit the default MTU. */
    public boolean send(String address, byte[] data) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic writer = writers.get(address);
        if (gatt == null || writer == null) {
            return false;
        }
        for (int from = 0; from < data.length; from += 20) {
            byte[] piece = new byte[Math.min(20, data.length - from)];
            System.arraycopy(data, from, piece, 0, piece.length);
            writer.setValue(piece);
            if (!gatt.writeCharacteristic(writer)) {
                return false;
            }
        }
        return true;
    }
}
