/*
 * Receives the PermissionResult once a PermissionHelper request finishes.
 */
package com.jalvelio.agentwebformui.permission;

import com.jalvelio.nxtproject.util.permission.PermissionResult;

public interface PermissionRequestCallBack {

    void onPermissionsRequestDone(PermissionResult result);


}
