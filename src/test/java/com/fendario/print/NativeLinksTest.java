/*
 * Robolectric tests of three printer links: DeviceListActivity for picking a Bluetooth device,
 * DasPrint over USB, and WifiAdmin over a TCP socket to a loopback ServerSocket. For USB,
 * UsbPrinter attaches a device and collects what it receives. WifiAdmin reports through a Handler,
 * so the tests collect its messages on the main looper and idle the looper before checking.
 */
package com.fendario.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.dcloud.HBuilder.UsbPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeLinksTest {

    /**
     * Gets the shadowed device for a MAC and gives it a name; a null name is allowed.
     */
    private static BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void pickerListsPairedAndFoundDevicesAndReturnsTheTappedOne() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device("DS-7860", "00:11:22:AA:BB:CC"), device(null, "00:11:22:AA:BB:CD"))));
        DeviceListActivity picker = Robolectric.setupActivity(DeviceListActivity.class);
        // Of the two bonded devices only the named one is listed, shown as name and MAC on two
        // lines.
        assertEquals(1, picker.paired_devices.getAdapter().getCount());
        assertEquals("DS-7860\n00:11:22:AA:BB:CC", picker.paired_devices.getAdapter().getItem(0));

        picker.button_scan.performClick();
        // A found device is fed to the scan by broadcast. Idling runs the receiver that adds it to
        // the new devices list.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("DS-1870", "00:11:22:33:44:66")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DS-1870\n00:11:22:33:44:66", picker.new_devices.getAdapter().getItem(0));
        shadowOf(picker.new_devices).performItemClick(0);
        // -1 is Activity.RESULT_OK. The tapped device's MAC and name travel as extras, and the MAC
        // is also kept in the static address.
        assertEquals(-1, shadowOf(picker).getResultCode());
        assertEquals("00:11:22:33:44:66", shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("DS-1870", shadowOf(picker).getResultIntent().getStringExtra("device_name"));
        assertEquals("00:11:22:33:44:66", DeviceListActivity.address);
    }

    @Test
    public void usbPrinterIsFoundOpenedOnlyWithPermissionAndPrints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DasPrint usb = new DasPrint(context);
        // No USB printer is attached yet, so the scan finds nothing.
        assertFalse(usb.DSScanUsb());
        UsbPrinter.attach(context, false);
        assertTrue(usb.DSScanUsb());
        // The printer is found but not yet permitted, so opening fails until permission is granted
        // below.
        assertFalse(usb.DSOpenUsb());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values().iterator().next(), true);
        assertTrue(usb.DSHasPermission());
        assertTrue(usb.DSOpenUsb());
        // true marks the string as hex, so "1B40" goes out as bytes 1B 40. false sends the text
        // through a character encoding, two bytes a character here.
        assertTrue(usb.DSPrintData("1B40", true));
        assertTrue(usb.DSPrintData("中文", false));
        // The printer side got exactly these six bytes, in the order sent.
        assertArrayEquals(new byte[]{0x1B, 0x40, (byte) 0xD6, (byte) 0xD0, (byte) 0xCE, (byte) 0xC4}, UsbPrinter.received(usb, 6));
        usb.DSCloseUsb();
        assertFalse(usb.DSPrint(new byte[]{1}, 1));
    }

    @Test
    public void wifiLinkConnectsSendsAndReportsThroughTheHandler() throws Exception {
        final List<String> reports = new ArrayList<>();
        // Each message is kept as its what, a colon, and its READDATE string.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what + ":" + msg.getData().getString("READDATE"));
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for one link.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            WifiAdmin wifi = new WifiAdmin(context, handler);
            // WIFILink takes host:port and connects on its own thread. So sending is retried every
            // 10 ms, up to 100 times, until it succeeds.
            wifi.WIFILink("127.0.0.1:" + printer.getLocalPort());
            Socket link = printer.accept();
            boolean sent = false;
            for (int i = 0; i < 100 && !sent; i++) {
                Thread.sleep(10);
                sent = wifi.WFSend(new byte[]{0x1B, 0x40});
            }
            assertTrue(sent);
            assertTrue(wifi.WIFIState());
            InputStream in = link.getInputStream();
            assertEquals(0x1B, in.read());
            assertEquals(0x40, in.read());
            wifi.WIFIClose();
            assertFalse(wifi.WIFIState());
            assertFalse(wifi.WFSend(new byte[]{1}));
            link.close();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The good link posts exactly two messages: what 1 with 0, then what 1 with 2.
        assertEquals(Arrays.asList("1:0", "1:2"), reports);

        reports.clear();
        WifiAdmin bad = new WifiAdmin(context, handler);
        // An address with no port and one whose port is not a number each report what 1 with " 1".
        // The sleeps give the link thread time to post.
        bad.WIFILink("127.0.0.1");
        Thread.sleep(100);
        bad.WIFILink("127.0.0.1:abc");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(Arrays.asList("1: 1", "1: 1"), reports);
        // readMessageLength is 0, and connectConfiguration(0) only has to not throw on a link that
        // never opened.
        assertEquals(0, bad.readMessageLength());
        bad.connectConfiguration(0);
    }

    /** The reader thread ends when the printer hangs up, whether it closes or resets the link. */
    @Test
    public void wifiReaderEndsWhenThePrinterHangsUp() throws Exception {
        for (boolean reset : new boolean[]{false, true}) {
            try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                WifiAdmin wifi = new WifiAdmin(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
                wifi.WIFILink("127.0.0.1:" + printer.getLocalPort());
                Socket link = printer.accept();
                if (reset) {
                    // Linger on with a 0-second timeout makes close reset the connection instead
                    // of ending it normally.
                    link.setSoLinger(true, 0);
                }
                link.close();
                // The private reader thread is taken by reflection and given two seconds to end.
                Thread reader = ReflectionHelpers.getField(wifi, "mThreadClient");
                reader.join(2000);
                assertFalse(reader.isAlive());
            }
        }
    }
}
