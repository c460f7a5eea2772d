package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stands in for Baidu Map SDK's MapStatusUpdate: a change of centre and/or zoom (made by MapStatusUpdateFactory). */
public class MapStatusUpdate {
    final LatLng target; // null: keep the centre
    final float zoom;    // NaN: keep the zoom

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
