/*
 * Converts a Baidu coordinate to a GPS coordinate in two steps. It first undoes the BD-09 offset
 * and rotation to get GCJ-02, then subtracts the GCJ-02 shift computed at that point. The second
 * step is skipped when out_of_china finds the point outside a rough bounding box. The shift is
 * estimated at the GCJ-02 point instead of the unknown true point, so the result is an
 * approximation.
 */
package com.belvolix.blasttools.location;

import android.location.Location;

/**
 * 坐标转换：百度BD-09 → 国测局GCJ-02 → GPS WGS-84（公开公式），与百度SDK的GPS→BD-09转换互逆
 */
public class MapUtils {
    /**
     * Semi-major axis in metres and squared eccentricity of the ellipsoid the formula uses, plus
     * the angle factor of the BD-09 step.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    //粗略判断是否在国内，不在国内不做偏移
    public static boolean out_of_china(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // A plain bounding box, so points in neighbouring countries that fall inside it are still
        // treated as inside.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    //百度坐标转GPS坐标，返回新的Location（只带经纬度）
    public static Location bd09towgs84(Location bd) {
        // Removes BD-09's fixed offset, then undoes its small radius and angle perturbation in
        // polar form.
        double x = bd.getLongitude() - 0.0065;
        double y = bd.getLatitude() - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // Only provider, latitude and longitude are set; time, accuracy and altitude of the input
        // are not carried over.
        Location l = new Location(bd.getProvider());
        l.setLatitude(z * Math.sin(theta));
        l.setLongitude(z * Math.cos(theta));
        if (out_of_china(l)) {
            return l;
        }
        //GCJ-02 → WGS-84：减去该点的偏移量
        double lat = l.getLatitude();
        double lng = l.getLongitude();
        // The shift polynomials are evaluated relative to 105°E, 35°N.
        double dx = lng - 105.0, dy = lat - 35.0;
        double dLat = -100.0 + 2.0 * dx + 3.0 * dy + 0.2 * dy * dy + 0.1 * dx * dy + 0.2 * Math.sqrt(Math.abs(dx))
                + wave(dx) + (20.0 * Math.sin(dy * Math.PI) + 40.0 * Math.sin(dy / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(dy / 12.0 * Math.PI) + 320 * Math.sin(dy * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + dx + 2.0 * dy + 0.1 * dx * dx + 0.1 * dx * dy + 0.1 * Math.sqrt(Math.abs(dx))
                + wave(dx) + (20.0 * Math.sin(dx * Math.PI) + 40.0 * Math.sin(dx / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(dx / 12.0 * Math.PI) + 300.0 * Math.sin(dx / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Converts the shift to degrees using the meridian radius of curvature for latitude and
        // the parallel's radius for longitude, then subtracts it.
        l.setLatitude(lat - dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI));
        l.setLongitude(lng - dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI));
        return l;
    }

    private static double wave(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
    }
}
