package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

/** Stands in for Baidu Map SDK's InfoWindow: an image shown above a point (bottom centre at the point moved yOffset px down), tappable. */
public class InfoWindow {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    final BitmapDescriptor bitmap;
    final LatLng position;
    final int yOffset;
    final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this.bitmap = bitmap;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }

    Rect bounds(MapView view) {
        Drawable d = bitmap.drawable(view.getContext());
        Point p = view.getMap().getProjection().toScreenLocation(position);
        int w = d.getIntrinsicWidth();
        int bottom = p.y + yOffset;
        return new Rect(p.x - w / 2, bottom - d.getIntrinsicHeight(), p.x - w / 2 + w, bottom);
    }
}
