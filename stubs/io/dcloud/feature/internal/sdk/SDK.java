/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.feature.internal.sdk;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaWebview;

/** The host's registry of open pages. */
public class SDK {
    static final List<AdaWebview> WEBVIEWS = new ArrayList<>();

    public static synchronized void addWebview(AdaWebview webview) {
        WEBVIEWS.add(webview);
    }

    /** Every open page of the given web app. */
    public static synchronized List<IWebview> obtainAllIWebview(String appId) {
        List<IWebview> pages = new ArrayList<>();
        for (AdaWebview webview : WEBVIEWS) {
            if (webview.getAppId().equals(appId)) {
                pages.add(webview);
            }
        }
        return pages;
    }
}
