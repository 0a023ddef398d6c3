/*
 * Receives the single PermissionResult once a permission request ends.
 */
package com.jalvelio.nxtproject.util.permission;

public interface PermissionRequestCallBack {

    void onPermissionsRequestDone(PermissionResult result);
}
