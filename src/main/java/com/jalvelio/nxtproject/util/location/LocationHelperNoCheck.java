/*
 * Starts a LocRequest straight away without asking for permission, for screens that already hold
 * it; if neither location permission is granted, LocRequest answers PERMISSION_ERROR. Each call
 * builds a new request that uses the current timeout and a Handler on the main Looper.
 */
package com.jalvelio.nxtproject.util.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * LocationHelperNoCheck[定位请求，有Context,不请求权限(在已获取权限的页面使用)]
 */

public class LocationHelperNoCheck {
    public static final int MESSAGE_TYPE_LOG = 100;
    public static boolean isLog;

    // 日志输出已关闭
    public static void log(String string) {
    }

    private Context context;
    private int overTime = 5000;
    private Handler handler;

    public LocationHelperNoCheck(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public void requestLocationFast(LocationAnswer answer) {
        // Each call creates an independent LocRequest, so overlapping calls each deliver their own
        // answer.
        new LocRequest(LocRequest.RequestMode.FAST, context, answer, overTime, handler).request();
    }

    public void requestLocationFast(LocationAnswer answer, int flag) {
        new LocRequest(LocRequest.RequestMode.FAST, context, answer, overTime, handler).request(flag);
    }


    public void requestLocation(LocationAnswer answer) {
        new LocRequest(LocRequest.RequestMode.NORMAL, context, answer, overTime, handler).request();
    }

    public void requestLocation(LocationAnswer answer, int flag) {
        new LocRequest(LocRequest.RequestMode.NORMAL, context, answer, overTime, handler).request(flag);
    }

    public int getOverTime() {
        return overTime;
    }


    public void setOverTime(int overTime) {
        // Only requests started after this call use the new value.
        this.overTime = overTime;
    }

}
