/*
 * Exposes four actions to page JavaScript as an io.dcloud feature: version code, version name,
 * starting an APK update, and opening an update page in a browser. execute returns the version
 * code directly as a string. The version name is instead sent to the JS callback whose id is
 * args[0]. The two update actions post a download dialog or a browser chooser to the Activity's UI
 * thread and return null. init and dispose keep no state.
 */
package com.jalvelio.agentwebformui.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.dialog.AlertDialogs;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

public class VerUtil implements IFeature {

    public static final String ACTION_VER_CODE = "verCode";

    public static final String ACTION_VER_NAME = "verName";

    public static final String ACTION_UPDATE = "update";

    public static final String ACTION_UPDATE_BROWSER = "updateBrowser";


    @Override
    public void init(AbsMgr absMgr, String s) {

    }

    @Override
    public void dispose(String s) {

    }

    @Override
    public String execute(final IWebview pWebview, String action, String[] args) {
        // Unknown actions match no case and return null.
        switch (action) {
            case ACTION_VER_CODE:
                Zlog.syso("ver...");
                try {
                    Activity activity = pWebview.getActivity();
                    // Only this action returns a value synchronously; on a lookup failure it
                    // breaks out and returns null.
                    return "" + activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_VER_NAME:
                Zlog.syso("ver...");
                // Without a callback id in args[0], this action does nothing.
                if (args.length > 0) {
                    String cbId = args[0];
                    try {
                        Activity activity = pWebview.getActivity();
                        String verName = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionName;
                        JSUtil.execCallback(pWebview, cbId, verName, JSUtil.OK,
                                false);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // A lookup failure answers the same callback with "error" and ERROR
                        // status.
                        JSUtil.execCallback(pWebview, cbId, "error", JSUtil.ERROR,
                                false);
                    }

                }
                break;
            case ACTION_UPDATE:
                if (args.length > 0) {
                    final String apkUrl = args[0];
                    // The dialog is shown through runOnUiThread because execute may not be called
                    // on the main thread.
                    pWebview.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogs.downloadApk(pWebview.getActivity(), apkUrl);
                        }
                    });

                }
                break;

            case ACTION_UPDATE_BROWSER:
                if (args.length > 0) {

                    pWebview.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // args[0] is read when the Runnable runs, not when it is posted.
                            Tool.openWeb(pWebview.getActivity(), args[0]);
                        }
                    });

                }
                break;


        }
        return null;
    }


}
