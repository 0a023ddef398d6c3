package io.dcloud.HBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.common.adapter.ui.AdaWebview;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric and prints what a person or the page sees.
 * <pre>
 * mvn -q test -Dtest=Start -Dmode=screen  -Dtarget=ActivityClass [-Dextras=k=v,k=v]
 * mvn -q test -Dtest=Start -Dmode=example -Dtarget=ExampleClass
 * mvn -q test -Dtest=Start -Dmode=feature -Dtarget=FeatureName -Daction=ACTION [-Dargs=a|b|c]
 *     [-Dapp=APPID] [-Durl=PAGE] [-Dpages=URL,...] [-Dwait=MS]
 * optional: -Dset=Class.field=value,... (settings, such as fixed addresses) -Dpng=file.png
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** A library example: it uses the host Activity and prints what happens. */
    public interface Example {
        void run(Activity host) throws Exception;
    }

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("mode", "screen");
        String target = System.getProperty("target");
        for (String setting : split(System.getProperty("set"))) {
            int dot = setting.lastIndexOf('.', setting.indexOf('='));
            Field field = Class.forName(setting.substring(0, dot)).getDeclaredField(setting.substring(dot + 1, setting.indexOf('=')));
            field.setAccessible(true);
            field.set(null, setting.substring(setting.indexOf('=') + 1));
        }
        if ("feature".equals(mode)) {
            feature(target, System.getProperty("action"), System.getProperty("args", ""));
            return;
        }
        if ("example".equals(mode)) {
            ((Example) Class.forName(target).newInstance()).run(Robolectric.setupActivity(Activity.class));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String extra : split(System.getProperty("extras"))) {
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        show(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get());
    }

    /**
     * Calls a plug-in feature through the host stand-in as the page would, prints what execute
     * returns and every script sent to the pages until the wait is over, then the host window.
     */
    private static void feature(String name, String action, String args) throws Exception {
        String app = System.getProperty("app", "app");
        Intent intent = new Intent().putExtra("appid", app).putExtra("url", System.getProperty("url", "about:blank"));
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        List<AdaWebview> pages = new ArrayList<>();
        pages.add(host.getPage());
        for (String url : split(System.getProperty("pages"))) {
            pages.add(new AdaWebview(host, app, url));
        }
        try {
            System.out.println("== execute " + name + " " + action + " returned " + host.exec(name, action, args.isEmpty() ? new String[0] : args.split("\\|", -1)));
        } catch (Exception e) {
            System.out.println("== execute " + name + " " + action + " threw " + e);
        }
        int[] seen = new int[pages.size()];
        for (long end = System.currentTimeMillis() + Long.getLong("wait", 1000); System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < pages.size(); i++) {
                List<String> scripts = pages.get(i).getScripts();
                for (; seen[i] < scripts.size(); seen[i]++) {
                    System.out.println("== page " + pages.get(i).getOriginalUrl() + " <- " + scripts.get(seen[i]));
                }
            }
        }
        Window window = host.getWindow();
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf((WebView) ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0)), "javascriptInterfaces");
        System.out.println(String.format("== host window: status bar #%08X, flags 0x%08X, system ui 0x%04X, page JS interfaces %s",
                window.getStatusBarColor(), window.getAttributes().flags, window.getDecorView().getSystemUiVisibility(), interfaces.keySet()));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Zlog")) {
            System.out.println("== log " + item.msg);
        }
    }

    /** Prints the Activity's visible texts, its latest dialog and toast, and writes a PNG of the top window. */
    public static void show(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        View top = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getName() + " title=" + activity.getTitle());
        print(top, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            top = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(top, "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("png", "target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== png " + png);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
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
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String[] split(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(",");
    }
}
