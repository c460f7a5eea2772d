package com.baidu.mapapi.map;

/** Stands in for Baidu Map SDK's MapPoi (a tapped point of interest); the stand-in map has no POIs, so none is ever made. */
public class MapPoi {
}
