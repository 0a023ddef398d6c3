/*
 * Runs downloads through the system DownloadManager and, when an APK finishes, leads the user to
 * install it. onStartCommand turns an Intent carrying type, URL and file name into a DownloadTask,
 * skips URLs that are already running, enqueues the request into the app's external Downloads
 * directory and keeps the task in an in-memory list. The receiver registered in onCreate handles
 * completion broadcasts. It looks up the task by download id and runs chmod on the file. For APK
 * tasks it then posts a notification, opens a helper activity to ask for unknown-source install
 * permission, or starts the installer directly, and finally drops the task. startDownloadApk
 * builds the start Intent for an APK download.
 */
package com.jalvelio.agentwebformui.server;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvelio.agentwebformui.NotificationUtils;
import com.jalvelio.agentwebformui.RequestActivity;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.MUIUriUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadServer extends Service {
    /**
     * Extra keys read by onStartCommand; the KEY_TYPE value is matched against KEY_TYPE_APK and
     * KEY_TYPE_OTHER, and any other string falls back to APK.
     */
    public static final String KEY_TYPE = "downloadType";
    public static final String KEY_DOWNLOAD_URL = "url";
    public static final String KEY_FILE_NAME = "name";

    public static final String KEY_TYPE_APK = "apk";
    public static final String KEY_TYPE_OTHER = "other";

    /**
     * Tasks enqueued by this service instance whose completion has not been handled yet; they live
     * only in memory and are cleared in onDestroy.
     */
    private ArrayList<DownloadTask> tasks;
    private DownloadManager downloadManager;

    /**
     * Listens for ACTION_DOWNLOAD_COMPLETE; a broadcast whose id matches no entry in tasks is
     * ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent broadcast) {
            // -1 is the fallback for a broadcast that carries no download id.
            long downloadId = broadcast.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId != -1) {
                Zlog.syso("complete:" + downloadId);
                final DownloadTask task = getTask(downloadId);
                if (task ==null){
                    return;
                }
                Zlog.syso("downloadComplate:" + task.file.getPath());
                // Runs chmod 644 before the Uri is built, so that other processes such as the
                // package installer can read the file.
                setPermission(task.file.getPath());
                // Built once and captured by the anonymous callbacks below, which may run long
                // after this broadcast has been handled.
                final Uri fileUri = MUIUriUtil.fromFile(task.file, context);
                switch (task.type) {
                    case APK:
                        //如果是apk在安装时先判断是否有未知应用安装权限
                        //Android8.0后，可以安装未知应用，不过需要允许才可安装
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationUtils.def != null) {

                            // On API 26+ with a notification helper available, nothing is launched
                            // directly; what a tap on the notification does depends on whether the
                            // app may already request package installs.
                            Notification.Builder androidChannelNotification = NotificationUtils.def
                                    .getAndroidChannelNotification("更新提示", "豫牧通更新下载完毕点击进行安装");
                            PendingIntent pendingIntent = null;
                            // Without install permission, the tap opens RequestActivity, which
                            // sends the user to this app's unknown-sources settings. When the user
                            // returns with request code 100, RequestActivity starts the installer
                            // and finishes itself.
                            if (!context.getPackageManager().canRequestPackageInstalls()) {
                                pendingIntent = PendingIntent.getActivity(context, 1, RequestActivity.getStartIntent(DownloadServer.this, new RequestActivity.OnRequestActivityCreate() {
                                    @Override
                                    public void onCreate(Activity activity) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivityForResult(intent, 100);
                                    }
                                }, new RequestActivity.OnRequestActivityResult() {
                                    @Override
                                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                        // 100 matches the startActivityForResult code used in
                                        // onCreate just above.
                                        if (requestCode == 100) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                                                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                            // The APK MIME type makes ACTION_VIEW resolve to the
                                            // package installer.
                                            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                            activity.startActivity(intent);
                                            activity.finish();
                                        }
                                    }
                                }), PendingIntent.FLAG_CANCEL_CURRENT);
                            } else {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier
                                // pending intent with the same code, so the notification targets
                                // the newest file.
                                pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            }
                            androidChannelNotification.setContentIntent(pendingIntent);

                            // Fixed id 1 means a later completed APK replaces the earlier
                            // notification instead of adding a second one.
                            NotificationUtils.def.getManager().notify(1, androidChannelNotification.build());

                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            // API 26+ without a notification helper: ask for install permission at
                            // once through RequestActivity, or start the installer directly if it
                            // is already allowed.
                            if (!getPackageManager().canRequestPackageInstalls()) {
                                RequestActivity.start(DownloadServer.this, new RequestActivity.OnRequestActivityCreate() {
                                    @Override
                                    public void onCreate(Activity activity) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivityForResult(intent, 100);
                                    }
                                }, new RequestActivity.OnRequestActivityResult() {
                                    @Override
                                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                        if (requestCode == 100) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                                                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                            activity.startActivity(intent);
                                            activity.finish();
                                        }
                                    }
                                });
                            } else {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                // A Service has no task of its own, so starting an activity from
                                // it relies on the FLAG_ACTIVITY_NEW_TASK set above.
                                startActivity(intent);
                            }

                        } else {
                            // Below API 26 no install-source permission is asked for, and the
                            // installer starts immediately.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                            startActivity(intent);
                        }
                        break;
                    // Non-APK downloads stay where DownloadManager wrote them; only the task entry
                    // is dropped below.
                    case OTHER:
                        break;
                }
                // Removing the task keeps getTask from matching a repeated broadcast for the same
                // id.
                removeTask(task);
            }

        }
    };

    /**
     * The receiver is registered for the service's lifetime and unregistered in onDestroy, so
     * completions that arrive after the service stops are not handled here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        tasks = new ArrayList<>();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tasks.clear();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //下载类型
        String type = intent.getStringExtra(KEY_TYPE);
        //下载地址
        String downloadUrl = intent.getStringExtra(KEY_DOWNLOAD_URL);
        // A URL that DownloadManager is already running is not enqueued twice; the user only sees
        // a toast.
        if (hasDownloadUrl(downloadUrl)) {
            Toast.makeText(this, "正在下载，请稍等...", Toast.LENGTH_SHORT).show();
            return Service.START_NOT_STICKY;
        }

        String fileName = intent.getStringExtra(KEY_FILE_NAME);
        // A missing or empty name falls back to file_ followed by the current time in
        // milliseconds.
        if (TextUtils.isEmpty(fileName)) {
            fileName = "file_" + System.currentTimeMillis();
        }


        DownloadTask downloadTask = new DownloadTask();
        downloadTask.downloadUrl = downloadUrl;
        // Unknown type strings default to APK, the same value as DownloadTask's field default.
        switch (type) {
            case KEY_TYPE_APK:
                downloadTask.type = DownloadTask.DownloadType.APK;
                break;
            case KEY_TYPE_OTHER:
                downloadTask.type = DownloadTask.DownloadType.OTHER;
                break;
            default:
                downloadTask.type = DownloadTask.DownloadType.APK;
                break;
        }
        downloadTask.fileName = fileName;
        // The target is the app-specific external Downloads directory, and the file name is used
        // as given.
        downloadTask.file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);

        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(downloadUrl));
        //必须指定的目标
        downloadRequest.setDestinationUri(Uri.fromFile(downloadTask.file));
        // enqueue returns the id that the completion broadcast will carry; it is stored on the
        // task before the task is added, so getTask can find it.
        long downloadId = downloadManager.enqueue(downloadRequest);
        downloadTask.downloadId = downloadId;
        Zlog.syso("downloadTask:" + downloadTask);
        tasks.add(downloadTask);
        return Service.START_NOT_STICKY;
    }

    /**
     * Only downloads in STATUS_RUNNING are scanned, so pending, paused or finished downloads of
     * the same URL do not block a new one. URIs are compared as exact strings, a row that fails to
     * read is logged and skipped, and the cursor is closed on both return paths.
     */
    private boolean hasDownloadUrl(String downloadUrl) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor c = downloadManager.query(query);
        while (c.moveToNext()) {
            try {
                String uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                Zlog.syso("downloadUrl:" + uri);
                if (downloadUrl.equals(uri)) {
                    c.close();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        return false;
    }

    /**
     * Start-only service: callers use startService, and binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The millisecond timestamp in the file name gives each APK download a distinct file name.
     */
    public static void startDownloadApk(Context context, String url) {
        Intent intent = new Intent(context, DownloadServer.class);
        intent.putExtra(KEY_TYPE, KEY_TYPE_APK);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_FILE_NAME, "ymt_" + System.currentTimeMillis() + ".apk");
        context.startService(intent);
    }

    /**
     * Per-download record that links a DownloadManager id to its target file, URL and type.
     */
    public static class DownloadTask {
        enum DownloadType {
            APK, OTHER
        }

        long downloadId;
        String downloadUrl;
        File file;
        String fileName;
        DownloadType type = DownloadType.APK;

        @Override
        public String toString() {
            return "DownloadTask{" +
                    "downloadId=" + downloadId +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", file=" + file +
                    ", fileName='" + fileName + '\'' +
                    '}';
        }

        /**
         * Equality uses only downloadId and downloadUrl, so removeTask matches a task by those two
         * fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownloadTask task = (DownloadTask) o;
            if (downloadId != task.downloadId) return false;
            return downloadUrl != null ? downloadUrl.equals(task.downloadUrl) : task.downloadUrl == null;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
            // URL hash; this stays consistent with equals.
            int result = (int) (downloadId ^ (downloadId >>> 32));
            result = 31 * result + (downloadUrl != null ? downloadUrl.hashCode() : 0);
            return result;
        }
    }

    /**
     * Linear search that returns null when no task has this id; the receiver treats null as a
     * download it should ignore.
     */
    private DownloadTask getTask(long downloadId) {
        for (DownloadTask task : tasks) {
            if (task.downloadId == downloadId) {
                return task;
            }
        }
        return null;
    }

    /**
     * contains and remove both rely on DownloadTask.equals.
     */
    private void removeTask(DownloadTask task) {
        if (tasks.contains(task)) {
            tasks.remove(task);
        }
    }

    /**
     * Starts chmod 644 in a separate process and does not wait for it to finish; if the process
     * cannot be started, the error is only printed.
     */
    public static void setPermission(String fileAbsolutePath) {
        String[] command = {"chmod", "644", fileAbsolutePath};
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
