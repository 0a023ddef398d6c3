/* Stand-in for AgentWeb (com.just.agentweb, not served by any registry): a small replacement over android.webkit.WebView with only the members the app calls. */
package com.just.agentweb;

import android.net.Uri;
import android.webkit.ValueCallback;

/** The page's chrome client, with the file choosers of older WebViews. */
public class WebChromeClient extends android.webkit.WebChromeClient {
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }
}
