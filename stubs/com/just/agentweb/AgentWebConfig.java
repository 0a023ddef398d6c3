/* Stand-in for AgentWeb (com.just.agentweb, not served by any registry): a small replacement over android.webkit.WebView with only the members the app calls. */
package com.just.agentweb;

import android.content.Context;

import java.io.File;

public class AgentWebConfig {
    /** Deletes the WebView's disk cache. */
    public static void clearDiskCache(Context context) {
        delete(new File(context.getCacheDir(), "org.chromium.android_webview"));
        delete(new File(context.getCacheDir(), "WebView"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
