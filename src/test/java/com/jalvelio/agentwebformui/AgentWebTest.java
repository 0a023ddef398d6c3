/*
 * Drives the web container's JavaScript bridge as the page would and checks what the page receives
 * back. setUp clears static state, launches AgentWebActivity with a page URL, and takes the object
 * registered as "android" from the WebView's shadow. call() invokes that object's public methods
 * by name, and lastScript() reads the newest entry in PageScripts.SCRIPTS, where the page's
 * replies are collected. Screens opened for a result are run through answer() or chooseFile(), and
 * local HttpServer instances serve APKs and record log requests. Some tests call helpers directly,
 * such as SimpleDownloader, ZNetTask, DownloadServer and the VerUtil plugin.
 */
package com.jalvelio.agentwebformui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvelio.agentwebformui.util.Tool;
import com.jalvelio.agentwebformui.util.ZNetTask;
import com.jalvelio.agentwebformui.util.btprinter.BtPrinterManager;
import com.jalvelio.agentwebformui.util.btprinter.DSPrinter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import io.dcloud.HBuilder.PageScripts;
import io.dcloud.HBuilder.Start;
import io.dcloud.common.adapter.ui.HostActivity;

import static io.dcloud.HBuilder.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web container's JS bridge, called as the page calls it; the page's scripts are what it answers. */
@RunWith(RobolectricTestRunner.class)
public class AgentWebTest {
    /**
     * Set anew in setUp for each test: the launched activity, the object the page calls as
     * "android", and the activity's WebView.
     */
    private AgentWebActivity host;
    private Object bridge;
    private WebView webView;

    @Before
    public void setUp() {
        // A new test is a new process: FileProvider's cached roots belong to an earlier one.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // Cleared so that lastScript and the script counts see only this test's replies.
        PageScripts.SCRIPTS.clear();
        // A new test is a new process: no printer is linked yet.
        ReflectionHelpers.setStaticField(BtPrinterManager.class, "instance", null);
        // The DS printer singleton is reset too, so btPrintState starts with no printer linked.
        ReflectionHelpers.setStaticField(DSPrinter.class, "instance", null);
        // The URL arrives as the OPEN_URL_KEY extra; setup() takes the activity through create,
        // start and resume.
        host = Robolectric.buildActivity(AgentWebActivity.class,
                new Intent().putExtra(AgentWebActivity.OPEN_URL_KEY, "http://127.0.0.1:8082/page.html")).setup().get();
        // Granted up front so that bridge calls needing the camera, location or Wi-Fi find these
        // permissions held.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // The WebView is taken as the first child of the activity_root layout.
        webView = (WebView) ((android.view.ViewGroup) host.findViewById(R.id.activity_root)).getChildAt(0);
        // javascriptInterfaces is a private map in Robolectric's WebView shadow, keyed by
        // interface name; "android" is the name the page calls.
        bridge = ReflectionHelpers.<Map<String, Object>>getField(shadowOf(webView), "javascriptInterfaces").get("android");
    }

