/*
 * Runs the BtDeviceUtil plug-in end to end against a simulated YrDevice and prints each step.
 * `run` grants permissions, advertises the device, starts the services, opens the picker through
 * the plug-in and drives the picker activity it started. It then hands the picker's result back to
 * the host and calls the remaining plug-in actions in turn. `call` executes one action through
 * `host.exec`, idles the main looper so posted Bluetooth callbacks run, and prints the scripts the
 * page received since the last print.
 */
package io.dcloud.HBuilder.examples;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.almevex.btcheckdevice.BtDeviceActivity;
import com.almevex.btcheckdevice.R;

import org.robolectric.Robolectric;

import java.util.List;

import io.dcloud.HBuilder.Start;
import io.dcloud.HBuilder.YrDevice;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The BtDeviceUtil plug-in with a "YR" device in reach: pick and connect it in BtDeviceActivity,
 * then each command and the page's deviceResponse.
 */
public class BtCheckExample implements Start.Example {
    private HostActivity host;
    /**
     * Index of the first page script not yet printed, so each script is printed exactly once
     * across calls.
     */
    private int seen;

    @Override
    public void run(Activity activity) throws Exception {
        host = (HostActivity) activity;
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        YrDevice.advertise(host, "YR-2024", "00:11:22:33:44:55");
        YrDevice.startServices(host);
        call("openConnUI", "cb1", "x");
        // The intent the plug-in launched builds the picker and is passed back to `receiveResult`,
        // so the host can match the result to its request.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        BtDeviceActivity picker = Robolectric.buildActivity(BtDeviceActivity.class, intent).setup().get();
        Start.show(picker);
        System.out.println("== tap the first row");
        ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Idling lets work posted by the row tap run before the picker is shown again.
        shadowOf(Looper.getMainLooper()).idle();
        Start.show(picker);
        System.out.println("== tap next");
        picker.findViewById(R.id.button_next).performClick();
        shadowOf(host).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        printPage();
        call("deviceIsConn");
        call("listenDevice");
        call("cmdPowerStatus");
        call("cmdResult", "2", "x");
        call("cmdResultAll", "1", "x");
        call("test");
        System.out.println("== started " + shadowOf(host).getNextStartedActivity());
    }

    private void call(String action, String... args) throws Exception {
        System.out.println("== execute BtDeviceUtil " + action + " returned " + host.exec("BtDeviceUtil", action, args));
        shadowOf(Looper.getMainLooper()).idle();
        printPage();
    }

    private void printPage() {
        List<String> scripts = host.getPage().getScripts();
        for (; seen < scripts.size(); seen++) {
            String script = scripts.get(seen);
            // Scripts over 400 characters are cut to their first 400, with the total length
            // appended; a 1000-character script prints as its first 400 characters plus "... (1000
            // chars)".
            System.out.println("== page <- " + (script.length() > 400 ? script.substring(0, 400) + "... (" + script.length() + " chars)" : script));
        }
    }
}
