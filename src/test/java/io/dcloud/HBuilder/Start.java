/*
 * Drives the app under Robolectric from system properties, inside one JUnit test. start applies
 * static settings, paired devices, granted permissions and installed apps, and then either shows
 * one Activity, runs an Example on a HostActivity, or hands off to drive. drive repeats a step
 * loop that advances the main looper, runs the screens and services the app starts through pick,
 * taps dialogs, answers permission requests, feeds location fixes and prints the page scripts
 * collected by PageScripts; afterwards it prints the host's final state. The static HANDLED lists
 * last for the whole run, so no screen or dialog is handled twice.
 */
package io.dcloud.HBuilder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.jalvelio.agentwebformui.AgentWebActivity;

import io.dcloud.common.adapter.ui.AdaWebview;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric and prints what a person or the page sees.
 * <pre>
 * mvn -q test -Dtest=Start -Dmode=screen  -Dtarget=ActivityClass [-Dextras=k=v,k=v]
 * mvn -q test -Dtest=Start -Dmode=example -Dtarget=ExampleClass
 * mvn -q test -Dtest=Start -Dmode=feature -Dtarget=FeatureName -Daction=ACTION [-Dargs=a|b|c]
 *     [-Dapp=APPID] [-Durl=PAGE] [-Dpages=URL,...] [-Dwait=MS of the device's clock] [-Dpermission=grant|deny]
 *     [-Dfix=provider:lat:lng,...] (location fixes the device reports, one every 200 ms)
 *     [-Dimei=ID] [-Dandroid_id=ID] (the device's identity)
 *     [-Daddress='province|city|district|street|number|address line|place'] (what the geocoder answers)
 *     Several calls in one run: -Daction=A;B -Dargs='a1|a2;b1'
 *     [-Dtap=text,...] (in a screen the feature opens for a result, tap the views showing these texts)
 *     [-Dprinter=MAC] (a Bluetooth SPP printer at that address; prints what it received)
 * mvn -q test -Dtest=Start -Dmode=bridge -Dtarget=AgentWebActivity -Durl=PAGE -Daction=METHOD [-Dargs=a|b]
 *     (as the feature mode; pseudo-methods fileInput and back; -Dtap also presses the container's dialog buttons)
 * optional: -Dset=Class.field=value,... (settings, such as fixed addresses) -Dpng=file.png
 *     -Dbonded=name@MAC,... (Bluetooth devices paired with the phone; an empty name has none)
 *     -Dnearby=name@MAC,... (devices a scan finds) -Dgranted=PERMISSION,... (granted on an earlier run)
 *     -Dinstalled=package,... (apps on the phone, each with a launcher screen)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The screens already run, found again in Robolectric's list of every screen started. */
    private static final List<Intent> HANDLED = new ArrayList<>();
    /**
     * Holds the dialogs already tapped; a dialog takes taps from -Dtap only until its first match.
     */
    private static final List<Dialog> HANDLED_DIALOGS = new ArrayList<>();

    /** A library example: it uses the host Activity (a HostActivity) and prints what happens. */
    public interface Example {
        /**
         * The host has been through setupActivity, so it is resumed and visible when run is
         * called.
         */
        void run(Activity host) throws Exception;
    }

    /**
     * Settings and device state are applied before any Activity is built, so code that reads them
     * during onCreate sees them.
     */
    @Test
    public void start() throws Exception {
        String mode = System.getProperty("mode", "screen");
        String target = System.getProperty("target");
        for (String setting : split(System.getProperty("set"))) {
            // For "a.b.C.f=v", the last dot before '=' splits class a.b.C from field f, and the
            // value is the text after the first '='; only static fields can be set this way, and
            // the value is always a String.
            int dot = setting.lastIndexOf('.', setting.indexOf('='));
            Field field = Class.forName(setting.substring(0, dot)).getDeclaredField(setting.substring(dot + 1, setting.indexOf('=')));
            field.setAccessible(true);
            field.set(null, setting.substring(setting.indexOf('=') + 1));
        }
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String device : split(System.getProperty("bonded"))) {
            bonded.add(device(device));
        }
        // The adapter's paired set is replaced by exactly these devices, so without -Dbonded it is
        // empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : split(System.getProperty("granted"))) {
            // A bare name such as CAMERA becomes android.permission.CAMERA, and a name containing
            // a dot is kept as written.
            permission = permission.contains(".") ? permission : "android.permission." + permission;
            shadowOf(app).grantPermissions(permission);
            if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                // Installing from this app is allowed in the system's settings, not by a dialog.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            }
        }
        for (String name : split(System.getProperty("installed"))) {
            install(name);
        }
        // The feature and bridge modes end here; the screen mode below runs for any other value,
        // and the mode defaults to screen.
        if ("feature".equals(mode) || "bridge".equals(mode)) {
            drive(mode, target, System.getProperty("action"), System.getProperty("args", ""));
            return;
        }
        // The example class needs a public no-argument constructor, and its run gets a freshly
        // set-up HostActivity.
        if ("example".equals(mode)) {
            ((Example) Class.forName(target).newInstance()).run(Robolectric.setupActivity(HostActivity.class));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String extra : split(System.getProperty("extras"))) {
            // Each extra is split at its first '=', so "k=a=b" gives key k with value a=b, and
            // every value is a String.
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        // The target must name an Activity subclass, which starts with the ACTION_MAIN intent
        // carrying the extras.
        show(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get());
    }

    /** One call as the page makes it: a feature's action, or a method of the web container's bridge. */
    interface Call {
        /**
         * The arguments are always Strings from -Dargs, and drive prints whatever is returned.
         */
        Object call(String action, String[] args) throws Exception;
    }

    /**
     * Calls a plug-in feature through the host stand-in (mode "feature"), or a method of
     * AgentWebActivity's window.android bridge (mode "bridge"), as the page would; answers what the
     * device and the person would, and prints what comes back and every script that reaches a page
     * until the wait is over.
     */
    private static void drive(String mode, final String target, String actions, String argLists) throws Exception {
        // Binders are registered before the host is built, so binds made while it is being set up
        // find them.
        bindServices();
        final Activity host;
        Call call;
        if ("feature".equals(mode)) {
            String app = System.getProperty("app", "app");
            // The host takes its app id and page URL from these extras, and the URL defaults to
            // about:blank.
            Intent intent = new Intent().putExtra("appid", app).putExtra("url", System.getProperty("url", "about:blank"));
            final HostActivity hostActivity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
            for (String url : split(System.getProperty("pages"))) {
                // Each extra page gets its own AdaWebview under the same app id, before any call
                // is made.
                new AdaWebview(hostActivity, app, url);
            }
            host = hostActivity;
            // A feature call goes through the host's exec with the feature name, the action and
            // the argument list.
            call = (action, args) -> hostActivity.exec(target, action, args);
        } else {
            Intent intent = new Intent().putExtra(AgentWebActivity.OPEN_URL_KEY, System.getProperty("url", "about:blank"));
            host = Robolectric.buildActivity(AgentWebActivity.class, intent).setup().get();
            // The bridge is the object the page sees as window.android, taken from the WebView
            // shadow's map of interfaces.
            final Object bridge = ReflectionHelpers.<Map<String, Object>>getField(shadowOf(webView(host.getWindow().getDecorView())), "javascriptInterfaces").get("android");
            call = (action, args) -> {
                if ("fileInput".equals(action)) {
                    // Without arguments, the person picks the file item.
                    return fileInput(host, args.length > 0 ? args[0] : "文件");
                }
                if ("back".equals(action)) {
                    System.out.println("== the person presses Back");
                    // A full press is a key down and then a key up, each dispatched to the
                    // Activity.
                    host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    return null;
                }
                // The first public method with this name and argument count is invoked; every
                // argument is a String, so a method taking other types fails and is reported as a
                // throw.
                for (Method method : bridge.getClass().getMethods()) {
                    if (method.getName().equals(action) && method.getParameterTypes().length == args.length) {
                        return method.invoke(bridge, (Object[]) args);
                    }
                }
                // Thrown when no method matches, and printed by the loop below.
                throw new NoSuchMethodException(action);
            };
        }
        TelephonyManager phone = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
        // Without -Dimei, the IMEI is set to null.
        shadowOf(phone).setImei(System.getProperty("imei"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty("address") != null) {
            String[] parts = (System.getProperty("address") + "||||||").split("\\|");
            // The seven fields go, in order, to the admin area, locality, sub-locality,
            // thoroughfare, sub-thoroughfare, first address line and feature name.
            Address address = new Address(Locale.getDefault());
            address.setAdminArea(parts[0]);
            address.setLocality(parts[1]);
            address.setSubLocality(parts[2]);
            address.setThoroughfare(parts[3]);
            address.setSubThoroughfare(parts[4]);
            address.setAddressLine(0, parts[5]);
            address.setFeatureName(parts[6]);
            // Every Geocoder lookup now answers with this address, up to its maxResults.
            DeviceGeocoder.ADDRESSES.add(address);
        }
        // The network provider is switched on, so the app can request updates from it.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A device answers Settings.System's android_id from Settings.Secure; Robolectric does not, so it is set where it is read.
        Settings.System.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("android_id"));
        // The printer's link is set up before any action, so a feature that connects to this MAC
        // finds it.
        SppPrinter printer = System.getProperty("printer") == null ? null : SppPrinter.at(System.getProperty("printer"));
        // Index of the next PageScripts entry to print; it carries over between actions, so each
        // script is printed once.
        int seen = 0;
        String[] fixes = split(System.getProperty("fix"));
        ShadowActivity.PermissionsRequest answered = null;
        // The tick count carries over between actions, so location fixes stay on one timeline for
        // the whole run.
        long tick = 0;
        // The -1 limit keeps empty entries: "a|b;" gives two lists, the second one empty, so the
        // second action gets no arguments.
        String[] argList = argLists.split(";", -1);
        String[] actionList = actions.split(";");
        for (int each = 0; each < actionList.length; each++) {
            // Within a list, the -1 limit keeps empty arguments: "a||b" gives three arguments, the
            // middle one empty.
            String[] args = each >= argList.length || argList[each].isEmpty() ? new String[0] : argList[each].split("\\|", -1);
            try {
                System.out.println("== " + mode + " " + target + " " + actionList[each] + " " + Arrays.toString(args) + " returned " + call.call(actionList[each], args));
            } catch (Exception e) {
                // A reflective call wraps the method's exception, so its cause is printed when
                // there is one.
                System.out.println("== " + mode + " " + target + " " + actionList[each] + " threw " + (e.getCause() != null ? e.getCause() : e));
            }
            // Each tick moves the device's clock 20 ms and sleeps 10 ms of real time for
            // background threads; -Dwait=1000 gives 50 ticks per action, so a second action runs
            // ticks 50 to 99.
            for (long end = tick + Long.getLong("wait", 1000) / 20; tick < end; tick++, Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // At most one screen opened for a result is run per tick, and a negative request
                // code is passed on as not wanting a result.
                ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
                if (forResult != null) {
                    pick(host, forResult.intent, forResult.requestCode >= 0);
                }
                // Every other started screen is drained and run, and pick skips those already run.
                for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null; ) {
                    pick(host, started, false);
                }
                for (Intent service; (service = shadowOf(host.getApplication()).getNextStartedService()) != null; ) {
                    System.out.println("== service started " + service.getComponent().getClassName());
                    // Each started service is a new instance, created and given one start command
                    // with no flags and start id 1.
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                            .create().startCommand(0, 1);
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (String text : split(System.getProperty("tap"))) {
                    // A dialog is tapped for the first text it shows; once tapped, it is not
                    // tapped again, even for later texts.
                    if (dialog != null && dialog.isShowing() && !HANDLED_DIALOGS.contains(dialog) && tap(dialog.getWindow().getDecorView(), text)) {
                        System.out.println("== tap \"" + text + "\" in the dialog");
                        HANDLED_DIALOGS.add(dialog);
                    }
                }
                ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
                // The same request object is answered only once, although it remains the last one
                // requested until a new one arrives.
                if (request != null && request != answered) {
                    answered = request;
                    answer(host, request);
                }
                // Fix number n is due at tick 10n, which is n times 200 ms of device time, and it
                // is nulled once sent so it goes out only once. With -Dwait=1000 and one action,
                // only ticks 0 to 49 run, so only the first five fixes are sent.
                for (int due = (int) (tick / 10); due < fixes.length && fixes[due] != null; fixes[due] = null) {
                    // A fix is written as provider:latitude:longitude, such as gps:31.2:121.5.
                    String[] fix = fixes[due].split(":");
                    Location location = new Location(fix[0]);
                    location.setLatitude(Double.parseDouble(fix[1]));
                    location.setLongitude(Double.parseDouble(fix[2]));
                    location.setAccuracy(5);
                    // Both the wall-clock time and the elapsed-realtime stamp are set to now.
                    location.setTime(System.currentTimeMillis());
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    System.out.println("== device location fix " + fixes[due]);
                    shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                }
                for (; seen < PageScripts.SCRIPTS.size(); seen++) {
                    String script = PageScripts.SCRIPTS.get(seen);
                    // A script under 400 characters is printed whole; a longer one is printed as
                    // its first 300 characters and its length.
                    System.out.println("== page <- " + (script.length() < 400 ? script : script.substring(0, 300) + "... (" + script.length() + " characters)"));
                }
            }
        }
        // After the last action, the host's final state is printed once.
        Window window = host.getWindow();
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView(window.getDecorView())), "javascriptInterfaces");
        // Prints the status bar colour, the window flags, the system UI flags, the loaded page and
        // the interface names of the first WebView in the host.
        System.out.println(String.format("== host window: status bar #%08X, flags 0x%08X, system ui 0x%04X, page %s, JS interfaces %s",
                window.getStatusBarColor(), window.getAttributes().flags, window.getDecorView().getSystemUiVisibility(),
                shadowOf(webView(window.getDecorView())).getLastLoadedUrl(), interfaces.keySet()));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("== dialog");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
        }
        // Lists every insert the host made through its content resolver.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(host.getContentResolver()).getInsertStatements()) {
            System.out.println("== inserted into " + insert.getUri() + ": " + insert.getContentValues());
        }
        if (host.isFinishing()) {
            System.out.println("== host finished: result " + shadowOf(host).getResultCode() + " "
                    + (shadowOf(host).getResultIntent() == null ? null : shadowOf(host).getResultIntent().getExtras()));
        }
        if (printer != null) {
            // Waits out the pipe reader's delay of up to a second; received(1) then waits up to
            // two more seconds for at least one byte.
            Thread.sleep(1100);
            String received = SppPrinter.show(printer.received(1));
            // Output of 3000 characters or more is cut down to its first 1500 and last 1000.
            System.out.println("== printer received " + (received.length() < 3000 ? received
                    : received.substring(0, 1500) + " ... " + received.substring(received.length() - 1000)));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log items whose tags match these names are left out.
            if (!item.tag.matches("SystemFonts|OverlayConfig|LifecycleMonitor")) {
                System.out.println("== log " + item.tag + ": " + item.msg);
            }
        }
    }

    /** The Bluetooth device of a "name@MAC" setting; an empty name has none. */
    private static BluetoothDevice device(String setting) {
        // Without '@', indexOf gives -1, so the whole setting becomes the MAC and the name is null
        // too.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(setting.substring(setting.indexOf('@') + 1));
        shadowOf(device).setName(setting.indexOf('@') > 0 ? setting.substring(0, setting.indexOf('@')) : null);
        return device;
    }

    /** Installs another app on the phone, with its launcher screen, which it returns. */
    public static ComponentName install(String packageName) {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        shadowOf(manager).installPackage(installed);
        // The launcher is always packageName.MainActivity, such as com.example.app.MainActivity.
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(manager).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // MAIN plus LAUNCHER lets launcher queries on the package find this Activity.
        shadowOf(manager).addIntentFilterForActivity(launcher, main);
        return launcher;
    }

    /** What a page's <input type=file accept="image/*"> hands the chrome client. */
    public static WebChromeClient.FileChooserParams imageInput() {
        // A new object is made on each call; createIntent, the title and the filename hint are all
        // null.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** The page's <input type=file>: the person picks "相机" (camera) or "文件" (file) in the dialog. */
    private static String fileInput(Activity host, String item) {
        WebView page = webView(host.getWindow().getDecorView());
        // The callback prints the URIs the page would receive.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> System.out.println("== page file input got " + Arrays.toString(value)), imageInput());
        // Runs the main looper so the chooser dialog is showing before its list is read.
        ShadowLooper.idleMainLooper();
        // The latest dialog must be a support AlertDialog with a list, and any other dialog fails
        // the cast.
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (item.equals(choices.getItemAtPosition(i))) {
                System.out.println("== the person picks \"" + item + "\"");
                // Every row equal to the item is clicked, with its position as the id and no row
                // view.
                choices.performItemClick(null, i, i);
            }
        }
        // Returns null, so drive prints the call as returning null.
        return null;
    }

    private static WebView webView(View view) {
        // Searches depth-first in child order: the first WebView found is returned, and null comes
        // back when there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs a screen the feature opened as the person would: shows it, taps -Dtap's texts and, when
     * it was opened for a result, hands the result back. Another app's screen is only named.
     */
    private static void pick(Activity host, Intent intent, boolean forResult) throws Exception {
        // Permission-request screens are skipped here because the step loop answers them through
        // answer.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) || HANDLED.contains(intent)) {
            return;
        }
        // Recorded before the screen runs, so the same intent reported again is not run a second
        // time.
        HANDLED.add(intent);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            camera(host, intent);
            return;
        }
        // A chooser opened for a result with -Dfile set returns that file's file URI without
        // showing any screen.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && forResult && System.getProperty("file") != null) {
            Uri file = Uri.fromFile(new File(System.getProperty("file")));
            System.out.println("== the person chooses the file " + file);
            shadowOf(host).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(file));
            return;
        }
        System.out.println("== started " + intent + " " + intent.getExtras() + (intent.getData() == null ? "" : " data " + intent.getData()));
        // When the intent grants read access to its data, the whole stream is read through the
        // host's resolver and its length is printed.
        if (intent.getData() != null && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            long read = 0;
            try (InputStream in = host.getContentResolver().openInputStream(intent.getData())) {
                for (int n; (n = in.read(new byte[8192])) > 0; read += n) {
                }
            }
            System.out.println("== it reads " + read + " bytes through the URI it was granted");
        }
        Class<?> type;
        try {
            // An implicit intent has no component, and another app's class is not on the
            // classpath; in either case the screen is only printed.
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            return;
        }
        Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            // Answered before any taps, so a screen that asks for permissions in onCreate can go
            // on.
            answer(screen, shadowOf(screen).getLastRequestedPermission());
        }
        for (ShadowActivity.IntentForResult opened; (opened = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            // Screens this screen opened are run first, with this screen as their caller.
            pick(screen, opened.intent, opened.requestCode >= 0);
        }
        // A screen that finished during setup hands its result back at once, without being shown
        // or tapped.
        if (screen.isFinishing() && forResult) {
            System.out.println("== result " + shadowOf(screen).getResultCode() + " " + shadowOf(screen).getResultIntent());
            shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            // While a scan is running, one ACTION_FOUND broadcast is sent for each -Dnearby
            // device.
            for (String device : split(System.getProperty("nearby"))) {
                System.out.println("== the scan finds " + device);
                screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(device)));
            }
        }
        show(screen);
        // The texts are tapped in order on the screen, and a text not found is reported as not
        // shown.
        for (String text : split(System.getProperty("tap"))) {
            System.out.println("== tap \"" + text + "\"" + (tap(screen.getWindow().getDecorView(), text) ? "" : ": not shown"));
        }
        // Checked again because a tap may have finished the screen.
        if (screen.isFinishing() && forResult) {
            System.out.println("== result " + shadowOf(screen).getResultCode() + " " + shadowOf(screen).getResultIntent());
            shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    /** Taps the view showing the text, as the person would: a list's row, or the clickable view holding it. */
    private static boolean tap(View root, String text) {
        View view = find(root, text);
        // A row inside an AdapterView is clicked through the list, so the item listener runs with
        // the row's position and id.
        if (view != null && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view != null) {
            view.performClick();
        }
        // Runs the work the click posted before returning; the result says only whether a view was
        // found.
        ShadowLooper.idleMainLooper();
        return view != null;
    }

    /** What a tap on the text reaches: the list row or the clickable view that holds a shown text; a title reaches none. */
    private static View find(View view, String text) {
        // Matches a substring of a shown TextView's text, so "OK" also matches "OK!".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            View target = view;
            // Walks up from the text until it reaches a clickable view or a row of an adapter
            // view, stopping at the root.
            for (; !target.isClickable() && !(target.getParent() instanceof AdapterView) && target.getParent() instanceof View; target = (View) target.getParent()) {
            }
            // If the root is reached with neither, as happens for a title, the search moves on to
            // the other views.
            if (target.isClickable() || target.getParent() instanceof AdapterView) {
                return target;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The camera, as the person uses it: the picture shows the QR code of -Dscan=TEXT, or is the
     * image file -Dphoto=FILE, or a plain scene; it comes back as the "data" thumbnail.
     */
    private static void camera(Activity requester, Intent intent) throws Exception {
        Bitmap picture;
        if (System.getProperty("scan") != null) {
            // Each cell of the 300 by 300 matrix becomes one pixel, black where the cell is set
            // and white elsewhere.
            BitMatrix code = new QRCodeWriter().encode(System.getProperty("scan"), BarcodeFormat.QR_CODE, 300, 300);
            picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } else if (System.getProperty("photo") != null) {
            picture = BitmapFactory.decodeFile(System.getProperty("photo"));
        } else {
            // A 320 by 240 picture filled with a single colour.
            picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(90, 140, 200));
        }
        System.out.println("== camera: a picture " + picture.getWidth() + "x" + picture.getHeight()
                + (System.getProperty("scan") != null ? " of the QR code \"" + System.getProperty("scan") + "\"" : ""));
        // With EXTRA_OUTPUT set, the picture is also saved as a JPEG at quality 90 where the URI
        // points.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            // The app's FileProvider names external_cache and external_files (res/xml/file_paths.xml).
            File dir = "external_cache".equals(output.getPathSegments().get(0)) ? requester.getExternalCacheDir() : requester.getExternalFilesDir(null);
            // Only the first and last path segments count: .../external_cache/photos/a.jpg is
            // written as a.jpg in the external cache directory, and any other first segment writes
            // into the external files directory.
            try (OutputStream out = new FileOutputStream(new File(dir, output.getLastPathSegment()))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The "data" thumbnail is returned in every case, with or without an output file.
        shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** What the system does when the app binds one of its services: each binds to a new instance. */
    public static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every service declared in the app's manifest is set up and asked for a binder.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            IBinder binder = Robolectric.setupService(type).onBind(new Intent(app, type));
            if (binder != null) {
                // Services that return no binder are left unregistered.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
            }
        }
    }

    /** Answers the permission dialog as the person would: -Dpermission=grant (the default) or deny. */
    private static void answer(Activity host, ShadowActivity.PermissionsRequest request) {
        // Any value other than deny grants the permissions, including an absent property.
        boolean grant = !"deny".equals(System.getProperty("permission"));
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same result.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also records the permissions in the app, so later checks pass without
            // another dialog.
            shadowOf(host.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("== permission dialog " + Arrays.toString(request.requestedPermissions) + (grant ? " granted" : " denied"));
        // The results go straight to the Activity's callback with the request's code.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the time pass on the main looper, 10 ms at a time, while the links' and players' threads run. */
    public static void idle(long ms) throws InterruptedException {
        // idle(25) runs two steps, which is 20 ms; any remainder below 10 ms is dropped.
        for (long i = 0; i < ms / 10; i++) {
            // Sleeping before each step lets other threads post work that the step then runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Prints the Activity's visible texts, its latest dialog and toast, and writes a PNG of the top window. */
    public static void show(Activity activity) throws Exception {
        // Pending main-looper work runs first, so the printout shows the settled screen.
        ShadowLooper.idleMainLooper();
        View top = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getName() + " title=" + activity.getTitle());
        print(top, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A showing dialog becomes the window that is drawn to the PNG.
            top = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(top, "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("png", "target/screen.png");
        // Each side is at least 1 pixel, because createBitmap rejects a zero size from a view that
        // has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== png " + png);
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        // Checked before TextView because a CompoundButton is also a TextView.
        if (view instanceof CompoundButton) {
            line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = "\"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ProgressBar) {
            line = "progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        } else if (view instanceof WebView) {
            line = "web page " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (line != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children print with the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String[] split(String list) {
        // Null and empty both give no items, and items are not trimmed, so "a, b" gives " b".
        return list == null || list.isEmpty() ? new String[0] : list.split(",");
    }
}
