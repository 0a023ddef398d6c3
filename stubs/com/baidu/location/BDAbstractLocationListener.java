/* Stand-in for the Baidu location SDK (not served by any registry): the members this app calls, working on Android's LocationManager and Geocoder. */
package com.baidu.location;

/** Told the outcome of a location request, on the main thread. */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
