/*
 * Answers the app's printer protocol over the Bluetooth socket's pipes. A daemon thread parses
 * each packet the app writes and answer replies through the feeder the app reads from, while
 * callers read and set the public fields. A request is a leading byte that is read and ignored,
 * the command byte, a two-byte big-endian length and the payload. A reply is 0xA5, the command, a
 * one-byte length and the payload. Image chunks accumulate in image, and printed turns true once
 * the print command arrives.
 */
package io.dcloud.HBuilder;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an MT800 printer over Robolectric's Bluetooth socket, in the packets of
 * com.evbelor.lib.mt800.core.PacketUtil. Its customer code is never the one the library accepts.
 */
public class Mt800Printer {
    /** State bits the printer reports (0 is ready). */
    public volatile int stateBits;
    /**
     * The last density the app sent, as a signed byte; it stays -1 until one is sent.
     */
    public volatile int density = -1;
    public volatile boolean printed;
    /**
     * Guarded by its own monitor, because the reader thread appends to it while other threads may
     * read it.
     */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final OutputStream toApp;

    private Mt800Printer(BluetoothSocket socket) {
        // The feeder is the stream the app's socket input reads from, and the sink carries what
        // the app writes.
        toApp = shadowOf(socket).getInputStreamFeeder();
        final DataInputStream fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        fromApp.readByte();
                        byte cmd = fromApp.readByte();
                        // readUnsignedShort reads big-endian, so the bytes 01 00 give a 256-byte
                        // payload.
                        byte[] payload = new byte[fromApp.readUnsignedShort()];
                        fromApp.readFully(payload);
                        answer(cmd, payload);
                    }
                } catch (IOException e) {
                    // The app closed the link.
                }
            }
        });
        // Marked as a daemon, so a thread blocked on the pipe does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** A printer at the MAC on a fresh link (Robolectric keeps one socket for every device, so it is replaced). */
    public static Mt800Printer at(String mac) throws IOException {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return new Mt800Printer(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
    }

    private void answer(byte cmd, byte[] payload) throws IOException {
        switch (cmd) {
            case 0x01:
                reply(cmd, "ACME".getBytes());
                break;
            case 0x02:
                // The state bits go out big-endian in two bytes: stateBits 0x0102 is sent as 01
                // 02.
                reply(cmd, new byte[]{(byte) (stateBits >> 8), (byte) stateBits});
                break;
            case 0x10:
                density = payload[0];
                reply(cmd, new byte[]{0});
                break;
            case 0x20:
                // This command gets no reply at all.
                break;
            case 0x21:
                synchronized (image) {
                    // The first two payload bytes are echoed in the reply and the rest is image
                    // data, so a 10-byte payload adds 8 bytes to image.
                    image.write(payload, 2, payload.length - 2);
                }
                reply(cmd, new byte[]{payload[0], payload[1], 0});
                break;
            case 0x23:
                printed = true;
                reply(cmd, new byte[]{0});
                break;
            // Commands 0x30 to 0x34 each answer a fixed string of text or bytes, whatever their
            // payload.
            case 0x30:
                reply(cmd, "V1.0.5".getBytes());
                break;
            case 0x31:
                reply(cmd, "SN0001".getBytes());
                break;
            case 0x32:
                reply(cmd, "R-110".getBytes());
                break;
            case 0x33:
                reply(cmd, new byte[]{0, 0, 3, 44});
                break;
            case 0x34:
                reply(cmd, "MT800".getBytes());
                break;
            case 0x40:
                reply(cmd, new byte[]{payload[0], payload[1], 0});
                break;
            default:
                reply(cmd, new byte[]{0});
        }
    }

    /**
     * Synchronized so that the three writes of one reply are not interleaved with those of another
     * reply.
     */
    private synchronized void reply(byte cmd, byte[] payload) throws IOException {
        toApp.write(new byte[]{(byte) 0xA5, cmd, (byte) payload.length});
        toApp.write(payload);
        toApp.flush();
    }
}
