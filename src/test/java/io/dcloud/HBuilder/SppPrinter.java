package io.dcloud.HBuilder;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a Bluetooth SPP printer through Robolectric's Bluetooth shadows: it reads everything the
 * app writes to the socket, and can answer through it.
 */
public class SppPrinter {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final BluetoothSocket socket;

    private SppPrinter(BluetoothSocket socket) {
        this.socket = socket;
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = sink.read(buffer)) > 0; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // The app closed the link.
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Switches Bluetooth on and puts the printer at the address, ready for an SPP connection, on a
     * fresh link (Robolectric keeps one socket for every device, so it is replaced).
     */
    public static SppPrinter at(String mac) throws IOException {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return new SppPrinter(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
    }

    /**
     * What the printer has received, waiting up to two seconds for at least count bytes. A pipe's
     * reader may notice new bytes up to a second late.
     */
    public byte[] received(int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (received) {
                if (received.size() >= count) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            received.reset();
            return bytes;
        }
    }

    /** Sends bytes back to the app, as a status reply. */
    public void answer(byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    /** The bytes as text, with control bytes shown as <hex> and a run of eight or more of one byte as <hex>*count. */
    public static String show(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; ) {
            int c = bytes[i] & 0xff;
            int run = 1;
            while (i + run < bytes.length && bytes[i + run] == bytes[i]) {
                run++;
            }
            if (run >= 8) {
                text.append(String.format("<%02X>*%d", c, run));
                i += run;
            } else {
                text.append(c >= 0x20 && c < 0x7f ? String.valueOf((char) c) : String.format("<%02X>", c));
                i++;
            }
        }
        return text.toString();
    }
}
