/*
 * Runs one location lookup across the GPS, network and passive providers and reports a single
 * result through LocationAnswer. request checks permission, keeps only the providers that are both
 * enabled and selected by the flag mask, asks each for one update, and posts a timeout on the
 * supplied Handler. In FAST mode the first fix from any provider answers and stops the rest; in
 * NORMAL mode a GPS fix answers at once, while network and passive fixes are held until the
 * timeout picks one. The shared isDone flag, set by endRequest, keeps later callbacks and the
 * timeout from answering a second time.
 */
package com.jalvelio.nxtproject.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

public class LocRequest {
    /**
     * These codes are passed in the failMessage argument of onLocationResult; on success that
     * argument carries the provider name instead.
     */
    public static final String PERMISSION_ERROR = "permissionError";
    public static final String NO_PROVIDER = "NO_PROVIDER";
    public static final String NOT_FIND_LOCATION = "notFindLocation";
    public static final String NULL_MANAGER = "nullManager";


    private RequestMode requestMode = RequestMode.NORMAL;
    private LocationAnswer answer;
    private LocationManager locationManager;
    private Context context;
    private Handler handler;
    /**
     * Timeout in milliseconds given to Handler.postDelayed; 5000 means the fallback decision is
     * made five seconds after request starts.
     */
    private int overTime = 5000;
    private boolean isGps, isNet, isPas;
    private boolean isDone = false;

    /**
     * Bits for request(int); they combine, so FLAG_USE_GPS | FLAG_USE_PASS is 0x5.
     */
    public static final int FLAG_USE_GPS = 0x1;
    public static final int FLAG_USE_NET = 0x1<<1;
    public static final int FLAG_USE_PASS = 0x1<<2;

    public enum RequestMode {
        FAST, NORMAL
    }

    public LocRequest(RequestMode requestMode, Context context, LocationAnswer answer, int overTime, Handler handler) {
        this.requestMode = requestMode;
        this.context = context;
        this.answer = answer;
        this.overTime = overTime;
        this.handler = handler;
    }

    public void request() {
        // Asks every provider: the mask is 0x7.
        request(FLAG_USE_GPS | FLAG_USE_NET | FLAG_USE_PASS);
    }

    public void request(int useFlag) {
        // The request goes ahead if either fine or coarse location is granted; only when both are
        // denied does it fail with PERMISSION_ERROR.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            answer.onLocationResult(false, PERMISSION_ERROR, null);
            return;
        }
        // Reset so an instance can be reused. The GPS listener, the FAST-mode listeners and the
        // timeout all test this flag before answering; fixes stored by an earlier request are dropped.
        isDone = false;
        netLoc = null;
        pasLoc = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            answer.onLocationResult(false, NULL_MANAGER, null);
            LocationHelper.log("location.manager.is.null...may be permission");
            return;
        }

        isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        isPas = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        LocationHelper.log("loc.isGps:" + isGps + ",isNet:" + isNet + ",isPas:" + isPas);


        // A provider is used only if it is enabled and its bit is in useFlag; with useFlag 0x5 and
        // all providers enabled, isNet becomes false because 0x5 & 0x2 is 0.
        isGps &= isFlag(useFlag, FLAG_USE_GPS);
        isNet &= isFlag(useFlag, FLAG_USE_NET);
        isPas &= isFlag(useFlag, FLAG_USE_PASS);

        if (isGps || isNet || isPas) {
            if (isGps) {
                // A null Looper makes the system deliver the callback on the calling thread, which
                // therefore needs a Looper.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, null);
                LocationHelper.log("start.gps.");
            }
            if (isNet) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, netListener, null);
                LocationHelper.log("start.net.");
            }
            if (isPas) {
                locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, pasListener, null);
                LocationHelper.log("start.pas.");
            }
            // The timeout is posted even though a fix may answer first; the isDone test inside it
            // then makes it do nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocationHelper.log("loc.checkIsDone:" + isDone +
                                    ",netLoc:" + netLoc +
                                    ",pasLoc:" + pasLoc
                    );
                    if (!isDone) {
                        endRequest();
                        // Network is preferred over passive when both have arrived. In FAST mode
                        // both stay null because those listeners answer directly, so a timeout
                        // there always reports NOT_FIND_LOCATION.
                        if (netLoc != null) {
                            //有网络位置
                            answer.onLocationResult(true, LocationManager.NETWORK_PROVIDER, netLoc);
                        } else if (pasLoc != null) {
                            //有被动位置
                            answer.onLocationResult(true, LocationManager.PASSIVE_PROVIDER, pasLoc);
                        } else {
                            answer.onLocationResult(false, NOT_FIND_LOCATION, null);
                        }
                    }
                }
            }, overTime);
        } else {
            answer.onLocationResult(false, NO_PROVIDER, null);
        }

    }

    //获取到数据后停止所有请求.
    private void endRequest() {
        LocationHelper.log("loc.stop.isGps:" + isGps + ",isNet:" + isNet + ",isPas:" + isPas);
        // Set first, so the request counts as finished even when the permission check below
        // returns early without removing listeners.
        isDone = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only listeners that were registered are removed, going by the provider booleans computed
        // in the last request.
        if (isGps) {
            locationManager.removeUpdates(gpsListener);
        }
        if (isNet) {
            locationManager.removeUpdates(netListener);
        }
        if (isPas) {
            locationManager.removeUpdates(pasListener);
        }
        // Dropped here; the next request fetches the service again from the Context.
        locationManager = null;
    }


    /**
     * Fixes held in NORMAL mode until the timeout chooses between them; cleared at the start of
     * each request.
     */
    private Location netLoc, pasLoc;

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // GPS answers at once in both modes, so it wins over any held network or passive fix.
            if (isDone) return;
            LocationHelper.log("loc.gpsLocListener:" + location);
            endRequest();
            answer.onLocationResult(true, LocationManager.GPS_PROVIDER, location);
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

    private LocationListener netListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationHelper.log("loc.netLocListener:" + location);
            // FAST answers with the network fix; NORMAL only records it for the timeout.
            switch (requestMode) {
                case FAST:
                    if (isDone) return;
                    endRequest();
                    answer.onLocationResult(true, LocationManager.NETWORK_PROVIDER, location);
                    break;
                case NORMAL:
                    netLoc = location;
                    break;
            }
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

    private LocationListener pasListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationHelper.log("loc.pasListenerGetLoc:" + location);
            // Same split as the network listener: FAST answers at once, NORMAL keeps the fix for
            // the timeout, which uses it only when no network fix arrived.
            switch (requestMode) {
                case FAST:
                    if (isDone) return;
                    endRequest();
                    answer.onLocationResult(true, LocationManager.PASSIVE_PROVIDER, location);
                    break;
                case NORMAL:
                    pasLoc = location;
                    break;
            }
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

    /**
     * True only when every bit of compareFlag is set in flag.
     */
    private boolean isFlag(int flag, int compareFlag) {
        return (flag & compareFlag) == compareFlag;
    }

}
