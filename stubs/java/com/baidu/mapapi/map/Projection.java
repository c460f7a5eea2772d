package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stands in for Baidu Map SDK's Projection (screen point to and from LatLng). Plain linear
 * projection around the map's centre: 2^(18 - zoom) metres per pixel, 111 320 m per degree.
 */
public class Projection {
    private static final double METERS_PER_DEGREE = 111320;
    private final MapStatus status;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    private double metersPerPixel() {
        return Math.pow(2, 18 - status.zoom);
    }

    private double cos() {
        return Math.cos(Math.toRadians(status.target.latitude));
    }

    float metersToPixels(float meters) {
        return (float) (meters / metersPerPixel());
    }

    /**
     * Unlike the SDK's Mercator projection, y here is linear in latitude; for example, at zoom 16
     * (4 m per pixel) one degree of latitude spans 27 830 px.
     */
    public Point toScreenLocation(LatLng latLng) {
        double k = METERS_PER_DEGREE / metersPerPixel();
        double x = width / 2.0 + (latLng.longitude - status.target.longitude) * k * cos();
        double y = height / 2.0 - (latLng.latitude - status.target.latitude) * k;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double k = METERS_PER_DEGREE / metersPerPixel();
        return new LatLng(status.target.latitude - (point.y - height / 2.0) / k,
                status.target.longitude + (point.x - width / 2.0) / (k * cos()));
    }
}
