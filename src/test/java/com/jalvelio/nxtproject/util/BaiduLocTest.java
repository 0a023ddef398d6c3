/*
 * Robolectric tests of the BaiduLoc loc action, answered through the host page's nativeCallback.
 * One test feeds a GPS fix plus an address prepared in DeviceGeocoder and checks the converted
 * coordinates and address fields. The other checks that a second call while one is pending is
 * refused, and that a call with no fix fails after the wait.
 */
package com.jalvelio.nxtproject.util;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import io.dcloud.HBuilder.DeviceGeocoder;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocTest {

    @Test
    public void locAnswersTheFixWithItsAddress() throws Exception {
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("南京东路");
        address.setSubThoroughfare("100号");
        address.setAddressLine(0, "上海市黄浦区南京东路100号");
        address.setFeatureName("人民广场");
        // ADDRESSES is static, so the finally block empties it for other tests.
        DeviceGeocoder.ADDRESSES.add(address);
        try {
            host.exec("BaiduLoc", "loc", "cb");
            LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
            // The fix 31.2304,121.4737 is checked as 31.234310,121.484781. The regex in the
            // assertion cuts every longer decimal run to six digits, so later digits of the
            // conversion are ignored.
            shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737));
            List<String> scripts = host.getPage().getScripts();
            // Polls up to 100 times, each round running 10 ms of looper time and sleeping 10 ms,
            // until the answer script appears.
            for (int i = 0; i < 100 && scripts.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            // The WGS-84 fix in bd09ll, as BaiduLoc asks (Tiananmen's 39.9075,116.3913 gives Baidu's 39.9152,116.4039 alike).
            assertEquals("window.nativeCallback(\"cb\", 1, \"{\\\"latitude\\\":31.234310,\\\"longitude\\\":121.484781,"
                    + "\\\"province\\\":\\\"上海市\\\",\\\"city\\\":\\\"上海市\\\",\\\"district\\\":\\\"黄浦区\\\","
                    + "\\\"address\\\":\\\"上海市黄浦区南京东路100号\\\",\\\"street\\\":\\\"南京东路\\\",\\\"streetNum\\\":\\\"100号\\\","
                    + "\\\"description\\\":\\\"上海市黄浦区南京东路100号\\\",\\\"poiName\\\":\\\"人民广场\\\"}\", false);",
                    scripts.get(0).replaceAll("(\\.\\d{6})\\d+", "$1"));
        } finally {
            DeviceGeocoder.ADDRESSES.clear();
        }
    }

    @Test
    public void noFixIsAFailureAndASecondCallWhileWorkingIsRefused() throws Exception {
        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> scripts = host.getPage().getScripts();
        host.exec("BaiduLoc", "loc", "cb1");
        // cb2 is refused at once, with isWorking as the first script, while cb1 still waits.
        host.exec("BaiduLoc", "loc", "cb2");
        assertEquals("window.nativeCallback(\"cb2\", 9, \"isWorking\", false);", scripts.get(0));
        // Ten seconds of looper time pass with no fix, so cb1 fails with both coordinates 0.0 and
        // an empty poiName.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("window.nativeCallback(\"cb1\", 9, \"{\\\"latitude\\\":0.0,\\\"longitude\\\":0.0,\\\"poiName\\\":\\\"\\\"}\", false);", scripts.get(1));
    }
}
