package com.belvolix.blasttools.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.ZHDialog;
import com.belvolix.blasttools.dialogfragment.BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.ChinaBlastOutsideSelectDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastLoginDialog;
import com.belvolix.blasttools.dialogfragment.HXGC_BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.PersonnelSelectDialog;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.model.hxgc.DeviceVersionLatest;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StartApp;
import host.Camera;
import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.server.HttpHost;
import io.reactivex.observers.TestObserver;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Blasting (J24–J26): from MainActivity's blast button through the pre-flow dialogs to BlastActivity
 * and the blaster stand-in, with the DL/HXGC server replacements; cancel; the unauthorised list.
 * Native graphics, as AppStartTest, keeps it out of the default sandbox: the app's location
 * singletons keep the first Application of a sandbox, and BaiDuLocationTest expects its own there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlastTest {
    /**
     * Six outer detonator codes. The HXGC code list and the offline project's list both use them,
     * which is why the tests expect six detonators in records, uploads and authorisation data.
     */
    private static final String[] OUTSIDES = {"5340501A00101", "5340501A00102", "5340501A00103",
            "5340501A00104", "5340501A00105", "5340501A00106"};
    /**
     * Not final: hxgcSimpleBlastWithoutItsCodeListThenUploadRetried replaces it with a restarted
     * host, and tearDown stops whichever one is current.
     */
    private HttpHost host;
    private BlasterStandIn blaster;

    @Before
    public void setUp() throws Exception {
        fresh();
        host = HttpHost.start();
        blaster = BleStandIn.attach(new BlasterStandIn());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The static firstRun flag is cleared through reflection so MainActivity opens straight to
        // its normal screen.
        Field firstRun = MainActivity.class.getDeclaredField("firstRun"); // 首次启动的步骤见MainScreenTest
        firstRun.setAccessible(true);
        firstRun.set(null, false);
        // Leaves 600 ms and a current GPS fix before the first screen is opened.
        later();
    }

    @After
    public void tearDown() {
        close();
        host.stop();
        SPUtils.getInstance().clear();
    }

    /** 600 ms pass (past the app's double-click guard); the phone's GPS fix at the blast site stays current. */
    private static void later() {
        idle(600);
        try {
            // The fix at 39.9, 116.4 is the blast site that the online projects are centred on; a
            // checked exception from StartApp is rethrown as an AssertionError so callers need no
            // throws clause.
            StartApp.gps(StartApp.fix(39.9, 116.4), true, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first fragment of cls that has a view. When text is not null, the fragment must
     * also show that text in zh_content, so text should only be given for ZHDialog-like layouts.
     * Returns null if nothing matches, which lets await poll it.
     */
    private static <T extends Fragment> T shown(Activity a, Class<T> cls, String text) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null && (text == null
                    || ((TextView) f.getView().findViewById(R.id.zh_content)).getText().toString().contains(text))) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static <T extends DialogFragment> View dialog(Activity a, Class<T> cls) {
        // The search runs again after the wait because await only reports that a match exists, not
        // which fragment it was.
        await(() -> shown(a, cls, null) != null);
        return shown(a, cls, null).getView();
    }

    /** Waits for the alert saying text and presses its button labelled button. */
    private static void answer(Activity a, String text, String button) {
        await(() -> shown(a, ZHDialog.class, text) != null);
        View alert = shown(a, ZHDialog.class, text).getView();
        // If the left button's label equals the requested button it is pressed; otherwise the
        // right button is pressed without checking its label.
        Button left = alert.findViewById(R.id.zh_left);
        (left.getText().toString().equals(button) ? left : (Button) alert.findViewById(R.id.zh_right)).performClick();
        // idle(0) runs the tasks the click posted to the main looper, so the next step sees their
        // effect.
        idle(0);
    }

    /** The row at position, scrolled into view. */
    private static View row(View dialog, int list, int position) {
        RecyclerView rows = dialog.findViewById(list);
        // Waits until the adapter holds more than position items, e.g. position 1 needs at least 2
        // rows.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > position);
        rows.scrollToPosition(position);
        // Scrolling only requests a layout; the wait lasts until a view holder is bound at that
        // position.
        await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickRow(View dialog, int list, int position) {
        // First makes sure the row exists, then waits and looks it up again. The click then lands
        // on whichever view holds the position after the looper has run, not on a view that may
        // have been recycled.
        row(dialog, list, position);
        later();
        row(dialog, list, position).performClick();
        idle(0);
    }

    private static void tap(Activity a, int id) {
        // Each tap is preceded by the 600 ms pause so consecutive taps in one test are not dropped
        // as double clicks.
        later();
        a.findViewById(id).performClick();
        idle(0);
    }

    private MainActivity mainScreen() {
        MainActivity main = open(MainActivity.class);
        // The subtitle starts with the location prefix only once a fix has been shown;
        // String.valueOf turns a still-null subtitle into "null" instead of throwing.
        await(() -> String.valueOf(main.getSupportActionBar().getSubtitle()).startsWith("位置"));
        return main;
    }

    /** A DL project of the company the blaster stand-in is registered to (seed.json "dl"). */
    private static Project project(boolean online, String longitude) {
        Project project = new Project();
        project.setOnline(online);
        project.setGcmc("一号采场爆破");
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode("5301001000001");
        // A null longitude, as the offline project passes, leaves the project without a place of
        // its own.
        project.setLongitude(longitude);
        project.setLatitude("39.9");
        // The allowed area is centred on the given longitude and latitude 39.9 with radius 500, so
        // a project at 116.4 contains the fix and one at 117.2 does not.
        project.setRadius(500);
        project.setBlasterNameList(new ArrayList<>(Arrays.asList("一号")));
        // The blaster id matches the one offlineProjectRefusesAnExpiredDetonator downloads
        // authorisation for.
        project.setBlasterIdList(new ArrayList<>(Arrays.asList("F53C2123456")));
        assertTrue(project.save());
        return project;
    }

    /** BlastActivity as MainActivity starts it once operator, project and place are chosen. */
    private BlastActivity blastScreen(Project project) {
        Personnel.savePersonnel("张三", "110101199001011234");
        later();
        // The operator, project and place are stored in ConfigUtils exactly as the selection
        // dialogs would leave them, so BlastActivity can be opened directly.
        ConfigUtils.setBlastProjectId(project.getId());
        ConfigUtils.setLocationBlast(LocationUtil.getInstance().getLocation());
        return open(BlastActivity.class);
    }

    @Test
    public void dlBlastFromMainScreen() {
        MainActivity main = mainScreen();
        tap(main, R.id.blastBt);
        // With no personnel saved, the blast button only shows this toast.
        assertEquals("请设置爆破员身份证号!", toast());

        Personnel.savePersonnel("张三", "110101199001011234");
        Personnel.savePersonnel("李四", "110101199002021234");
        project(true, "116.4");
        // At latitude 39.9 a degree of longitude is about 111.3 × cos 39.9° ≈ 85.4 km, so 0.8° is
        // about 68 km, far outside radius 500.
        project(true, "117.2"); // 68 km away
        tap(main, R.id.blastBt);
        View persons = dialog(main, PersonnelSelectDialog.class);
        // The operator's ID card is read from row 1 before the click, so later assertions compare
        // against whatever that row holds.
        String operator = ((TextView) row(persons, R.id.recyclerView, 1).findViewById(R.id.identityCard)).getText().toString();
        clickRow(persons, R.id.recyclerView, 1);
        View projects = dialog(main, BlastProjectSelectDialog.class);
        // The list order is not assumed: if row 0 shows 117.2 the far project is row 0, otherwise
        // it is row 1, and 1 - far is the near one.
        int far = ((TextView) row(projects, R.id.recyclerView, 0).findViewById(R.id.other)).getText().toString().contains("117.2") ? 0 : 1;
        clickRow(projects, R.id.recyclerView, far);
        assertEquals("当前地点不在准爆区域内!", toast());
        // The refusal starts no activity; only the near project leads on to BlastActivity.
        assertNull(shadowOf(main).peekNextStartedActivity());
        clickRow(projects, R.id.recyclerView, 1 - far);

        BlastActivity blast = next(BlastActivity.class);
        answer(blast, "数据上报成功", "确定");
        assertTrue(blast.isFinishing());
        assertEquals("起爆状态:起爆完成", ((TextView) blast.findViewById(R.id.blastStatus)).getText().toString());
        // The authorisation sent to the blaster begins with the ID card from its eleventh
        // character on. The fix follows in degrees and minutes: 116.4° is 116° 24′ (11624.0000E)
        // and 39.9° is 39° 54′ (3954.0000N).
        assertTrue(blaster.get("authInfo").startsWith(operator.substring(10) + "\r\r1\r11624.0000E\r3954.0000N\r"));
        assertEquals("49", blaster.get("uploaded"));
        List<BlastRecorder> records = DataSupport.findAll(BlastRecorder.class, true);
        assertEquals(1, records.size());
        BlastRecorder record = records.get(0);
        assertEquals(6, record.getRegDetCount());
        assertEquals(10900, record.getSubDeviceList().get(0).getVoltageBeforeBlast()); // results read
        assertEquals(6, DataSupport.findAll(DetInfo.class, false).size());
        assertEquals(operator, record.getIdentityCard());
        assertTrue(record.isUploaded());
        assertEquals("验证成功", record.getUploadVerify());
        // The DL replacement received exactly one upload, carrying the operator's ID card and six
        // comma-separated UIDs.
        assertEquals(1, host.dl.records.size());
        JsonObject upload = host.dl.records.get(0);
        assertEquals(operator, upload.get("bprysfz").getAsString());
        assertEquals(6, upload.get("uid").getAsString().split(",").length);
    }

    @Test
    public void hxgcTaskBlastWithCodeListAndPhoto() throws Exception {
        // Logs in and downloads through the HXGC server replacement, blocking on the TestObserver
        // until it terminates, so the blast starts with the downloaded data.
        TestObserver<?> login = ServerUtils.loginAndDownload("zhangsan", "123456").test();
        await(login::isTerminated);
        login.assertNoErrors();
        ConfigUtils.setLoginName("zhangsan");
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setChinaBlastConnectStatus(true);
        ConfigUtils.setDetInnerConvert(false);
        ChinaBlastOutside codes = new ChinaBlastOutside();
        codes.setLoginName("zhangsan");
        codes.setBlastTaskId("task-1");
        codes.setBlastTaskName("一号采场");
        codes.setCreateTime("2024-05-01 09:00:00");
        codes.setModifyTime("2024-05-01 09:00:00");
        // The code list carries the six OUTSIDES, which are later checked as the six datas in the
        // HXGC upload.
        codes.getOutsideList().addAll(Arrays.asList(OUTSIDES));
        assertTrue(codes.save());
        DeviceVersionLatest.saveDeviceVersionLatest("AE02_V2.10_210801", "支持双节点组网"); // 起爆器固件是V2.3

        MainActivity main = mainScreen();
        tap(main, R.id.blastBt);
        // In HXGC mode the blast button goes through the project list and then the outer-code
        // list; each dialog takes its first row.
        clickRow(dialog(main, HXGC_BlastProjectSelectDialog.class), R.id.swipe_target, 0);
        clickRow(dialog(main, ChinaBlastOutsideSelectDialog.class), R.id.swipe_target, 0);
        View password = dialog(main, HXGC_BlastLoginDialog.class);
        // The password dialog is tried empty, then with a wrong password, before the one used at
        // login is accepted.
        password.findViewById(R.id.ok).performClick();
        assertEquals("密码不能为空!", toast());
        ((TextView) password.findViewById(R.id.password)).setText("12345");
        password.findViewById(R.id.ok).performClick();
        assertEquals("密码错误!", toast());
        ((TextView) password.findViewById(R.id.password)).setText("123456");
        // The pause keeps the third click on ok from counting as a double click.
        later();
        password.findViewById(R.id.ok).performClick();
        answer(main, "拍摄爆破员头像", "确定");
        // Camera.answer supplies the operator photo, which later shows up as a non-empty
        // blastUserImage in the record.
        assertTrue(Camera.answer(main));

        BlastActivity blast = next(BlastActivity.class);
        // The blaster's firmware is older than the latest version saved above, so a new-version
        // notice comes before the upload.
        answer(blast, "发现新版本", "知道了");
        answer(blast, "数据上报成功", "确定");
        // In HXGC mode the task id, not the empty project field, goes second in the authorisation.
        assertTrue(blaster.get("authInfo").startsWith("12345678\rtask-1\r1\r"));
        BlastRecorder record = DataSupport.findAll(BlastRecorder.class, true).get(0);
        assertEquals("DK10000112345678", record.getDkeyId());
        assertEquals("task-1", record.getBlastTaskId());
        assertTrue(record.getBlastUserImage().length > 0);
        assertTrue(record.isUploadedHXGC());
        assertNull(ChinaBlastOutside.getChinaBlastOutside(codes.getId())); // the list is used up
        assertEquals(1, host.hxgc.records.size());
        assertEquals("task-1", host.hxgc.records.get(0).get("task_id").getAsString());
        // The HXGC upload names the task and carries one data entry per outer code, six in all.
        assertEquals(6, host.hxgc.records.get(0).getAsJsonArray("datas").size());
    }

    @Test
    public void hxgcSimpleBlastWithoutItsCodeListThenUploadRetried() throws Exception {
        // Logs in through the simple HXGC flow, then sets the status flags directly so
        // BlastActivity can be opened without project or list selection.
        TestObserver<?> login = ServerUtils.loginBlastChinaSimpleAndDownload("lisi", "654321").test();
        await(login::isTerminated);
        login.assertNoErrors();
        ConfigUtils.setLoginName("lisi");
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setNeedProjectStatus(false);
        ConfigUtils.setHXGCUserAuthId("lisi");
        ConfigUtils.setLocationBlast(LocationUtil.getInstance().getLocation());
        ConfigUtils.setChinaBlastOutsideId(999); // the list an earlier blast used up
        BlastActivity blast = open(BlastActivity.class);
        // An id whose code list no longer exists makes BlastActivity ask for a new list and close.
        answer(blast, "需要重新选择管码数据！", "确定");
        assertTrue(blast.isFinishing());

        // A list saved with only a task name and no outer codes is enough for the simple blast to
        // go ahead.
        ChinaBlastOutside codes = new ChinaBlastOutside();
        codes.setLoginName("lisi");
        codes.setBlastTaskName("二号采场");
        assertTrue(codes.save());
        ConfigUtils.setChinaBlastOutsideId(codes.getId());
        host.stop(); // the HXGC server out of reach: the user can retry once it is back
        BlastActivity again = open(BlastActivity.class);
        // The host is restarted only after the failure alert is showing, so the first attempt
        // surely fails and the retry reaches the new host.
        await(() -> shown(again, ZHDialog.class, "连接失败") != null);
        // The new host is assigned to the field so tearDown stops it and its records are checked
        // below.
        host = HttpHost.start();
        answer(again, "连接失败", "重试");
        answer(again, "数据上报成功", "确定");
        assertTrue(DataSupport.findAll(BlastRecorder.class, false).get(0).isUploadedHXGC());
        assertEquals(1, host.hxgc.records.size());
    }

    @Test
    public void cancelWhileTheBlasterWaits() {
        BlastActivity blast = blastScreen(project(true, "116.4"));
        View cancel = blast.findViewById(R.id.cancel);
        // The cancel button becomes visible only once the blaster is waiting, so the click is made
        // only after that.
        await(() -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        answer(blast, "终止授权成功!", "确定");
        assertTrue(blast.isFinishing());
        assertTrue(blaster.commands.contains(0x23C));
        assertEquals("255", blaster.get("status"));
        // A cancelled blast saves no BlastRecorder.
        assertTrue(DataSupport.findAll(BlastRecorder.class, false).isEmpty());
    }

    @Test
    public void unauthorisedDetonatorsOnline() {
        // one the DL server blacklists, whose inner code the app cannot decode; one it reports as used,
        // which the app lets pass (AuthorizedData.getErrorLgsButUsed)
        blaster.dets.add(new String[]{"87004209A21A0000", "7", "1", "40000", "1500", "0"});
        // The second detonator is the one reported as used; the alert counts only one unauthorised
        // detonator.
        blaster.dets.add(new String[]{"88004209A21A007E", "8", "1", "40000", "1750", "0"});
        BlastActivity blast = blastScreen(project(true, "116.4"));
        answer(blast, "有1发未授权雷管", "查看");
        assertFalse(blaster.commands.contains(0x228));
        assertTrue(DataSupport.findAll(BlastRecorder.class, false).isEmpty());

        DetUnAuthorizedListActivity list = next(DetUnAuthorizedListActivity.class);
        assertEquals("未授权雷管(在线授权)", list.getSupportActionBar().getTitle());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // the outer code the app cannot compute is looked up on the HXGC server
        await(() -> rows.getChildCount() == 1
                && ((TextView) rows.getChildAt(0).findViewById(R.id.outside)).getText().toString().endsWith("00107"));
        assertEquals("共:1发", list.getSupportActionBar().getSubtitle()); // not the used one
        View row = rows.getChildAt(0);
        assertEquals("管码：5340501A00107", ((TextView) row.findViewById(R.id.outside)).getText().toString());
        assertEquals("UID码：87004209A21A0000", ((TextView) row.findViewById(R.id.uid)).getText().toString());
        assertEquals("雷管在黑名单中", ((TextView) row.findViewById(R.id.other)).getText().toString());
    }

    @Test
    public void offlineProjectRefusesAnExpiredDetonator() {
        // Offline project: no longitude, and its list of outer codes is filled in the next step.
        Project project = project(false, null);
        project.getFbhList().addAll(Arrays.asList(OUTSIDES));
        // Downloads offline authorisation for the project's codes and the blaster's id and waits
        // for it to finish.
        TestObserver<Integer> download = ServerApiDL.detAuthorizedOffline(project, "F53C2123456").test();
        await(download::isTerminated);
        download.assertNoErrors();
        // The project is reloaded from the database so it carries the authorisation JSON the
        // download stored.
        project = Project.getProject(project.getId());
        AuthorizedData data = project.getAuthorizedData();
        assertEquals(6, data.getLgs().getLg().size());
        // The third entry is given a past expiry; it belongs to OUTSIDES[2], 5340501A00103, which
        // is the code the unauthorised list shows later.
        data.getLgs().getLg().get(2).setYxq("2020-01-01 00:00:00");
        // The edited data is serialised back into the JSON field and saved, because the blast
        // reads authorisation from there.
        project.setAuthorizedJson(GsonUtils.toJson(data));
        assertTrue(project.save());

        project(true, "116.4"); // listed after the offline project (no time)

        Personnel.savePersonnel("张三", "110101199001011234");
        MainActivity main = mainScreen();
        tap(main, R.id.blastBt); // the place and time pass the downloaded areas
        // one row view bound in turn to the online, the offline and the online project, as scrolling reuses it
        RecyclerView projects = dialog(main, BlastProjectSelectDialog.class).findViewById(R.id.recyclerView);
        // A single holder is bound to position 1, then 0, then 1. It checks that time and detCount
        // are shown for the offline row after an online binding, and that other is shown again
        // when the holder goes back to an online row.
        RecyclerView.ViewHolder reused = projects.getAdapter().createViewHolder(projects, 0);
        projects.getAdapter().bindViewHolder(reused, 1);
        projects.getAdapter().bindViewHolder(reused, 0);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.detCount).getVisibility());
        projects.getAdapter().bindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.other).getVisibility());
        // Row 0 is the offline project, whose expired detonator causes the refusal below.
        clickRow(dialog(main, BlastProjectSelectDialog.class), R.id.recyclerView, 0);
        BlastActivity blast = next(BlastActivity.class);
        answer(blast, "有1发未授权雷管", "查看");
        DetUnAuthorizedListActivity list = next(DetUnAuthorizedListActivity.class);
        assertEquals("未授权雷管(离线授权)", list.getSupportActionBar().getTitle());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        await(() -> rows.getChildCount() == 1);
        assertEquals("管码：5340501A00103", ((TextView) rows.getChildAt(0).findViewById(R.id.outside)).getText().toString());
        // The reason text is the expiry message followed by the edited expiry time.
        assertEquals("不在有效期内2020-01-01 00:00:00", ((TextView) rows.getChildAt(0).findViewById(R.id.other)).getText().toString());
    }
}
