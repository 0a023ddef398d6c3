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
 * One-shot location: the first GPS or network fix, with its address from the Geocoder when asked
 * for; no fix within the timeout is reported as type 62.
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
        if (location == null || !option.needAddress) {
            deliver(new BDLocation(locType, description, location == null ? 0 : location.getLatitude(), location == null ? 0 : location.getLongitude(), null));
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
                final BDLocation result = new BDLocation(locType, description, location.getLatitude(), location.getLongitude(), address);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result);
                    }
                });
            }
        }).start();
    }

    private void deliver(BDLocation location) {
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
