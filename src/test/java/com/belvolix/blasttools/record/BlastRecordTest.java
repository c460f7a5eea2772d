/*
 * Tests the blast record list screen, covering: filtering by upload state, deleting, the upload
 * menu items for the DL, ChinaBlast and HXGC servers, the detonator list with its code lookups,
 * the operator photo, and generating a record from an offline project. record() and dlRecord()
 * build records in memory, and these are saved before the list opens. Each test then drives them
 * through dialogs and checks the database and the requests the local servers collected. The
 * package-private helpers at the end find list rows and dialog text, and BlastRecordImportTest
 * imports them statically.
 */
package com.belvolix.blasttools.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.BlastRecorderActivity;
import com.belvolix.blasttools.activity.BlastRecorderDetInfoActivity;
import com.belvolix.blasttools.activity.BlastRecorderImportActivity;
import com.belvolix.blasttools.activity.hxgc.ImageActivity;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import io.reactivex.observers.TestObserver;
import host.server.ChinaBlastServer;
import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J27–J29: the blast record list, its upload items, the detonator list and the operator photo. */
@RunWith(RobolectricTestRunner.class)
public class BlastRecordTest {
    /**
     * A local HTTP host started for each test. Its dl and hxgc parts keep the records posted to
     * them, and the upload tests read those records.
     */
    private HttpHost host;

    @Before
    public void setUp() throws Exception {
        // blankj的SPUtils保留沙箱中第一个Application的设置：从默认值开始（丹灵模式）
        fresh();
        host = HttpHost.start();
    }

    @After
    public void tearDown() {
        Ui.close();
        host.stop();
    }

