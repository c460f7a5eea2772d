package com.baidu.mapapi.map;

/** Stands in for Baidu Map SDK's OverlayOptions: what BaiduMap.addOverlay turns into an Overlay. */
public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
