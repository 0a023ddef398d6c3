/*
 * Asks an Activity for runtime permissions and reports one PermissionResult to a callback. request
 * marks the permissions already held as passed and asks the system only for the rest. The host
 * Activity must forward onRequestPermissionsResult here so that granted permissions are added and
 * the callback fires. Each request replaces the stored callback and result.
 */
package com.jalvelio.nxtproject.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {

	// 请求的上下文对象，必须是Activity对象
	private Activity context;
	// 请求码
	private int requestCode = 201;
	private PermissionRequestCallBack callBack;

	private PermissionResult result;
	private String[] pers;

	public PermissionHelper(Activity context) {
		this.context = context;
	}

	// 请求权限列表
	public void request(PermissionRequestCallBack callBack,
			String... permission) {
		// 将回调保存起来
		this.callBack = callBack;
		
		this.pers = permission;
		// 初始化request结果对象
		result = new PermissionResult();
		// Every asked permission is registered first, so the result can tell passed permissions
		// from denied ones.
		result.regAllRequest(permission);

		// 保存需要请求的权限
		ArrayList<String> pers = new ArrayList<>();
		for (String per : permission) {
			if (ContextCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
				pers.add(per);
			} else {
				// 如果已经有权限则直接加入到请求成功权限里面
				result.passPermission(per);
			}
		}
		// 如果都有权限，立即回调
		if (pers.size() == 0) {
			callBack.onPermissionsRequestDone(result);
		} else {
			// 否则请求尚未授予的权限
			String[] rps = new String[pers.size()];
			pers.toArray(rps);

			// The runtime request call exists only from API 23; older versions report at once,
			// with only the already held permissions passed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				context.requestPermissions(rps, requestCode);
			} else {
				// 23以下立即回调
				callBack.onPermissionsRequestDone(result);
			}
		}
	}

	// activity需要处理此方法
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The answer is matched against the current code, so setRequestCode must run before
		// request.
		if (requestCode == this.requestCode) {

			for (int i = 0; i < permissions.length; i++) {
				// grantResults is indexed in step with permissions; denied entries stay registered
				// but are never passed.
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					result.passPermission(permissions[i]);
				}
			}
			// 直接回调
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
