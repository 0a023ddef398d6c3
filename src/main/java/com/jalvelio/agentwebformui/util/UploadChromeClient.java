/*
 * Passes every file-chooser request from a WebView to a ChromeClientUploadHelper, along with the
 * hosting Activity or Fragment, and logs the page's console messages. Each constructor fills only
 * one of activity and fragment, so the helper always receives the other as null. The three
 * openFileChooser overloads serve the older callback forms that deliver a single Uri.
 * onShowFileChooser serves the form that delivers a Uri array.
 */
package com.jalvelio.agentwebformui.util;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.almevex.btcheckdevice.Zlog;

public class UploadChromeClient extends WebChromeClient {

    private ChromeClientUploadHelper helper;
    private Activity activity;
    private Fragment fragment;

    private boolean isUseFragment = false;

    /**
     * @param activity 容器的Activity
     * @param helper   文件选择的辅助类
     */
    public UploadChromeClient(Activity activity, ChromeClientUploadHelper helper) {
        // The helper holds the chooser logic; this class adds only the container reference.
        this.helper = helper;
        this.activity = activity;
        this.isUseFragment = false;
    }

    /**
     * @param fragment 容器的Fragment
     * @param helper   文件选择的辅助类
     */
    public UploadChromeClient(Fragment fragment, ChromeClientUploadHelper helper) {
        this.helper = helper;
        this.fragment = fragment;
        this.isUseFragment = true;
    }


    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

        helper.onOpenFileChooser(uploadMsg, activity, fragment);
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

        helper.onOpenFileChooser(uploadMsg, acceptType, activity, fragment);


    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        helper.onOpenFileChooser(uploadMsg, acceptType, capture, activity, fragment);
    }


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // The helper's boolean is returned unchanged; true tells the WebView the request is
        // handled and the callback will be answered.
        return helper.onShowFileChooser(webView, filePathCallback, fileChooserParams, activity, fragment);

    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Zlog.syso("client:" + cm.message() + ",line:" + cm.lineNumber() + ",id:" + cm.sourceId());
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }


}
