/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.util;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

/** Sends a feature's answer back to the page's callback. */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("window.nativeCallback(" + JSONObject.quote(callbackId) + ", " + status + ", "
                + JSONObject.quote(message) + ", " + keepCallback + ");");
    }
}
