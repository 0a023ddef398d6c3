/*
 * Drives BtPrinterManager against three simulated serial printers. For each name and address,
 * `connect` sets up an SppPrinter and names the device. It then starts the manager's picker, feeds
 * it a found-device broadcast, taps the first row and passes the picker's result to the manager,
 * as the web container does. `run` then prints the JSON job, shows the bytes the printer received
 * and asks for the manager's state. It ends with a malformed job followed by a valid one. A
 * `States` subscriber prints every BtPrinterState posted on EventBus.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.jalvelio.agentwebformui.R;
import com.jalvelio.agentwebformui.activity.BtDeviceActivity;
import com.jalvelio.agentwebformui.util.btprinter.BtPrinterManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;

import io.dcloud.HBuilder.SppPrinter;
import io.dcloud.HBuilder.Start;

import static io.dcloud.HBuilder.Start.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * BtPrinterManager with each of its three printers: pick it, link, print a JSON job and read the
 * bytes the printer received; every BtPrinterState posted on EventBus is shown.
 */
public class BtPrinterExample implements Start.Example {
    /**
     * A JSON array of print steps: alignment and size commands, text, line feeds, a barcode and a
     * QR code.
     */
    public static final String JOB = "[{\"command\":\"center\"},{\"command\":\"doubleSize\"},{\"text\":\"RECEIPT\"},{\"newLine\":1},"
            + "{\"command\":\"normalSize\"},{\"command\":\"left\"},{\"text\":\"Tea x2 6.00\"},{\"newLine\":1},"
            + "{\"barCode\":\"NO12345\"},{\"qrCode\":\"https://example.com/r/12345\"},{\"newLine\":2}]";

    /**
     * Registered once at the start of `run`, this subscriber receives each BtPrinterState the
     * manager posts for all three printers.
     */
    public static class States {
        @Subscribe
        public void onState(BtPrinterManager.BtPrinterState state) {
            System.out.println("== EventBus BtPrinterState " + state.state);
        }
    }

    @Override
    public void run(Activity host) throws Exception {
        EventBus.getDefault().register(new States());
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String[][] printers = {{"DS-7860", "00:11:22:33:55:01"}, {"DS TL-200", "00:11:22:33:55:02"}, {"JLP352-A", "00:11:22:33:55:03"}};
        for (String[] name : printers) {
            SppPrinter printer = connect(host, name[0], name[1]);
            BtPrinterManager.getInstance().printJsonTask(JOB);
            idle(300);
            System.out.println("== " + name[0] + " received: " + SppPrinter.show(printer.received(1)));
            // Only the JLP printer is sent an answer, which the preceding output line labels as a
            // no-paper report.
            if (name[0].startsWith("JLP")) {
                System.out.println("== the JQ printer reports no paper");
                printer.answer(new byte[]{0x20});
                printer.received(3);
            }
            // Idling after the state query lets any resulting BtPrinterState reach `States` before
            // the next printer is linked.
            BtPrinterManager.getInstance().state();
            idle(300);
        }
        System.out.println("== malformed JSON, then the job again");
        // The truncated JSON is followed by a valid job, showing whether the manager still prints
        // after a failed parse; both jobs go to the last printer linked in the loop, the JLP.
        BtPrinterManager.getInstance().printJsonTask("[{\"text\":");
        idle(200);
        BtPrinterManager.getInstance().printJsonTask("[{\"text\":\"again\"},{\"newLine\":1}]");
        idle(300);
    }

    /** Picks the printer in BtDeviceActivity and hands the result to the manager, as the web container does. */
    public static SppPrinter connect(Activity host, String name, String mac) throws Exception {
        // The simulated printer is set up at this address before the manager is asked to connect.
        SppPrinter printer = SppPrinter.at(mac);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BtPrinterManager.getInstance().conn(host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        BtDeviceActivity picker = Robolectric.buildActivity(BtDeviceActivity.class, intent).setup().get();
        // The ACTION_FOUND broadcast gives the picker a discovered device; the idle lets the
        // picker handle it before the first row is tapped.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result carries the chosen address under "mac" and the model under
        // `KEY_PRINTER_MODEL`.
        System.out.println("== picked " + name + ": mac=" + result.getStringExtra("mac") + " model=" + result.getStringExtra(BtPrinterManager.KEY_PRINTER_MODEL));
        // All three printers go through the same request code, `REQUEST_CONN_DS_PRINTER`.
        BtPrinterManager.getInstance().onActivityResult(BtPrinterManager.REQUEST_CONN_DS_PRINTER, shadowOf(picker).getResultCode(), result);
        idle(300);
        return printer;
    }

}
