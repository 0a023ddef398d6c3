/* Stand-in for the Baidu location SDK (not served by any registry): the members this app calls, working on Android's LocationManager and Geocoder. */
package com.baidu.location;

/** What a request asks for. Coordinates come in the type set here: gcj02 (the default), bd09ll, or wgs84 as the device reports them. */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    boolean needAddress;
    String coorType = "gcj02";

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationMode(LocationMode mode) {
    }

    /** 0 asks for a single fix, the only kind this stand-in gives. */
    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needDescribe) {
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
