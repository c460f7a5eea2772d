package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/** Stands in for Baidu Map SDK's Marker: an icon standing with its bottom centre on a point. */
public class Marker extends Overlay {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon, Bundle extraInfo) {
        this.position = position;
        this.icon = icon;
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (map != null) {
            map.changed();
        }
    }

    /** Where the icon is drawn on the view, or null without an icon. */
    Rect bounds(MapView view) {
        Drawable d = icon == null ? null : icon.drawable(view.getContext());
        if (d == null) {
            return null;
        }
        Point p = view.getMap().getProjection().toScreenLocation(position);
        int w = d.getIntrinsicWidth();
        return new Rect(p.x - w / 2, p.y - d.getIntrinsicHeight(), p.x - w / 2 + w, p.y);
    }

    @Override
    void draw(Canvas canvas, MapView view) {
        Rect r = bounds(view);
        if (r != null) {
            Drawable d = icon.drawable(view.getContext());
            d.setBounds(r);
            d.draw(canvas);
        }
    }
}
