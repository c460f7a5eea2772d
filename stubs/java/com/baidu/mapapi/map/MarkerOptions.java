package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/** Stands in for Baidu Map SDK's MarkerOptions: what a Marker is made from. */
public class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    /**
     * The SDK throws when a marker is added without a position or icon; this stub builds the
     * Marker anyway.
     */
    @Override
    Overlay newOverlay() {
        return new Marker(position, icon, extraInfo);
    }
}
