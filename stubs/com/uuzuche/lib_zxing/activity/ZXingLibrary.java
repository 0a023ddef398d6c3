/* Stand-in for lib_zxing (com.uuzuche.lib_zxing, a camera scanner library, not served by any registry): the members the app calls; the picture comes from the system camera and is decoded by com.google.zxing:core. */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /** Prepares the scanner for this screen; the stand-in needs nothing. */
    public static void initDisplayOpinion(Context context) {
    }
}
