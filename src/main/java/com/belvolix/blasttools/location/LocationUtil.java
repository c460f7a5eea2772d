/*
 * Gathers device location from the Android GPS and network providers, with BaiDuLocationUtils as a
 * fallback, and adds coordinate, distance and time helpers. start registers each provider listener
 * at one-second intervals when the feature and permission exist, then starts the Baidu client.
 * stop removes them, stops Baidu and clears the static caches the listeners fill. getLocation
 * merges the system last-known fix with those caches, keeps the newest if it is within a minute of
 * now, and otherwise asks Baidu. It returns null for stale points or ones MapUtils.out_of_china
 * flags.
 */
package com.belvolix.blasttools.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.belvolix.blasttools.application.CustomApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocationUtil {
    private String TAG = "LocationUtil";
    private static LocationManager mLocationManager;
    private static LocationUtil mInstance = new LocationUtil();
    private final Context mContext;
    /**
     * Static start flag shared by start, stop and isStarted; stop removes provider updates only
     * while it is true.
     */
    private static boolean isStart = false;

    private LocationUtil() {
        mContext = CustomApplication.getContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationUtil getInstance() {
        return mInstance;
    }

    private static Location mNetworkLocation;

    /**
     * Feeds the static mNetworkLocation cache read by getLocation; disabling the provider drops
     * the cached fix.
     */
    private LocationListener netWorkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mNetworkLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            mNetworkLocation = null;
        }
    };

    private static Location mGpsLocation;
    /**
     * Same caching as the network listener, for the GPS provider and its mGpsLocation cache.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mGpsLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            mGpsLocation = null;
        }
    };

    /**
     * When not yet started, stop runs first, so the Baidu client is stopped and both caches start
     * empty. Each provider is then registered only if the device has the feature and the matching
     * permission, fine for GPS and coarse for network, with updates every 1000 ms and no minimum
     * distance.
     */
    public void start() {
        if (!isStart) {
            stop();
        }
        if (gpsLocationIsSupport() && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
        }
        if (netWorkLocationIsSupport() && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, netWorkLocationListener);
        }
        // The Baidu client is started even when neither system provider could be registered, so
        // getLocation still has its fallback source.
        BaiDuLocationUtils.getInstance().start();
        isStart = true;
    }

    public void stop() {
        // Updates are removed only if started and fine or coarse permission is granted (start()
        // registers the network listener under coarse alone). The caches are cleared either way.
        if (isStart && (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (gpsLocationIsSupport()) {
                mLocationManager.removeUpdates(gpsLocationListener);
            }
            if (netWorkLocationIsSupport()) {
                mLocationManager.removeUpdates(netWorkLocationListener);
            }
        }
        BaiDuLocationUtils.getInstance().stop();
        isStart = false;
        mGpsLocation = null;
        mNetworkLocation = null;
    }

    public boolean isStarted() {
        return isStart;
    }

    public boolean gpsLocationIsSupport() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean netWorkLocationIsSupport() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    /**
     * Reports whether the user has the provider switched on, unlike the hardware feature check in
     * gpsLocationIsSupport; it is false if no LocationManager was obtained.
     */
    public boolean gpsLocationIsEnabled() {
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public boolean networkLocationIsEnabled() {
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * True when either provider is on; getLocation here and the Baidu callback both gate on this.
     */
    public boolean locationIsEnabled() {
        return gpsLocationIsEnabled() || networkLocationIsEnabled();
    }

    /**
     * True only when both fine and coarse permissions are granted.
     */
    public boolean getLocationPermissionStatus() {
        return ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs fine permission for any result and prefers the GPS last-known fix; the network
     * provider is tried only if that is null and coarse permission is granted. An exception in the
     * GPS lookup returns null, while one in the network lookup keeps the null result.
     */
    public Location getLastKnownLocation() {
        Location result = null;
        try {
            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            result = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return null;
        }
        try {
            if (result == null && ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                result = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Returns null at once when both providers are switched off, even if Baidu holds a fix.
     */
    public Location getLocation() {
        if (!locationIsEnabled()) {
            return null;
        }
        List<Location> locations = new ArrayList<>();
        Location lastKnownLocation = getLastKnownLocation();
        if (lastKnownLocation != null) {
            locations.add(lastKnownLocation);
        }
        if (mNetworkLocation != null) {
            locations.add(mNetworkLocation);
        }
        if (mGpsLocation != null) {
            locations.add(mGpsLocation);
        }
        Location location = null;
        if (locations.size() > 0) {
            location = locations.get(0);
            // The newest candidate wins, and with >= a tie goes to the later list entry, so the
            // GPS cache beats the network cache and both beat the last-known fix.
            for (Location candidate : locations) {
                if (candidate.getTime() >= location.getTime()) {
                    location = candidate;
                }
            }
            // A system fix more than 60 s from the current clock in either direction is dropped,
            // which sends the call to Baidu. Example: now 100000 ms and newest time 30000 ms
            // differ by 70000, above 60000, so Baidu is asked.
            if (location != null && Math.abs(System.currentTimeMillis() - location.getTime()) > 60 * 1000) {
                location = null;
            }
        }
        if (location == null) {
            location = BaiDuLocationUtils.getInstance().getLocation();
        }
        // These checks apply to whichever source was chosen: a point flagged by
        // MapUtils.out_of_china gives null, and a Baidu fix meets the same 60-second age limit
        // here.
        if (location != null) {
            if (MapUtils.out_of_china(location)) {
                return null;
            }
            if (Math.abs(System.currentTimeMillis() - location.getTime()) > 60 * 1000) {
                location = null;
            }
        }
        return location;
    }

    /**
     * Turns decimal degrees into a degrees-and-minutes number by splitting the decimal text at the
     * point: the integer part times 100 plus the fraction times 60. Example: 31.5 gives 3100 + 30
     * = 3130.0.
     */
    public static double getLatitudeConvertForBlaster(double latitude) {
        String[] strs = (latitude + "").split("[.]");
        latitude = Double.parseDouble(strs[0]) * 100 + Double.parseDouble("0." + strs[1]) * 60;
        return latitude;
    }

    /**
     * Same conversion as the latitude helper, applied to longitude; 120.25 gives 12000 + 15 =
     * 12015.0.
     */
    public static double getLongitudeConvertForBlaster(double longitude) {
        String[] strs = (longitude + "").split("[.]");
        longitude = Double.parseDouble(strs[0]) * 100 + Double.parseDouble("0." + strs[1]) * 60;
        return longitude;
    }

    /**
     * Formats epoch milliseconds as a 14-digit yyyyMMddHHmmss string in the default time zone.
     */
    public static String getGpsTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return sdf.format(time);
    }

    /**
     * Great-circle distance in meters by the spherical law of cosines: degrees become radians
     * through the pi/180 factor, and the central angle is multiplied by a 6371.004 km radius times
     * 1000.
     */
    public static double getLatLngDistance(LatLng start, LatLng end) {
        double stLatRads = start.latitude * 0.017453292519943295D;
        double enLatRads = end.latitude * 0.017453292519943295D;
        double stLngRds = start.longitude * 0.017453292519943295D;
        double enLngRds = end.longitude * 0.017453292519943295D;
        double dist = Math.acos(Math.sin(stLatRads) * Math.sin(enLatRads) +
                Math.cos(stLatRads) * Math.cos(enLatRads) * Math.cos(enLngRds - stLngRds)) * 6371.004D * 1000.0D;
        return dist;
    }

    /**
     * Inclusive test: a point exactly at the radius counts as inside, and the radius is in meters
     * to match getLatLngDistance.
     */
    public static boolean isInCircleArea(LatLng center, double radius, LatLng latLng) {
        double dist = getLatLngDistance(center, latLng);
        return !(dist > radius);
    }

    /**
     * Converts a GPS coordinate into Baidu's coordinate system with the Baidu SDK
     * CoordinateConverter.
     */
    public static LatLng fromGpsToBdLatLng(LatLng gpsLatLng) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(gpsLatLng);
        return converter.convert();
    }

    /**
     * Opens the system location settings screen, started from the passed context.
     */
    public void showLocationSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Counts the satellites in the current GPS status and returns 0 without fine permission; the
     * loop stops once the count passes the reported maximum.
     */
    public int getGpsSatelliteCount() {
        int result = 0;
        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
            int maxSatellites = gpsStatus.getMaxSatellites();
            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
            int count = 0;
            while (iters.hasNext() && count <= maxSatellites) {
                count++;
                iters.next();
            }
            result = count;
        }
        return result;
    }
}
