package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stands in for Baidu Map SDK's CircleOptions: what a Circle is made from. */
public class CircleOptions extends OverlayOptions {
    private LatLng center;
    private int radius;
    private int fillColor;
    private Stroke stroke;

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The SDK throws when a circle is added without a center; this stub builds the Circle anyway.
     */
    @Override
    Overlay newOverlay() {
        return new Circle(center, radius, fillColor, stroke);
    }
}
