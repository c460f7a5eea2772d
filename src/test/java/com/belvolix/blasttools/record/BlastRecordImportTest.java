/*
 * Drives the record import screen end to end, against the BlasterStandIn attached through
 * BleStandIn and a local HTTP host started for each test. setUp edits the blaster's first record
 * file so that its blast point lies where the saved projects are. Each test opens the record list,
 * reaches the import screen from its add menu and follows the dialogs to the project choice, where
 * the outcome depends on the projects and settings saved beforehand. Results are read from the
 * blaster's command log and settings, from the list screen and from the saved BlastRecorder rows.
 */
package com.belvolix.blasttools.record;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BlastRecorderActivity;
import com.belvolix.blasttools.activity.BlastRecorderImportActivity;
import com.belvolix.blasttools.activity.DetUnAuthorizedListActivity;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.ChinaBlastOutside;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.FilePathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.server.HttpHost;
import io.reactivex.observers.TestObserver;

import static com.belvolix.blasttools.record.BlastRecordTest.*;
import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J30: a blast record imported from the blaster's record files, bound to a project and verified. */
@RunWith(RobolectricTestRunner.class)
public class BlastRecordImportTest {
    /**
     * The blaster's record files are GBK text. Decoding and re-encoding them with the same charset
     * keeps every other byte as it was.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private HttpHost host;
    /**
     * Holds the record files by name, the commands it received and its settings, all of which the
     * assertions read.
     */
    private BlasterStandIn blaster;

    @Before
    public void setUp() throws Exception {
        fresh();
        host = HttpHost.start();
        // Granted before any screen opens, so the import runs without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        blaster = BleStandIn.attach(new BlasterStandIn());
        // 起爆点放到准爆区中心（116.4, 39.9）
        String name = blaster.records.keySet().iterator().next();
        // 11624.0000E reads as 116 degrees 24 minutes, which is 116.4, the longitude project()
        // saves. Only the first record file is changed.
        blaster.records.put(name, new String(blaster.records.get(name), GBK).replace("11623.4000E", "11624.0000E").getBytes(GBK));
    }

    @After
    public void tearDown() {
        close();
        host.stop();
    }

    @Test
    public void importBindToOnlineProjectAndVerify() throws Exception {
        Personnel.savePersonnel("张三", "110101199001011234");
        project("一号采场", "F53C2123456", "2024-05-01 08:00:00");
        project("二号隧道", "F12C2123458", "2024-05-02 08:00:00");
        // 上次中断时已下载的150字节：从这里接着下载
        byte[] file = blaster.records.get("240501103000");
        File part = new File(FilePathUtils.getPathRoot(), "240501103000.txt");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(file, 0, 150);
        }

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        Activity screen = importScreen(list);
        // The row time comes from the file name 240501103000, read as yyMMddHHmmss.
        assertEquals("2024-05-01 10:30:00", text(row(screen, 0), R.id.time));
        toProjects(screen);
        // Six registered detonators, the same six that are checked on the saved record below.
        assertTrue(dialogText().startsWith("注册雷管:6"));
        clickInDialog("确定");

        // Row 0 is the project saved with F12C2123458, which does not match the blaster. Row 1 is
        // the project that the saved record ends up in.
        click(row(dialogView(), 0));
        assertEquals("起爆器编号不一致", toast());
        click(row(dialogView(), 1));
        await(() -> dialogText().endsWith("本条爆破记录已经导入成功!"));
        clickInDialog("结束");
        assertTrue(screen.isFinishing());

