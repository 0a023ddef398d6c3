/*
 * Plugin entry point for the host web runtime: execute switches on the action string and returns
 * "true" for every action. Actions call JavaScript back in a set of webviews, set the status bar
 * color or icon tone of the webview's Activity, log a test line, or reach into an AdaWebview by
 * reflection to expose an AndroidJs object to page scripts. init and dispose do nothing.
 */
package com.jalvelio.nxtproject;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.almevex.btcheckdevice.Zlog;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.lang.reflect.Field;
import java.util.List;

/**
 * @desc 自定义的js插件
 */
public class JsPlus implements IFeature {

    public static final String ACTION_JUMP_URL = "jump";
    public static final String ACTION_CHANGE_TITLE_COLOR = "titleColor";
    public static final String ACTION_CHANGE_TITLE_FONT_DARK = "titleFontDark";
    public static final String ACTION_INIT = "init";

    /**
     * A single static AndroidJs instance is shared by every webview that receives the init action.
     */
    private static AndroidJs androidJs = new AndroidJs();
    private IWXAPI iwxapi;
    @Override
    public void init(AbsMgr absMgr, String s) {

    }

    @Override
    public void dispose(String s) {
    }

    @Override
    public String execute(IWebview iWebview, String action, String[] strings) {
        switch (action) {
            case "action":
                // 在指定应用的所有 Webview 中回调 ccbCallback
                List<IWebview> iWebviews = SDK.obtainAllIWebview(strings[0]);
                // strings[0] selects the webviews, and each one evaluates ccbCallback with its own
                // original URL embedded in the message.
                for (IWebview webview : iWebviews) {
                    webview.evalJS("ccbCallback('调用Js方法" + webview.getOriginalUrl() + "')");
                }
                break;
            case ACTION_CHANGE_TITLE_COLOR:
                // 保证参数不为空
                if(strings.length>0) {
                    // 转化为色值
                    int color = Color.parseColor(strings[0]);
                    // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; "#FF0000",
                    // for example, gives opaque red for the Activity's status bar.
                    Activity activity = iWebview.getActivity();
                    setSimpleStatusBarColor(activity,color);
                }
                break;
            case ACTION_CHANGE_TITLE_FONT_DARK:
                // 保证参数不为空
                // 是否是深色字
                if(strings.length>0) {
                    // 转化为布尔值
                    boolean isDark = Boolean.parseBoolean(strings[0]);
                    // Boolean.parseBoolean yields true only for "true", ignoring case; any other
                    // text, such as "1", selects light status bar text.
                    Zlog.syso("isDark:"+isDark);
                    Activity activity = iWebview.getActivity();
                    setAndroidNativeLightStatusBar(activity,isDark);
                }
                break;
            case "test":
                // 测试
                Zlog.syso("test!");
                break;
            case ACTION_INIT:
                Zlog.syso("addjs:"+iWebview.getClass());
                // Other IWebview implementations are skipped, and the action still returns "true".
                if(iWebview instanceof AdaWebview) {
                    AdaWebview findAdaWebView = (AdaWebview) iWebview;
                    Zlog.syso("findAdaWebView:"+findAdaWebView);
                    try {
                        // 通过反射取出 AdaWebview 内部的 WebView
                        Field wvField = AdaWebview.class.getDeclaredField("mWebViewImpl");
                        wvField.setAccessible(true);
                        Object findWebview = wvField.get(findAdaWebView);
                        // If the field holds something other than an Android WebView, no interface
                        // is registered.
                        if(findWebview instanceof WebView) {
                            final WebView webView = (WebView) findWebview;
                            Zlog.syso("findWebview:"+findWebview);
                            // WebView methods must be called on the UI thread, so the registration
                            // is posted through the Activity.
                            iWebview.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Page scripts then reach androidJs as window.a; WebView makes
                                    // an added interface visible only after the next page load.
                                    webView.addJavascriptInterface(androidJs,"a");
                                }
                            });
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        // A missing or inaccessible field only prints a stack trace.
                        e.printStackTrace();
                    }
                }
                break;
        }
        return "true";
    }

    public static class AndroidJs {
        /**
         * From API 17 only annotated methods can be called from scripts; this one just logs the
         * received path.
         */
        @JavascriptInterface
        public void a(String path) {
            Zlog.syso("path:"+path);
        }
    }

    /**
     * 设置状态栏背景色（Android 5.0 及以上）
     *
     * @param activity
     * @param statusColor 状态栏颜色
     */
    public static void setSimpleStatusBarColor(Activity activity, int statusColor) {
        // Below API 21 nothing happens, since Window.setStatusBarColor exists only from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * 设置安卓状态栏文字的深色和浅色模式
     * @param activity      传递activity
     * @param isLightColor  是否使用深色状态栏文字
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean isLightColor) {
        View decor = activity.getWindow().getDecorView();
        // true adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status bar icons on API 23
        // and up; false leaves it out for light icons. Both branches replace all earlier
        // visibility flags and keep content laid out behind the status bar.
        if (isLightColor) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }


}
