/*
 * Receives the outcome once a PermissionHelper request has finished.
 */
package com.almevex.btcheckdevice.permission;

import com.jalvelio.nxtproject.util.permission.PermissionResult;

public interface PermissionRequestCallBack {
    void onPermissionsRequestDone(PermissionResult result);
}
