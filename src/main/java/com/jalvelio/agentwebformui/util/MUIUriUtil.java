/*
 * Turns a File into a Uri that other apps can open.
 */
package com.jalvelio.agentwebformui.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class MUIUriUtil {
    public static final String NAME = ".dc.fileprovider";

    public static Uri fromFile(File file, Context context) {
        //适配Android 7
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + NAME, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
