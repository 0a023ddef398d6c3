/*
 * Checks whether two map apps are installed by package name and starts turn-by-turn navigation in
 * either one through a URI intent.
 */
package com.jalvelio.agentwebformui.util;

import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

public class NaviIntentTool {

    /**
     * Shared instance; the class holds no state, so each call works only on its arguments.
     */
    public static NaviIntentTool def = new NaviIntentTool();

    public boolean isInstallGaoDe(Context context) {
        return Tool.isPackageInstalled(context, "com.autonavi.minimap");
    }

    public boolean isInstallBaidu(Context context) {
        return Tool.isPackageInstalled(context, "com.baidu.BaiduMap");
    }

    /*
     * lat 是纬度<br>
     * lng 是经度<br>
     * res 是目的地名称
     * context 上下文
     **/
    public void useBaiduNavi(String lat, String lng, String res, Context context) {
        try {
            String url = "intent://map/direction?" + "destination=latlng:" + lat + "," + lng + "|name:" + res + "&mode=driving&&src=示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

            Intent intent = Intent.parseUri(url, 0);

            context.startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /*
     * lat 是纬度<br>
     * lng 是经度<br>
     * res 是目的地名称
     * context 上下文
     **/
    public void useGaoDeNavi(String lat, String lng, String res, Context context) {
        // Uses the androidamap scheme with poiname, lat, lon and dev=0. A parse failure is only
        // printed and nothing starts.
        try {
            String url = "androidamap://navi?sourceApplication=示例应用&poiname="
                    + res + "&lat=" + lat + "&lon=" + lng + "&dev=0";
            Intent intent = Intent.parseUri(url, 0);
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
