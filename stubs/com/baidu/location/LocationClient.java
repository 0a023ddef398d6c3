/* Stand-in for the Baidu location SDK (not served by any registry): the members this app calls, working on Android's LocationManager and Geocoder. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One-shot location: the first GPS or network fix, converted from WGS-84 to the option's coordinate
 * type, with its address from the Geocoder when asked for; no fix within the timeout is reported as type 62.
 */
public class LocationClient {
    static final long TIMEOUT_MS = 10000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;
    private boolean running;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
            finish(gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, gps ? "GPS location" : "network location", location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(BDLocation.TypeCriteriaException, "no location found", null);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean requested = false;
        try {
            if (option.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixListener, Looper.getMainLooper());
                requested = true;
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, fixListener, Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException e) {
            finish(BDLocation.TypeCriteriaException, "no location permission", null);
            return;
        }
        if (requested) {
            main.postDelayed(timeout, TIMEOUT_MS);
        } else {
            finish(BDLocation.TypeCriteriaException, "location is switched off", null);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            main.removeCallbacks(timeout);
            manager.removeUpdates(fixListener);
        }
    }

    private void finish(final int locType, final String description, final Location location) {
        if (!running) {
            return;
        }
        stop();
        final double[] point = location == null ? new double[2] : convert(option.coorType, location.getLatitude(), location.getLongitude());
        if (location == null || !option.needAddress) {
            deliver(new BDLocation(locType, description, point[0], point[1], null));
            return;
        }
        // The Geocoder may ask a server, so the address is looked up off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    address = found == null || found.isEmpty() ? null : found.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    // The fix is still reported, without an address.
                }
                final BDLocation result = new BDLocation(locType, description, point[0], point[1], address);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result);
                    }
                });
            }
        }).start();
    }

    /**
     * A WGS-84 point in the given type: gcj02 by the published GCJ-02 offset (none outside China),
     * bd09ll by the published GCJ-02 to BD-09 shift after it; wgs84 as it is.
     */
    static double[] convert(String coorType, double lat, double lng) {
        if ("wgs84".equals(coorType) || lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double x = lng - 105.0, y = lat - 35.0;
        double waves = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + waves
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + waves
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double a = 6378245.0, ee = 0.00669342162296594323, radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat), sqrtMagic = Math.sqrt(magic);
        lat += dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        lng += dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        if (!"bd09ll".equals(coorType)) {
            return new double[]{lat, lng};
        }
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * Math.PI * 3000.0 / 180.0);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private void deliver(BDLocation location) {
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
