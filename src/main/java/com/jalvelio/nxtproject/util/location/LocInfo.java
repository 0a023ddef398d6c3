/*
 * Plain holder for one location fix: position, bearing, speed, provider name and time.
 */
package com.jalvelio.nxtproject.util.location;

public class LocInfo {
    //纬度
    public double latitude;
    //经度
    public double longitude;
    //高度
    public double altitude;

    public float bearing;
    public float speed;

    public String provider;

    public long time;

}
