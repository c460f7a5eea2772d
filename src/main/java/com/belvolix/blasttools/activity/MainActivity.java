/*
 * Runs the app's home screen: a map that follows the device fix, a navigation drawer to the other
 * screens, a message bell, and the start of the blast workflow. A 3-second Rx timer polls
 * LocationUtil, keeps the fix in mLocation and ConfigUtils, and redraws a single map marker. The
 * blast button checks location, then walks a chain of dialogs whose branches depend on ConfigUtils
 * flags. The HXGC branches store task and outside ids in ConfigUtils, verify blast area and time,
 * then take and compress a blaster photo before BlastActivity opens. The local branch picks
 * personnel and a project and opens BlastActivity directly. The first creation in a process also
 * patches BlastRecorder rows, fetches device version notes and empties the root data folder.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.CustomView.BadgeTextView.BadgeTextView;
import com.belvolix.blasttools.CustomView.BadgeTextView.MenuItemBadge;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.activity.hxgc.ChinaBlastOutsideListActivity;
import com.belvolix.blasttools.activity.hxgc.HXGC_ProjectListActivity;
import com.belvolix.blasttools.activity.hxgc.MsgRecorderActivity;
import com.belvolix.blasttools.activity.hxgc.UserInfoActivity;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.ChinaBlastOutsideSelectDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastLoginDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.PersonnelSelectDialog;
import com.belvolix.blasttools.eventbus.MsgEvent;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.hxgc.BlastProject;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.DeviceVersionLatest;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.belvolix.blasttools.utils.ImageUtils;
import com.belvolix.blasttools.utils.OptionalObj;
import com.belvolix.blasttools.utils.ThreeStatus;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

/**
 * Handles taps on the locate and blast buttons itself; map, drawer and dialog callbacks are
 * anonymous classes that read and write the fields below.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so once the first onCreate sets it to false it stays false for the rest of the
     * process; recreating the activity, e.g. after rotation, skips the one-time startup work.
     */
    private static boolean firstRun = true;

    private DrawerLayout mDrawerLayout;
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private NavigationView mNavigationView;
    /**
     * Marker for the current fix; showLocation removes it before adding a new one, so the map
     * holds at most one position marker.
     */
    private Overlay mLocationOverlay = null;
    /**
     * Fed the has-fix flag on each poll tick; its statusIsChanged result decides whether
     * showLocation recenters the map.
     */
    private ThreeStatus mLocationStatus = new ThreeStatus();
    /**
     * Latest fix from LocationUtil, or null when the last poll had none; the locate and blast
     * buttons read it.
     */
    private Location mLocation = null;
    /**
     * Consecutive polls without a fix; any fix resets it to 0.
     */
    private int mLocationFailCount = 0;
    /**
     * Request code for the camera intent, matched again in onActivityResult.
     */
    private final int IMAGE_CAPTURE_REQ_CODE = 0;
    /**
     * clickTime and clickCount track taps on the drawer's user image for the five-tap prompt.
     */
    private long clickTime = 0;
    private int clickCount = 0;

    /**
     * Time of the last back press that showed the exit warning; it starts at 0, so the first press
     * always warns.
     */
    private long mAppExitTime;

    /**
     * Sets up the drawer, the map and the location poll, then runs one-time startup work on the
     * first creation in this process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setActionBar(getResources().getString(R.string.app_name), R.drawable.ic_menu);

        // EventBus throws if the same subscriber registers twice, so registration is guarded; the
        // sticky MsgEvent handler can run during register with the last posted event.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        setNavigationViewItemClickListener();

        // The map must exist before updateLocation starts, because each poll tick calls
        // showLocation on mBaiduMap; LocationUtil is started first so the poll has a source.
        baiduLocationInit();
        LocationUtil.getInstance().start();
        updateLocation();

        findViewById(R.id.location).setOnClickListener(this);
        findViewById(R.id.blastBt).setOnClickListener(this);

        // Seeds mLocation at once, so a button tap before the first tick is delivered still sees
        // any existing fix.
        mLocation = LocationUtil.getInstance().getLocation();
        // One-time work in order: ensure the root data folder, patch old recorder rows, fetch
        // version notes, then clear the files in the root folder.
        if (firstRun) {
            firstRun = false;
            FileUtils.createOrExistsDir(FilePathUtils.getPathRoot());
            databaseUpdate();
            checkDeviceVersion();
            deleteFiles();
        }
    }

    /**
     * Wires the drawer header and menu; the visible items and the project screen that opens depend
     * on two ConfigUtils flags, read here and again at each click.
     */
    private void setNavigationViewItemClickListener() {
        ImageView userImage = mNavigationView.getHeaderView(0).findViewById(R.id.user_image);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps more than 2000 ms apart restart the count, so five taps each within 2 s of
                // the previous one trigger the prompt; e.g. taps at 0, 1.5, 3, 4.5 and 6 s reach
                // five, while a 2.5 s gap drops the count back to one.
                if (System.currentTimeMillis() - clickTime > 2000) {
                    clickCount = 0;
                }
                clickTime = System.currentTimeMillis();
                clickCount++;
                if (clickCount >= 5) {
                    // The counter is cleared before the dialog opens, so the next prompt again
                    // needs five fresh taps.
                    clickCount = 0;

                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    showAlert("该功能已经移至<font color=#000000><big>关于我们</big></font>", "取消", null, "确认", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            AboutMeActivity.actionStart(MainActivity.this);
                        }
                    });
                }
            }
        });
        // user_info stays visible only when HXGC is connected and no project is needed; the other
        // flag combinations hide it.
        if (ConfigUtils.getHXGCConnectStatus()) {
            if (ConfigUtils.getNeedProjectStatus()) {
                mNavigationView.getMenu().findItem(R.id.user_info).setVisible(false);
            }
        } else {
            mNavigationView.getMenu().findItem(R.id.user_info).setVisible(false);
        }
        // Flags are read again on each selection, so changes to the settings take effect without
        // rebuilding the drawer.
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.blast_recorder:
                        BlastRecorderActivity.actionStart(MainActivity.this);
                        break;
                    // The project screen follows the same three-way split as the blast flow: HXGC
                    // with projects, HXGC without projects (given an empty string), or the local
                    // project list.
                    case R.id.project_data:
                        if (ConfigUtils.getHXGCConnectStatus()) {
                            if (ConfigUtils.getNeedProjectStatus()) {
                                HXGC_ProjectListActivity.actionStart(MainActivity.this);
                            } else {
                                ChinaBlastOutsideListActivity.actionStart(MainActivity.this, "");
                            }
                        } else {
                            ProjectListActivity.actionStart(MainActivity.this);
                        }
                        break;
                    case R.id.system_tools:
                        SystemToolsActivity.actionStart(MainActivity.this);
                        break;
                    case R.id.system_setting:
                        SystemSettingActivity.actionStart(MainActivity.this);
                        break;
                    case R.id.about_me:
                        AboutMeActivity.actionStart(MainActivity.this);
                        break;
                    case R.id.user_info:
                        UserInfoActivity.actionStart(MainActivity.this);
                        break;
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                // Returning false leaves the tapped item unhighlighted in the NavigationView.
                return false;
            }
        });
    }

    /**
     * Home toggles the drawer and consumes the event; msg opens the message list and then still
     * falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                return true;
            case R.id.msg:
                MsgRecorderActivity.actionStart(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any MsgEvent, including a sticky one delivered at registration, invalidates the menu, so
     * onPrepareOptionsMenu rebuilds the bell and its unread count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MsgEvent messageEvent){
        supportInvalidateOptionsMenu();
    }

    /**
     * Polls LocationUtil every 3000 ms with no initial delay for as long as the subscription
     * lives; the disposable is passed to addCompositeDisposable.
     */
    private void updateLocation() {

        Observable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, OptionalObj>() {
                    @Override
                    public OptionalObj apply(@NonNull Long aLong) throws Exception {
                        return new OptionalObj<>(LocationUtil.getInstance().getLocation());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<OptionalObj>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                    }

                    @Override
                    public void onNext(@NonNull OptionalObj optionalObj) {
                        mLocation = (Location) optionalObj.getIncludeNull();
                        if (mLocation != null) {
                            mLocationFailCount = 0;
                            // Each fix is saved as the latest location; onClick and
                            // HXGC_blastAreaAndTimeVerify fall back to it when no live fix exists.
                            ConfigUtils.setLocationLatest(mLocation);
                            // Longitude comes first, then latitude, each with five decimals, e.g.
                            // 12.34567, 45.67890.
                            setActionBarSubTitle(String.format("位置:%.5f, %.5f", mLocation.getLongitude(), mLocation.getLatitude()));
                        } else {
                            mLocationFailCount++;
                            // The failure text appears only after more than 10 misses in a row;
                            // with ticks every 3 s from time 0, a device that never gets a fix
                            // shows it on the 11th tick, at 30 s. Until then the old subtitle
                            // stays.
                            if (mLocationFailCount > 10) {
                                setActionBarSubTitle("定位失败");
                            }
                        }
                        // The marker is redrawn on every tick, but the map recenters only when
                        // mLocationStatus reports that the has-fix flag changed.
                        showLocation(mLocation, mLocationStatus.statusIsChanged(mLocation != null));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Configures the map view: normal map type, zoom 15, logo at the bottom right, and a scale bar
     * placed once the map has loaded.
     */
    private void baiduLocationInit() {
        mMapView = findViewById(R.id.bmapView);
        mMapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
        mMapView.showScaleControl(true);

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15f));

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Centers the scale bar horizontally and lifts it 25 dp above the bottom; view
                // sizes are only used after the map reports it has loaded. E.g. width 1080 px and
                // scale width 200 px give x = 440; height 1920, scale height 60 and 75 px for 25
                // dp give y = 1785.
                int x = (mMapView.getWidth() - mMapView.getScaleControlViewWidth()) / 2;
                int y = mMapView.getHeight() - mMapView.getScaleControlViewHeight() - Utils.dipTopx(MainActivity.this, 25);
                mMapView.setScaleControlPosition(new Point(x, y));
            }
        });

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map closes any open info window; POI taps are not consumed.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }

    /**
     * The old marker is removed first, so a null location clears the marker without adding a new
     * one. A non-null fix goes through LocationUtil.fromGpsToBdLatLng before it becomes the marker
     * position.
     */
    private void showLocation(Location location, boolean moveTo) {
        if (mLocationOverlay != null) {
            mLocationOverlay.remove();
            mLocationOverlay = null;
        }

        if (location != null) {
            LatLng point = LocationUtil.fromGpsToBdLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
            OverlayOptions options = new MarkerOptions().position(point).icon(marker);
            mLocationOverlay = mBaiduMap.addOverlay(options);

            if (moveTo) {
                MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(point);
                mBaiduMap.setMapStatus(msu);
            }
        }
    }

    /**
     * Clears the stored HXGC task id, auth name, auth id and outside id, so a new blast flow
     * starts without the previous run's choices; it is static, so other code can call it without
     * an instance.
     */
    public static void removeHXGCBlastParam() {
        ConfigUtils.removeHXGCBlastTaskId();
        ConfigUtils.removeHXGCUserAuthName();
        ConfigUtils.removeHXGCUserAuthId();
        ConfigUtils.removeChinaBlastOutsideId();
    }

    @Override
    public void onClick(View v) {
        // isFastClick from the base class filters repeated taps before any other check runs.
        if (isFastClick()) return;

        // Both buttons need location services on; otherwise only the prompt to open the settings
        // is shown.
        if (LocationUtil.getInstance().locationIsEnabled()) {
            switch (v.getId()) {
                case R.id.location:
                    // The locate button only recenters on an existing fix and does not request a
                    // new one; the toast tells a GPS provider that is on but has no fix apart from
                    // one that is off.
                    if (mLocation == null) {
                        if (LocationUtil.getInstance().gpsLocationIsEnabled()) {
                            ToastUtils.errorL("定位失败!");
                        } else {
                            ToastUtils.errorL("定位失败，请打开GPS，在户外定位!");
                        }
                    } else {
                        showLocation(mLocation, true);
                    }
                    break;
                case R.id.blastBt:
                    // Stored HXGC choices are cleared before the flow starts, even when the
                    // location check below then stops it.
                    removeHXGCBlastParam();
                    // With no live fix, a stored fix up to a day old lets the flow continue with a
                    // warning; e.g. a fix saved 23 h ago passes, and one saved 25 h ago stops
                    // here.
                    if (mLocation == null) {
                        Location location = ConfigUtils.getLocationLatest();
                        // TimeConstants.DAY is 24 h. Math.abs also rejects a stored fix whose time lies
                        // more than a day in the future.
                        if (location == null || Math.abs(System.currentTimeMillis() - location.getTime()) > TimeConstants.DAY) {
                            ToastUtils.errorL("定位失败");
                            return;
                        }
                        ToastUtils.warnL("定位失败,将使用最近的一次定位数据");
                    }
                    // HXGC with projects starts at project selection, and HXGC without projects
                    // starts at outside selection; both end in login, verification and the photo
                    // step.
                    if (ConfigUtils.getHXGCConnectStatus()) {
                        if (ConfigUtils.getNeedProjectStatus()) {
                            showHXGC_BlastProjectSelectDialog();
                        } else {
                            showChinaBlastOutsideSelectDialog();
                        }
                    } else {
                        // Local flow: no personnel stops with an error, several require a choice
                        // first, and exactly one goes straight to project selection.
                        int count = Personnel.getAllPersonnelCount();
                        if (count == 0) {
                            ToastUtils.errorL("请设置爆破员身份证号!");
                        } else if (count > 1) {
                            PersonnelSelectDialog.show(this, new BaseDialogFragment.DialogClickListener() {
                                @Override
                                public void onDialogClick(BaseDialogFragment dialog, Object o) {
                                    dialog.dismiss();
                                    showBlastProjectSelectDialog();
                                }
                            });
                        } else {
                            showBlastProjectSelectDialog();
                        }
                    }
                    break;
            }
        } else {
            showAlert("定位功能未打开", "去设置", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                    dialog.dismiss();
                    LocationUtil.getInstance().showLocationSetting(MainActivity.this);
                }
            });
        }
    }

    //爆破地点和时间验证
    public static boolean HXGC_blastAreaAndTimeVerify() {
        //定位范围验证,定位验证
        LatLng currentLatLng;
        BlastTask blastTask;
        BlastProject blastProject;

        // Returns true when the blast may go ahead. A live fix is always stored as the blast
        // location first. With no live fix, only the no-project mode may fall back to the latest
        // stored fix; otherwise a toast is shown, the blast location is removed and false is
        // returned.
        Location location = LocationUtil.getInstance().getLocation();
        if (location != null) {
            ConfigUtils.setLocationBlast(location);
        } else {
            if (!ConfigUtils.getNeedProjectStatus()) {
                location = ConfigUtils.getLocationLatest();
                // This fallback needs an age strictly under TimeConstants.DAY, and it returns at
                // once, skipping every area and time check.
                if (location != null && Math.abs(System.currentTimeMillis() - location.getTime()) < TimeConstants.DAY) {
                    ConfigUtils.setLocationBlast(location);
                    ToastUtils.warn("使用上一次定位成功的GPS数据");
                    return true;
                }
            }
            if (LocationUtil.getInstance().gpsLocationIsEnabled()) {
                ToastUtils.error("定位失败!");
            } else {
                ToastUtils.error("定位失败，请打开GPS，在户外定位!");
            }
            ConfigUtils.removeLocationBlast();
            return false;
        }

        // Without projects there is no area or time to check, so a live fix alone is enough.
        if (!ConfigUtils.getNeedProjectStatus()) {
            return true;
        }
        // Loads the task chosen in the project dialog through its stored id, then the task's
        // project, which supplies the center and radius.
        blastTask = BlastTask.getBlastTask(ConfigUtils.getHXGCBlastTaskId());
        blastProject = BlastProject.getBlastProject(blastTask.getBlastProjectId());
        boolean locationPassed = false;
        LatLng target = new LatLng(blastProject.getLatitude(), blastProject.getLongitude());
        double radius = blastProject.getRadius();
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Passes when LocationUtil.isInCircleArea places the fix within radius of the project's
        // latitude and longitude; the raw fix coordinates are used here, without the conversion
        // applied to the map marker.
        locationPassed = LocationUtil.isInCircleArea(target, radius, currentLatLng);

        //时间验证
        boolean timePassed = false;
        // Now is formatted as 14 digits in yyyyMMddHHmmss form, and the task bounds pass through
        // Utils.numberRetain. Plain string comparison orders them correctly only when all three
        // strings have that same width, and both bounds are inclusive.
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());
        String startTime = Utils.numberRetain(blastTask.getStartTime());
        String endTime = Utils.numberRetain(blastTask.getEndTime());
        if ((startTime.compareTo(now) <= 0) && (endTime.compareTo(now) >= 0)) {
            timePassed = true;
        }

        // Only both checks passing returns true; in each other case one toast names the failed
        // part (time, place or both) and false is returned.
        if (locationPassed || timePassed) {
            if (locationPassed) {
                if (timePassed) {
                    return true;
                } else {
                    ToastUtils.error("爆破时间不符合工程要求!");
                }
            } else {
                ToastUtils.error("爆破地点不符合工程要求!");
            }
        } else {
            ToastUtils.error("爆破时间和地点都不符合工程要求!");
        }
        return false;
    }

    /**
     * Stores the chosen task id. The outside selection step is added only when ChinaBlast is
     * connected and DetInnerConvert is off; otherwise login follows directly.
     */
    private void showHXGC_BlastProjectSelectDialog() {
        HXGC_BlastProjectSelectDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object o) {
                dialog.dismiss();
                String taskId = (String) o;
                ConfigUtils.setHXGCBlastTaskId(taskId);
                if (!ConfigUtils.getChinaBlastConnectStatus() || ConfigUtils.getDetInnerConvert()) {
                    showHXGC_BlastLoginDialog();
                } else {
                    showChinaBlastOutsideSelectDialog();
                }
            }
        });
    }

    /**
     * Passes the stored task id to the dialog, and stores the Integer id it returns before login
     * opens.
     */
    private void showChinaBlastOutsideSelectDialog() {
        ChinaBlastOutsideSelectDialog.show(this, ConfigUtils.getHXGCBlastTaskId(), new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object o) {
                dialog.dismiss();
                Integer id = (Integer) o;
                ConfigUtils.setChinaBlastOutsideId(id);
                showHXGC_BlastLoginDialog();
            }
        });
    }

    /**
     * After the login dialog reports, the area and time check decides whether the photo step
     * follows; on failure, the check's own toast is the only feedback.
     */
    private void showHXGC_BlastLoginDialog() {
        HXGC_BlastLoginDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object o) {
                dialog.dismiss();
                if (HXGC_blastAreaAndTimeVerify()) {
                    showOpenImageCaptureDialog();
                }
            }
        });
    }

    /**
     * On confirm, the camera writes to BlastUser.jpg in the external cache, and the result comes
     * back to onActivityResult with IMAGE_CAPTURE_REQ_CODE.
     */
    private void showOpenImageCaptureDialog() {
        showAlert("验证通过", "要求<font color=#FF0000><big>拍摄爆破员头像</big></font><br>请爆破员自觉对准镜头!", "取消", null, "确定", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                File outputImage = new File(getExternalCacheDir(), "BlastUser.jpg");
                Uri imageUri;
                try {
                    // The file is deleted and created again so a photo from an earlier run is not
                    // left in place; any error here is ignored.
                    if (outputImage.exists()) {
                        outputImage.delete();
                    }
                    outputImage.createNewFile();
                } catch (Exception e) {
                }
                // From Android N, file URIs may not be passed to other apps, so a content URI from
                // FileProvider is used; the authority string must match the provider declared for
                // this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(MainActivity.this, "com.belvolix.blasttools.fileProvider", outputImage);
                } else {
                    imageUri = Uri.fromFile(outputImage);
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Only EXTRA_OUTPUT is part of the standard capture contract; the other three
                // extras are hints a camera app may ignore.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("camerasensortype", 2);
                intent.putExtra("autofocus", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, IMAGE_CAPTURE_REQ_CODE);
            }
        });
    }

    /**
     * End of the local flow: the dialog gets the flag true as given, and its callback opens
     * BlastActivity.
     */
    private void showBlastProjectSelectDialog() {
        BlastProjectSelectDialog.show(this, true, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object o) {
                dialog.dismiss();
                BlastActivity.actionStart(MainActivity.this);
            }
        });
    }

    /**
     * Fetches the latest device versions and saves the two named entries of each returned map
     * through DeviceVersionLatest; errors are ignored and nothing is shown to the user.
     */
    private void checkDeviceVersion() {
        ServerApi.getDeviceVersionLatest().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<HashMap<String, String>>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                addCompositeDisposable(d);
            }

            @Override
            public void onNext(@NonNull List<HashMap<String, String>> maps) {
                for (HashMap<String, String> map : maps) {
                    DeviceVersionLatest.saveDeviceVersionLatest(map.get("版本"), map.get("更新内容"));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Only a successful capture goes on to compression; a cancelled camera comes back with another
     * result code and the flow ends there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE_CAPTURE_REQ_CODE:
                if (resultCode == RESULT_OK) {
                    HXGC_compressBlasterImage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On a new thread, fixes orientation, shrinks and recompresses the photo, and copies it into
     * the root data folder as BlastUserImage.bin; the main thread shows a loading dialog and opens
     * BlastActivity on completion.
     */
    private void HXGC_compressBlasterImage() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                String path = getExternalCacheDir() + "/BlastUser.jpg";
                String userImagePath = FilePathUtils.getPathRoot() + "/BlastUserImage.bin";
                // The rotation angle is read before the mirror step rewrites the file, so it comes
                // from the image as the camera saved it.
                int degree = ImageUtils.readPictureDegree(path);
                // Mirroring and rotation each decode, change and save the file again, so when both
                // apply, the rotation works on the mirrored image.
                if (ImageUtils.isHorizontalMirror(path)) {
                    Bitmap image = BitmapFactory.decodeFile(path);
                    image = ImageUtils.imageHorizontalMirror(image);
                    ImageUtils.saveJpeg(image, path);
                }
                if (degree != 0) {
                    Bitmap image = BitmapFactory.decodeFile(path);
                    image = ImageUtils.rotateBitmap(degree, image);
                    ImageUtils.saveJpeg(image, path);
                }
                Bitmap image = BitmapFactory.decodeFile(path);
                // The decoded bitmap is held in memory, so the source file can be removed before
                // the same path is reused for the compressed output.
                new File(path).delete();

                // The image is brought to a 480 by 640 target in two steps before
                // compressAndGenImage writes it back to the same cache path.
                image = ImageUtils.ratio(image, 480, 640);
                image = ImageUtils.zoomBitmap(image, 480, 640);
                ImageUtils.compressAndGenImage(image, path, 30);

                // The copy result is the only output check: on success the temporary file is
                // deleted; on failure a CustomException reaches onError, which closes the loading
                // dialog and shows ExceptionEngine's message.
                boolean result = FileUtils.copy(path, userImagePath);
                if (result) {
                    new File(path).delete();
                } else {
                    throw new CustomException("数据保存失败,请检查是否有相应权限!");
                }
                // The emitter only completes or fails, so onComplete, not onNext, opens
                // BlastActivity.
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                addCompositeDisposable(d);
                // The loading dialog opens on subscribe, and both terminal callbacks close it.
                showLoading("正在压缩图片,请稍等");
            }

            @Override
            public void onNext(@NonNull String s) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                closeDialog();
                ToastUtils.error(ExceptionEngine.getMessage(e));
            }

            @Override
            public void onComplete() {
                closeDialog();
                BlastActivity.actionStart(MainActivity.this);
            }
        });
    }

    /**
     * Runs once per process from onCreate, before checkDeviceVersion and deleteFiles.
     */
    private void databaseUpdate() {
        blastRecorderDataUpdate();
    }

    /**
     * Removes the contents of the root data folder on first run, including any BlastUserImage.bin
     * left by an earlier blast; the folder itself is kept and exceptions are ignored.
     */
    private void deleteFiles() {
        try {
            FileUtils.createOrExistsDir(FilePathUtils.getPathRoot());
            FileUtils.deleteFilesInDir(FilePathUtils.getPathRoot());
        } catch (Exception e) {
        }
    }

    /**
     * Loads every BlastRecorder eagerly (where() with no conditions) and replaces null in five
     * string fields with an empty string. A row with, say, null loginName and null version gets
     * both set to empty and is saved once through saveMeOnly; rows with no null fields are not
     * written.
     */
    private void blastRecorderDataUpdate() {
        List<BlastRecorder> blastRecorders = DataSupport.where().find(BlastRecorder.class, true);
        for (int i = 0; i < blastRecorders.size(); i++) {
            BlastRecorder blastRecorder = blastRecorders.get(i);
            boolean update = false;
            if (blastRecorder.getLoginName() == null) {
                blastRecorder.setLoginName("");
                update = true;
            }
            if (blastRecorder.getDkeyId() == null) {
                blastRecorder.setDkeyId("");
                update = true;
            }
            if (blastRecorder.getBlastTaskId() == null) {
                blastRecorder.setBlastTaskId("");
                update = true;
            }
            if (blastRecorder.getProjectName() == null) {
                blastRecorder.setProjectName("");
                update = true;
            }
            if (blastRecorder.getVersion() == null) {
                blastRecorder.setVersion("");
                update = true;
            }
            if (update) {
                blastRecorder.saveMeOnly();
            }
        }

    }

    /**
     * With no messages at all, no menu is inflated and the bell stays hidden; otherwise the bell
     * shows the unread count as its badge.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(MsgRecorder.getCount()==0) {
            return super.onCreateOptionsMenu(menu);
        }

        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        int count = MsgRecorder.getNotReadCount();
        MenuItem menuItem = menu.findItem(R.id.msg);
        MenuItemBadge.update(this, menuItem, new MenuItemBadge.Builder()
                        .iconDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_action_bell))
                        .iconTintColor(Color.WHITE)
                        .textBackgroundColor(Color.RED)
                        .textColor(Color.WHITE)
        );
        BadgeTextView badgeTextView=MenuItemBadge.getBadgeTextView(menuItem);
        badgeTextView.setBadgeCount(count);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it is prepared, so the bell appears once the
        // first message exists, and its badge follows the unread count after every invalidation.
        menu.clear();
        if(MsgRecorder.getCount()!=0) {
            // Inflate menu to add items to action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            int count = MsgRecorder.getNotReadCount();
            MenuItem menuItem = menu.findItem(R.id.msg);
            MenuItemBadge.update(this, menuItem, new MenuItemBadge.Builder()
                            .iconDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_action_bell))
                            .iconTintColor(Color.WHITE)
                            .textBackgroundColor(Color.RED)
                            .textColor(Color.WHITE)
            );
            BadgeTextView badgeTextView = MenuItemBadge.getBadgeTextView(menuItem);
            badgeTextView.setBadgeCount(count);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes this screen directly. A first press warns and starts a 3000 ms window,
        // and a second press inside it exits the whole app; e.g. presses at 0 and 2.5 s exit,
        // while presses at 0 and 3.5 s warn twice.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(System.currentTimeMillis() - mAppExitTime > 3000){
                ToastUtils.warnL("再按一次退出软件");
                mAppExitTime = System.currentTimeMillis();
            }else{
                AppUtils.exitApp();
            }
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the guarded registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The map view has to follow the activity lifecycle, so onResume, onPause and onDestroy
        // are each forwarded to it.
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
     * Opens this screen from any Context with a plain explicit intent.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }
}
