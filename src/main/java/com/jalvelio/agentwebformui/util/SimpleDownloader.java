/*
 * Downloads a URL into a given file with OkHttp and reports progress in whole percent, followed by
 * a final result, through OnDownload. start enqueues the call and returns at once, so both
 * callbacks run later on OkHttp's thread. onFailure turns the exception's stack trace into the
 * result message, while onResponse streams the body to the file in 1 KB chunks.
 * DefaultOnAndroidDownload re-posts both callbacks to an Activity's UI thread and drops them once
 * that Activity is destroyed.
 */
package com.jalvelio.agentwebformui.util;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Simple downloader
 */

public class SimpleDownloader {

    public static void start(String url, File file, final OnDownload onDownload) {
        // A new client is built on every call.
        OkHttpClient client = new OkHttpClient.Builder().build();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The stack trace is printed into an in-memory buffer so that the full trace text
                // becomes the onResult message.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos);
                e.printStackTrace(pw);
                pw.flush();
                byte[] data = baos.toByteArray();
                // 用完流后要关闭
                pw.close();
                try {
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                onDownload.onResult(false, null, new String(data));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    System.out.println("Thread:" + Thread.currentThread().getName());
                    if (response.isSuccessful()) {

                        InputStream is = response.body().byteStream();
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];

                        // The declared body length is the denominator of the percentage.
                        long total_size = response.body().contentLength();
                        long byteWhole = 0;
                        int len = 0;
                        int preProgress = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            byteWhole += len;
                            // The percentage is computed in float and then truncated. For example,
                            // 1024 of 2048 bytes gives 1.0f*1024/2048*100 = 50.0, which becomes
                            // 50.
                            int progress = (int) (1.0f * byteWhole / total_size * 100);
                            // onProgress fires only when the integer percent changes, so a body of
                            // many chunks sends about one call per percent instead of one per
                            // chunk.
                            if (progress != preProgress) {
                                onDownload.onProgress(progress);
                                preProgress = progress;
                            }


                        }
                        fos.close();
                        is.close();

                        // Success is reported only after both streams are closed, so the file is
                        // complete when the listener sees it.
                        onDownload.onResult(true, file, "success");

                    } else {
                        // A non-2xx status reports "responseFail" and writes nothing to the file.
                        onDownload.onResult(false, null, "responseFail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while writing, including one thrown by the listener's
                    // onProgress, ends in a failure result carrying the exception's toString.
                    onDownload.onResult(false, null, e.toString());
                }

            }
        });
    }


    public interface OnDownload {
        void onProgress(int progress);

        void onResult(boolean isOK, File data, String msg);
    }


    /**
     * Subclasses implement only the two *InAndroid methods, which are always invoked through
     * runOnUiThread.
     */
    public static abstract class DefaultOnAndroidDownload implements OnDownload {

        private Activity activity;

        public DefaultOnAndroidDownload(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgress(final int progress) {
            // The destroyed check runs on the calling thread before posting, so a Runnable posted
            // just before destruction can still run.
            if (activity.isDestroyed()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onProgressInAndroid(progress);
                }
            });
        }

        @Override
        public void onResult(final boolean isOK, final File data, final String msg) {
            if (activity.isDestroyed()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResultInAndroid(isOK, data, msg);
                }
            });
        }

        public abstract void onProgressInAndroid(int progress);

        public abstract void onResultInAndroid(boolean isOK, File data, String msg);
    }


}
