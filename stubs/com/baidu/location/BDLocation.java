/* Stand-in for the Baidu location SDK (not served by any registry): the members this app calls, working on Android's LocationManager and Geocoder. */
package com.baidu.location;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;

/** A fix with its address. Types: 61 GPS fix, 161 network fix, 65 cached fix, 66 offline fix, 62 no fix. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;

    private final int locType;
    private final String locTypeDescription;
    private final double latitude;
    private final double longitude;
    private final Address address;

    BDLocation(int locType, String locTypeDescription, double latitude, double longitude, Address address) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }

    public String getStreetNumber() {
        return address == null ? null : address.getSubThoroughfare();
    }

    public String getLocationDescribe() {
        return address == null || address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
    }

    public List<Poi> getPoiList() {
        List<Poi> pois = new ArrayList<>();
        if (address != null && address.getFeatureName() != null) {
            pois.add(new Poi(address.getFeatureName()));
        }
        return pois;
    }
}
