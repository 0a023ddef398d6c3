package com.jalvelio.agentwebformui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Notifications on the app's channel (Android 8 and later).
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils extends ContextWrapper {
    public static NotificationUtils def;
    private static final String CHANNEL_ID = "download";
    private NotificationManager manager;

    public NotificationUtils(Context base) {
        super(base);
    }

    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /** A notification with the title and text, on the channel, made on first use. */
    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        if (getManager().getNotificationChannel(CHANNEL_ID) == null) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true);
    }
}
