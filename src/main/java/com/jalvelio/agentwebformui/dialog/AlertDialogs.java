/*
 * Drives an in-app APK download and install, plus a simple notice dialog. downloadApk shows a
 * non-cancelable progress dialog, starts the download once the dialog is showing, and on success
 * replaces it with an install prompt. The install prompt turns the file into a Uri and opens the
 * system package installer; on Android 8.0 and later, when the app lacks permission to request
 * installs, it first routes through the unknown-sources settings screen. A failed download instead
 * shows a toast, opens a web page and sends the failure message to the server log.
 */
package com.jalvelio.agentwebformui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvelio.agentwebformui.R;
import com.jalvelio.agentwebformui.RequestActivity;
import com.jalvelio.agentwebformui.util.SimpleDownloader;
import com.jalvelio.agentwebformui.util.Tool;
import com.jalvelio.agentwebformui.util.UriUtil;

import java.io.File;

public class AlertDialogs {

    /**
     * 下载APK
     *
     * @param url 下载路径
     */
    public static void downloadApk(final Activity activity, final String url) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_down_progress,null,false);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle("正在下载");
        builder.setCancelable(false);

        // A millisecond timestamp in the name gives repeated attempts separate files in the
        // app-specific external downloads folder, so a new download does not write into an earlier
        // file.
        final File targetFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ymt_" + System.currentTimeMillis() + ".apk");

        final AlertDialog alertDialogDowning = builder.create();
        // Starting the download from onShow ensures the dialog and its progress bar are on screen
        // before the first progress callback updates them.
        alertDialogDowning.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                SimpleDownloader.start(url, targetFile, new SimpleDownloader.DefaultOnAndroidDownload(activity) {
                    @Override
                    public void onProgressInAndroid(int progress) {
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onResultInAndroid(boolean rel, File file, String msg) {
                        // The progress dialog closes on either outcome before the next step is
                        // shown.
                        dialog.dismiss();
                        if (rel) {
                            AlertDialogs.showOpenApkDialog(activity, targetFile);
                        } else {
                            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                            Tool.openWeb(activity,"http://downloads.example/download/ymt/");
                            Tool.serverLog("ymt.download.fail:"+msg);
                        }
                    }
                });
            }
        });
        alertDialogDowning.show();

    }

    private static void showOpenApkDialog(final Activity activity, final File targetFile) {
        new AlertDialog.Builder(activity)
                .setTitle("安装")
                .setMessage("下载完成，点击安装进行安装")
                .setCancelable(false)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri fileUri = UriUtil.fromFile(targetFile, activity);
                        openApk(activity,fileUri);
                    }
                }).show();
    }

    private static void openApk(final Activity activity,final Uri fileUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 the installer needs the user to allow this app to install packages,
            // so the permission is checked first.
            boolean isCanInstall = activity.getPackageManager().canRequestPackageInstalls();
            if (!isCanInstall) {
                // RequestActivity hosts the settings round trip: its create callback opens the
                // unknown-sources screen, and its result callback continues the install.
                RequestActivity.start(activity, new RequestActivity.OnRequestActivityCreate() {
                    @Override
                    public void onCreate(Activity requestActivity) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requestActivity.startActivityForResult(intent, 100);
                    }
                }, new RequestActivity.OnRequestActivityResult() {
                    @Override
                    public void onActivityResult(Activity requestActivity, int requestCode, int resultCode, Intent data) {
                        // Only the request code is checked, so the installer is launched after
                        // returning from settings whether or not the user granted the permission;
                        // the helper activity then finishes itself.
                        if (requestCode == 100) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // On Android 7.0 and later this grants the receiving installer read
                            // access to the file Uri passed in the intent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.setDataAndType(fileUri,
                                    "application/vnd.android.package-archive");
                            requestActivity.startActivity(intent);
                            requestActivity.finish();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setDataAndType(fileUri,
                        "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
        } else {
            // Below Android 8.0 no install permission check is made; the inner version check still
            // adds read access on 7.x.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(fileUri,
                    "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }

    /**
     * A null listener on the positive button lets the button simply close the dialog.
     */
    public static void text(Context context,String str){
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(str)
                .setPositiveButton("确定",null)
                .show();
    }


}
