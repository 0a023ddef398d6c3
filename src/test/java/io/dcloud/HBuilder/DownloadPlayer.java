/*
 * Stands in for the download manager with real network fetches. Enqueue lets Robolectric record
 * the request and assign its id, then a background thread copies the URL's stream into the
 * destination file and marks the request successful or failed. The completion broadcast is posted
 * to the main looper, so receivers run only when that looper's queue is next run.
 */
package io.dcloud.HBuilder;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The system's download manager in runs and tests (Robolectric's only keeps the requests): an
 * enqueued request is fetched from its URL into its destination file, and then
 * ACTION_DOWNLOAD_COMPLETE is broadcast to the app with the download's id.
 */
@Implements(DownloadManager.class)
public class DownloadPlayer extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // The id comes from the superclass, so the request stays recorded there under that id.
        final long id = super.enqueue(request);
        final ShadowRequest download = Shadow.extract(request);
        // Set before the thread starts, so a query made right after enqueue returns already sees
        // it running.
        download.setStatus(DownloadManager.STATUS_RUNNING);
        new Thread(() -> {
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                // REPLACE_EXISTING lets a repeated download to the same path overwrite the old
                // file, and the copied byte count becomes the progress.
                download.setBytesSoFar(Files.copy(in, new File(download.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING));
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                // Any fetch or write error ends as a failed download, and the broadcast below is
                // still sent.
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            System.out.println("== download manager: " + download.getUri() + " -> " + download.getDestination() + ", "
                    + (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? download.getBytesSoFar() + " bytes" : "failed"));
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }).start();
        // Returns at once, before the fetch has ended.
        return id;
    }
}
