package com.baidu.mapapi.map;

/** Stands in for Baidu Map SDK's LogoPosition (where MapView puts the map logo); the stand-in draws no logo. */
public enum LogoPosition {
    logoPostionRightBottom
}
