package com.jalvelio.nxtproject.util.location;

import android.location.Location;

/**
 * On success, failMessage holds the provider name instead of an error; location is null on
 * failure.
 */
public interface LocationAnswer {
    /*******
     *
     * @param isSuccess 是否正常获取到位置
     * @param failMessage 错误信息 有 PERMISSION_ERROR,NO_PROVIDER,NOT_FIND_LOCATION ,NULL_MANAGER
     * @param location 有或者null
     *
     *  ****** 正常定位后provider 有
     *   LocationManager.NETWORK_PROVIDER
     *   LocationManager.GPS_PROVIDER
     *   LocationManager.PASSIVE_PROVIDER
     */
    void onLocationResult(boolean isSuccess,String failMessage,Location location);
}
