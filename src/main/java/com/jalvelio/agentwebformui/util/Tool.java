/*
 * Helpers that open other apps, market pages or web pages from a Context, and that send log
 * messages to a remote log server. goApp combines the first helpers: isPackageInstalled decides
 * whether launchApp or marketApp runs. serverLog URL-encodes the message and then sends the HTTP
 * GET on a new thread, so the caller does not wait for the network.
 */
package com.jalvelio.agentwebformui.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Tool {

    public static boolean isPackageInstalled(Context con, String packageName) {

        try {
            PackageManager pm = con.getPackageManager();
            // getPackageInfo throws for an unknown package; the catch below turns that into false.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public static void launchApp(Context context, String packageName) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);

    }

    public static void marketApp(Context mContext, String packageName) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        // If no app handles the market scheme, the ActivityNotFoundException is caught and nothing
        // opens.
        try {
            mContext.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    public static void goApp(Context mContext, String packageName){

        boolean isInstalled = isPackageInstalled(mContext, packageName);
        if (isInstalled) {
            launchApp(mContext, packageName);
        } else {
            marketApp(mContext, packageName);// 如果没有安装则跳转应用市场
        }

    }



    public static void openWeb(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Wrapping the intent in a chooser asks the user to pick a browser each time. Failures
            // such as a bad URL are only printed.
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void jumpWhh(Context context, String uuidKey, String uuid) {
        try {
            // Starts a fixed component of another package and passes the caller's key and value as
            // an extra. If that app is missing, the failure is only printed.
            ComponentName cn = new ComponentName("com.example.targetapp", "io.dcloud.PandoraEntry");
            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.putExtra(uuidKey, uuid);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The log server's address; runs and tests point it at this machine. */
    public static String serverLogHost = "203.0.113.10:9091";

    public static void serverLog(String message) {
        //先URLEncode

        try {
            // Encoding keeps spaces, & and = in the message from breaking the query string. If
            // encoding fails, the raw message is sent.
            message = URLEncoder.encode(message, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String param = message;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // serverLogHost is read when the thread runs, so a change made before then still
                // applies. The "from" parameter is fixed.
                ZNetTask.getStr("http://" + serverLogHost + "/log?message=" + param + "&from=ymt");
            }
        }).start();

    }

}
