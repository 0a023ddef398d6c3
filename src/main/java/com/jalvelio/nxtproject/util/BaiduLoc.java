/*
 * Gets one Baidu location fix when the "loc" action is called and returns it to the page through
 * the callback id in params[0]. The isWorkLoc flag allows only one request at a time. The client
 * asks for bd09ll coordinates, high accuracy, GPS, address, description and POI data. Its listener
 * sends one LocInfo JSON reply, clears the flag, unregisters itself and stops the client. execute
 * returns null in every case.
 */
package com.jalvelio.nxtproject.util;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.jalvelio.agentwebformui.model.LocInfo;
import com.jalvelio.agentwebformui.util.GsonUtil;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.List;

/**
 * 百度定位
 */
public class BaiduLoc implements IFeature{


    public static final String ACTION_LOC="loc";
    @Override
    public String execute(final IWebview iWebview, String action, String[] strings) {
        switch (action){
            case ACTION_LOC:
           // With no callback id there is nobody to answer, so no location is requested.
           if (strings.length==0){
               return null;
           }
           final String callbackId=strings[0];
          // A call made while a request is running gets an immediate "isWorking" error; only the
          // listener clears the flag.
          if (isWorkLoc){
              JSUtil.execCallback(iWebview, callbackId, "isWorking", JSUtil.ERROR, false);
              return null;
          }
          isWorkLoc=true;
                LocationClient locationClient = new LocationClient(iWebview.getActivity().getApplicationContext());
                LocationClientOption option = new LocationClientOption();
                option.setCoorType("bd09ll");
              locationClient.registerLocationListener(new BDAbstractLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        final int locType =  bdLocation.getLocType();
                        LocInfo locInfo = new LocInfo();
                        locInfo.setLatitude(bdLocation.getLatitude());
                        locInfo.setLongitude(bdLocation.getLongitude());
                        locInfo.setProvince(bdLocation.getProvince());
                        locInfo.setCity(bdLocation.getCity());
                        locInfo.setDistrict(bdLocation.getDistrict());
                        locInfo.setAddress(bdLocation.getLocationDescribe());
                        locInfo.setStreet(bdLocation.getStreet());
                        locInfo.setStreetNum(bdLocation.getStreetNumber());
                        locInfo.setDescription(bdLocation.getLocationDescribe());
                        List<Poi> poiList=bdLocation.getPoiList();
                        // Only the first POI's name is kept; an empty or missing list gives "".
                        locInfo.setPoiName(poiList==null||poiList.isEmpty()?"":poiList.get(0).getName());
                        // Only a GPS, network, cached or offline fix counts as success.
                        boolean isFix = locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
                                || locType == BDLocation.TypeCacheLocation || locType == BDLocation.TypeOffLineLocation;
                        JSUtil.execCallback(iWebview, callbackId, GsonUtil.gson.toJson(locInfo), isFix ? JSUtil.OK : JSUtil.ERROR, false);
                        // The flag is cleared and the listener removed before stop, so the next
                        // call can start a fresh client.
                        isWorkLoc=false;
                        locationClient.unRegisterLocationListener(this);
                        locationClient.stop();
                    }
                });
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
                // A scan span of 0 is set, and the listener also stops the client after its first
                // result.
                int userSpan=0;
                option.setScanSpan(userSpan);
                option.setIsNeedAddress(true);//设置是否需要地址信息
                option.setIsNeedLocationDescribe(true);//设置是否需要地址描述
                option.setIsNeedLocationPoiList(true);//设置是否需要POI结果
                option.setOpenGps(true);//设置是否打开 GPS
                locationClient.setLocOption(option);
                locationClient.start();
                break;
            default:
                break;
        }
        return null;
    }

    private boolean isWorkLoc=false;
    @Override
    public void init(AbsMgr absMgr, String s) {

    }

    @Override
    public void dispose(String s) {

    }
}
