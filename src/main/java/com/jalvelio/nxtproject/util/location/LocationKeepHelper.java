/*
 * Keeps location updates flowing until stop is called, instead of a single lookup. A RunArgs lists
 * one or more Tactic objects, each with its own minimum time, minimum distance, provider mask and
 * listener. start registers every tactic's listener with each provider that is enabled, allowed by
 * the granted permission and selected by that tactic's mask. The listeners forward fixes and
 * provider changes to the helper's current OnChange, which start sets from RunArgs and stop
 * clears; RunArgs and Tactic are inner classes, so they are made through args and createTactic.
 */
package com.jalvelio.nxtproject.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * LocationKeepHelper[]
 * 持续保持更新位置信息.
 */

public class LocationKeepHelper {
    private Context context;

    public static final int FLAG_USE_GPS = 0x1;
    public static final int FLAG_USE_NET = 0x1 << 1;
    public static final int FLAG_USE_PASS = 0x1 << 2;

    public static boolean isLog;

    public static final int MESSAGE_TYPE_LOG = 100;
    /**
     * True once at least one tactic has registered a listener; a start in which every tactic fails
     * leaves it false.
     */
    private boolean isStart = false;
    private RunArgs args;
    private OnChange onChange;

    private LocationManager manager;

    public LocationKeepHelper(Context context) {
        this.context = context;
        // Fetched once; if null, every start fails with TYPE_MANAGER_IS_NULL and stop returns at
        // once.
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /******
     *   LocationManager.GPS_PROVIDER
     *   LocationManager.NETWORK_PROVIDER
     *   LocationManager.PASSIVE_PROVIDER
     */
    public interface OnChange {
        /**
         * Negative errorType values passed to onFail by start for a missing manager, missing
         * permission and a tactic with no usable provider.
         */
        int TYPE_MANAGER_IS_NULL = -1;
        int TYPE_FAIL_NO_PERMISSION = -2;
        int TYPE_FAIL_NO_PROVIDER = -3;

        //返回失败
        void onFail(int errorType, String msg);

        //返回 provider位置
        void onGetLocation(String location, String provider, Location loc);

        //返回状态改变.
        void onStatusChange(String location, boolean isProviderChange, String provider, boolean isEnable, int status, Bundle bundle);
    }

    public void start(RunArgs args) {
        // Restarting first unregisters the previous tactics; stop also clears onChange, which the
        // next lines set again.
        if (isStart) {
            stop();
        }
        this.args = args;
        this.onChange = args.onChange;
        if (manager == null) {
            if (onChange != null) {
                onChange.onFail(OnChange.TYPE_MANAGER_IS_NULL, "manager is null!");
            }

            return;
        }

        // Either fine or coarse permission is enough to start; with both missing it ends with
        // TYPE_FAIL_NO_PERMISSION.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (onChange != null) {
                onChange.onFail(OnChange.TYPE_FAIL_NO_PERMISSION, "has not permission!");
            }
            return;
        }

        boolean isGps, isNet, isPas;
        // GPS and passive updates need the fine permission; with coarse alone only the network is used.
        boolean isFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        isGps = isFine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNet = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        isPas = isFine && manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        simpleLog("loc.isGps:" + isGps + ",isNet:" + isNet + ",isPas:" + isPas + ",args:" + args);

