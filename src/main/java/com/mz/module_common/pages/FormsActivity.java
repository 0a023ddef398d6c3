/*
 * Loads the page at url into a WebView with JavaScript, DOM storage, zoom controls and
 * wide-viewport fitting on. A chrome client drives a progress bar while the page loads. A view
 * client shows a toast with the error description when loading fails.
 */
package com.mz.module_common.pages;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mz.module_common.R;

public class FormsActivity extends AppCompatActivity {
    /** The page shown; runs and tests point it at this machine. */
    public static String url = "http://192.168.1.21:8082/chartbreed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        WebView webView = findViewById(R.id.web_view);
        final ProgressBar progressBar = findViewById(R.id.progress);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100: at 40 the bar shows 40, and at 100 it is hidden.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This callback form gives only a text description, which becomes the toast
                // message.
                Toast.makeText(FormsActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        // url is static and read only here, so changing it affects only activities created
        // afterwards.
        webView.loadUrl(url);
    }
}
