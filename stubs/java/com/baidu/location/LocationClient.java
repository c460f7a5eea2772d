package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Baidu location's LocationClient. No positioning service: a fix is the phone's last
 * Android GPS fix (LocationManager), converted to BD-09ll and stamped with the current time, or a
 * TypeCriteriaException result when there is none. Once started, listeners get a fix every scan
 * span on the main thread.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            deliver();
            if (option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    public void restart() {
        stop();
        start();
    }

    /** 0 = a report is on its way, 1 = not started. */
    public int requestLocation() {
        // This stub returns 0 even when no listener is registered and however often it is called,
        // whereas the SDK returns separate codes for both cases.
        if (!started) return 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
        return 0;
    }

    private void deliver() {
        BDLocation location = getLastKnownLocation();
        for (BDAbstractLocationListener l : listeners) l.onReceiveLocation(location);
    }

    public BDLocation getLastKnownLocation() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        Location gps = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // 无定位权限：与无定位结果相同
        }
        // Without a fix, the coordinates here stay at 0, 0, whereas the SDK fills a failed result
        // with 4.9E-324.
        if (gps == null) return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, now);
        LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(gps.getLatitude(), gps.getLongitude())).convert();
        return new BDLocation(BDLocation.TypeGpsLocation, bd.latitude, bd.longitude, now);
    }
}
