/*
 * Checks the welcome and main screens: the permission round on first start and MainActivity's
 * first-run work, the own-position marker and subtitle built from the positions StartApp.gps
 * supplies, and where each drawer item leads in each mode. setUp clears HXGC mode and stops
 * LocationUtil. tearDown also restores StartApp.gps and both ConfigUtils mode flags, since these
 * settings persist in the sandbox. The helpers pick and started read the intents the activities
 * start, draining Robolectric's queue of started activities as they go.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.hxgc.ChinaBlastOutsideListActivity;
import com.belvolix.blasttools.activity.hxgc.HXGC_ProjectListActivity;
import com.belvolix.blasttools.activity.hxgc.UserInfoActivity;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.hxgc.DeviceVersionLatest;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.belvolix.blasttools.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;

import host.StartApp;
import host.device.BleStandIn;
import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: first start (J1), own position on the map (J8), the drawer per mode, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The welcome screen asks for these five in this order in one request; indices 0 and 1 are the
     * location pair, which the location tests grant.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};
    private Application app;
    private Intent picked;

    @Before
    public void phone() throws Exception {
        StartApp.resetClickGuard();
        app = RuntimeEnvironment.getApplication();
        ConfigUtils.setHXGCConnectStatus(false);
        // Stopped so that a LocationUtil left running by an earlier test feeds no positions into
        // this one.
        LocationUtil.getInstance().stop();
    }

    @After
    public void close() throws Exception {
        Ui.close();
        LocationUtil.getInstance().stop();
        StartApp.gps(null, true, true);
        ConfigUtils.setHXGCConnectStatus(false);
        // Restored because the drawer test turns HXGC on and the need-project flag off.
        ConfigUtils.setNeedProjectStatus(true);
    }

    @Test
    public void firstStartAsksPermissionsThenRunsFirstRunSteps() throws Exception {
        HttpHost host = HttpHost.start();
        try {
            // The welcome flow clears this name, which is checked once MainActivity has been
            // started.
            ConfigUtils.setLoginName("张三");
            // An older record with null fields, saved on its own, which the first run must fill
            // with empty strings.
            BlastRecorder old = new BlastRecorder();
            old.setLoginName(null);
            old.dkeyId = null;
            old.setBlastTaskId(null);
            old.projectName = null;
            old.saveMeOnly();
            // A leftover file in the work directory, used to show that the first run empties the
            // directory.
            File leftover = new File(FilePathUtils.getPathRoot(), "授权文件1.bin");
            leftover.getParentFile().mkdirs();
            assertTrue(leftover.createNewFile());

            Activity welcome = open(WelcomeActivity.class);
            ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
            assertEquals(100, asked.requestCode);
            assertArrayEquals(ASKED, asked.requestedPermissions);
            // 电话和相机被拒绝，但还可以再问：在一次请求里只再问这两项；全部允许之前不离开闪屏
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
            shadowOf(app).grantPermissions(ASKED[0], ASKED[1], ASKED[2]);
            // Result 0 means granted and -1 denied; only the two denied permissions whose
            // rationale flag is true are asked again, together in one request.
            welcome.onRequestPermissionsResult(100, ASKED, new int[]{0, 0, 0, -1, -1});
            assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA},
                    shadowOf(welcome).getLastRequestedPermission().requestedPermissions);
            // Pumping 3.5 seconds of wall time while two permissions are still denied must not
            // start MainActivity.
            long end = System.currentTimeMillis() + 3500;
            BleStandIn.pump(() -> System.currentTimeMillis() > end);
            assertNull(started(MainActivity.class));
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
            welcome.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA}, new int[]{0, 0});
            Intent[] next = new Intent[1];
            // started skips the permission prompt intents and keeps the MainActivity intent for
            // opening below.
            await(() -> (next[0] = started(MainActivity.class)) != null);
            assertTrue(welcome.isFinishing());
            assertEquals("", ConfigUtils.getLoginName());

            // 进程里的第一个主界面：补全旧记录、取固件最新版本、清空工作目录
            Field firstRun = MainActivity.class.getDeclaredField("firstRun");
            firstRun.setAccessible(true);
            // The static survives earlier tests in this JVM, so it is set back to true here so
            // that open() takes the first-run path checked below.
            firstRun.set(null, true); // Robolectric在测试之间保留静态量；这是新进程
            open(MainActivity.class, next[0]);
            // The firmware versions come from HttpHost; KC01 is awaited as the sign that the
            // fetched versions have been stored.
            await(() -> DeviceVersionLatest.getDeviceVersionLatest("KC01") != null);
            assertEquals("AE02_V2.10_210801", DeviceVersionLatest.getDeviceVersionLatest("AE02").getVersion());
            assertTrue(DeviceVersionLatest.haveNewVersion("AE02_V2.9_200315"));
            // Version parts compare as numbers: 2.10 is newer than 2.9, even though "2.10" sorts
            // before "2.9" as text.
            assertTrue(Utils.findNewVersion("AE02_V2.9_200315", "AE02_V2.10_210801"));
            assertEquals("首个正式版本", DeviceVersionLatest.getDeviceVersionLatest("KC01").getContent());
            BlastRecorder filled = DataSupport.find(BlastRecorder.class, old.getId(), false);
            assertEquals("", filled.getLoginName());
            assertEquals("", filled.dkeyId);
            assertEquals("", filled.getBlastTaskId());
            assertEquals("", filled.projectName);
            assertEquals("", filled.getVersion());
            // The work directory is empty after the first run, the leftover file included.
            assertEquals(0, new File(FilePathUtils.getPathRoot()).list().length);
        } finally {
            host.stop();
        }
    }

    @Test
    public void ownPositionShownKeptAndRecentredThenBaiduFixWhenAndroidFixIsOld() throws Exception {
        Location fix = StartApp.fix(39.9, 116.4);
        shadowOf(app).grantPermissions(ASKED[0], ASKED[1]);
        StartApp.gps(fix, true, true);
        MainActivity main = open(MainActivity.class);
        // The subtitle shows longitude and then latitude to five decimals, so 116.4 and 39.9 read
        // as 116.40000, 39.90000.
        await(() -> "位置:116.40000, 39.90000".equals(main.getSupportActionBar().getSubtitle()));
        Location kept = ConfigUtils.getLocationLatest();
        assertEquals(LocationManager.GPS_PROVIDER, kept.getProvider());
        assertEquals(fix.getTime(), kept.getTime());
        BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
        // The marker and the map centre use the GPS position converted to Baidu coordinates, so
        // they are compared with the converted point.
        LatLng bd = LocationUtil.fromGpsToBdLatLng(new LatLng(39.9, 116.4));
        assertEquals(1, map.getOverlays().size());
        assertEquals(bd.latitude, ((Marker) map.getOverlays().get(0)).getPosition().latitude, 1e-9);
        assertEquals(bd.longitude, map.getMapStatus().target.longitude, 1e-9);

        // 地图被拖走，定位按钮拉回到自己的位置
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.0, 110.0)));
        idle(600);
        main.findViewById(R.id.location).performClick();
        // The location button recentres the map on that same converted point.
        assertEquals(bd.latitude, map.getMapStatus().target.latitude, 1e-9);

        // 安卓的定位超过60秒：用百度定位（同一个GPS位置，时间是现在）
        Location old = StartApp.fix(30.5, 114.3);
        // This position is 120000 ms, two minutes, older than the first, past the 60-second limit,
        // so the app keeps a Baidu position instead: provider "", the same coordinates, and a time
        // no earlier than the first.
        old.setTime(fix.getTime() - 120000);
        StartApp.gps(old, true, true);
        await(() -> "".equals(ConfigUtils.getLocationLatest().getProvider()));
        kept = ConfigUtils.getLocationLatest();
        assertEquals(30.5, kept.getLatitude(), 1e-5);
        assertEquals(114.3, kept.getLongitude(), 1e-5);
        assertTrue(kept.getTime() >= fix.getTime());
        assertEquals(String.format("位置:%.5f, %.5f", kept.getLongitude(), kept.getLatitude()), main.getSupportActionBar().getSubtitle());
        // Still one overlay after the update, so the own-position marker is not duplicated.
        assertEquals(1, map.getOverlays().size());
    }

    @Test
    public void locationButtonWithoutFixAndWithLocationOff() throws Exception {
        shadowOf(app).grantPermissions(ASKED[0], ASKED[1]);
        // No position while location is on: the button only toasts and draws no marker.
        StartApp.gps(null, false, true);
        MainActivity main = open(MainActivity.class);
        idle(600);
        main.findViewById(R.id.location).performClick();
        assertEquals("定位失败，请打开GPS，在户外定位!", toast());
        assertTrue(((MapView) main.findViewById(R.id.bmapView)).getMap().getOverlays().isEmpty());

        StartApp.gps(null, false, false);
        idle(600);
        main.findViewById(R.id.location).performClick();
        click(main, "去设置");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerItemsReachTheirScreensPerModeAndBackOnlyWarns() throws Exception {
        MainActivity main = open(MainActivity.class);
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // user_info is hidden while HXGC mode is off.
        assertFalse(drawer.findItem(R.id.user_info).isVisible());
        assertEquals(BlastRecorderActivity.class, pick(main, R.id.blast_recorder));
        assertEquals(ProjectListActivity.class, pick(main, R.id.project_data));
        assertEquals(SystemToolsActivity.class, pick(main, R.id.system_tools));
        assertEquals(SystemSettingActivity.class, pick(main, R.id.system_setting));
        assertEquals(AboutMeActivity.class, pick(main, R.id.about_me));

        // 抽屉头像连点5次：提示已移至关于我们
        for (int i = 0; i < 5; i++) {
            ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.user_image).performClick();
        }
        // Five taps on the drawer avatar bring up a dialog, and 确认 there opens AboutMeActivity.
        click(main, "确认");
        assertEquals(AboutMeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // 返回键按一次只提示（再按一次会结束整个进程）
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the first Back the screen stays open.
        assertEquals("再按一次退出软件", toast());
        assertFalse(main.isFinishing());

        // HXGC mode with a project still needed keeps user_info hidden and sends project data to
        // the HXGC project list.
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setNeedProjectStatus(true);
        main = open(MainActivity.class);
        assertFalse(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.user_info).isVisible());
        assertEquals(HXGC_ProjectListActivity.class, pick(main, R.id.project_data));

        // Without the need-project flag, user_info appears and project data goes to the outside
        // list with an empty blastTaskId extra.
        ConfigUtils.setNeedProjectStatus(false);
        main = open(MainActivity.class);
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.user_info).isVisible());
        assertEquals(UserInfoActivity.class, pick(main, R.id.user_info));
        assertEquals(ChinaBlastOutsideListActivity.class, pick(main, R.id.project_data));
        assertEquals("", picked.getStringExtra("blastTaskId"));
    }

    /** A drawer item tapped; the screen it starts. */
    private Class<?> pick(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // picked keeps the last started intent so a test can check its extras after pick returns.
        picked = shadowOf(main).getNextStartedActivity();
        return Class.forName(picked.getComponent().getClassName());
    }

    /** The next screen of this class the app started, passing over the permission prompts. */
    private Intent started(Class<?> cls) {
        // Intents that do not match, such as permission prompts, are consumed and dropped; null
        // means the queue ran empty with no match.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) return next;
        }
        return null;
    }
}
