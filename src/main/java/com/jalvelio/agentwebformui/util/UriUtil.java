package com.jalvelio.agentwebformui.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtil {

    public static Uri fromFile(File file, Context context) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "io.dcloud.YOUR_APP_ID.dc.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;

    }

    /** The provider of this authority: support 28's FileProvider takes one authority per provider class. */
    public static class Provider extends FileProvider {
    }

}
