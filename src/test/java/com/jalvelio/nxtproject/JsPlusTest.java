/*
 * Robolectric tests of the JsPlus actions reached through HostActivity.exec, which takes a plugin
 * name, an action and string arguments. setUp starts the host with appid jsplus and a page URL.
 * The tests check the status bar colour and icon shade, the JavaScript interface init adds, and
 * which pages action reaches.
 */
package com.jalvelio.nxtproject;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.dcloud.common.adapter.ui.AdaWebview;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsPlusTest {
    private HostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("appid", "jsplus").putExtra("url", "http://127.0.0.1/a.html")).setup().get();
    }

    @Test
    public void statusBarColourAndIconShade() throws Exception {
        assertEquals("true", host.exec("JsPlus", "titleColor", "#3366CC"));
        // #3366CC is read as an opaque colour, so the window gets 0xFF3366CC, with FF as the alpha
        // byte.
        assertEquals(0xFF3366CC, host.getWindow().getStatusBarColor());
        try {
            // An unparseable colour throws IllegalArgumentException and leaves the earlier colour
            // in place, as the check after the catch shows.
            host.exec("JsPlus", "titleColor", "blue-ish");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0xFF3366CC, host.getWindow().getStatusBarColor());

        host.exec("JsPlus", "titleFontDark", "true");
        assertTrue((host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // A value such as no clears the light status bar flag again.
        host.exec("JsPlus", "titleFontDark", "no");
        assertEquals(0, host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void initAddsInterfaceAToThePage() throws Exception {
        assertEquals("true", host.exec("JsPlus", "init"));
        // The page's web view is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(shadowOf(webView).getJavascriptInterface("a"));
    }

    @Test
    public void actionCallsCcbCallbackInEveryPageOfTheApp() throws Exception {
        AdaWebview second = new AdaWebview(host, "jsplus", "http://127.0.0.1/b.html");
        AdaWebview other = new AdaWebview(host, "other", "http://127.0.0.1/c.html");
        // action with appid jsplus runs ccbCallback once in each page of that appid, each with its
        // own URL, and not in the page opened under other.
        assertEquals("true", host.exec("JsPlus", "action", "jsplus"));
        assertEquals(Arrays.asList("ccbCallback('调用Js方法http://127.0.0.1/a.html')"), host.getPage().getScripts());
        assertEquals(Arrays.asList("ccbCallback('调用Js方法http://127.0.0.1/b.html')"), second.getScripts());
        assertEquals(0, other.getScripts().size());
    }
}
