package com.baidu.mapapi.map;

/** Stands in for Baidu Map SDK's Stroke: the outline of a circle overlay. */
public class Stroke {
    public final int strokeWidth;
    public final int color;

    public Stroke(int width, int color) {
        this.strokeWidth = width;
        this.color = color;
    }
}
