/*
 * Starts an APK download through DownloadServer, then runs the queued service under Robolectric
 * and waits for a notification. Under the test runner, startService only records its intent. So
 * the intent is taken from the application's shadow and handed to a service Robolectric builds.
 * Start.idle(10) is called repeatedly until the notification manager holds a notification. Then
 * the notification's title, text and the intent its tap would send are printed.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvelio.agentwebformui.NotificationUtils;
import com.jalvelio.agentwebformui.server.DownloadServer;

import org.robolectric.Robolectric;

import io.dcloud.HBuilder.Start;

import static io.dcloud.HBuilder.Start.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * DownloadServer.startDownloadApk with the APK at -Dapk=URL: the service hands it to the system's
 * download manager, and when it is done the notification offers the install; the person taps it.
 */
public class DownloadExample implements Start.Example {
    @Override
    public void run(Activity host) throws Exception {
        // The web container sets this up on Android 8 and later.
        NotificationUtils.def = new NotificationUtils(host);
        DownloadServer.startDownloadApk(host, System.getProperty("apk"));
        // getNextStartedService pops the intent that startDownloadApk recorded; Robolectric
        // returns null when none was recorded.
        Intent start = shadowOf(host.getApplication()).getNextStartedService();
        System.out.println("== service started " + start.getComponent().getClassName() + " " + start.getExtras());
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, so the service handles the recorded intent as if the system had started it.
        Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // At most 500 rounds of idle(10); the loop stops as soon as any notification is posted.
        for (int i = 0; i < 500 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            idle(10);
        }
        if (shadowOf(notifications).getAllNotifications().isEmpty()) {
            System.out.println("== no notification");
            return;
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("== notification \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\": "
                + notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped by the PendingIntent, so the tap's target is
        // shown without firing it.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("== the person taps it: " + tapped + (tapped.getData() == null ? "" : " data " + tapped.getData()));
    }
}
