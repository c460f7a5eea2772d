package com.baidu.mapapi.map;

import android.graphics.Canvas;

/** Stands in for Baidu Map SDK's Overlay: something drawn on the map (Marker, Circle). */
public abstract class Overlay {
    BaiduMap map;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }

    abstract void draw(Canvas canvas, MapView view);
}
