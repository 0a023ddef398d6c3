package com.jalvelio.agentwebformui.permission;

public interface PermissionRequestCallBack {

    void onPermissionsRequestDone(PermissionResult result);


}
