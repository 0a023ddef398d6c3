package com.jalvelio.agentwebformui.model;

/**
 * A location with its address, sent to the page as JSON.
 */
public class LocInfo {
    private Boolean success;
    private String resultDesc;
    private double latitude;
    private double longitude;
    private String province;
    private String city;
    private String district;
    private String address;
    private String street;
    private String streetNum;
    private String description;
    private String poiName;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }
}
