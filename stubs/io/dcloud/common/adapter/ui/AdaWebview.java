/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.adapter.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

/** A page of the web app, shown in a real WebView of the host Activity. */
public class AdaWebview implements IWebview, IFrameView {
    private final HostActivity host;
    private final String appId;
    private final String url;
    private final WebView mWebViewImpl;
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    public AdaWebview(HostActivity host, String appId, String url) {
        this.host = host;
        this.appId = appId;
        this.url = url;
        mWebViewImpl = new WebView(host);
        mWebViewImpl.getSettings().setJavaScriptEnabled(true);
        mWebViewImpl.loadUrl(url);
        SDK.addWebview(this);
    }

    WebView webView() {
        return mWebViewImpl;
    }

    public String getAppId() {
        return appId;
    }

    /** Every script sent to this page, in order. */
    public List<String> getScripts() {
        return scripts;
    }

    @Override
    public void evalJS(final String script) {
        scripts.add(script);
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewImpl.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public Activity getActivity() {
        return host;
    }

    @Override
    public Context getContext() {
        return host;
    }

    @Override
    public String getOriginalUrl() {
        return url;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return host;
    }
}
