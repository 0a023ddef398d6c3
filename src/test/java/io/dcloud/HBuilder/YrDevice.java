/*
 * Simulates a BLE serial device for Robolectric tests. `advertise` enables the adapter, names the
 * remote device, queues a scan result and installs an interceptor, so any GATT connection to the
 * device is routed to `accept`. `accept` publishes one service holding a write-and-notify
 * characteristic, wraps the app's callback so that its writes go to `hear`, and posts the
 * connection event. `hear` collects written pieces until a whole packet has arrived, then builds
 * the reply, and `notify` splits that reply into 20-byte chunks posted as characteristic changes.
 * Every event goes through the main looper, so the test must idle it before replies arrive.
 */
package io.dcloud.HBuilder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.almevex.btcheckdevice.BLERepository;
import com.almevex.btcheckdevice.service.BtDeviceService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the "YR" test device through Robolectric's Bluetooth shadows: it advertises, accepts a
 * GATT connection with one serial characteristic, and answers each command packet
 * (cmd, length high, length low, payload) with a reply packet whose payload starts with 0x01.
 */
public class YrDevice {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Sent as the two-byte big-endian payload of a command 0x26 reply: 3712 is 0x0E80, giving the
     * bytes 0x0E and 0x80.
     */
    public int power = 3712;
    /** Peaks as index, height, area. */
    public int[][] peaks = {{120, 860, 40210}, {733, 1502, 91333}};
    /**
     * Holds the bytes written so far, across separate writes, until a complete packet is present;
     * it is reset once that packet is answered.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * Callbacks are posted here instead of being called directly, so they run in posting order
     * when the test idles the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    public final BluetoothDevice device;

    private YrDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** Switches Bluetooth on and puts the device in the air, where a scan finds it. */
    public static YrDevice advertise(Context context, String name, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // -52 is the RSSI reported for the scan result and 0 its timestamp.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -52, 0));
        final YrDevice yr = new YrDevice(device);
        // Every new GATT connection to this device is handed to `accept` on the YrDevice being
        // returned.
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                yr.accept(gatt);
            }
        });
        return yr;
    }

    /**
     * What the system does for the plug-in in a fresh process: starts BtDeviceService and binds
     * the BLE service it asks for.
     */
    public static void startServices(Context context) throws Exception {
        // A new repository and a null static `iBinder` keep state from an earlier run in the same
        // JVM from carrying into this one, before the services are bound and BtDeviceService is
        // created and started.
        BLERepository.def = new BLERepository();
        ReflectionHelpers.setStaticField(BtDeviceService.class, "iBinder", null);
        Start.bindServices();
        Robolectric.buildService(BtDeviceService.class).create().startCommand(0, 1);
    }

    private void accept(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        // The app's own callback is captured before it is replaced. The wrapper forwards
        // connection and discovery events to it, but diverts writes to `hear`. Replies then reach
        // the app directly through `notify`.
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                hear(g, app, serial, characteristic.getValue());
            }
        });
        // Posting the connection event means it arrives only after `connectGatt` has returned and
        // the looper is idled.
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    private void hear(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic serial, byte[] piece) {
        heard.write(piece, 0, piece.length);
        byte[] packet = heard.toByteArray();
        // The packet is complete once it holds the 3-byte header plus the big-endian length in
        // bytes 1 and 2. A header of 0x26 0x00 0x02 needs 5 bytes, so after only 4 the method
        // returns and waits for the next write.
        if (packet.length < 3 || packet.length < 3 + (((packet[1] & 0xff) << 8) | (packet[2] & 0xff))) {
            return;
        }
        heard.reset();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Every reply payload starts with 0x01.
        reply.write(1);
        if (packet[0] == 0x26) {
            write(reply, power, 2);
        } else {
            // Command 0x02 also gets 1536 two-byte samples of a sine curve running from 200 to
            // 1800 (i = 0 gives 1000) ahead of the peaks. Any other command gets only the peaks,
            // at 7 bytes each. With the default peaks, a 0x02 payload is 1 + 3072 + 14 = 3087
            // bytes and any other is 15.
            if (packet[0] == 0x02) {
                for (int i = 0; i < 1536; i++) {
                    write(reply, (int) (1000 + 800 * Math.sin(i / 40.0)), 2);
                }
            }
            for (int[] peak : peaks) {
                write(reply, peak[0], 2);
                write(reply, peak[1], 2);
                write(reply, peak[2], 3);
            }
        }
        byte[] payload = reply.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply echoes the command byte, then carries the payload length in two bytes. A power
        // reply is 0x26 0x00 0x03 0x01 0x0E 0x80.
        out.write(packet[0]);
        write(out, payload.length, 2);
        out.write(payload, 0, payload.length);
        notify(gatt, app, serial, out.toByteArray());
    }

    /** Sends the packet as notifications of at most 20 bytes. */
    private void notify(final BluetoothGatt gatt, final BluetoothGattCallback app, final BluetoothGattCharacteristic serial, final byte[] packet) {
        // The six-byte power reply goes out as one notification, while the 3090-byte 0x02 reply
        // becomes 154 full chunks plus one of 10 bytes.
        for (int from = 0; from < packet.length; from += 20) {
            final byte[] piece = new byte[Math.min(20, packet.length - from)];
            System.arraycopy(packet, from, piece, 0, piece.length);
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicChanged(gatt, serial, piece);
                }
            });
        }
    }

    /**
     * Writes the low `bytes` bytes of `value`, most significant first;
     * `ByteArrayOutputStream.write(int)` keeps only the low 8 bits of each shifted value. The area
     * 91333 (0x0164C5) in 3 bytes becomes 0x01, 0x64, 0xC5.
     */
    private static void write(ByteArrayOutputStream out, int value, int bytes) {
        for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8) {
            out.write(value >> shift);
        }
    }
}
