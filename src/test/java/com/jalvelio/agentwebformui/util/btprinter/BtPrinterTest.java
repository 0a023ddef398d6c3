/*
 * Robolectric tests that send the shared JSON job JOB through BtPrinterManager to three printers
 * connected by name and address. They check the command text each printer receives and the states
 * the manager posts on the default EventBus. setUp resets the static instances, registers this
 * object for state events and grants the Bluetooth and location permissions. Each test then
 * connects, prints through print, waits with idle and compares the states onState collected, in
 * arrival order.
 */
package com.jalvelio.agentwebformui.util.btprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.HBuilder.SppPrinter;

import static io.dcloud.HBuilder.examples.BtPrinterExample.JOB;
import static io.dcloud.HBuilder.examples.BtPrinterExample.connect;
import static io.dcloud.HBuilder.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterTest {
    /**
     * onState adds to it under the list's own lock; each test compares the whole list with an
     * expected sequence, so a missing or extra event fails it.
     */
    private final List<Integer> states = new ArrayList<>();
    private Activity host;

    @Subscribe
    public void onState(BtPrinterManager.BtPrinterState state) {
        synchronized (states) {
            states.add(state.state);
        }
    }

    @Before
    public void setUp() {
        for (Class<?> type : new Class<?>[]{BtPrinterManager.class, DSPrinter.class, DSTsplPrinter.class, JiQiangPrinter.class}) {
            // Nulls the static instance field of the manager and of the three printer classes, so
            // each test starts without the objects an earlier test left behind.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Registered before the activity starts and the printer connects, so every state posted in
        // the test reaches states; tearDown unregisters it.
        EventBus.getDefault().register(this);
        host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends JOB through the manager and lets idle run for 300 ms. It then returns the first chunk
     * the printer holds, as text made by SppPrinter.show, in which the assertions below write
     * bytes in angle brackets.
     */
    private String print(SppPrinter printer) throws Exception {
        BtPrinterManager.getInstance().printJsonTask(JOB);
        idle(300);
        return SppPrinter.show(printer.received(1));
    }

    @Test
    public void escPosPrinterGetsTheJobAndMalformedJsonDoesNotBlockTheNext() throws Exception {
        String job = print(connect(host, "DS-7860", "00:11:22:33:55:01"));
        assertTrue(job, job.startsWith("<1B>a<01><1D>!<11>RECEIPT<1B>d<01>") && job.contains("<1D>kI<09>{BNO12345")
                && job.contains("1P0https://example.com/r/12345"));
        // A cut-off JSON array: states shows it answered with -6, while the three jobs after it,
        // one starting with a bare number, still get 1 each.
        BtPrinterManager.getInstance().printJsonTask("[{\"text\":");
        idle(200);
        BtPrinterManager.getInstance().printJsonTask("[{\"newLine\":1}]");
        idle(200);
        BtPrinterManager.getInstance().printJsonTask("[1,{\"newLine\":1}]");
        idle(200);
        BtPrinterManager.getInstance().printJsonTask("[{\"newLine\":1}]");
        idle(200);
        // The first two entries come before the malformed job.
        assertEquals(Arrays.asList(0, 1, -6, 1, 1, 1), states);
    }

    /** A refused scan permission in the picker leaves Bluetooth on. */
    @Test
    public void pickerKeepsBluetoothOnWhenTheScanIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With fine location and scan denied, the picker asks for permissions as it starts; that
        // request is read back and refused in full.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        Activity picker = Robolectric.setupActivity(com.jalvelio.agentwebformui.activity.BtDeviceActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Answers with the picker's own request code and permissions, so it is handled as the
        // reply to that request.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void tsplPrinterGetsTheJobAsALabel() throws Exception {
        String job = print(connect(host, "DS TL-200", "00:11:22:33:55:02"));
        // Each code lies inside the label, below the line before it: the barcode from 96 to 176, the QR code from 176.
        assertTrue(job, job.startsWith("CLS<0D><0A>SIZE 560dot,400dot<0D><0A>TEXT 0,0,\"TSS24.BF2\",0,2,2,\"RECEIPT\"")
                && job.contains("BARCODE 0,96,\"128\",80,1,0,2,2,\"NO12345\"") && job.contains("QRCODE 0,176,")
                && job.endsWith("PRINT 1,1<0D><0A>CUT <0D><0A>"));
        // A single job on the label printer posts exactly two states.
        assertEquals(Arrays.asList(0, 1), states);
    }

    @Test
    public void jqPrinterGetsTheJobAndReportsItsErrorState() throws Exception {
        SppPrinter printer = connect(host, "JLP352-A", "00:11:22:33:55:03");
        String job = print(printer);
        assertTrue(job, job.contains("RECEIPT<0A>") && job.contains("<1D>kI<09>{BNO12345") && job.endsWith("<1D><0C>"));
        BtPrinterManager.getInstance().printJsonTask("[1,{\"newLine\":2}]");
        idle(300);
        // The queued byte is what the state query below reads back; the -2 at the end of states is
        // posted for it, after the 1 for the second job.
        printer.answer(new byte[]{0x20});
        BtPrinterManager.getInstance().state();
        idle(300);
        assertEquals(Arrays.asList(0, 1, 1, -2), states);
    }
}
