package com.almevex.btcheckdevice.permission;

public interface PermissionRequestCallBack {
    /**
     * Runs inside request() when nothing needs asking, or later when the answer arrives.
     */
    void onPermissionsRequestDone(PermissionResult result);
}
