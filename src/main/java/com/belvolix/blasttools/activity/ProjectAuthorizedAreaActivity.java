/*
 * Shows a map of the authorized blast areas for one record, chosen by the integer "id" extra, and
 * tracks the user's position on it. A config flag, read once in onCreate, picks the data source.
 * When it is set, the record is a blast task and its project's single area is drawn. Otherwise the
 * record is a project whose authorized and restricted areas are drawn. Each drawing pass clears
 * the map, adds markers and circles, zooms so that the area and the user fit, then redraws the
 * position marker. A timer polls the location singleton and moves that marker, and tapping an area
 * marker opens an info window built from the data stored on that marker.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.dialogfragment.ProjectAuthorizedAreaDialog;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.BlastProject;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.BlastTaskUser;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.OptionalObj;
import com.belvolix.blasttools.utils.ThreeStatus;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the click listener of the location button only.
 */
public class ProjectAuthorizedAreaActivity extends BaseActivity implements View.OnClickListener {

    private LocationUtil mLocationUtil;
    /**
     * Latest fix, or null while none is available. The poller writes it, and the drawing methods
     * and the button handler read it.
     */
    private Location mLocation = null;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * The single position marker now on the map. showLocation removes it before adding a new one,
     * so at most one is tracked, and it is null when none is drawn.
     */
    private Overlay mLocationOverlay = null;
    /**
     * Given, on each poll, whether a fix exists. Its answer decides whether the camera jumps to
     * the user.
     */
    private ThreeStatus mLocationStatus = new ThreeStatus();
    /**
     * Intent extra "id", or 0 when absent. It is read as a BlastTask id when the flag is set and
     * as a Project id otherwise.
     */
    private int mId;

