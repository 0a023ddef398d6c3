/*
 * Drives the FSTPrinter plug-in through a host activity under Robolectric, against a simulated
 * serial printer that the shadow Bluetooth adapter reports as its single bonded device. setUp
 * builds that device, grants the Bluetooth and location permissions, clears the print service's
 * static binder and has the plug-in's init start the service. Robolectric only records that start,
 * so the test creates the service by hand. Each exec answers the page by appending a
 * nativeCallback script to the page's list, so the tests read the callbacks in order. Connecting
 * goes through the device picker activity, which tapThePrinter operates, and the label test ends
 * by comparing the printer's received bytes, decoded as GBK, with the expected TSC command text.
 */
package com.jalvelio.nxtproject.util.print;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;
import com.jalvelio.nxtproject.util.service.FSTPrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import io.dcloud.HBuilder.R;
import io.dcloud.HBuilder.SppPrinter;
import io.dcloud.HBuilder.Start;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FSTPrinterTest {
    private static final String MAC = "00:11:22:33:44:77";
    private HostActivity host;
    /**
     * Taken once in setUp and read as it grows; awaitScripts relies on this list seeing later
     * callbacks without being fetched again.
     */
    private List<String> scripts;
    private SppPrinter printer;

    @Before
    public void setUp() throws Exception {
        // The simulated printer sits at the same address the adapter reports as bonded, so a
        // connect to the picked device reaches it and its received bytes can be checked.
        printer = SppPrinter.at(MAC);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("XP-365B");
        // Exactly one bonded device is what lets tapThePrinter expect a single row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(host = Robolectric.setupActivity(HostActivity.class)).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        scripts = host.getPage().getScripts();
        // The binder is a static field, so it is cleared here; otherwise init could reuse a binder
        // from an earlier test instead of starting the service.
        ReflectionHelpers.setStaticField(FSTPrintService.class, "iMyBinder", null);
        Start.bindServices();
        host.exec("FSTPrinter", "init");
        // The recorded start intent must target the print service; buildService then runs create
        // and startCommand with that same intent.
        Intent service = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(FSTPrintService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FSTPrintService.class, service).create().startCommand(0, 1);
    }

    /** Opens the picker the plug-in started and taps its only row. */
    private void tapThePrinter() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The picker is built from this exact intent, so it receives the deviceClick extra checked
        // here.
        assertNotNull(intent.getSerializableExtra("deviceClick"));
        BlueDeviceActivity picker = Robolectric.buildActivity(BlueDeviceActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // Tapping a row must finish the picker.
        assertTrue(picker.isFinishing());
    }

    /**
     * Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each time so that
     * callbacks queued there run; it then requires exactly count scripts, so an extra callback
     * fails the test as well as a missing one.
     */
    private void awaitScripts(int count) throws InterruptedException {
        for (int i = 0; i < 300 && scripts.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, scripts.size());
    }

    @Test
    public void connPicksAndLinksThePrinterThenALabelReachesItAsTsc() throws Exception {
        // Before any conn, endCommit answers with 9 and "0", unlike the 1 and "1" of a success.
        host.exec("FSTPrinter", "endCommit", "cb0");
        assertEquals("window.nativeCallback(\"cb0\", 9, \"0\", false);", scripts.get(0));

        host.exec("FSTPrinter", "conn", "cb1");
        tapThePrinter();
        awaitScripts(2);
        assertEquals("window.nativeCallback(\"cb1\", 1, \"1\", false);", scripts.get(1));
        // With the printer already linked, conn answers synchronously: its script is read with no
        // awaitScripts and no picker tap.
        host.exec("FSTPrinter", "conn", "cb2");
        assertEquals("window.nativeCallback(\"cb2\", 1, \"1\", false);", scripts.get(2));

        host.exec("FSTPrinter", "start");
        host.exec("FSTPrinter", "size", "40", "30");
        host.exec("FSTPrinter", "cls");
        host.exec("FSTPrinter", "text", "10", "10", "TSS24.BF2", "0", "1", "1", "Hi");
        host.exec("FSTPrinter", "barCode", "10", "50", "128", "60", "1", "0", "2", "2", "NO1");
        host.exec("FSTPrinter", "qrCode", "200", "50", "M", "4", "A", "0", "M2", "S7", "NO1");
        // The empty and blank textBitmap calls and the text call with a non-numeric x leave no
        // lines in the expected output.
        host.exec("FSTPrinter", "textBitmap", "10", "120", "24", "");
        host.exec("FSTPrinter", "textBitmap", "10", "120", "24", "   ");
        host.exec("FSTPrinter", "text", "x", "10", "TSS24.BF2", "0", "1", "1", "dropped");
        host.exec("FSTPrinter", "endCommit", "cb3");
        awaitScripts(4);
        assertEquals("window.nativeCallback(\"cb3\", 1, \"1\", false);", scripts.get(3));
        // The callback is awaited before the bytes are read, and the wait of over a second gives
        // the send time to reach the printer.
        Thread.sleep(1100);
        assertEquals("SIZE 40 mm,30 mm\r\nCLS\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"Hi\"\r\nBARCODE 10,50,\"128\",60,1,0,2,2,\"NO1\"\r\n"
                + "QRCODE 200,50,M,4,A,0,M2,S7,\"NO1\"\r\nPRINT 1\r\n", new String(printer.received(1), "GBK"));
    }

    @Test
    public void listOpensThePickerThatLinksTheTappedPrinter() throws Exception {
        // list opens the picker without any callback id, so no script is expected from it.
        host.exec("FSTPrinter", "list");
        tapThePrinter();
        // A fixed 500 ms of looper idling, as there is no script count to wait for here.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.exec("FSTPrinter", "conn", "cb");
        // The earlier tap linked the printer, so conn starts no picker and answers success at once
        // as the first script.
        assertEquals("linked, so no picker", null, shadowOf(host).getNextStartedActivity());
        assertEquals("window.nativeCallback(\"cb\", 1, \"1\", false);", scripts.get(0));
    }
}
