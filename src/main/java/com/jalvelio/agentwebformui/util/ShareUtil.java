/*
 * Saves an image into the system gallery, either after downloading it from a URL or after decoding
 * it from Base64. Both entry points write the bytes to a fixed temp file in the app cache inside a
 * ZWorker work step. They then pass that file to a second step, which calls saveFileToMediaStore
 * only when the first step reported success and left a File. saveFileToMediaStore inserts a
 * MediaStore image row, copies the file into it through ZProgressChanger, and broadcasts a
 * media-scan intent for the new row's URI.
 */
package com.jalvelio.agentwebformui.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.file.ZFileTask;
import com.jalvelio.agentwebformui.file.ZProgressChanger;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ShareUtil {

    public static void downloadAndShare(final String url, final Context context) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> result) {
                // Only the URL suffix picks the cache name: a URL ending in ".png" goes to
                // temp.png and any other URL to temp.jpg. saveFileToMediaStore later maps these to
                // image/png or image/jpeg. Every call reuses the same name, so a later download
                // overwrites an earlier one.
                File file = new File(context.getCacheDir(), url.endsWith(".png") ? "temp.png" : "temp.jpg");
                InputStream iStream =  new ZNetTask(url, null, null, null).getTaskInputStream(0);
                // When no stream comes back, neither success nor a file is recorded, so the second
                // step has nothing to save.
                if (iStream != null) {
                    setSuccess(ZFileTask.writeFile(iStream, file));
                    setResult(file);
                }
            }
        }, new MainStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> result) {
                // Both conditions must hold before saving: the write reported success and the
                // first step left a File.
                if (this.isSuccess()) {
                    File file = (File) this.getResult();
                    if (file != null) {
                        saveFileToMediaStore(file, context);
                    }
                }
            }
        });

    }

    public static void saveBase64AndShare(final String type, final String base64, final Context context) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> result) {
                Zlog.syso("start.base64:" + type + ",base64:" + base64);
                byte[] iStream = Base64.decode(base64, Base64.NO_WRAP);
                // Only the exact type "jpg" yields temp.jpg. Any other value, including "jpeg" or
                // null, yields temp.png.
                File file = new File(context.getCacheDir(), "jpg".equals(type) ? "temp.jpg" : "temp.png");
                setSuccess(ZFileTask.writeFile(iStream, file));
                setResult(file);


            }
        }, new MainStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> result) {
                if (this.isSuccess()) {
                    File file = (File) this.getResult();
                    if (file != null) {
                        saveFileToMediaStore(file, context);
                    }

                }
            }
        });
    }


    /**
     * 更新系统相册
     */
    public static boolean saveFileToMediaStore(File file, Context context) {
        Zlog.syso("update.System.image");
        // 把文件插入到系统图库
        boolean isOk = true;
        ContentValues values = new ContentValues();
        String fileName = file.getName();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // The file name's ending picks the MIME type: ".gif" gives image/gif, ".jpg" gives
        // image/jpeg, and every other name, including ".png", gives image/png. For example,
        // temp.jpg from downloadAndShare is stored as image/jpeg.
        String mimeType = fileName.endsWith(".gif") ? "image/gif" : (fileName.endsWith(".jpg") ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.TITLE, fileName);

        ContentResolver resolver = context.getContentResolver();
        // The insert creates an empty gallery entry in external storage and returns its content
        // URI, which the copy below writes into.
        Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Zlog.syso("save.file:" + file.getPath() + ",length:" + file.length());
        try {
            OutputStream os = resolver.openOutputStream(insertUri);
            FileInputStream fis = new FileInputStream(file);
            // The cache file is the source and the gallery entry's stream is the target; start is
            // called before clear.
            ZProgressChanger curProgress = new ZProgressChanger(fis, os);
            curProgress.start();
            curProgress.clear();
            Zlog.syso("save..pic..in..system...");


        } catch (FileNotFoundException e) {
            // Only a FileNotFoundException turns the result false, and the scan broadcast below is
            // still sent.
            isOk = false;
            e.printStackTrace();
        }

        // The scan intent carries the content URI from the insert, not the cache file's path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));

        return isOk;

    }

}
