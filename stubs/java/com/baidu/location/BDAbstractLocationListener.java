package com.baidu.location;

/**
 * Stands in for Baidu location's BDAbstractLocationListener (see LocationClient).
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