        // Each tactic registers its own listener, so the same provider can be requested several
        // times with different minTime and minDistance values.
        for (Tactic tactic : args.tactics) {
            int flag = tactic.getProviderFlag();
            // 每个策略单独按自己的标志筛选可用的 provider
            boolean useGps = isGps & isFlag(flag, FLAG_USE_GPS);
            boolean useNet = isNet & isFlag(flag, FLAG_USE_NET);
            boolean usePas = isPas & isFlag(flag, FLAG_USE_PASS);

            // A tactic with no usable provider reports TYPE_FAIL_NO_PROVIDER and is skipped, but
            // the loop goes on, so onFail can fire once per such tactic while others still start.
            // For example, with coarse permission only, a tactic whose mask is FLAG_USE_GPS finds
            // useGps false and fails.
            if (!useGps && !useNet && !usePas) {
                if (onChange != null) {
                    onChange.onFail(OnChange.TYPE_FAIL_NO_PROVIDER, "has not alive provider");
                }
            } else {
                if (useGps) {
                    // minTime is in milliseconds and minDistance in metres, as
                    // requestLocationUpdates defines them; with no Looper argument, updates arrive
                    // on the calling thread's Looper.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, tactic.getMinTime(), tactic.getMinDistance(), tactic.locationListener);
                    simpleLog("start.gps.");
                }
                if (useNet) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, tactic.getMinTime(), tactic.getMinDistance(), tactic.locationListener);
                    simpleLog("start.net.");
                }
                if (usePas) {
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, tactic.getMinTime(), tactic.getMinDistance(), tactic.locationListener);
                    simpleLog("start.pas.");
                }
                isStart = true;
            }
        }

    }

    public void stop() {

        if (manager == null) {
            return;
        }
        // Cleared before the listeners are removed, so any callback still delivered after this
        // point finds no OnChange and is dropped.
        onChange = null;
        try {
            if (args != null) {
                // Removes every tactic in the stored args, including ones that never registered
                // because they had no usable provider.
                for (Tactic tactic : args.tactics) {
                    manager.removeUpdates(tactic.locationListener);
                }
            }
            args = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        isStart = false;
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Builder-style settings for one start call; each setter returns this so calls can be chained.
     */
    public class RunArgs {
        private OnChange onChange;
        private ArrayList<Tactic> tactics = new ArrayList<>();

        public RunArgs() {
            // Index 0 always starts as this default tactic, which the minTime, minDistance and
            // providerFlag setters later edit in place.
            tactics.add(new Tactic("default", 1000 * 60, 2000, FLAG_USE_GPS | FLAG_USE_NET | FLAG_USE_PASS));
        }

        /***
         * 这里的定位策略只是针对默认的定位,minTime,minDistance,providerFlag 会更新默认的定位策略
         *
         * @param minTime default:60000
         * @return
         */

        public RunArgs minTime(long minTime) {
            if (tactics.get(0) != null) {
                tactics.get(0).setMinTime(minTime);
            }
            return this;
        }

        /***
         *
         * @param minDistance default:2000
         * @return
         */
        public RunArgs minDistance(float minDistance) {
            if (tactics.get(0) != null) {
                tactics.get(0).setMinDistance(minDistance);
            }
            return this;
        }

        /****
         *
         * @param providerFlag default FLAG_USE_GPS | FLAG_USE_NET | FLAG_USE_PASS
         * @return
         */
        public RunArgs providerFlag(int providerFlag) {
            if (tactics.get(0) != null) {
                tactics.get(0).setProviderFlag(providerFlag);
            }
            return this;
        }

        public RunArgs addTactic(Tactic tactic) {
            // contains compares with Tactic.equals, so a tactic with the same name, time, distance
            // and mask as one already listed is not added, even though it is a different object
            // with its own listener.
            if (!tactics.contains(tactic)) {
                tactics.add(tactic);
            }

            return this;
        }

        public RunArgs removeTactic(Tactic tactic) {
            tactics.remove(tactic);
            return this;
        }

        public RunArgs clearTactic() {
            // Keeps only the tactic at index 0, which is the default one unless it was removed
            // earlier.
            Tactic tactic = tactics.get(0);
            tactics.clear();
            tactics.add(tactic);
            return this;
        }

        public RunArgs onChange(OnChange onChange) {
            this.onChange = onChange;

            return this;
        }

        @Override
        public String toString() {
            return "RunArgs{" +
                    "onChange=" + onChange +
                    ", tactics=" + tactics +
                    '}';
        }
    }


    public class Tactic {
        private String name;
        private long minTime; // [60000]
        private float minDistance;// [2000]
        private int providerFlag;   // [FLAG_USE_GPS|FLAG_USE_NET|FLAG_USE_PASS]

        /**
         * Listener registered for this tactic; it reports under the tactic's name, which OnChange
         * receives as its location argument.
         */
        private DefaultLocationListener locationListener;

        public Tactic(final String name, long minTime, float minDistance, int providerFlag) {
            this.name = name;
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.providerFlag = providerFlag;

            locationListener = new DefaultLocationListener(name) {
                @Override
                public void onLocationChanged(Location location) {
                    simpleLog("keepLoc:" + location);
                    if (onChange != null) {
                        // Reads the helper's onChange field at call time, so fixes arriving after
                        // stop are ignored.
                        onChange.onGetLocation(name, location.getProvider(), location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    simpleLog("keepLoc:" + provider + "," + status);
                    if (onChange != null) {
                        // A status report goes out with isProviderChange false and isEnable fixed
                        // at true; the enable and disable events below send isProviderChange true,
                        // status -1 and a null Bundle.
                        onChange.onStatusChange(name, false, provider, true, status, extras);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    simpleLog("keepLoc.provider.on:" + provider);
                    if (onChange != null) {
                        onChange.onStatusChange(name, true, provider, true, -1, null);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    simpleLog("keepLoc.provider.off:" + provider);
                    if (onChange != null) {
                        onChange.onStatusChange(name, true, provider, false, -1, null);
                    }
                }
            };
        }

        public long getMinTime() {
            return minTime;
        }

        public void setMinTime(long minTime) {
            this.minTime = minTime;
        }

        public float getMinDistance() {
            return minDistance;
        }

        public void setMinDistance(float minDistance) {
            this.minDistance = minDistance;
        }

        public int getProviderFlag() {
            return providerFlag;
        }

        public void setProviderFlag(int providerFlag) {
            this.providerFlag = providerFlag;
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers name, minTime, minDistance and providerFlag but not the listener,
            // which is what addTactic and removeTactic rely on.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Tactic tactic = (Tactic) o;

            if (minTime != tactic.minTime) return false;
            if (Float.compare(tactic.minDistance, minDistance) != 0) return false;
            if (providerFlag != tactic.providerFlag) return false;
            return name != null ? name.equals(tactic.name) : tactic.name == null;

        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            // Folds the 64-bit minTime into 32 bits; for 60000 the high half is zero, so this adds
            // 60000.
            result = 31 * result + (int) (minTime ^ (minTime >>> 32));
            result = 31 * result + (minDistance != +0.0f ? Float.floatToIntBits(minDistance) : 0);
            result = 31 * result + providerFlag;
            return result;
        }
    }

    public RunArgs args() {
        // Each call returns a fresh RunArgs holding only the default tactic.
        return new RunArgs();
    }


    public Tactic createTactic(String name, long minTime, float minDistance, int providerFlag) {
        return new Tactic(name, minTime, minDistance, providerFlag);
    }

    public void simpleLog(String string) {
        log(string);
    }

    private boolean isFlag(int flag, int compareFlag) {
        return (flag & compareFlag) == compareFlag;
    }

    // 日志输出已关闭
    public static void log(String string) {
    }


    /**
     * Static base that only stores the tactic name; the anonymous subclass in Tactic supplies all
     * four callbacks.
     */
    private static abstract class DefaultLocationListener implements LocationListener {
        String name;

        public DefaultLocationListener(String name) {
            this.name = name;
        }
    }
}
