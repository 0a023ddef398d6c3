/*
 * Requests Android runtime permissions for an activity and reports the outcome once through a
 * PermissionRequestCallBack. request marks permissions that are already granted as passed, then
 * either calls back at once or asks the system for the rest. The activity must forward its
 * onRequestPermissionsResult here, where granted permissions are passed before the callback fires.
 * request must run before that forward, since it sets the result and the callback.
 */
package com.almevex.btcheckdevice.permission;

import com.jalvelio.nxtproject.util.permission.PermissionResult;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private Activity context;
    /**
     * Matched against the code in onRequestPermissionsResult, so any setRequestCode call must come
     * before request.
     */
    private int requestCode = 201;
    private PermissionResult result;
    private String[] pers;
    private PermissionRequestCallBack callBack;

    public PermissionHelper(Activity context) {
        this.context = context;
    }

    public void request(PermissionRequestCallBack permissionRequestCallBack, String ... permissions){
        this.callBack = permissionRequestCallBack;
        this.pers = permissions;
        result = new PermissionResult();
        result.regAllRequest(permissions);

        List<String> list = new ArrayList<>();
        for (String p :
                permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            } else {
                result.passPermission(p);
            }
        }

        // Every permission is already granted, so the callback fires without asking the system.
        if (list.size() == 0){
            callBack.onPermissionsRequestDone(result);
        } else {
            String[] arr = new String[list.size()];
            list.toArray(arr);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.requestPermissions(arr, requestCode);
            } else {
                callBack.onPermissionsRequestDone(result);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored and leave the callback uncalled.
        if (requestCode == this.requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    result.passPermission(permissions[i]);
                }
            }
            callBack.onPermissionsRequestDone(result);
        }
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
