/* Stand-in for AgentWeb (com.just.agentweb, not served by any registry): a small replacement over android.webkit.WebView with only the members the app calls. */
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A WebView in the given parent, with the JavaScript interfaces and chrome client set by its builder. */
public class AgentWeb {
    private final WebView webView;
    private final JsAccessEntrace jsAccessEntrace = new JsAccessEntrace();
    private final WebCreator webCreator = new WebCreator();

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return jsAccessEntrace;
    }

    public WebCreator getWebCreator() {
        return webCreator;
    }

    /** Goes back in the page's history; false when there is none. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public class WebCreator {
        public WebView getWebView() {
            return webView;
        }
    }

    /** Calls the page's JavaScript functions. */
    public class JsAccessEntrace {
        /** Runs method(params) in the page: a parameter that is a JSON object or array goes in as is, others as strings. */
        public void quickCallJs(String method, String... params) {
            StringBuilder script = new StringBuilder(method).append("(");
            for (int i = 0; params != null && i < params.length; i++) {
                script.append(i == 0 ? "" : ",").append(isJson(params[i]) ? params[i] : JSONObject.quote(params[i]));
            }
            final String js = script.append(")").toString();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }

        private boolean isJson(String text) {
            try {
                if (text != null && text.startsWith("{")) {
                    new JSONObject(text);
                    return true;
                }
                if (text != null && text.startsWith("[")) {
                    new JSONArray(text);
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
            return false;
        }
    }

    public static class Builder {
        private final WebView webView;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;

        Builder(Activity activity) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /** The stand-in shows no progress line. */
        public Builder useDefaultIndicator() {
            return this;
        }

        public Builder addJavascriptInterface(String name, Object object) {
            webView.addJavascriptInterface(object, name);
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            webView.setWebChromeClient(client);
            return this;
        }

        public Builder createAgentWeb() {
            parent.addView(webView, layoutParams);
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            webView.loadUrl(url);
            return new AgentWeb(webView);
        }
    }
}
