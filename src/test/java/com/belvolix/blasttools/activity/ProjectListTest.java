/*
 * Drives ProjectListActivity and its project dialog through Robolectric against HttpHost to
 * create, edit, search, delete, download and import projects, checking each outcome in toasts,
 * list rows and the LitePal store. setUp starts the host, sets the company code and saves one
 * Device before opening the list, so every test starts with a blaster to bind and a company code
 * to copy. The tests go through the UI in the order a user would: open the dialog from the menu,
 * fill fields, press OK, answer any confirm dialog, then read the stored Project and the
 * RecyclerView rows.
 */
package com.belvolix.blasttools.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.protocol.CipherUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J16: DL projects in ProjectListActivity and ProjectInfoInputDialog, against the DL server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    /**
     * Started fresh for each test and stopped in tearDown; it answers the file-serial downloads in
     * offlineProjectDownloadedByFileSerial.
     */
    private HttpHost host;
    private ProjectListActivity list;

    @Before
    public void setUp() throws Exception {
        host = HttpHost.start();
        // This company code comes back on the saved project, asserted in
        // offlineProjectCreatedEditedSearchedDeleted.
        ConfigUtils.setCompanyCode("5301001000001");
        Device blaster = new Device();
        blaster.setDeviceName("1号起爆器");
        blaster.setDeviceId("F53C2123456");
        // The saved device fills the blaster spinner, and a download maps its id back to this
        // name, which gives "[1号起爆器]".
        blaster.save();
        list = open(ProjectListActivity.class, ProjectListActivity::actionStart);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Lays the list out first, because getChildAt sees only rows that have been laid out, and
     * rowText and the row clicks depend on it.
     */
    private RecyclerView rows() {
        return laidOut(list.findViewById(R.id.recyclerView));
    }

    /**
     * Reads one TextView inside a visible row, such as the project name cell R.id.gcmc of row 0.
     */
    private String rowText(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void offlineProjectCreatedEditedSearchedDeleted() {
        shadowOf(list).clickMenuItem(R.id.add);
        // Lets the dialog opened from the menu appear before its fields are looked up by id.
        idle(600);
        click(id(R.id.offline));
        ((EditText) id(R.id.gcmc)).setText("一号采场爆破");
        ((EditText) id(R.id.xmbh)).setText("XM2024001");
        ((EditText) id(R.id.htid)).setText("HT2024001");
        click(id(R.id.ok));
        // With the offline box ticked and no blaster chosen, OK is refused before anything is
        // saved.
        assertEquals("离线方式必需绑定起爆器", ShadowToast.getTextOfLatestToast());

        ((Spinner) id(R.id.blasterName)).setSelection(1);
        idle(600);
        assertEquals("F53C2123456", ((TextView) id(R.id.blasterId)).getText().toString());
        click(id(R.id.ok));
        // The project is stored only after this contract-number confirmation is accepted.
        click(list, "确定"); // 请确认合同编号是否正确：HT2024001
        // The true argument loads the project's associated lists, so blaster ids and codes can be
        // read from it.
        Project project = DataSupport.findAll(Project.class, true).get(0);
        assertFalse(project.isOnline());
        assertEquals("F53C2123456", project.getBlasterIdList().get(0));
        assertEquals("5301001000001", project.getCompanyCode());
        assertEquals("工程名称：一号采场爆破", rowText(0, R.id.gcmc));

        click(rows().getChildAt(0));
        click(list, "编辑工程");
        ((EditText) id(R.id.gcmc)).setText("二号采场爆破");
        click(id(R.id.ok));
        click(list, "确定");
        assertEquals("工程名称：二号采场爆破", rowText(0, R.id.gcmc));

        ((Spinner) list.findViewById(R.id.searchType)).setSelection(3);
        ((EditText) list.findViewById(R.id.searchContent)).setText("2123456");
        idle(600);
        assertEquals(1, rows().getAdapter().getItemCount());
        ((EditText) list.findViewById(R.id.searchContent)).setText("999");
        idle(600);
        assertEquals(0, rows().getAdapter().getItemCount());
        ((EditText) list.findViewById(R.id.searchContent)).setText("");
        // Clearing the search brings the full list back, so row 0 exists again for the delete
        // below.
        idle(600);

        click(rows().getChildAt(0));
        click(list, "删除工程");
        click(list, "确认");
        assertEquals("已经删除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getAdapter().getItemCount());
        assertTrue(DataSupport.findAll(Project.class, true).isEmpty());
    }

    @Test
    public void onlineProjectAreaRefusedUnlessNumbers() {
        // The offline box is not ticked here, so the dialog saves an online project, which needs a
        // blast area.
        shadowOf(list).clickMenuItem(R.id.add);
        idle(600);
        ((EditText) id(R.id.gcmc)).setText("一号采场爆破");
        ((EditText) id(R.id.longitude)).setText(".");
        ((EditText) id(R.id.latitude)).setText("39.9");
        ((EditText) id(R.id.radius)).setText("500");
        // Only one field is wrong at a time: longitude ".", then latitude "-", then radius "1.5",
        // each giving its own toast.
        click(id(R.id.ok));
        assertEquals("请输入正确的经度", ShadowToast.getTextOfLatestToast());
        ((EditText) id(R.id.longitude)).setText("116.4");
        ((EditText) id(R.id.latitude)).setText("-");
        click(id(R.id.ok));
        assertEquals("请输入正确的纬度", ShadowToast.getTextOfLatestToast());
        ((EditText) id(R.id.latitude)).setText("39.9");
        ((EditText) id(R.id.radius)).setText("1.5");
        click(id(R.id.ok));
        assertEquals("请输入正确的半径", ShadowToast.getTextOfLatestToast());
        ((EditText) id(R.id.radius)).setText("500");
        click(id(R.id.ok));
        Project project = DataSupport.findAll(Project.class, true).get(0);
        assertTrue(project.isOnline());
        // The radius is stored as a whole number, so the "500" entered becomes 500.
        assertEquals(500, project.getRadius());
    }

    @Test
    public void offlineProjectDownloadedByFileSerial() {
        shadowOf(list).clickMenuItem(R.id.add);
        idle(600);
        click(id(R.id.offline));
        ((Spinner) id(R.id.offlineDetSrc)).setSelection(1);
        idle(600);
        ((EditText) id(R.id.fileSN)).setText("20240509999");
        click(id(R.id.ok));
        // The download runs off the main thread, hence the wait; for serial 20240509999 the host
        // answers return value 1.
        await(() -> "文件下载失败，返回值：1\n请检查文件序列号及单位代码是否正确"
                .equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) id(R.id.fileSN)).setText("20240501001");
        click(id(R.id.ok));
        await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        idle(600);
        Project project = DataSupport.findAll(Project.class, true).get(0);
        assertEquals("XM2024001", project.getXmbh());
        assertEquals(3, project.getFbhList().size());
        // Blaster names come from the device table by id, not from the server.
        assertEquals("[1号起爆器]", project.getBlasterNameList().toString());
        assertTrue(project.haveBlastArea());
        assertEquals("工程名称：一号采场爆破", rowText(0, R.id.gcmc));
        assertEquals("文件序列号：20240501001(密文下载)", rowText(0, R.id.other));
    }

    @Test
    public void offlineProjectImportedFromCipherFile() throws Exception {
        // A plain project as it would arrive in a file: one blaster id, one blast area and one
        // detonator code.
        String data = "{\"cwxx\":\"0\",\"sqrq\":\"2024-05-01 10:00:00\",\"sbbhs\":[{\"sbbh\":\"F53C2123456\"}],"
                + "\"zbqys\":{\"zbqy\":[{\"zbqymc\":\"一号采场\",\"zbqyjd\":\"116.4\",\"zbqywd\":\"39.9\",\"zbqybj\":\"500\"}]},"
                + "\"jbqys\":{\"jbqy\":[]},\"lgs\":{\"lg\":[{\"fbh\":\"5340501801001\",\"uid\":\"5324050100000001\","
                + "\"yxq\":\"\",\"gzm\":\"A1B2C3D4\",\"gzmcwxx\":\"0\"}]}}";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "授权.txt");
        // Encrypted with the file serial as key, so only the same serial typed into the dialog
        // decrypts it.
        Files.write(file.toPath(), CipherUtils.fileEncrypt(data, "20240501001").getBytes(StandardCharsets.UTF_8));

        shadowOf(list).clickMenuItem(R.id.add);
        idle(600);
        click(id(R.id.offline));
        ((Spinner) id(R.id.offlineDetSrc)).setSelection(2);
        idle(600);
        click(id(R.id.filePath)); // 文件管理器选择密文
        // Tapping the path field starts a content picker for a result instead of accepting typed
        // text.
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answering the picker with the file's URI puts the file path into the field.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(600);
        assertEquals(file.getPath(), ((EditText) id(R.id.filePath)).getText().toString());
        ((EditText) id(R.id.fileSN)).setText("99990501001");
        ((EditText) id(R.id.gcmc)).setText("一号采场爆破");
        click(id(R.id.ok));
        // A wrong serial fails decryption and stores nothing, so findAll below sees only the
        // second attempt.
        assertEquals("解密失败！请检查导入的文件及文件序列号是否正确！", ShadowToast.getTextOfLatestToast());

        ((EditText) id(R.id.fileSN)).setText("20240501001");
        click(id(R.id.ok));
        Project project = DataSupport.findAll(Project.class, true).get(0);
        assertEquals(Arrays.asList("5340501801001"), project.getFbhList());
        assertEquals(Arrays.asList("F53C2123456"), project.getBlasterIdList());
        assertEquals("文件序列号：20240501001(密文导入)", rowText(0, R.id.other));
    }
}
