/*
 * Checks that BaiDuLocationUtils takes its location from the phone's GPS fix. Without a fix it
 * returns null; with one it returns the same latitude and longitude to within 1e-5 degrees, with a
 * current time.
 */
package com.belvolix.blasttools.location;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StartApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaiDuLocationTest {

    /** The Baidu fix is the phone's GPS fix in BD-09; MapUtils brings it back to WGS-84. */
    @Test
    public void baiduFixIsThePhoneGpsFixBackInWgs84() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted first, so the GPS fix set through StartApp.gps reaches the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartApp.gps(null, true, true);
        assertNull(BaiDuLocationUtils.getInstance().getLocation());

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(30.5);
        gps.setLongitude(114.3);
        StartApp.gps(gps, true, true);
        LatLng bd = LocationUtil.fromGpsToBdLatLng(new LatLng(30.5, 114.3));
        // The BD-09 longitude here lies more than 0.005 degrees from the GPS one, so the round
        // trip checked below does real work.
        assertTrue(Math.abs(bd.longitude - 114.3) > 0.005);

        Location back = BaiDuLocationUtils.getInstance().getLocation();
        assertEquals(30.5, back.getLatitude(), 1e-5);
        assertEquals(114.3, back.getLongitude(), 1e-5);
        // The GPS Location above never had its time set, so a time within 2 seconds of now shows
        // that the result carries a new timestamp.
        assertTrue(Math.abs(System.currentTimeMillis() - back.getTime()) < 2000);
    }
}
