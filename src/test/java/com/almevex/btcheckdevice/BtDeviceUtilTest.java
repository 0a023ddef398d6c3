/*
 * Robolectric tests of the BtDeviceUtil bridge: a HostActivity runs commands through exec, and
 * each script it sends to the page lands in scripts, in order. Every test starts with the
 * Bluetooth and location permissions granted and a YR device advertised and served by YrDevice.
 * pick drives the picker screen end to end, and the other tests check commands, permission
 * handling and DeviceResponse byte decoding.
 */
package com.almevex.btcheckdevice;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import com.almevex.btcheckdevice.model.DeviceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.dcloud.HBuilder.YrDevice;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtDeviceUtilTest {
    private HostActivity host;
    private List<String> scripts;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.setupActivity(HostActivity.class);
        // Page scripts pile up across calls within one test, so later checks index past the
        // earlier callbacks.
        scripts = host.getPage().getScripts();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        YrDevice.advertise(host, "YR-2024", "00:11:22:33:44:55");
        YrDevice.startServices(host);
    }

    /** openConnUI through the picker: the "YR" device is listed, tapped, connected, and "next" answers. */
    private BtDeviceActivity pick(String callbackId, boolean connect) throws Exception {
        host.exec("BtDeviceUtil", "openConnUI", callbackId, "x");
        // openConnUI starts the picker for a result. Its intent is used both to build the picker
        // and to hand the result back to the host.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        BtDeviceActivity picker = Robolectric.buildActivity(BtDeviceActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        if (connect) {
            list.getChildAt(0).performClick();
            // Lets the connect posted on the main looper finish before next is pressed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        picker.findViewById(R.id.button_next).performClick();
        picker.findViewById(R.id.image_back).performClick();
        // Delivers the picker's result code and intent to the host, as happens when a picker
        // closes.
        shadowOf(host).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void openConnUiAnswersSuccessOnlyWhenConnected() throws Exception {
        pick("cb0", false);
        // Scripts 0 and 1 belong to the two picks, in order. Status 9 "fail" versus 1 "success"
        // differs only by whether a row was tapped.
        assertEquals("window.nativeCallback(\"cb0\", 9, \"fail\", false);", scripts.get(0));
        assertEquals("false", host.exec("BtDeviceUtil", "deviceIsConn"));

        pick("cb1", true);
        assertEquals("window.nativeCallback(\"cb1\", 1, \"success\", false);", scripts.get(1));
        assertEquals("true", host.exec("BtDeviceUtil", "deviceIsConn"));
    }

    @Test
    public void commandsReachThePageDecoded() throws Exception {
        pick("cb", true);
        // listenDevice adds no script itself. The four expected scripts are the pick's callback
        // plus one deviceResponse per command, once the looper has run.
        host.exec("BtDeviceUtil", "listenDevice");
        host.exec("BtDeviceUtil", "cmdPowerStatus");
        host.exec("BtDeviceUtil", "cmdResult", "9", "x");
        host.exec("BtDeviceUtil", "cmdResultAll", "1", "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, scripts.size());
        // Each decoded reply reaches the page as a deviceResponse call with JSON in single quotes.
        // The message argument prints the whole script when a check fails.
        assertTrue(scripts.get(1), scripts.get(1).startsWith("deviceResponse('{\"power\":3712,\"cmd\":\"26\","));
        assertTrue(scripts.get(2), scripts.get(2).contains("\"cmd\":\"1\",") && scripts.get(2).endsWith(
                "\"peaks\":[{\"index\":120,\"height\":860,\"area\":40210},{\"index\":733,\"height\":1502,\"area\":91333}]}')"));
        assertTrue(scripts.get(3), scripts.get(3).contains("\"cmd\":\"2\",") && scripts.get(3).contains("\"line\":[1000,1019,"));
    }

    /** The switch and a tap ask for the connect permission; a refused connect closes the "连接中" dialog. */
    @Test
    public void pickerAsksForTheConnectPermission() throws Exception {
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.exec("BtDeviceUtil", "openConnUI", "cb", "x");
        BtDeviceActivity picker = Robolectric.buildActivity(BtDeviceActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Answers the picker's permission request as a refusal, with 201 as the request code the
        // picker is expected to use.
        picker.onRequestPermissionsResult(201, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SwitchCompat switchBt = (SwitchCompat) picker.findViewById(R.id.switch_bt);
        // With the permission granted again, the switch turns the default adapter off and then on.
        switchBt.setChecked(false);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        switchBt.setChecked(true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void testOpensTheModuleScreen() throws Exception {
        host.exec("BtDeviceUtil", "test");
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets the command code and the hex byte strings, then handleResult parses them into the
     * getters checked below.
     */
    private static DeviceResponse decode(String cmd, String... hex) {
        DeviceResponse response = new DeviceResponse();
        response.setCmd(cmd);
        response.setResponse(hex);
        response.handleResult();
        return response;
    }

    @Test
    public void deviceResponseDecoding() {
        // With no bytes the reply is not a success. A leading 00 fails too and leaves power at -1,
        // while 01 before the same two bytes gives 3712.
        assertFalse(decode("26").isSuccess());
        DeviceResponse failed = decode("26", "00", "0e", "80");
        assertFalse(failed.isSuccess());
        assertEquals(-1, failed.getPower());
        assertEquals(3712, decode("26", "01", "0e", "80").getPower());

        // 7 bytes a peak; a trailing part of a peak is dropped.
        DeviceResponse peaks = decode("1", "01", "00", "78", "03", "5c", "00", "9d", "12", "ff", "ff");
        // After the leading 01 nine bytes remain: one full 7-byte peak, with the last two dropped.
        assertEquals(1, peaks.getPeaks().size());

        // 3073 strings: a leading 01 and 3072 zero bytes for command 2, which yields no peaks list
        // at all.
        String[] lineOnly = new String[3073];
        java.util.Arrays.fill(lineOnly, "00");
        lineOnly[0] = "01";
        assertNull(decode("2", lineOnly).getPeaks());
        // Seven more bytes, at indexes 3073 to 3079, make exactly one peak after the 3072.
        String[] withPeak = java.util.Arrays.copyOf(lineOnly, 3080);
        java.util.Arrays.fill(withPeak, 3073, 3080, "01");
        assertEquals(1, decode("2", withPeak).getPeaks().size());
    }
}
