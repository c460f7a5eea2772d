/*
 * Drives the HXGC task list and the outer-code lists through their screens, with the data coming
 * from the server or stored directly. A task list is filled either by a real download through
 * login, which calls ServerUtils.loginAndDownload against HttpHost, or by stored, which saves a
 * server JSON answer as a login would. Code lists are ChinaBlastOutside records, created either by
 * the list and edit screens or by codeList, and checked both on screen and in the database through
 * DataSupport. The view helpers texts, column, row and shownText read what a list or dialog shows,
 * and fill types into the latest dialog and presses its ok. setUp also grants both location
 * permissions, because the address filter and the blast button depend on a location fix.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.MainActivity;
import com.belvolix.blasttools.activity.ProjectAuthorizedAreaActivity;
import com.belvolix.blasttools.activity.ProjectOutsideEditActivity;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.server.hxgc.ScannerTask;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StartApp;
import host.server.HttpHost;
import io.reactivex.observers.TestObserver;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22 HXGC tasks and J23 outer-code lists, through their screens, against the HXGC replacement.
 * Native graphics as in AppStartTest, for the sandbox of the tests that start screens: the app's
 * singletons keep the first Application of a sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskAndCodeListTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a new server.
     */
    private HttpHost host;

    @Before
    public void setUp() throws Exception {
        host = HttpHost.start();
        fresh(); // the preferences and click guard of the sandbox's first Application: start from the defaults
        // Both location permissions are granted so that the fixes set through StartApp.gps reach
        // the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigUtils.setHXGCConnectStatus(true);
    }

    @After
    public void tearDown() throws Exception {
        close();
        host.stop();
        SPUtils.getInstance().clear();
        StartApp.gps(StartApp.fix(39.9, 116.4), true, true); // the fix StartApp.phone() gives later tests of this sandbox
    }

    /** What LoginActivity does on an online login in task mode. */
    private static void login(String user, String password) throws Exception {
        // test() subscribes at once; await polls until the download completes or fails, and
        // assertComplete fails the test on an error.
        TestObserver<?> observer = ServerUtils.loginAndDownload(user, password).test();
        await(() -> observer.isTerminated());
        observer.assertComplete();
        // The login name is set only after a successful download; screens look up the current
        // login record by this name.
        ConfigUtils.setLoginName(user);
    }

    /** MainActivity's drawer item. */
    private static <T extends Activity> T drawer(int item, Class<T> type) {
        // A new MainActivity is opened for each call; next returns whatever activity the drawer
        // item started, which must be of the given type.
        MainActivity main = open(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(item, 0);
        return next(type);
    }

    /**
     * Depth-first, in child order: each TextView, buttons included since they are TextViews, adds
     * its text, each ViewGroup is searched, and any other view adds nothing. The same list is
     * returned, so a caller can pass a new list and use the result directly.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void taskListShowsTheLoginsTasksAndOpensAreaAndCodeList() throws Exception {
        // The fix is placed at the coordinates used as the near project's position in the filter
        // test, and both filters start ticked, so the task is only listed when this fix is within
        // its project's area.
        StartApp.gps(StartApp.fix(39.9, 116.4), true, true);
        ConfigUtils.setChinaBlastConnectStatus(true);
        ConfigUtils.setDetInnerConvert(false);
        login("zhangsan", "123456");

        HXGC_ProjectListActivity tasks = drawer(R.id.project_data, HXGC_ProjectListActivity.class);
        assertEquals("爆破工程", tasks.getSupportActionBar().getTitle());
        assertTrue(((CheckBox) tasks.findViewById(R.id.addrCb)).isChecked());
        assertTrue(((CheckBox) tasks.findViewById(R.id.timeCb)).isChecked());
        RecyclerView list = tasks.findViewById(R.id.swipe_target);
        // The login downloaded exactly one task for this account.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals(Arrays.asList("一号采场", "2024-05-01 00:00:00", "2035-12-31 23:59:59"),
                Arrays.asList(text(row, R.id.projectName), text(row, R.id.startTime), text(row, R.id.endTime)));

        click(row);
        // A click on a task row opens a chooser with two actions and a cancel button, read here in
        // view order.
        assertEquals(Arrays.asList("授权区域", "爆破任务", "取消"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()));
        clickInDialog("授权区域");
        ProjectAuthorizedAreaActivity area = next(ProjectAuthorizedAreaActivity.class);
        // The area screen gets the task's database row id as an int extra, not its server ID
        // "task-1".
        assertEquals(BlastTask.getBlastTask("task-1").getId(), area.getIntent().getIntExtra("id", 0));
        List<Overlay> overlays = ((MapView) area.findViewById(R.id.bmapView)).getMap().getOverlays();
        Circle circle = null;
        Marker marker = null;
        // The area is drawn as a Circle, and only the task's own Marker carries extra info; other
        // markers have none and are skipped. If there were several matches, the last one would
        // win.
        for (Overlay o : overlays) {
            if (o instanceof Circle) circle = (Circle) o;
            if (o instanceof Marker && ((Marker) o).getExtraInfo() != null) marker = (Marker) o;
        }
        // 500 is the task's radius as served by the host.
        assertEquals(500, circle.getRadius());
        assertEquals("一号采场", marker.getExtraInfo().getString("ProjectName"));
        assertEquals(Arrays.asList("张三"), marker.getExtraInfo().getStringArrayList("Users"));
        // The chooser closed when the area screen opened, so the row is clicked again to reach the
        // second action.
        click(row);
        clickInDialog("爆破任务");
        ChinaBlastOutsideListActivity codeLists = next(ChinaBlastOutsideListActivity.class);
        // The code-list screen gets the task's server ID as a string extra, unlike the area
        // screen's int row id.
        assertEquals("task-1", codeLists.getIntent().getStringExtra("blastTaskId"));
        assertEquals("爆破任务", codeLists.getSupportActionBar().getTitle());
    }

    /**
     * Reads one field from every adapter position in adapter order, through row(), so the result
     * shows the order in which the screen lists its items.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(row(list, i), id));
        }
        return out;
    }

    /** Stores what a login stores, from the server's JSON answer. */
    private static void stored(String user, String password, String json) {
        // The JSON uses single quotes, which Gson's fromJson reads leniently; saveLoginRecorder
        // must succeed, or the test stops here.
        assertTrue(LoginRecorder.saveLoginRecorder(new Gson().fromJson(json, ScannerTask.class), user, password));
        // Like login, this sets the name that the screens use to find the stored record.
        ConfigUtils.setLoginName(user);
    }

    /**
     * Builds one task entry for the server answer. Its project_name is the ID itself, so rows show
     * the letter; create_time sets the order, start_time decides the time filter, and the end time
     * is always far in the future.
     */
    private static String task(String id, String project, String created, String start) {
        return "{'id':'" + id + "','project_id':'" + project + "','project_name':'" + id + "','radius':500,'create_time':'"
                + created + "','start_time':'" + start + "','end_time':'2099-12-31 23:59:59','auth_items':[]}";
    }

    @Test
    public void placeAndTimeFiltersChooseTheTasks() throws Exception {
        // Near sits at the fix set below with a 500 m radius; far is hundreds of kilometres away.
        // A and B have started, C starts far in the future, and D names a project that does not
        // exist.
        stored("zhangsan", "123456", "{'success':true,'burst_Project':["
                + "{'id':'near','name':'近','longitude':116.4,'latitude':39.9,'radius':500},"
                + "{'id':'far','name':'远','longitude':117.2,'latitude':31.8,'radius':300}],'in_out_bound_record':["
                + task("A", "near", "2024-05-01 08:00:00", "2024-05-01 00:00:00") + ","
                + task("B", "far", "2024-06-01 08:00:00", "2024-05-01 00:00:00") + ","
                + task("C", "near", "2024-07-01 08:00:00", "2099-01-01 00:00:00") + ","
                + task("D", "none", "2024-08-01 08:00:00", "2024-05-01 00:00:00") + "]}");
        StartApp.gps(StartApp.fix(39.9, 116.4), true, true);
        HXGC_ProjectListActivity tasks = open(HXGC_ProjectListActivity.class);
        RecyclerView list = tasks.findViewById(R.id.swipe_target);
        CheckBox addr = tasks.findViewById(R.id.addrCb);
        CheckBox time = tasks.findViewById(R.id.timeCb);
        // Both filters on: only A is near and started.
        assertEquals(Arrays.asList("A"), column(list, R.id.projectName));
        click(time);
        // Time filter off: C joins A, and rows are in create_time order, latest first, so C comes
        // before A.
        assertEquals(Arrays.asList("C", "A"), column(list, R.id.projectName));
        click(addr);
        // Both filters off: all three of A, B and C, still latest first; D, whose project is
        // missing, is absent from every list here.
        assertEquals(Arrays.asList("C", "B", "A"), column(list, R.id.projectName));
        click(time);
        // Only the time filter on: C drops out again, and far B stays.
        assertEquals(Arrays.asList("B", "A"), column(list, R.id.projectName));

        // 没有定位时不能按地址过滤
        StartApp.gps(null, false, false);
        click(addr);
        assertFalse(addr.isChecked());
        assertEquals("定位失败,不能进行地址过滤!", toast());
        // The refused click leaves the list unchanged.
        assertEquals(Arrays.asList("B", "A"), column(list, R.id.projectName));
    }

    /** A pull on the list as a finger makes it. */
    private static void pull(View layout) {
        // All events share the time t, so the pull's speed plays no part; only its distance does.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The loop steps by 450 from y 100, so the moves go to y 100, 550 and 1000, the last
        // because the bound is inclusive.
        for (int y = 100; y <= 1000; y += 450) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    @Test
    public void pullDownLogsInAgainAndReloadsTheTasks() throws Exception {
        // No fix for this test.
        StartApp.gps(null, false, false);
        // Stores a password that the server does not accept, with no projects or tasks, so the
        // list opens empty.
        stored("zhangsan", "old", "{'success':true,'burst_Project':[],'in_out_bound_record':[]}");
        HXGC_ProjectListActivity tasks = open(HXGC_ProjectListActivity.class);
        RecyclerView list = tasks.findViewById(R.id.swipe_target);
        SwipeToLoadLayout swipe = tasks.findViewById(R.id.swipeToLoadLayout);
        TextView header = tasks.findViewById(R.id.swipe_refresh_header);
        assertEquals(0, list.getAdapter().getItemCount());

        // 保存的密码已经在服务器上改掉
        pull(swipe);
        // A pull logs in again with the stored name and password; the server's rejection shows as
        // a toast, the header shows a load failure, and the list stays empty.
        await(() -> !swipe.isRefreshing());
        assertEquals("用户名或密码错误", toast());
        assertEquals("数据加载失败", header.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        // Saving the accepted password over the stored record is enough for the next pull to log
        // in and download the task.
        stored("zhangsan", "123456", "{'success':true,'burst_Project':[],'in_out_bound_record':[]}");
        pull(swipe);
        await(() -> !swipe.isRefreshing());
        assertEquals("刷新成功", header.getText().toString());
        assertEquals(Arrays.asList("一号采场"), column(list, R.id.projectName));
    }

    /** Types into the fields of the latest dialog and presses its ok. */
    private static Dialog fill(int[] ids, String... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        }
        click(dialog.findViewById(R.id.ok));
        return dialog;
    }

    /**
     * Field order for the manual-entry dialog: the first code, how many codes, and how many codes
     * per box.
     */
    private static final int[] CODES = {R.id.code, R.id.count, R.id.inBoxCount};

    @Test
    public void codeListsAreCreatedFilledAndDeleted() throws Exception {
        ConfigUtils.setNeedProjectStatus(false);
        ConfigUtils.setDetInnerConvert(false);
        // Simple mode with a login name set directly, so no server login is needed for the code
        // lists.
        ConfigUtils.setLoginName("lisi");
        // In simple mode the same drawer item opens the code lists instead of the task list opened
        // in the first test.
        ChinaBlastOutsideListActivity lists = drawer(R.id.project_data, ChinaBlastOutsideListActivity.class);
        assertEquals("爆破工程", lists.getSupportActionBar().getTitle());
        RecyclerView list = lists.findViewById(R.id.recyclerView);

        menu(lists, R.id.add);
        // 名称为空时对话框不关
        assertTrue(fill(new int[]{R.id.input_1}, "").isShowing());
        // With a name given, ok closes the dialog and adds a row for an empty list, so its count
        // is 0.
        assertFalse(fill(new int[]{R.id.input_1}, "三号采场").isShowing());
        assertEquals(Arrays.asList("爆破工程:", "三号采场", "0"), Arrays.asList(
                text(row(list, 0), R.id.taskNameLabel), text(row(list, 0), R.id.taskName), text(row(list, 0), R.id.detCount)));

        click(row(list, 0));
        // The row chooser's item for entering codes opens ProjectOutsideEditActivity for this
        // list.
        clickInDialog("录入管码");
        ProjectOutsideEditActivity edit = next(ProjectOutsideEditActivity.class);
        menu(edit, R.id.manualInput);
        // A first code and a count of 3 give three consecutive codes, the last digits counting
        // 001, 002, 003.
        fill(CODES, "5340501801001", "3", "10");
        await(() -> "已录入3发".equals(edit.getSupportActionBar().getSubtitle()));
        assertEquals(Arrays.asList("5340501801001", "5340501801002", "5340501801003"),
                DataSupport.where("blastTaskName = ?", "三号采场").findFirst(ChinaBlastOutside.class, true).getOutsideList());
        close(edit);
        // Closing the edit screen returns to the list, which now shows the new count.
        assertEquals(Arrays.asList("3"), column(list, R.id.detCount));

        // 第二次新建时先从保存的名称里选
        menu(lists, R.id.add);
        // The second add offers the names saved before, and choosing one creates another list with
        // that name.
        clickInDialog("三号采场");
        assertEquals(Arrays.asList("三号采场", "三号采场"), column(list, R.id.taskName));
        // The position of the empty list is looked up by its count, since the order of the two
        // rows with the same name is not asserted.
        int empty = column(list, R.id.detCount).indexOf("0");
        click(row(list, empty));
        clickInDialog("删除");
        // Deleting the empty list leaves only the list with three codes.
        assertEquals(Arrays.asList("3"), column(list, R.id.detCount));
    }

    /** A code list as ChinaBlastOutsideListActivity and ProjectOutsideEditActivity store it. */
    private static ChinaBlastOutside codeList(String user, String taskId, String name, String modified, String... codes) {
        // Every list gets the same create time, so the modify time alone sets the order in which
        // lists are offered.
        ChinaBlastOutside list = new ChinaBlastOutside();
        list.setLoginName(user);
        list.setBlastTaskId(taskId);
        list.setBlastTaskName(name);
        list.setCreateTime("2024-05-01 08:00:00");
        list.setModifyTime(modified);
        list.getOutsideList().addAll(Arrays.asList(codes));
        // Stops the test if LitePal does not save the record.
        assertTrue(list.save());
        return list;
    }

    private static String shownText() {
        // Flattens all the texts of the latest dialog into one string, used both for the contains
        // checks and as the failure message.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    @Test
    public void aBlastOffersTheUsersCodeListsWithCodes() throws Exception {
        ConfigUtils.setNeedProjectStatus(false);
        ConfigUtils.setDetInnerConvert(false);
        ConfigUtils.setLoginName("lisi");
        StartApp.gps(StartApp.fix(39.9, 116.4), true, true);
        MainActivity main = open(MainActivity.class);
        // With no code lists stored yet, the blast button only shows a message that there is
        // nothing to select.
        click(main.findViewById(R.id.blastBt));
        assertTrue(shownText(), shownText().contains("没有可选的爆破工程!"));
        clickInDialog("确定");

        // Four lists: two of this user without a task, one of another user, and one tied to
        // task-1.
        codeList("lisi", "", "空表", "2024-05-03 08:00:00");
        ChinaBlastOutside full = codeList("lisi", "", "满表", "2024-05-02 08:00:00", "5340501801001");
        codeList("zhangsan", "", "别人的", "2024-05-04 08:00:00", "5340501801002");
        codeList("lisi", "task-1", "任务的", "2024-05-05 08:00:00", "5340501801003");
        click(main.findViewById(R.id.blastBt));
        Dialog select = ShadowDialog.getLatestDialog();
        assertEquals("请选择爆破工程", ((TextView) select.findViewById(R.id.title)).getText().toString());
        RecyclerView offered = select.findViewById(R.id.swipe_target);
        // Only this user's lists without a task are offered, latest modify time first, so the
        // empty list comes before the full one.
        assertEquals(Arrays.asList("空表", "满表"), column(offered, R.id.taskName));
        assertEquals(Arrays.asList("0", "1"), column(offered, R.id.detCount));
        click(row(offered, 0));
        // Choosing a list without codes is refused with a message, and the selection dialog stays
        // open.
        assertTrue(shownText(), shownText().contains("没有录入雷管"));
        clickInDialog("确定");
        click(row(offered, 1));
        // Choosing a list with codes closes the dialog and stores that list's id as the one used
        // for the blast.
        assertFalse(select.isShowing());
        assertEquals(full.getId(), ConfigUtils.getChinaBlastOutsideId());

        // 任务模式下只列出该任务的
        ChinaBlastOutsideListActivity task = open(new Intent(RuntimeEnvironment.getApplication(), ChinaBlastOutsideListActivity.class)
                .putExtra("blastTaskId", "task-1"));
        RecyclerView list = task.findViewById(R.id.recyclerView);
        // Opened with a task ID, the screen lists only that task's list and labels the rows as
        // task rows.
        assertEquals(Arrays.asList("任务的"), column(list, R.id.taskName));
        assertEquals(Arrays.asList("爆破任务:"), column(list, R.id.taskNameLabel));

        // 不带任务ID打开即工程模式
        ChinaBlastOutsideListActivity projects = open(ChinaBlastOutsideListActivity.class, a -> ChinaBlastOutsideListActivity.actionStart(a, null));
        assertEquals(Arrays.asList("空表", "满表"), column(projects.findViewById(R.id.recyclerView), R.id.taskName));
    }

    @Test
    public void codesEnteredIntoAListAreCheckedAndRemoved() throws Exception {
        ConfigUtils.setLoginName("lisi");
        ChinaBlastOutside stored = codeList("lisi", "", "三号采场", "2024-05-01 08:00:00");
        ProjectOutsideEditActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), ProjectOutsideEditActivity.class)
                .putExtra("id", stored.getId()).putExtra("className", "ChinaBlastOutside"));
        RecyclerView list = edit.findViewById(R.id.recyclerView);
        menu(edit, R.id.edit);
        // Edit mode is refused while the list has no codes.
        assertEquals("没有数据，无法编辑", toast());

        menu(edit, R.id.manualInput);
        fill(CODES, "5340501801001", "3", "10");
        await(() -> list.getAdapter().getItemCount() == 3);
        menu(edit, R.id.manualInput);
        // The new first code differs in its leading digit, and the screen rejects it with a
        // factory-code message; the stored list keeps its three codes.
        fill(CODES, "6340501801001", "1", "10");
        await(() -> "工厂代码不一致".equals(toast()));
        assertEquals(Arrays.asList("5340501801001", "5340501801002", "5340501801003"),
                ChinaBlastOutside.getChinaBlastOutside(stored.getId()).getOutsideList());

        menu(edit, R.id.edit);
        // In edit mode each row has its own edit control; clicking the one in the middle row marks
        // that code.
        click(row(list, 1).findViewById(R.id.edit));
        // The ok action removes the marked code and saves the list.
        menu(edit, R.id.ok);
        await(() -> list.getAdapter().getItemCount() == 2);
        ChinaBlastOutside saved = ChinaBlastOutside.getChinaBlastOutside(stored.getId());
        assertEquals(Arrays.asList("5340501801001", "5340501801003"), saved.getOutsideList());
        // The save also updates the modify time, away from the value codeList gave it.
        assertNotEquals("2024-05-01 08:00:00", saved.getModifyTime());
    }
}