        // Only the bytes after the 150 on disk are read, with one 0x242 command per 100 bytes
        // rounded up. For example, an 850-byte file would need (700 + 99) / 100 = 7 commands.
        assertEquals((file.length - 150 + 99) / 100, Collections.frequency(blaster.commands, 0x242));
        // The blaster is told which file was imported: its file name and 1, joined by a carriage
        // return.
        assertEquals("240501103000\r1", blaster.get("recordDone"));
        // 列表转到"未上报"，显示导入的记录
        assertTrue(((android.widget.RadioButton) list.findViewById(R.id.un_reported)).isChecked());
        assertEquals(1, rows(list).getAdapter().getItemCount());
        // findAll loads without associations, and only the id is taken from it. getBlastRecorder
        // reloads the record so that its sub-devices can be checked.
        BlastRecorder recorder = BlastRecorder.getBlastRecorder(DataSupport.findAll(BlastRecorder.class, false).get(0).getId());
        // Type 1 marks a record imported from the blaster; the record generated from an offline
        // project in BlastRecordTest has type 2.
        assertEquals(1, recorder.getBlastType());
        assertEquals("一号采场", recorder.getProjectName());
        // The identity card comes from the personnel saved at the start of this test.
        assertEquals("110101199001011234", recorder.getIdentityCard());
        List<DetInfo> dets = recorder.getSubDeviceList().get(0).getDetInfos();
        assertEquals(6, dets.size());
        assertEquals("5340501A00106", dets.get(5).getOutside());
    }

    @Test
    public void offlineProjectRefusesUnauthorisedDetonators() throws Exception {
        Personnel.savePersonnel("张三", "110101199001011234");
        Project project = new Project();
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode("5301001000001");
        // Four authorised codes against the six detonators in the record file leave two
        // unauthorised, the count the refusal dialog shows.
        project.getFbhList().addAll(Arrays.asList("5340501A00101", "5340501A00102", "5340501A00103", "5340501A00104"));
        project.saveThrows();
        // Downloads the offline authorisation for blaster F53C2123456, and the test waits until
        // that download ends.
        TestObserver<Integer> download = ServerApiDL.detAuthorizedOffline(project, "F53C2123456").test();
        await(() -> download.isTerminated());
        project("一号采场", "F53C2123456", "2024-05-01 08:00:00"); // listed after the offline project

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        Activity screen = importScreen(list);
        toProjects(screen);
        clickInDialog("确定");
        // one row view bound in turn to the online, the offline and the online project, as scrolling reuses it
        RecyclerView rows = dialogView().findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder reused = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(reused, 1);
        rows.getAdapter().bindViewHolder(reused, 0);
        // Each bind must set the visibility of these views itself. Otherwise a holder last bound
        // to the other kind of project would keep the views that bind hid.
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.detCount).getVisibility());
        rows.getAdapter().bindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.other).getVisibility());
        // Row 0 is the offline project, so the authorisation check runs against its four codes.
        click(row(dialogView(), 0));
        await(() -> "无法导入爆破记录:有2发未授权雷管".equals(dialogText()));
        clickInDialog("查看");
        assertEquals(DetUnAuthorizedListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The refusal leaves no record saved.
        assertEquals(0, DataSupport.findAll(BlastRecorder.class, false).size());
    }

    @Test
    public void slaveBlasterRefused() {
        // This usage value makes the app treat the blaster as a slave. The refusal comes before
        // any file list, so importScreen is not used here.
        blaster.set("usage", "2\r1\r0");
        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        Activity screen = open(BlastRecorderImportActivity.class, importIntent(list));
        await(() -> "从机不能导入爆破记录!".equals(dialogText()));
        clickInDialog("确定");
        assertTrue(screen.isFinishing());
    }

    /** HXGC simple mode: code list, app password, operator photo; the record carries the user and the photo. */
    @Test
    public void hxgcImportWithOperatorPhoto() throws Exception {
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setNeedProjectStatus(false);
        ConfigUtils.setChinaBlastConnectStatus(true);
        ConfigUtils.setLoginName("lisi");
        TestObserver<?> login = ServerUtils.loginBlastChinaSimpleAndDownload("lisi", "654321").test();
        await(() -> login.isTerminated());
        // The code list for the logged-in user. Its task name is the project name that the saved
        // record ends up with.
        ChinaBlastOutside codes = new ChinaBlastOutside();
        codes.setLoginName("lisi");
        codes.setBlastTaskId("");
        codes.setBlastTaskName("二号隧道");
        codes.save();
        // A fix at 116.4, 39.9, the same point the record file was moved to in setUp.
        Location fix = new Location("gps");
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        fix.setTime(System.currentTimeMillis());
        ConfigUtils.setLocationLatest(fix);
        // FileProvider keeps the roots it parsed first in a static cache; each test here has other folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        Activity screen = importScreen(list);
        toProjects(screen);
        clickInDialog("确定");
        click(row(dialogView(), 0));
        ((TextView) dialogView().findViewById(R.id.password)).setText("654321");
        // The password typed above is the one used at login.
        click(dialogView().findViewById(R.id.ok));
        assertEquals("验证通过", text(dialogView(), R.id.zh_title));
        clickInDialog("确定");
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is not run. The JPEG is written as BlastUser.jpg in the external cache before
        // the result is delivered, so the screen finds a photo there.
        try (FileOutputStream out = new FileOutputStream(new File(screen.getExternalCacheDir(), "BlastUser.jpg"))) {
            Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // RESULT_OK comes with no data intent, so the photo is taken from the file written above.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> dialogText().endsWith("本条爆破记录已经导入成功!"));
        clickInDialog("结束");

        assertEquals(1, rows(list).getAdapter().getItemCount());
        BlastRecorder recorder = DataSupport.findAll(BlastRecorder.class, false).get(0);
        // In this mode the dkey id field holds the login name.
        assertEquals("lisi", recorder.getDkeyId());
        assertEquals("二号隧道", recorder.getProjectName());
        // The photo written above is stored with the record.
        assertTrue(recorder.getBlastUserImage().length > 0);
    }

    private static Intent importIntent(Activity list) {
        // Triggers the add menu item and returns the intent it started. Robolectric records that
        // start but does not open the activity, so callers open it themselves.
        menu(list, R.id.add);
        return shadowOf(list).getNextStartedActivity();
    }

    /** The import screen opened from the record list, its file list read from the blaster. */
    private static Activity importScreen(Activity list) {
        Activity screen = open(BlastRecorderImportActivity.class, importIntent(list));
        // The file-choice prompt appears once the file list has been read from the blaster, and it
        // is dismissed before any row is clicked.
        await(() -> "请选择对应的爆破记录文件!".equals(dialogText()));
        clickInDialog("确定");
        return screen;
    }

    /** Imports the first file; waits for the question that leads to the project choice. */
    private static void toProjects(Activity screen) {
        click(row(screen, 0));
        clickInDialog("导入");
        await(() -> dialogText().endsWith("请选择对应的工程"));
    }

    /**
     * Saves an online project centred on 116.4, 39.9 with radius 500 and a single allowed blaster
     * id. The project number, contract id and company code are the same for every project.
     */
    private static void project(String name, String blasterId, String time) {
        Project project = new Project();
        project.setGcmc(name);
        project.setOnline(true);
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode("5301001000001");
        project.setLongitude("116.4");
        project.setLatitude("39.9");
        project.setRadius(500);
        project.setBlasterIdList(Arrays.asList(blasterId));
        project.setTime(time);
        project.saveThrows();
    }
}
