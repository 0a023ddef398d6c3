/*
 * Robolectric tests of the AndroidNXT actions reached through HostActivity.exec, which returns
 * call_success or call_fail at once. Later answers arrive as scripts run in the host page and are
 * read from the list setUp takes. The helpers build location fixes, grant permissions and refuse a
 * pending permission request, so the tests cover both the granted path and the permission error
 * reply. The cases cover clearCache, gps and StartKeepGps, ccb_pay_params and ccb_pay, openWxApp,
 * imei, printPdfUrl with a PDF served from a local HTTP server, and clipSave and clipLoad.
 */
package com.jalvelio.nxtproject.util;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import io.dcloud.HBuilder.PrintSpooler;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidNXTTest {
    private HostActivity host;
    /**
     * Live list of the page's scripts; answers append in order, so the tests read them by index.
     */
    private List<String> scripts;

    @Before
    public void setUp() {
        // A new test is a new process: FileProvider's cached roots belong to an earlier one.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // Started with appid nxt and no URL; each test gets a fresh host, so scripts starts empty.
        host = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("appid", "nxt")).setup().get();
        scripts = host.getPage().getScripts();
    }

    /**
     * Builds a fix stamped with the current time and 5 m accuracy. It is static and
     * package-visible, so BaiduLocTest and NxtRulesTest build their fixes with it too.
     */
    static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void grant(String... permissions) {
        shadowOf(host.getApplication()).grantPermissions(permissions);
    }

    /**
     * Delivers a refusal of every permission to the host's callback. The code must be the one the
     * action asked with: 202 for gps and 201 for imei in the tests below.
     */
    private void deny(int requestCode, String... permissions) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        host.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Test
    public void clearCacheDeletesTheCacheDirs() throws Exception {
        File cached = new File(host.getCacheDir(), "sub/page.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        File external = new File(host.getExternalCacheDir(), "cached.tmp");
        external.getParentFile().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(external.createNewFile());
        // clearCache removes both a file in a subfolder of the internal cache and one in the
        // external cache.
        assertEquals("call_success", host.exec("AndroidNXT", "clearCache"));
        assertFalse(cached.exists());
        assertFalse(external.exists());
    }

    @Test
    public void gpsAnswersTheFixOrThePermissionError() throws Exception {
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // gps returns at once; once the fix arrives and the looper runs, cb1 gets status 1 and the
        // fix as an escaped JSON string.
        assertEquals("call_success", host.exec("AndroidNXT", "gps", "cb1"));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.25, 121.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).startsWith("window.nativeCallback(\"cb1\", 1, \"{\\\"latitude\\\":31.25,\\\"longitude\\\":121.5,"));

        // With both permissions revoked, gps has to ask for them; the refusal under 202 gives cb2
        // status 9 with permissionError.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.exec("AndroidNXT", "gps", "cb2");
        deny(202, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(scripts.get(1), scripts.get(1).startsWith("window.nativeCallback(\"cb2\", 9, ") && scripts.get(1).contains("permissionError"));
    }

    @Test
    public void keepGpsSendsEachFixUntilStopped() throws Exception {
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With x as the first argument StartKeepGps fails, and the fix after it adds no script.
        assertEquals("call_fail", host.exec("AndroidNXT", "StartKeepGps", "x", "0"));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2));
        assertEquals(0, scripts.size());

        // With 0 and 0, a GPS fix and a network fix lead to just one onKeepGps script, carrying
        // the GPS fix.
        host.exec("AndroidNXT", "StartKeepGps", "0", "0");
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.25, 121.5));
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 9, 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).startsWith("onKeepGps({\"latitude\":31.25,\"longitude\":121.5,"));

        // After StopKeepGps a further fix adds nothing.
        host.exec("AndroidNXT", "StopKeepGps");
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
    }

    @Test
    public void ccbPaymentAnswersUnpaid() throws Exception {
        // The parameter string is accepted and, once the looper runs, answered with onCcbFail;
        // without it the action fails.
        assertEquals("call_success", host.exec("AndroidNXT", "ccb_pay_params", "MERCHANTID=1&POSID=2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).startsWith("onCcbFail(\""));
        assertEquals("call_fail", host.exec("AndroidNXT", "ccb_pay_params"));

        // An amount that is not a number fails; 12.5 succeeds but only shows the toast checked
        // below.
        assertEquals("call_fail", host.exec("AndroidNXT", "ccb_pay", "abc", "x", "y"));
        assertEquals("call_success", host.exec("AndroidNXT", "ccb_pay", "12.5", "x", "y"));
        assertEquals("支付接口过时", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wxMiniProgramNeedsAppIdAndUserName() throws Exception {
        // openWxApp with only an app id fails; openWxAppTest with two more arguments succeeds.
        assertEquals("call_fail", host.exec("AndroidNXT", "openWxApp", "wx123"));
        assertEquals("call_success", host.exec("AndroidNXT", "openWxAppTest", "wx123", "gh_abc", "pages/index"));
    }

    @Test
    public void imeiAfterPermissionOrPermissionError() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE);
        // Set on the telephony shadow, so imei can answer it to cb with status 1.
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        host.exec("AndroidNXT", "imei", "cb", "x");
        assertEquals("window.nativeCallback(\"cb\", 1, \"356938035643809\", false);", scripts.get(0));

        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        host.exec("AndroidNXT", "imei", "cb2", "x");
        // 201 is the code imei asked with; its refusal comes out as the newest script, with status
        // 9 and permission_error.
        deny(201, Manifest.permission.READ_PHONE_STATE);
        assertEquals("window.nativeCallback(\"cb2\", 9, \"permission_error\", false);", scripts.get(scripts.size() - 1));
    }

    @Test
    public void printPdfUrlPrintsTheDownloadedPdf() throws Exception {
        // A two-page PDF made with PDFBox, served at /doc.pdf by the JDK HTTP server on a port the
        // system picks, since port 0 is passed.
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(served);
        }
        final byte[] pdf = served.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
        // WRITTEN is static and shared, so it is cleared first and entry 0 below is this test's
        // file.
        PrintSpooler.WRITTEN.clear();
        try {
            // printPdfUrl answers call_fail at once, yet the download and print still go ahead,
            // and the loop below waits for them.
            assertEquals("call_fail", host.exec("AndroidNXT", "printPdfUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf"));
            // Up to 100 rounds, about 2 s in all, until a written file appears: each sleep gives
            // other threads time and idleFor runs 20 ms of main-looper work.
            for (int i = 0; i < 100 && PrintSpooler.WRITTEN.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // The print adapter read the PDF through the app's FileProvider and wrote it as it is.
            assertArrayEquals(pdf, Files.readAllBytes(PrintSpooler.WRITTEN.get(0).toPath()));
        } finally {
            // Stops the server with no grace period, whether or not the assertions passed.
            server.stop(0);
        }
    }

    @Test
    public void clipboardSaveAndLoad() throws Exception {
        // Without text clipSave fails, and clipLoad on an empty clipboard answers status 9 with
        // null.
        assertEquals("call_fail", host.exec("AndroidNXT", "clipSave"));
        host.exec("AndroidNXT", "clipLoad", "cb0");
        assertEquals("window.nativeCallback(\"cb0\", 9, \"null\", false);", scripts.get(0));
        // Saved text lands in the first item of the system clipboard, and clipLoad answers it with
        // status 1.
        assertEquals("call_success", host.exec("AndroidNXT", "clipSave", "hello, world"));
        assertEquals("hello, world", ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        host.exec("AndroidNXT", "clipLoad", "cb1");
        assertEquals("window.nativeCallback(\"cb1\", 1, \"hello, world\", false);", scripts.get(1));
        // A clip holding a link, not text, is answered with the link.
        ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newRawUri("link", android.net.Uri.parse("tel:10086")));
        host.exec("AndroidNXT", "clipLoad", "cb2");
        assertEquals("window.nativeCallback(\"cb2\", 1, \"tel:10086\", false);", scripts.get(2));
    }
}