    private Object call(String method, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first match getMethods lists, so
        // two overloads of equal arity would be ambiguous. Primitive results come back boxed.
        for (Method each : bridge.getClass().getMethods()) {
            if (each.getName().equals(method) && each.getParameterTypes().length == args.length) {
                return each.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private String lastScript() throws InterruptedException {
        // Idles first so replies posted after the call are recorded; throws
        // IndexOutOfBoundsException if no script exists yet.
        idle(50);
        return PageScripts.SCRIPTS.get(PageScripts.SCRIPTS.size() - 1);
    }

    /** Runs the screen the activity opened for a result; a camera it opens takes the picture. */
    private void answer(Activity opener, Bitmap picture) throws Exception {
        // Each call consumes the next activity started for a result, so calls must follow the
        // order in which those activities were opened.
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            // A null picture acts as a cancelled camera; otherwise the bitmap travels as the
            // "data" extra, the thumbnail form of ACTION_IMAGE_CAPTURE.
            shadowOf(opener).receiveResult(intent, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    picture == null ? null : new Intent().putExtra("data", picture));
            return;
        }
        // Any other request is run as a real activity built from the intent's component. Its own
        // request is answered recursively, then its result code and intent go back to the opener.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        answer(screen, picture);
        shadowOf(opener).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static Bitmap qr(String text) throws Exception {
        // ZXing encodes the text into a 300×300 matrix, and each set bit becomes a black pixel so
        // the scanning screen can decode the picture.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    @Test
    public void containerLoadsTheUrlHandsBackTheParamAndSendsBackToThePage() throws Exception {
        assertEquals("http://127.0.0.1:8082/page.html", shadowOf(webView).getLastLoadedUrl());
        // The back key is handed to the page as leftBack() rather than closing the activity.
        host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("leftBack()", lastScript());
        call("setParam", "ok-42");
        call("closeWindow");
        idle(20);
        // setParam stores the value, and closeWindow finishes the activity with RESULT_OK,
        // returning the value as the "param" extra.
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("ok-42", shadowOf(host).getResultIntent().getStringExtra("param"));
    }

    @Test
    public void versionAndDeviceIds() throws Exception {
        call("ver");
        assertEquals("onVer(\"1\",\"1.0\")", lastScript());
        String uuid = (String) call("uuid");
        // The id is stable across calls.
        assertEquals(uuid, call("uuid"));
        // 24 ASCII characters give a 24-byte key, so the cipher is AES-192. uuidAes must return
        // the AES/ECB/PKCS5 encryption of the uuid's UTF-8 bytes as Base64 without line breaks.
        String key = "0123456789abcdef01234567";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        assertEquals(uuid, new String(cipher.doFinal(Base64.decode((String) call("uuidAes", key), Base64.NO_WRAP)), "UTF-8"));
    }

    @Test
    public void otherAppsBrowserMarketAndNavigation() throws Exception {
        // The map package counts as present only after the shadow package manager installs it.
        assertFalse((Boolean) call("hasPackage", "com.baidu.BaiduMap"));
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        shadowOf(host.getPackageManager()).installPackage(baiduMap);
        assertTrue((Boolean) call("hasPackage", "com.baidu.BaiduMap"));
        call("requestNavi", "Office", "31.23", "121.47");
        // Navigation is sent to that installed map package.
        assertEquals("com.baidu.BaiduMap", shadowOf(host).getNextStartedActivity().getPackage());
        call("goApp", "com.example.app");
        assertTrue(shadowOf(host).getNextStartedActivity().getDataString().startsWith("market://"));
        android.content.ComponentName launcher = Start.install("com.example.app");
        call("goApp", "com.example.app");
        // Once Start.install has registered a launcher for the package, goApp starts that
        // component instead.
        assertEquals(launcher, shadowOf(host).getNextStartedActivity().getComponent());
        call("openWeb", "http://127.0.0.1:8082/page.html");
        // openWeb wraps its view intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());
        call("jumpWhh", "com.example.app", "com.example.app.Main");
        assertEquals("io.dcloud.PandoraEntry", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanPhotoAndTagScreensAnswerThePage() throws Exception {
        call("requestScan");
        answer(host, qr("HELLO-QR"));
        // The decoded QR text reaches the page through scanResult.
        assertEquals("scanResult(\"HELLO-QR\")", lastScript());

        call("scanTag");
        answer(host, qr("TAG-7"));
        // scanTag reports "1" and the text on success, and "0" with an empty string when the
        // camera is cancelled.
        assertEquals("onScanTag(\"1\",\"TAG-7\")", lastScript());
        call("scanTag");
        answer(host, null);
        assertEquals("onScanTag(\"0\",\"\")", lastScript());

        call("requestPic", "On site", "#FF0000");
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        answer(host, photo);
        idle(300);
        String script = lastScript();
        // Base64 of JPEG data begins "/9j/" for the FF D8 FF start bytes, and the reply escapes
        // each slash as "\/".
        assertTrue(script.startsWith("onGetPic(\"\\/9j\\/"));
        // No temporary capture_ file may remain in the external cache; listFiles returns null when
        // the directory does not exist.
        File[] left = host.getExternalCacheDir().listFiles();
        for (File file : left == null ? new File[0] : left) {
            assertFalse(file.getName(), file.getName().startsWith("capture_"));
        }
    }

    @Test
    public void picturesLandInTheGallery() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The 4×4 JPEG travels as Base64 without line breaks, together with its extension.
        call("saveToPhoneBase64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "jpg");
        idle(300);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.getContentResolver()).getInsertStatements();
        // Exactly one row is inserted into the external images collection, with the JPEG MIME
        // type.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void locationForThePage() throws Exception {
        call("requestLocGD");
        idle(50);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        // The fix at 31.23, 121.47 is fed to the GPS provider through the LocationManager shadow.
        shadowOf((LocationManager) host.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(300);
        // The fix in gcj02, the location SDK's default.
        assertEquals("locationGD(\"31.228067\",\"121.474534\")", PageScripts.SCRIPTS.get(PageScripts.SCRIPTS.size() - 2).replaceAll("(\\.\\d{6})\\d+", "$1"));
        assertTrue(lastScript(), lastScript().startsWith("locationGDAll({\"success\":true,\"latitude\":31.228067"));
    }

    @Test
    public void printerStateAndRfidBehindTheDeviceCheck() throws Exception {
        call("btPrintState");
        // "-1" is the state while no printer is linked, which setUp ensures.
        assertEquals("btPrintState(\"-1\")", lastScript());
        assertFalse((Boolean) call("isScanDevice"));
        int scripts = PageScripts.SCRIPTS.size();
        call("startScanRfid");
        idle(300);
        // On a device that is not a scan device, startScanRfid posts no script at all.
        assertEquals(scripts, PageScripts.SCRIPTS.size());
    }

    /** An APK of the given size, served on this machine at /app.apk. */
    private static HttpServer serveApk(int size) throws java.io.IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length matches the body of zero bytes, so clients receive a complete
            // file of exactly size bytes.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size]);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void downloadApkOffersTheInstall() throws Exception {
        HttpServer server = serveApk(1000);
        try {
            call("downloadApk", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            // Polls up to 100 rounds of idle(20) until the latest dialog shows the completion
            // message; the dialog can exist before its message does.
            Dialog dialog = null;
            for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(android.R.id.message) == null
                    || !"下载完成，点击安装进行安装".contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())); i++) {
                idle(20);
                dialog = ShadowDialog.getLatestDialog();
            }
            assertEquals("下载完成，点击安装进行安装", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Package installs are allowed before the click so the positive button can start the
            // installer intent.
            shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle(20);
            Intent install = shadowOf(host).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer reads the APK through the app's FileProvider.
            try (java.io.InputStream in = host.getContentResolver().openInputStream(install.getData())) {
                // One read of up to 2000 bytes yields all 1000 served bytes, so the shared file is
                // complete.
                assertEquals(1000, in.read(new byte[2000]));
            }
            // A file that cannot be written ends the download as failed.
            final String[] result = {null};
            // The parent directory "missing" does not exist, so the target file cannot be written.
            com.jalvelio.agentwebformui.util.SimpleDownloader.start("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk",
                    new File(host.getCacheDir(), "missing/app.apk"), new com.jalvelio.agentwebformui.util.SimpleDownloader.OnDownload() {
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onResult(boolean isOK, File data, String msg) {
                            result[0] = isOK + ":" + data;
                        }
                    });
            // Polls with Thread.sleep, up to 100 rounds of 20 ms, for the result callback.
            for (int i = 0; i < 100 && result[0] == null; i++) {
                Thread.sleep(20);
            }
            // A failed download reports isOK false and a null file.
            assertEquals("false:null", result[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cleanCacheAndServerLog() throws Exception {
        File cached = new File(host.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        // cleanCache deletes files from the cache directory.
        call("cleanCache");
        assertFalse(cached.exists());

        final List<String> logged = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            logged.add(exchange.getRequestURI().getQuery());
            // Length -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Points the server log at the local server's port.
            Tool.serverLogHost = "127.0.0.1:" + server.getAddress().getPort();
            Tool.serverLog("locError:no fix");
            for (int i = 0; i < 100 && logged.isEmpty(); i++) {
                Thread.sleep(20);
            }
            // The message travels as the query, form-encoded so the space becomes "+", with
            // from=ymt appended.
            assertEquals("message=locError:no+fix&from=ymt", logged.get(0));
            // A brace-wrapped POST body goes out as UTF-8.
            server.createContext("/post", exchange -> {
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // Reads the request body until the stream is exhausted.
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                logged.add(body.toString("UTF-8"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            ZNetTask.getStr("http://127.0.0.1:" + server.getAddress().getPort() + "/post", "{名字=上海}", ZNetTask.NET_METHOD_POST);
            // The braces are stripped, and the rest arrives as UTF-8 text.
            assertEquals("名字=上海", logged.get(1));
        } finally {
            server.stop(0);
        }
    }

    /** The page's file input: the person picks camera or file in the dialog, and the chosen Uri reaches the page. */
    private android.net.Uri[] chooseFile(int item, Intent answer) throws Exception {
        // A one-element array lets the anonymous callback hand its value out.
        final android.net.Uri[][] chosen = {null};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new android.webkit.ValueCallback<android.net.Uri[]>() {
            @Override
            public void onReceiveValue(android.net.Uri[] value) {
                chosen[0] = value;
            }
        }, Start.imageInput());
        idle(20);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the dialog chooses the camera and row 1 the file picker, as the checks below
        // confirm.
        dialog.getListView().performItemClick(null, item, item);
        idle(20);
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            // The camera request carries the output Uri where the photo is to be written.
            assertTrue(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        } else {
            assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        }
        // The result goes back to the activity, which passes a Uri array to the page callback;
        // chosen[0] stays null if nothing is delivered.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, answer);
        return chosen[0];
    }

    @Test
    public void pageFileInputGetsTheChosenFileOrPhoto() throws Exception {
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        // A picked file's Uri passes through unchanged.
        assertEquals(picked, chooseFile(1, new Intent().setData(picked))[0]);
        android.net.Uri photo = chooseFile(0, new Intent())[0];
        // With the camera, the result Intent is empty, and the page gets the content Uri of the
        // output file, whose name starts with image_.
        assertEquals("content", photo.getScheme());
        assertTrue(photo.toString(), photo.getLastPathSegment().startsWith("image_"));
        // A helper made anew while the camera was open has no photo to hand on.
        new com.jalvelio.agentwebformui.util.ChromeClientUploadHelper(null).onActivityResult(
                com.jalvelio.agentwebformui.util.ChromeClientUploadHelper.REQUEST_CODE_OPEN_CAMERA_TAKE, Activity.RESULT_OK, null, host);
    }

    @Test
    public void downloadServerNotifiesTheInstallWhenTheDownloadIsDone() throws Exception {
        HttpServer server = serveApk(3000);
        try {
            shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
            // startDownloadApk only starts the service; the test builds that service from the
            // started intent and runs its command itself.
            com.jalvelio.agentwebformui.server.DownloadServer.startDownloadApk(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            Robolectric.buildService(com.jalvelio.agentwebformui.server.DownloadServer.class,
                    shadowOf(host.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            android.app.NotificationManager notifications = (android.app.NotificationManager) host.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Polls up to 100 rounds of idle(20) until a notification is posted.
            for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
                idle(20);
            }
            android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // The notification must carry the update prompt title.
            assertEquals("更新提示", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
            // The installer reads the downloaded APK through the app's FileProvider.
            try (java.io.InputStream in = host.getContentResolver().openInputStream(shadowOf(notification.contentIntent).getSavedIntent().getData())) {
                // All 3000 downloaded bytes are readable through the notification's install Uri.
                assertEquals(3000, in.read(new byte[4000]));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pagePrintsOnABluetoothPrinter() throws Exception {
        // A printer endpoint is registered at the device address before anything connects.
        io.dcloud.HBuilder.SppPrinter printer = io.dcloud.HBuilder.SppPrinter.at("00:11:22:33:55:01");
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:01");
        // The name set here is how the found device appears to the app.
        shadowOf(device).setName("DS-7860");
        call("btPrintConn");
        idle(20);
        // btPrintConn opens the device picker for a result.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(com.jalvelio.agentwebformui.activity.BtDeviceActivity.class, intent).setup().get();
        // The ACTION_FOUND broadcast adds the device to the picker's list, and clicking the first
        // row picks it.
        picker.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        idle(20);
        ((android.support.v7.widget.RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The picker's result goes back to the host, which then reports state "0".
        shadowOf(host).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(300);
        assertEquals("btPrintState(\"0\")", lastScript());
        call("btPrintTask", "[{\"text\":\"Hi\"},{\"newLine\":1}]", "2");
        idle(300);
        assertEquals("btPrintState(\"1\")", lastScript());
        // "2" prints the task twice. Each copy is "Hi" plus ESC d 1 for the newLine item, 5 bytes,
        // so 10 bytes in all.
        assertEquals("Hi<1B>d<01>Hi<1B>d<01>", io.dcloud.HBuilder.SppPrinter.show(printer.received(10)));
    }

    @Test
    public void verUtilPlugin() throws Exception {
        HostActivity plugins = Robolectric.setupActivity(HostActivity.class);
        // verCode returns the version code directly.
        assertEquals("1", plugins.exec("VerUtil", "verCode"));
        plugins.exec("VerUtil", "verName", "cb", "x");
        // verName answers through window.nativeCallback with the callback id, 1, the name and
        // false. The extra argument "x" changes nothing, as the cb2 call shows.
        assertEquals("window.nativeCallback(\"cb\", 1, \"1.0\", false);", plugins.getPage().getScripts().get(0));
        plugins.exec("VerUtil", "verName", "cb2");
        assertEquals("window.nativeCallback(\"cb2\", 1, \"1.0\", false);", plugins.getPage().getScripts().get(1));
        plugins.exec("VerUtil", "updateBrowser", "http://127.0.0.1:8082/app.apk");
        // updateBrowser starts an activity for the given URL.
        assertTrue(shadowOf(plugins).getNextStartedActivity() != null);
    }
}