    @Test
    public void browseFilterDeleteAndPhoto() {
        record("2024-05-01 10:00:00", true).save();
        record("2024-05-02 10:00:00", false).save();
        BlastRecorder hxgc = record("2024-05-03 10:00:00", false);
        hxgc.setDkeyId("DK10000112345678");
        hxgc.setLoginName("zhangsan");
        hxgc.setBlastUserImage(jpeg());
        hxgc.save();

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        // Two of the three records are listed. The one with a dkey id and login name stays out of
        // this mode's list, as shown by the list being empty after the delete below.
        assertEquals(2, rows(list).getAdapter().getItemCount());
        click(list.findViewById(R.id.reported));
        assertEquals(1, rows(list).getAdapter().getItemCount());
        click(list.findViewById(R.id.un_reported));
        // Back on the un-reported tab, the row shown is the record from 2024-05-02.
        assertTrue(text(row(list, 0), R.id.timeAndStatus).contains("2024-05-02 10:00:00 未上报"));

        click(row(list, 0));
        clickInDialog("删除数据");
        clickInDialog("确认");
        assertEquals(0, rows(list).getAdapter().getItemCount());
        // Only the listed record was deleted; the other two are still in the database.
        assertEquals(2, DataSupport.findAll(BlastRecorder.class, false).size());

        // HXGC：只列出当前登录用户的记录，点头像看大图
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setLoginName("zhangsan");
        list = open(BlastRecorderActivity.class);
        // Only the record saved with this login name is listed.
        assertEquals(1, rows(list).getAdapter().getItemCount());
        click(row(list, 0).findViewById(R.id.blastUserImage));
        // The photo click starts ImageActivity through the application, and the test opens it with
        // that intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity image = open(ImageActivity.class, intent);
        Bitmap bitmap = ((BitmapDrawable) ((android.widget.ImageView) image.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Width 48 is the width of the bitmap that jpeg() encoded, so the viewer shows the stored
        // photo at its encoded size.
        assertEquals(48, bitmap.getWidth());
    }

    @Test
    public void uploadToDlAndChinaBlastThenStatus() throws Exception {
        // A local ChinaBlast server. The app is pointed at it by IP and port, and it is stopped in
        // finally even when an assertion fails.
        ChinaBlastServer chinaBlast = ChinaBlastServer.start();
        try {
            ConfigUtils.setChinaBlastConnectStatus(true);
            ConfigUtils.setChinaBlastIp("127.0.0.1");
            ConfigUtils.setChinaBlastPort(chinaBlast.port());
            final BlastRecorder recorder = dlRecord("5340501801001", "5340501801002");
            recorder.save();

            BlastRecorderActivity list = open(BlastRecorderActivity.class);
            click(row(list, 0));
            clickInDialog("上报对接平台(所有)");
            // The test waits on the ChinaBlast flag, then expects the DL upload to be done as
            // well.
            await(() -> BlastRecorder.getBlastRecorder(recorder.getId()).isUploadedChinaBlast());
            BlastRecorder back = BlastRecorder.getBlastRecorder(recorder.getId());
            assertTrue(back.isUploaded());
            assertEquals("验证成功", back.getUploadVerify());
            // The uid field joins the detonator uids with commas; dlRecord gives them
            // 5324050100000001 and 5324050100000002.
            assertEquals("5324050100000001,5324050100000002", host.dl.records.get(0).get("uid").getAsString());
            // Fields 5 and 6 of the first ChinaBlast message are the two outer codes, in detonator
            // order.
            assertEquals(Arrays.asList("5340501801001", "5340501801002"), chinaBlast.blasts.get(0).subList(5, 7));
            assertTrue(text(row(list, 0), R.id.timeAndStatus).endsWith("已上报"));

            click(row(list, 0));
            clickInDialog("查看上报状态");
            // The status dialog names both platforms, and the ChinaBlast line also carries the
            // device number.
            assertEquals("京安丹灵平台：已上报\n中爆网平台：已上报 设备编号：53C21256", dialogText());
        } finally {
            chinaBlast.stop();
        }
    }

    @Test
    public void uploadRefusals() {
        ConfigUtils.setChinaBlastConnectStatus(true);
        BlastRecorder unregistered = dlRecord("5340501801001");
        unregistered.setBlasterId("F99C9999999");
        unregistered.save();
        // An empty outer code and a uid the lookup does not know. Its later time puts it at row 0,
        // above the 2024-05-04 record.
        BlastRecorder unknownCode = dlRecord("");
        unknownCode.getSubDeviceList().get(0).getDetInfos().get(0).setUid("5324059999999999");
        unknownCode.setBlastTime("2024-05-05 10:00:00");
        unknownCode.save();

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        click(row(list, 1));
        clickInDialog("只上报丹灵");
        // A blaster id that is not registered makes the DL upload fail with a toast and leaves the
        // uploaded flag unset.
        await(() -> "上报失败:起爆器未备案或未设置作业任务".equals(toast()));
        assertFalse(BlastRecorder.getBlastRecorder(unregistered.getId()).isUploaded());

        click(row(list, 0));
        clickInDialog("只上报中爆网");
        await(() -> "有未知的管壳码，无法上报中爆网".equals(dialogText()));
        assertFalse(BlastRecorder.getBlastRecorder(unknownCode.getId()).isUploadedChinaBlast());
    }

    @Test
    public void uploadToHxgcTwice() throws Exception {
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setChinaBlastConnectStatus(true);
        ConfigUtils.setLoginName("zhangsan");
        TestObserver<?> login = ServerUtils.loginAndDownload("zhangsan", "123456").test();
        await(() -> login.isTerminated());
        final BlastRecorder recorder = dlRecord("");
        // This detonator carries an inner code, and the empty coordinates set below must not stop
        // the upload.
        recorder.getSubDeviceList().get(0).getDetInfos().get(0).setInner("81004209A21A004B");
        recorder.setDkeyId("DK10000112345678");
        recorder.setBlastTaskId("task-1");
        recorder.setLongitude(""); // 从没有坐标的记录文件导入
        recorder.setLatitude("");
        recorder.save();

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        click(row(list, 0));
        clickInDialog("上报数据");
        await(() -> BlastRecorder.getBlastRecorder(recorder.getId()).isUploadedHXGC());
        // The task id is sent as task_id, and datas holds one entry for the record's single
        // detonator.
        assertEquals("task-1", host.hxgc.records.get(0).get("task_id").getAsString());
        assertEquals(1, host.hxgc.records.get(0).getAsJsonArray("datas").size());
        assertTrue(text(row(list, 0), R.id.timeAndStatus).endsWith("已上报"));

        // 服务器已有这条记录时回答"数据已上报"，也算上报成功
        ShadowToast.reset();
        click(row(list, 0));
        clickInDialog("上报数据");
        await(() -> "数据上报成功".equals(toast()));
        // The host still holds one record, so the second upload added none.
        assertEquals(1, host.hxgc.records.size());
    }

    @Test
    public void detonatorsWithOuterCodesLookedUp() {
        BlastRecorder recorder = dlRecord("", "", "");
        List<DetInfo> dets = recorder.getSubDeviceList().get(0).getDetInfos();
        // Status 0x23 here, and 0x19 on the inner-code-only detonator, are the values whose texts
        // the table below expects. The third uid is one the lookup cannot resolve.
        dets.get(1).setStatus(0x23);
        dets.get(2).setUid("5324059999999999");
        // A fourth detonator with only an inner code, so its outer code must come from the
        // inner-code lookup.
        DetInfo fromInner = new DetInfo();
        fromInner.setHole("4-1");
        fromInner.setInner("81004209A21A004B");
        fromInner.setUid("");
        fromInner.setStatus(0x19);
        dets.add(fromInner);
        recorder.save();

        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        click(row(list, 0));
        clickInDialog("查看雷管信息");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detList = open(BlastRecorderDetInfoActivity.class, intent);
        // The rows are read only once the adapter exists, after the lookups have run.
        await(() -> rows(detList).getAdapter() != null);
        // Rows follow detonator order: two codes found by uid, one unknown, and one found from the
        // inner code.
        String[][] expected = {{"管码：5340501801001", "状态：正常"}, {"管码：5340501801002", "状态：未连接"},
                {"管码：未知", "状态：正常"}, {"管码：5340501A00101", "状态：通信异常"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(row(detList, i), R.id.outside));
            assertEquals(expected[i][1], text(row(detList, i), R.id.other));
        }
        // 查到的管码已经存入记录
        assertEquals("5340501801002", BlastRecorder.getBlastRecorder(recorder.getId())
                .getSubDeviceList().get(0).getDetInfos().get(1).getOutside());
    }

    @Test
    public void generateFromOfflineProjectForAdvancedAccount() {
        Personnel.savePersonnel("张三", "110101199001011234");
        Project project = new Project();
        project.setGcmc("一号采场爆破");
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode("5301001000001");
        project.getFbhList().addAll(Arrays.asList("5340501801001", "5340501801002"));
        project.saveThrows();
        // Downloads the offline authorisation for this blaster id, which the generated record then
        // carries as its blaster id.
        TestObserver<Integer> download = ServerApiDL.detAuthorizedOffline(project, "F53C2123456").test();
        await(() -> download.isTerminated());

        // 普通帐户直接进入从起爆器导入
        BlastRecorderActivity list = open(BlastRecorderActivity.class);
        // With the default user type, the add menu opens the import screen directly.
        menu(list, R.id.add);
        assertEquals(BlastRecorderImportActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // User type 1 brings up a choice dialog first, and its offline-project item leads to the
        // project list and an input form.
        ConfigUtils.setUserType(1);
        menu(list, R.id.add);
        clickInDialog("从爆破工程(离线)中生成");
        clickInDialog("确定");
        click(row(dialogView(), 0));
        View input = dialogView();
        ((TextView) input.findViewById(R.id.name)).setText("李四");
        ((TextView) input.findViewById(R.id.identityCard)).setText("11010119900101123");
        ((TextView) input.findViewById(R.id.longitude)).setText("116.4");
        ((TextView) input.findViewById(R.id.latitude)).setText("39.9");
        click(input.findViewById(R.id.blastTime));
        clickInDialog("确定");
        // The ID typed above has 17 digits, so this first OK is refused with the 18-digit message.
        click(input.findViewById(R.id.ok));
        assertEquals("二代身份证号为18位", toast());
        ((TextView) input.findViewById(R.id.identityCard)).setText("110101199001015678");
        ((TextView) input.findViewById(R.id.longitude)).setText(".");
        // Now the ID is valid, but a lone dot still fails the coordinate check.
        click(input.findViewById(R.id.ok));
        assertEquals("请输入正确的经纬度", toast());
        ((TextView) input.findViewById(R.id.longitude)).setText("116.4");
        click(input.findViewById(R.id.ok));
        assertEquals("爆破记录已经生成!", dialogText());
        clickInDialog("确认");

        assertEquals(1, rows(list).getAdapter().getItemCount());
        BlastRecorder made = DataSupport.findAll(BlastRecorder.class, false).get(0);
        made = BlastRecorder.getBlastRecorder(made.getId());
        // Type 2 marks a record generated from an offline project; imported records have type 1.
        assertEquals(2, made.getBlastType());
        assertEquals("110101199001015678", made.getIdentityCard());
        assertEquals("F53C2123456", made.getBlasterId());
        // Outer codes come from the project's code list, in order.
        assertEquals("5340501801002", made.getSubDeviceList().get(0).getDetInfos().get(1).getOutside());
    }

    /**
     * Builds an unsaved record with one sub-device and one detonator per outer code given.
     * Detonator n, counting from 1, gets hole n-1 and uid 532405010000000n, and an empty string
     * leaves the outer code to be looked up. Both register counts equal the number of codes.
     */
    private static BlastRecorder dlRecord(String... outsides) {
        BlastRecorder recorder = record("2024-05-04 10:00:00", false);
        recorder.setXmbh("XM2024001");
        recorder.setHtid("HT2024001");
        recorder.setCompanyCode("5301001000001");
        BlastRecorderSubDevice sub = new BlastRecorderSubDevice();
        for (int i = 0; i < outsides.length; i++) {
            DetInfo det = new DetInfo();
            det.setHole((i + 1) + "-1");
            det.setUid("532405010000000" + (i + 1));
            det.setInner("");
            det.setOutside(outsides[i]);
            sub.getDetInfos().add(det);
        }
        sub.setRegDetCount(outsides.length);
        recorder.setRegDetCount(outsides.length);
        recorder.getSubDeviceList().add(sub);
        return recorder;
    }

    /**
     * The base record used by every test: blaster F53C2123456 at 116.4, 39.9, with the given time
     * and uploaded flag.
     */
    private static BlastRecorder record(String time, boolean uploaded) {
        BlastRecorder recorder = new BlastRecorder();
        recorder.setBlastTime(time);
        recorder.setUploaded(uploaded);
        recorder.setBlasterId("F53C2123456");
        recorder.setLongitude("116.4");
        recorder.setLatitude("39.9");
        return recorder;
    }

    /**
     * A 48 x 64 JPEG; the image viewer test checks its width.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Runs idle(0) first, as the row helpers do, then returns the screen's list.
     */
    static RecyclerView rows(Activity activity) {
        idle(0);
        return activity.findViewById(R.id.recyclerView);
    }

    static View row(Activity activity, int i) {
        return row(activity.getWindow().getDecorView(), i);
    }

    /**
     * Looks for recyclerView and falls back to swipe_target when the given view has no
     * recyclerView.
     */
    static View row(View root, int i) {
        idle(0);
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        return Ui.row(rv != null ? rv : root.findViewById(R.id.swipe_target), i);
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /**
     * Returns an empty string when no dialog is showing or the dialog has no zh_content view. That
     * way, await conditions built on it stay false instead of throwing.
     */
    static String dialogText() {
        Dialog dialog = dialog();
        View content = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(R.id.zh_content);
        return content == null ? "" : ((TextView) content).getText().toString();
    }
}
