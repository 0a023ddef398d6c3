/*
 * Asks the user for fine and coarse location permission through PermissionHelper. Only when the
 * result reports all passing does it run a LocRequest in FAST or NORMAL mode; otherwise it answers
 * PERMISSION_ERROR itself. The hosting Activity must pass its onRequestPermissionsResult calls to
 * this object so the pending callback can run. Every request shares one main-looper Handler, the
 * timeout and the request code.
 */
package com.jalvelio.nxtproject.util.location;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jalvelio.nxtproject.util.permission.PermissionHelper;
import com.jalvelio.nxtproject.util.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;

/**
 * LocationHelper[定位请求]
 */

public class LocationHelper {
    public static final int MESSAGE_TYPE_LOG = 100;
    public static boolean isLog;

    // 日志输出已关闭
    public static void log(String string) {
    }

    /**
     * Request code handed to PermissionHelper; 202 unless changed through setRequestCode, which
     * keeps both in step.
     */
    private int requestCode = 202;

    private Activity activity;
    private PermissionHelper permissionHelper;
    private int overTime = 5000;

    public LocationHelper(Activity activity) {
        this.activity = activity;
        permissionHelper = new PermissionHelper(activity);
        permissionHelper.setRequestCode(requestCode);
        // Built on the main Looper so the LocRequest timeout runs on the main thread, whatever
        // thread starts the request.
        handler = new Handler(Looper.getMainLooper());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Handler handler;

    public void requestLocationFast(final LocationAnswer answer) {
        permissionHelper.request(new PermissionRequestCallBack() {
            @Override
            public void onPermissionsRequestDone(PermissionResult result) {
                if (result.isAllPass()) {
                    // overTime is read here, when the permission callback runs, so a setOverTime
                    // call made before the user answers still applies.
                    new LocRequest(LocRequest.RequestMode.FAST, activity, answer, overTime, handler).request();
                } else {
                    // Reports the same code LocRequest uses for missing permission, so callers
                    // handle both cases alike.
                    answer.onLocationResult(false, LocRequest.PERMISSION_ERROR, null);
                }

            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestLocationFast(final LocationAnswer answer, final int flag) {
        permissionHelper.request(new PermissionRequestCallBack() {
            @Override
            public void onPermissionsRequestDone(PermissionResult result) {
                if (result.isAllPass()) {
                    // The flag mask is passed on unchanged; see LocRequest.FLAG_USE_GPS and its
                    // siblings.
                    new LocRequest(LocRequest.RequestMode.FAST, activity, answer, overTime, handler).request(flag);
                } else {
                    answer.onLocationResult(false, LocRequest.PERMISSION_ERROR, null);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    public void requestLocation(final LocationAnswer answer) {
        permissionHelper.request(new PermissionRequestCallBack() {
            @Override
            public void onPermissionsRequestDone(PermissionResult result) {
                if (result.isAllPass()) {
                    // NORMAL mode: a GPS fix answers at once, otherwise the timeout chooses a held
                    // network or passive fix.
                    new LocRequest(LocRequest.RequestMode.NORMAL, activity, answer, overTime, handler).request();
                } else {
                    answer.onLocationResult(false, LocRequest.PERMISSION_ERROR, null);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestLocation(final LocationAnswer answer, final int flag) {
        permissionHelper.request(new PermissionRequestCallBack() {
            @Override
            public void onPermissionsRequestDone(PermissionResult result) {
                if (result.isAllPass()) {
                    new LocRequest(LocRequest.RequestMode.NORMAL, activity, answer, overTime, handler).request(flag);
                } else {
                    answer.onLocationResult(false, LocRequest.PERMISSION_ERROR, null);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public int getOverTime() {
        return overTime;
    }


    public void setOverTime(int overTime) {
        // Affects requests whose permission callback has not run yet; a LocRequest already built
        // keeps its own copy.
        this.overTime = overTime;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        permissionHelper.setRequestCode(requestCode);
    }


}
