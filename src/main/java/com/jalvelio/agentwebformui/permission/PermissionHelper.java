/*
 * Checks runtime permissions for an Activity, asks the system only for those not yet granted, and
 * delivers one PermissionResult to a callback. request adds the already-granted permissions to the
 * result and then either answers at once or calls requestPermissions. The Activity must forward
 * its onRequestPermissionsResult to this helper, which adds the newly granted permissions to the
 * same result. Fields hold that state, so one helper serves one request at a time.
 */
package com.jalvelio.agentwebformui.permission;

import com.jalvelio.nxtproject.util.permission.PermissionResult;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {


    private PermissionResult result;
    private PermissionRequestCallBack callBack;

    private String[] pers;
    /**
     * Replies that carry another code are ignored; call setRequestCode before request if the
     * Activity uses 201 elsewhere.
     */
    private int requestCode = 201;

    private Activity context;

    public PermissionHelper(Activity context) {
        this.context = context;

    }


    public void request(PermissionRequestCallBack callBack, String... permissions) {

        this.callBack = callBack;
        this.pers = permissions;
        result = new PermissionResult();
        result.regAllRequest(permissions);
        ArrayList<String> require = new ArrayList<>();
        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
                require.add(per);

            } else {
                result.passPermission(per);
            }
        }
        if (require.size() == 0) {
            callBack.onPermissionsRequestDone(result);
        } else {
            String[] permissionsToRequest = new String[require.size()];
            require.toArray(permissionsToRequest);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.requestPermissions(permissionsToRequest, requestCode);
            } else {
                // Below API 23 there is no runtime prompt, so the callback gets the result with
                // only the pre-granted permissions passed.
                callBack.onPermissionsRequestDone(result);
            }
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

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
