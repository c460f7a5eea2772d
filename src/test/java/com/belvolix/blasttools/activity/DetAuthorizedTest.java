/*
 * Drives the offline authorisation flow in Dan Ling mode from end to end, with HttpHost answering
 * each download. setUp saves one blaster and puts a recent GPS position both on LocationUtil's
 * LocationManager and in ConfigUtils. project() stores a project bound to that blaster and opens
 * the project list, and row() and download() tap through its bottom menu until
 * DetAuthorizedActivity opens. Each test then checks what landed in the stored Project, such as
 * the authorised JSON and the blast area, and what the screens show. The blaster has to be saved
 * before a project names it, and the position has to exist before the area screen judges
 * distances.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.protocol.Crc16;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18-J21: the offline authorisation of a DL project downloaded by its outer codes, viewed and
 * pruned, its area on the map and sent to the blaster; DL server replacement and blaster stand-in.
 * The location singletons keep the first Application they saw, so the fix goes to their LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // 与AppStartTest同一沙箱：地图界面启动的定位单例留在这里
public class DetAuthorizedTest {
    private HttpHost host;
    private Project project;
    private ProjectListActivity list;

    @Before
    public void setUp() throws Exception {
        // Started first and stopped last in tearDown, so each download a test makes is answered
        // within that test.
        host = HttpHost.start();
        // 丹灵模式、普通帐户（设置经SPUtils缓存，会留在同一沙箱的下一个测试里）
        ConfigUtils.setHXGCConnectStatus(false);
        ConfigUtils.setUserType(0);
        ConfigUtils.setCompanyCode("5301001000001");
        // Its name and id match the two lists project() stores, and that match is what binds the
        // project to this blaster.
        Device blaster = new Device();
        blaster.setDeviceName("1号起爆器");
        blaster.setDeviceId("F53C2123456");
        blaster.save();
        // 手机在准爆区中心（GPS，刚定位）
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // Set on the manager LocationUtil holds rather than on this Application's; it is also
        // saved as the latest location, which the area list measures against.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ConfigUtils.setLocationLatest(fix);
    }

    /** The phone's LocationManager as LocationUtil holds it (got once per process). */
    private static LocationManager locationManager() throws ReflectiveOperationException {
        // get(null) below works only because the field is static; if the field is renamed, setUp
        // throws NoSuchFieldException and every test here fails.
        Field manager = LocationUtil.class.getDeclaredField("mLocationManager");
        manager.setAccessible(true);
        return (LocationManager) manager.get(null);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, not its superclasses; the area
        // test chains it along infoWindow, bitmap and view.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @After
    public void tearDown() throws Exception {
        // Switches location back on after areaShownOnMapAndListed turned it off, since this
        // manager is held once per process and would otherwise stay off for later tests.
        shadowOf(locationManager()).setLocationEnabled(true);
        BleUtils.disconnectAllDevice();
        idle(600);
        host.stop();
    }

    /** An offline project bound to the blaster with these outer codes, and the project list. */
    private void project(String... codes) {
        // Each call stores a new Project; calling it with no codes, as authorisationSentToBlaster
        // does, leaves the outer-code list empty so that the blaster import fills it.
        project = new Project();
        project.setGcmc("一号采场爆破");
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode(ConfigUtils.getCompanyCode());
        project.setBlasterNameList(Arrays.asList("1号起爆器"));
        project.setBlasterIdList(Arrays.asList("F53C2123456"));
        project.setFbhList(new ArrayList<>(Arrays.asList(codes)));
        project.save();
        list = open(ProjectListActivity.class, ProjectListActivity::actionStart);
    }

    /** Taps the project row and an entry of its bottom menu. */
    private void row(String entry) {
        // Taps child 0 only, so the project must be the first row; laidOut makes the RecyclerView
        // create its rows before getChildAt is called.
        click(laidOut(list.findViewById(R.id.recyclerView)).getChildAt(0));
        click(list, entry);
    }

    /** 下载授权数据 as the user does it; returns the screen the app opens afterwards. */
    private DetAuthorizedActivity download() {
        row("下载授权数据");
        click(list, "下载");
        // The download finishes asynchronously, so next() is called only after the success toast
        // has appeared.
        await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        return next(DetAuthorizedActivity.class);
    }

    private static List<String> groups(DetAuthorizedActivity screen) {
        ExpandableListView view = screen.findViewById(R.id.listView);
        List<String> groups = new ArrayList<>();
        // Each group view is built from the adapter with no convert view, so the labels reflect
        // the adapter's current data; a label reads as name(count), e.g. 管壳码(2).
        for (int g = 0; g < view.getExpandableListAdapter().getGroupCount(); g++) {
            View group = view.getExpandableListAdapter().getGroupView(g, false, null, view);
            groups.add(((TextView) group.findViewById(R.id.det_authorized_group)).getText().toString());
        }
        return groups;
    }

    /** The toolbar menu as the screen prepares it. */
    private static Menu menu(DetAuthorizedActivity screen) {
        // A new menu is inflated and prepared on each call, so item visibility follows the current
        // user type: after setUserType(1), edit shows without recreating the screen.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void authorisationDownloadedByOuterCodesAndViewed() {
        // Three outer codes give three lg entries, which the screen splits into one abnormal code
        // and two normal ones.
        project("5340501801001", "5340501801002", "5340501801004");
        DetAuthorizedActivity screen = download();
        AuthorizedData data = Project.getProject(project.getId()).getAuthorizedData();
        assertEquals(3, data.getLgs().getLg().size());
        // The subtitle is the authorisation's stored sqrq value.
        assertEquals(data.getSqrq(), screen.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("异常管壳码(1)", "管壳码(2)"), groups(screen));
        // The same download also stores a blast area on the project.
        assertTrue(Project.getProject(project.getId()).haveBlastArea());
    }

    @Test
    public void downloadRefusedForMixedFactoryCodes() {
        // The two codes carry different factory codes, so the list refuses before downloading;
        // after 确定 the stored authorised JSON is still empty.
        project("5340501801001", "1240501801001");
        row("下载授权数据");
        assertNotNull(shown(list, "输入的雷管工厂代码不相同！"));
        click(list, "确定");
        assertTrue(Project.getProject(project.getId()).getAuthorizedJson().isEmpty());
    }

    @Test
    public void authorisationPrunedByAdvancedAccountOnly() {
        project("5340501801001", "5340501801002", "5340501801004");
        download();
        row("查看授权数据");
        DetAuthorizedActivity screen = next(DetAuthorizedActivity.class);
        // setUp left the user type at 0, for which edit stays hidden.
        assertFalse(menu(screen).findItem(R.id.edit).isVisible());

        ConfigUtils.setUserType(1);
        assertTrue(menu(screen).findItem(R.id.edit).isVisible());
        shadowOf(screen).clickMenuItem(R.id.edit);
        assertTrue(menu(screen).findItem(R.id.delete).isVisible());
        ExpandableListView view = screen.findViewById(R.id.listView);
        // 第1组（异常管壳码）唯一的一发打勾后删除
        click(view.getExpandableListAdapter().getChildView(0, 0, true, null, view).findViewById(R.id.det_authorized_check));
        shadowOf(screen).clickMenuItem(R.id.delete);
        await(() -> Project.getProject(project.getId()).getAuthorizedData().getLgs().getLg().size() == 2);
        idle(600);
        assertEquals(Arrays.asList("管壳码(2)"), groups(screen));

        // 全部删除：授权数据清除，界面关闭
        idle(600);
        shadowOf(screen).clickMenuItem(R.id.edit);
        // The remaining group has children 0 and 1, and isLastChild is true for i == 1; deleting
        // both empties the data, which clears the stored JSON and finishes the screen.
        for (int i = 0; i < 2; i++) {
            click(view.getExpandableListAdapter().getChildView(0, i, i == 1, null, view).findViewById(R.id.det_authorized_check));
        }
        shadowOf(screen).clickMenuItem(R.id.delete);
        await(screen::isFinishing);
        assertTrue(Project.getProject(project.getId()).getAuthorizedJson().isEmpty());
    }

    @Test
    public void areaShownOnMapAndListed() throws Exception {
        project("5340501801001");
        DetAuthorizedActivity screen = download();
        // 准爆区半径带小数
        Project stored = Project.getProject(project.getId());
        // Only the stored string is edited, from 500 to 500.5: the list then shows the decimal,
        // while Circle.getRadius is an int and still reads 500.
        stored.setAuthorizedJson(stored.getAuthorizedJson().replace("\"zbqybj\":\"500\"", "\"zbqybj\":\"500.5\""));
        assertTrue(stored.save() && stored.getAuthorizedJson().contains("500.5"));
        idle(600);
        // This menu item on the authorisation screen starts ProjectAuthorizedAreaActivity, which
        // next() picks up.
        shadowOf(screen).clickMenuItem(R.id.blastArea);
        ProjectAuthorizedAreaActivity area = next(ProjectAuthorizedAreaActivity.class);
        List<Integer> circles = new ArrayList<>();
        // Circles are collected in drawing order; since the zones are drawn twice, the first two
        // entries come from one pass.
        for (Overlay o : ((MapView) area.findViewById(R.id.bmapView)).getMap().getOverlays()) {
            if (o instanceof Circle) circles.add(((Circle) o).getRadius());
        }
        // 准爆区绿圈500米、禁爆区红圈100米（onCreate画一次，地图加载后再画一次）
        assertEquals(Arrays.asList(500, 100), circles.subList(0, 2));

        // 点红色禁爆区标记（最上层的那个）：信息窗显示该禁爆区的起止时间
        MapView map = area.findViewById(R.id.bmapView);
        Marker red = null;
        for (Overlay o : map.getMap().getOverlays()) {
            // The loop keeps the last Marker that has extra info, which is the one drawn on top.
            if (o instanceof Marker && ((Marker) o).getExtraInfo() != null) red = (Marker) o;
        }
        Point p = map.getMap().getProjection().toScreenLocation(red.getPosition());
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, 8 pixels above the marker's projected position, form the
        // tap that the map routes to the marker.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
        // The info window's TextView is reached by reflection along the private infoWindow, bitmap
        // and view fields.
        String window = ((TextView) field(field(field(map.getMap(), "infoWindow"), "bitmap"), "view")).getText().toString();
        assertEquals("区域名称:禁爆区\n开始时间:2024-01-01 00:00:00\n结束时间:2035-12-31 23:59:59", window);

        idle(600);
        shadowOf(area).clickMenuItem(R.id.blastArea);
        idle(600);
        RecyclerView rows = laidOut(id(R.id.recyclerView));
        // The saved position sits at the zone centre, so the allowed zone reports a distance of
        // 0.00 and the forbidden zone's row reports its condition as not met.
        assertEquals("当前位置符合要求(距离:0.00米)", ((TextView) rows.getChildAt(0).findViewById(R.id.result)).getText().toString());
        assertEquals("不符合禁爆条件", ((TextView) rows.getChildAt(1).findViewById(R.id.result)).getText().toString());

        // With location off, the location button only shows a prompt; tearDown turns location back
        // on.
        shadowOf(locationManager()).setLocationEnabled(false);
        click(area.findViewById(R.id.location));
        assertNotNull(shown(area, "定位功能未打开"));

        // 从未保存过定位：区域照样列出，不作判定
        SPUtils.getInstance().remove("最新位置(时间)");
        // Rebuilding the list after the saved position is removed keeps the stored radius of 500.5
        // but leaves the result blank.
        shadowOf(area).clickMenuItem(R.id.blastArea);
        idle(600);
        rows = laidOut(id(R.id.recyclerView));
        assertEquals("准爆区半径:500.5", ((TextView) rows.getChildAt(0).findViewById(R.id.qybj)).getText().toString());
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void authorisationSentToBlaster() throws Exception {
        // Granted before the BLE device is attached, as DeviceSettingsTest also does before its
        // BLE screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        project();
        // project() was given no codes, so the outer codes come only from the blaster's bus,
        // imported through the edit screen.
        row("录入管码"); // 从起爆器导入它总线上的6发
        ActivityController<ProjectOutsideEditActivity> edit = Robolectric.buildActivity(
                ProjectOutsideEditActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        shadowOf(edit.get()).clickMenuItem(R.id.importData);
        await(() -> "数据导入成功".equals(ShadowToast.getTextOfLatestToast()));
        edit.pause().stop().destroy(); // 返回工程列表
        DetAuthorizedActivity screen = download();
        idle(600);
        shadowOf(screen).clickMenuItem(R.id.downloadToBlaster);
        // With no personnel saved, sending is refused with this toast before anything goes to the
        // blaster.
        assertEquals("请设置爆破员身份证号", ShadowToast.getTextOfLatestToast());

        Personnel.savePersonnel("张三", "110101199001011234");
        Personnel.savePersonnel("李四", "110101199202021234");
        idle(600);
        shadowOf(screen).clickMenuItem(R.id.downloadToBlaster);
        idle(600);
        // With two personnel saved a chooser appears, and the chosen person's name and ID number
        // end up in file 2.
        click(screen, "张三"); // 爆破员选择：点张三那一行
        await(() -> shown(screen, "授权数据已经同步到起爆器!") != null);
        // Both files are written under the app's root directory, and each must equal, byte for
        // byte, what the blaster received.
        byte[] file1 = Files.readAllBytes(new File(FilePathUtils.getPathRoot(), "授权文件1.bin").toPath());
        byte[] file2 = Files.readAllBytes(new File(FilePathUtils.getPathRoot(), "授权文件2.txt").toPath());
        assertArrayEquals(file1, blaster.accredit[0]);
        assertArrayEquals(file2, blaster.accredit[1]);
        // 一种UID长度(20+6)，6发；第6发已使用，有效期写为50 0 0 0 0 0
        assertArrayEquals(new byte[]{0, 26, 0, 6}, Arrays.copyOf(file1, 4));
        // After the 4-byte header, each record is a 20-byte UID followed by 6 validity bytes, so
        // the first UID spans bytes 4 to 23 and its validity bytes 24 to 29.
        assertEquals("532481004209A21A004B", new String(file1, 4, 20, "US-ASCII"));
        assertArrayEquals(new byte[]{35, 12, 31, 23, 59, 59}, Arrays.copyOfRange(file1, 24, 30));
        // The sixth record starts at 4 + 26 × 5 = 134, and its validity bytes run from 134 + 20 =
        // 154 up to 160.
        assertArrayEquals(new byte[]{50, 0, 0, 0, 0, 0}, Arrays.copyOfRange(file1, 4 + 26 * 5 + 20, 4 + 26 * 6));
        String text = new String(file2, Charset.forName("GBK"));
        // File 2 is GBK text whose first entry holds the CRC16 of file 1, followed by names taken
        // from the project and from the saved Device.
        assertTrue(text, text.startsWith("[文件1校验]=" + Crc16.getCRC16Int(file1) + "\n[工程名称]=一号采场爆破\n"
                + "[起爆器名称]=1号起爆器\n[起爆器编号]=F53C2123456\n"));
        assertTrue(text, text.contains("[爆破员]=张三\n[身份证号]=110101199001011234\n[单位代码]=5301001000001\n"));
        assertTrue(text, text.contains("[准爆区个数]=1\n[准爆区1名称]=一号采场\n"));
    }
}
