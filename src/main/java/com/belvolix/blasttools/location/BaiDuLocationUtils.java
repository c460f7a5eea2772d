/*
 * Wraps one shared Baidu LocationClient that reports every second and caches the latest usable fix
 * from its callback. It turns either that cached fix or the client's last-known fix into an
 * Android Location. getInstance builds the client and registers the listener on its first call,
 * and LocationUtil calls start and stop. The callback and getLocation share the static cached fix.
 * getLocation keeps the newer of the two by parsed timestamp, converts it through
 * MapUtils.bd09towgs84, and returns null when nothing usable remains or MapUtils.out_of_china
 * flags the point.
 */
package com.belvolix.blasttools.location;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belvolix.blasttools.application.CustomApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaiDuLocationUtils {
    private static LocationClient mLocationClient;
    private static BaiDuLocationUtils mInstance = new BaiDuLocationUtils();
    private final Context mContext;
    private static BDLocation mBDLocation;

    /**
     * Creates the client lazily: while the static client is still null, init runs; later calls
     * just return the eagerly created instance.
     */
    public static BaiDuLocationUtils getInstance() {
        if (mLocationClient == null) {
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * The fix is cached only when system GPS or network location is switched on and its type is
     * network, GPS or offline. Any other result, including null or server error, clears the cache
     * so getLocation cannot fall back to an older point.
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (LocationUtil.getInstance().locationIsEnabled()) {
                if (bdLocation != null && bdLocation.getLocType() != BDLocation.TypeServerError) {
                    switch (bdLocation.getLocType()) {
                        case BDLocation.TypeNetWorkLocation:
                        case BDLocation.TypeGpsLocation:
                        case BDLocation.TypeOffLineLocation:
                            mBDLocation = bdLocation;
                            break;
                        default:
                            mBDLocation = null;
                            break;
                    }
                } else {
                    mBDLocation = null;
                }
            } else {
                mBDLocation = null;
            }
        }
    };

    private BaiDuLocationUtils() {
        mContext = CustomApplication.getContext();
    }

    /**
     * Builds a high-accuracy client with a 1000 ms scan span, bd09ll coordinates, GPS on and no
     * address, POI or altitude extras, then binds mListener; it runs only from getInstance.
     */
    private void init() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型
        option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
        option.setIsNeedAddress(false);//设置是否需要地址信息
        option.setIsNeedLocationDescribe(false);//设置是否需要地址描述
        option.setNeedDeviceDirect(false);//设置是否需要设备方向结果
        option.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true);//设置是否在stop的时候不杀死定位进程
        option.setIsNeedLocationDescribe(false);//设置是否需要位置语义化结果，
        // 可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(false);//设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.SetIgnoreCacheException(false);//设置是否忽略缓存异常
        option.setOpenGps(true);//设置是否开启Gps定位
        option.setIsNeedAltitude(false);//设置定位时是否需要海拔信息
        mLocationClient = new LocationClient(mContext);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(mListener);
    }

    /**
     * start, restart and requestLocation act only on a created client in the matching state, so a
     * repeated call does nothing.
     */
    public void start() {
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    public void stop() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        // The cached callback fix is cleared even when the client was not running, so a later
        // getLocation cannot return a fix from before the stop.
        mBDLocation = null;
    }

    public boolean isStart() {
        return mLocationClient.isStarted();
    }

    public void restart() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.restart();
        }
    }

    public void requestLocation() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        }
    }

    /**
     * Builds the result from two candidates: the client's last-known fix, kept only if its type is
     * network, GPS or offline, and the cached callback fix.
     */
    public Location getLocation() {
        BDLocation bdLocation = mLocationClient.getLastKnownLocation();
        if (bdLocation != null) {
            switch (bdLocation.getLocType()) {
                case BDLocation.TypeNetWorkLocation:
                case BDLocation.TypeGpsLocation:
                case BDLocation.TypeOffLineLocation:
                    break;
                default:
                    bdLocation = null;
                    break;
            }
        }
        // With no usable last-known fix and no cached fix there is nothing to convert, so null is
        // returned here; past this point the candidate list below always has at least one entry.
        if (bdLocation == null || bdLocation.getLocType() == BDLocation.TypeServerError) {
            if (mBDLocation == null) {
                return null;
            } else {
                bdLocation = null;
            }
        }
        List<BDLocation> bdLocations = new ArrayList<>();
        if (bdLocation != null) {
            bdLocations.add(bdLocation);
        }
        if (mBDLocation != null) {
            bdLocations.add(mBDLocation);
        }
        BDLocation location = null;
        if (bdLocations.size() > 0) {
            location = bdLocations.get(0);
            // Picks the newest by parsed time, and because the test is >= a tie goes to the later
            // entry, the cached fix. Example: a last-known fix at 10:00:05 and a cached fix at
            // 10:00:03 keeps the last-known one.
            for (BDLocation candidate : bdLocations) {
                if (bdLocTime2Long(candidate.getTime()) >= bdLocTime2Long(location.getTime())) {
                    location = candidate;
                }
            }
        }
        // The coordinates are in the bd09ll type set in init. They are tested with
        // MapUtils.out_of_china before and after conversion, and the parsed fix time is copied
        // onto the converted Location.
        Location bd09Location = new Location("");
        bd09Location.setLatitude(location.getLatitude());
        bd09Location.setLongitude(location.getLongitude());
        bd09Location.setTime(bdLocTime2Long(location.getTime()));
        if (MapUtils.out_of_china(bd09Location)) {
            return null;
        }
        Location wgs84Location = MapUtils.bd09towgs84(bd09Location);
        wgs84Location.setTime(bdLocTime2Long(location.getTime()));
        return MapUtils.out_of_china(wgs84Location) ? null : wgs84Location;
    }

    /**
     * Parses the Baidu time text in yyyy-MM-dd HH:mm:ss form to epoch milliseconds, and any parse
     * failure gives 0. A fix timed 0 loses the newest-fix comparison against any parsed positive
     * time, and LocationUtil's 60-second age check rejects it.
     */
    private long bdLocTime2Long(String time) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date = sf.parse(time);
            return date.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }
}