    /**
     * Read once in onCreate. It selects the data source, the info window fields and whether the
     * options menu is inflated.
     */
    private boolean mHXGCConnectStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_authorized_area);
        setActionBarTitle("授权区域");
        Intent intent = getIntent();
        mId = intent.getIntExtra("id", 0);
        mLocationUtil = LocationUtil.getInstance();
        mLocation = mLocationUtil.getLocation();
        // The cached fix above is read before start, so the first drawing can already include the
        // user when a fix exists.
        mLocationUtil.start();
        mHXGCConnectStatus = ConfigUtils.getHXGCConnectStatus();
        findViewById(R.id.location).setOnClickListener(this);
        // Must run before showBlastArea, which uses mBaiduMap set here.
        baiduLocationInit();
        showBlastArea();
        updateLocation();
    }

    private void updateLocation() {
        // The first tick comes after 2000 ms and then one every 3000 ms, each reading the
        // singleton's current location. The value is wrapped because RxJava 2 does not allow null
        // items and the location may be null.
        Observable.interval(2000, 1000 * 3, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, OptionalObj>() {
                    @Override
                    public OptionalObj apply(Long aLong) throws Exception {
                        return new OptionalObj(LocationUtil.getInstance().getLocation());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<OptionalObj>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is passed to the base activity's
                        // addCompositeDisposable.
                        addCompositeDisposable(d);
                    }

                    @Override
                    public void onNext(OptionalObj optionalObj) {
                        // getIncludeNull returns the wrapped location, which may be null.
                        mLocation = (Location) optionalObj.getIncludeNull();
                        if (mLocation != null) {
                            // Only a real fix is saved as the latest location.
                            ConfigUtils.setLocationLatest(mLocation);
                        }
                        // The marker is redrawn on every tick, but the camera recentres only when
                        // statusIsChanged returns true for the current "has fix" value.
                        showLocation(mLocation, mLocationStatus.statusIsChanged(mLocation != null));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Sets up the map view, an initial zoom of 15, and the load, marker-click and map-click
     * callbacks.
     */
    private void baiduLocationInit() {
        mMapView = findViewById(R.id.bmapView);
        //切换LOGO 至右下角
        mMapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
        mMapView.showScaleControl(true);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.zoomTo(15);
        mBaiduMap.setMapStatus(statusUpdate);
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Centres the scale control horizontally and places it 25 dp above the bottom. For
                // example, a view 1080 px wide with a 200 px control gives x = 440.
                int x = (mMapView.getWidth() - mMapView.getScaleControlViewWidth()) / 2;
                int y = mMapView.getHeight() - mMapView.getScaleControlViewHeight() - Utils.dipTopx(ProjectAuthorizedAreaActivity.this, 25);
                mMapView.setScaleControlPosition(new Point(x, y));
                // Areas are drawn again once the map reports it has loaded, after the scale
                // control is placed.
                showBlastArea();
            }
        });
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // The text comes from the marker's extra Bundle. The keys read here must match
                // those written by showBlastAreaForHXGC or showBlastAreaForDL for the current
                // flag.
                String msg;
                try {
                    if (mHXGCConnectStatus) {
                        ArrayList<String> users = marker.getExtraInfo().getStringArrayList("Users");
                        String blastMen = "";
                        // Names are joined with no separator, so ["A", "B"] shows as "AB".
                        for (String u : users) {
                            blastMen = blastMen + u;
                        }
                        msg = "工程名称:" + marker.getExtraInfo().getString("ProjectName") + "\n" +
                                "创建时间:" + marker.getExtraInfo().getString("CreateTime") + "\n" +
                                "开始时间:" + marker.getExtraInfo().getString("StartTime") + "\n" +
                                "结束时间:" + marker.getExtraInfo().getString("EndTime") + "\n" +
                                "爆破员:" + blastMen
                                ;
                    } else {
                         msg = "区域名称:" + marker.getExtraInfo().getString("zbqymc") + "\n" +
                                "开始时间:" + marker.getExtraInfo().getString("zbqssj") + "\n" +
                                "结束时间:" + marker.getExtraInfo().getString("zbjzsj")
                        ;
                    }
                } catch (Exception e) {
                    // Any exception while reading the marker's data consumes the click and shows
                    // no window.
                    return true;
                }
                // The window content is a TextView turned into a bitmap by fromView, with 60 px of
                // bottom padding for the popup background.
                TextView button = new TextView(getApplicationContext());
                button.setBackgroundResource(R.drawable.popup);
                button.setPadding(6, 6, 6, 60);
                button.setText(msg);
                button.setTextSize(20);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        // Tapping the window moves the marker 0.005 degrees north and east, for
                        // example (30.000, 120.000) to (30.005, 120.005), then closes the window.
                        LatLng ll = marker.getPosition();
                        LatLng llNew = new LatLng(ll.latitude + 0.005, ll.longitude + 0.005);
                        marker.setPosition(llNew);
                        mBaiduMap.hideInfoWindow();
                    }
                };
                LatLng ll = marker.getPosition();
                // The -47 y offset raises the window above the marker point.
                InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -47, listener);
                mBaiduMap.showInfoWindow(infoWindow);
                // Returning true marks the marker click as handled.
                return true;
            }
        });
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes any open window, and POI taps are left unhandled by
                // returning false.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (!mLocationUtil.locationIsEnabled()) {
            showAlert("定位功能未打开", "去设置", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    mLocationUtil.showLocationSetting(ProjectAuthorizedAreaActivity.this);
                }
            });
            return;
        }
        if (id == R.id.location) {
            // Without a fix, the message depends on whether GPS itself is enabled.
            if (mLocation == null) {
                //show error
                if (LocationUtil.getInstance().gpsLocationIsEnabled()) {
                    ToastUtils.error("定位失败!");
                } else {
                    ToastUtils.error("定位失败，请打开GPS，在户外定位!");
                }
            } else {
                // With a fix, the camera jumps to the user at once.
                showLocation(mLocation, true);
            }
            // Both branches then redraw the areas, which zoom again and animate to the user or to
            // the first area.
            ProjectAuthorizedAreaActivity.this.showBlastArea();
        }
    }

    public void showBlastArea() {
        // The areas replace those drawn before; the position marker is drawn again on top.
        mBaiduMap.clear();
        if (mHXGCConnectStatus) {
            showBlastAreaForHXGC();
        } else {
            showBlastAreaForDL();
        }
        // false keeps the camera where the draw method just put it and only places the position
        // marker.
        showLocation(mLocation, false);
    }

    public void showBlastAreaForDL() {
        // When the project has no authorized data, nothing is drawn and the camera stays as it
        // was.
        Project project = Project.getProject(mId);
        AuthorizedData data = project.getAuthorizedData();
        if (data != null) {
            LatLng ll2 = null;
            for (AuthorizedData.ZbqysBean.ZbqyBean bean : data.getZbqys().getZbqy()) {
                // Latitude comes from the wd field and longitude from the jd field. Both are
                // parsed from strings, and a non-numeric value throws out of this method, then
                // converted from GPS to map coordinates.
                LatLng gpsLatLng = new LatLng(Float.parseFloat(bean.getZbqywd()), Float.parseFloat(bean.getZbqyjd()));
                ll2 = LocationUtil.fromGpsToBdLatLng(gpsLatLng);
                BitmapDescriptor draw = BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_action_blob_green);
                Bundle bundle = new Bundle();
                bundle.putString("zbqymc", bean.getZbqymc());
                bundle.putString("zbqssj", bean.getZbqssj());
                bundle.putString("zbjzsj", bean.getZbjzsj());
                MarkerOptions markerOptions = new MarkerOptions().position(ll2)
                        .icon(draw).extraInfo(bundle);
                mBaiduMap.addOverlay(markerOptions);
                // Closes any open info window after each overlay is added.
                mBaiduMap.hideInfoWindow();
                // Green fill at alpha 0x3F with a 3 px stroke at alpha 0x5F. The radius string is
                // parsed and truncated, so "150.7" becomes 150.
                CircleOptions circleOptions = new CircleOptions()
                        .fillColor(0x3F00FF00)
                        .center(ll2)
                        .stroke(new Stroke(3, 0x5f00ff00))
                        .radius((int) Float.parseFloat(bean.getZbqybj()));
                mBaiduMap.addOverlay(circleOptions);
                mBaiduMap.hideInfoWindow();
            }
            // Restricted-area markers carry their start and end times under the keys the click
            // handler reads; they have no name of their own and show as 禁爆区.
            for (AuthorizedData.JbqysBean.JbqyBean bean : data.getJbqys().getJbqy()) {
                LatLng gpsLatLng = new LatLng(Float.parseFloat(bean.getJbqywd()), Float.parseFloat(bean.getJbqyjd()));
                ll2 = LocationUtil.fromGpsToBdLatLng(gpsLatLng);
                BitmapDescriptor draw = BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_action_blob_red);
                Bundle bundle = new Bundle();
                bundle.putString("zbqymc", "禁爆区");
                bundle.putString("zbqssj", bean.getJbqssj());
                bundle.putString("zbjzsj", bean.getJbjzsj());
                MarkerOptions markerOptions = new MarkerOptions().position(ll2)
                        .icon(draw).extraInfo(bundle);
                mBaiduMap.addOverlay(markerOptions);
                mBaiduMap.hideInfoWindow();
                CircleOptions circleOptions = new CircleOptions()
                        .fillColor(0x3FFF0000)
                        .center(ll2)
                        .stroke(new Stroke(3, 0x5fff0000))
                        .radius((int) Float.parseFloat(bean.getJbqybj()));
                mBaiduMap.addOverlay(circleOptions);
                mBaiduMap.hideInfoWindow();
            }

            //缩放
            AuthorizedData.ZbqysBean.ZbqyBean bean;
            try {
                // An empty or missing authorized-area list throws here. That shows an error and
                // closes the activity, after the restricted areas are already drawn.
                bean = data.getZbqys().getZbqy().get(0);
            } catch (Exception e) {
                ToastUtils.error("没有设置准爆区域");
                finish();
                return;
            }
            // ll2 is recomputed for the first area because the loops left it at the last marker
            // drawn.
            ll2 = LocationUtil.fromGpsToBdLatLng(new LatLng(Float.parseFloat(bean.getZbqywd()), Float.parseFloat(bean.getZbqyjd())));
            double distance;
            LatLng latLng;
            // Without a fix, the camera centres on ll2, the first authorized area, whose radius
            // gives the distance.
            if (mLocation == null) {
                distance = Float.parseFloat(bean.getZbqybj());
                latLng = ll2;
            } else {
                LatLng ll1 = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                LatLng gpsLatLng = LocationUtil.fromGpsToBdLatLng(ll1);
                latLng = gpsLatLng;
                // With a fix, the distance from the first authorized centre to the user plus its
                // radius is meant to keep both the user and the area edge in view.
                distance = LocationUtil.getLatLngDistance(ll2, gpsLatLng) + Float.parseFloat(bean.getZbqybj());
            }
            // Zoom starts at the map's maximum and drops by one for each threshold strictly below
            // distance. For example, 150 exceeds 5, 10, 20, 50 and 100, so with a maximum of 21
            // the zoom is 16. Beyond 2000000 all 19 steps apply.
            int[] distances = {5, 10, 20, 50, 100, 200, 500, 1000, 2000,
                    5000, 10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000, 2000000};
            float max = mBaiduMap.getMaxZoomLevel();
            for (int i = 0; i < distances.length; ++i) {
                if (distance > distances[i]) {
                    max--;
                }
            }
            // Clamps at the map's minimum zoom when the steps overshoot it.
            if (max < mBaiduMap.getMinZoomLevel()) {
                max = mBaiduMap.getMinZoomLevel();
            }
            // Zoom is set at once, then the move to the centre is animated.
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.zoomTo(max);
            mBaiduMap.setMapStatus(statusUpdate);

            //移动到中心
            MapStatusUpdate statusUpdate1 = MapStatusUpdateFactory.newLatLng(latLng);
            mBaiduMap.animateMapStatus(statusUpdate1);
        }
    }

    /**
     * Draws one green marker and one red circle at the task's project coordinate, using the task's
     * radius, then zooms and centres the same way as the other mode.
     */
    public void showBlastAreaForHXGC() {

        BlastTask blastTask = BlastTask.getBlastTask(mId);
        // The project is looked up through the task's project id, not through mId.
        BlastProject blastProject = BlastProject.getBlastProject(blastTask.getBlastProjectId());

        LatLng gpsLatLng = new LatLng(blastProject.getLatitude(), blastProject.getLongitude());
        LatLng ll2 = LocationUtil.fromGpsToBdLatLng(gpsLatLng);
        BitmapDescriptor draw = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_action_blob_green);
        Bundle bundle = new Bundle();
        bundle.putString("ProjectName", blastTask.getProjectName());
        bundle.putString("CreateTime", blastTask.getCreateTime());
        bundle.putString("StartTime", blastTask.getStartTime());
        bundle.putString("EndTime", blastTask.getEndTime());
        ArrayList<String> users = new ArrayList<>();
        // Full names are stored under "Users" for the marker click handler to join.
        for (BlastTaskUser u : blastTask.getBlastTaskUserList()) {
            users.add(u.getUserFullName());
        }
        bundle.putStringArrayList("Users", users);
        MarkerOptions markerOptions = new MarkerOptions().position(ll2)
                .icon(draw).extraInfo(bundle);
        mBaiduMap.addOverlay(markerOptions);
        mBaiduMap.hideInfoWindow();
        CircleOptions circleOptions = new CircleOptions()
                .fillColor(0x3FFF0000)
                .center(ll2)
                .stroke(new Stroke(3, 0x5fff0000))
                .radius(blastTask.getRadius());
        mBaiduMap.addOverlay(circleOptions);
        mBaiduMap.hideInfoWindow();


        //缩放
        double distance;
        LatLng latLng;
        if (mLocation == null) {
            // Zoom uses the task's radius, the one the circle above is drawn with.
            distance = blastTask.getRadius();
            latLng = ll2;
        } else {
            LatLng ll1 = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            LatLng gpsLatLng1 = LocationUtil.fromGpsToBdLatLng(ll1);
            latLng = gpsLatLng1;
            // The task radius is added to the distance between the area centre and the user before
            // choosing the zoom.
            distance = LocationUtil.getLatLngDistance(ll2, gpsLatLng1) + blastTask.getRadius();
        }
        // Same thresholds and stepping as in showBlastAreaForDL.
        int[] distances = {5, 10, 20, 50, 100, 200, 500, 1000, 2000,
                5000, 10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000, 2000000};
        float max = mBaiduMap.getMaxZoomLevel();
        for (int i = 0; i < distances.length; ++i) {
            if (distance > distances[i]) {
                max--;
            }
        }
        if (max < mBaiduMap.getMinZoomLevel()) {
            max = mBaiduMap.getMinZoomLevel();
        }
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.zoomTo(max);
        mBaiduMap.setMapStatus(statusUpdate);

        //移动到中心
        MapStatusUpdate statusUpdate1 = MapStatusUpdateFactory.newLatLng(latLng);
        mBaiduMap.animateMapStatus(statusUpdate1);
    }

    /**
     * Removes the previous position marker, then draws one at the converted fix. A null location
     * leaves no marker. When isAnimate is true, the camera jumps to the user without animation.
     */
    private void showLocation(Location location, boolean isAnimate) {
        if (mLocationOverlay != null) {
            mLocationOverlay.remove();
            mLocationOverlay = null;
        }
        if (location != null) {
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng gpsll = LocationUtil.fromGpsToBdLatLng(ll);
            BitmapDescriptor draw = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_openmap_mark);
            MarkerOptions markerOptions = new MarkerOptions().position(gpsll)
                    .icon(draw);
            // Kept so that the next call can remove this marker.
            mLocationOverlay = mBaiduMap.addOverlay(markerOptions);
            if (isAnimate) {
                MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(gpsll);
                mBaiduMap.setMapStatus(statusUpdate);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The area menu exists only in project mode, and its item opens a dialog for mId.
        if (!mHXGCConnectStatus) {
            getMenuInflater().inflate(R.menu.menu_project_authorized_area, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rapid repeat taps are swallowed and reported as handled.
        if (isFastClick()) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.blastArea) {
            ProjectAuthorizedAreaDialog.show(this, mId);
            return true;
        }
        // Other items are left to default handling.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView needs the activity's lifecycle calls forwarded to it, here and in onResume and
        // onPause.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * The id is read as a BlastTask id or a Project id, depending on the config flag at the time
     * the activity is created.
     */
    public static void actionStart(Context context, int id) {
        Intent intent = new Intent(context, ProjectAuthorizedAreaActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }
}
