/*
 * Tests ProjectOutsideEditActivity, where detonator codes of an offline project are entered, by
 * scanning single and box codes, typing a start code with count and box size, and importing the
 * blaster's detonators over BLE. setUp saves a project bound to one blaster, opens it from the
 * project list through "录入管码" and keeps the started edit screen. Every check rereads the project
 * from the database through codes(), so it tests what was stored rather than what is shown.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.device.BlasterStandIn;
import host.device.BleStandIn;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J17: outer codes of an offline project, scanned, typed as a range and imported from the blaster. */
@RunWith(RobolectricTestRunner.class)
public class ProjectOutsideEditTest {
    /**
     * Saved in setUp; its id lets codes() reload the stored code list after each change.
     */
    private Project project;
    private ProjectOutsideEditActivity edit;

    @Before
    public void setUp() {
        ConfigUtils.setCompanyCode("5301001000001");
        project = new Project();
        project.setGcmc("一号采场爆破");
        project.setBlasterNameList(Arrays.asList("1号起爆器"));
        project.setBlasterIdList(Arrays.asList("F53C2123456"));
        project.save();
        ProjectListActivity list = open(ProjectListActivity.class, ProjectListActivity::actionStart);
        click(laidOut(list.findViewById(R.id.recyclerView)).getChildAt(0));
        click(list, "录入管码");
        // The edit screen is the activity started by the list's "录入管码" item.
        edit = next(ProjectOutsideEditActivity.class);
    }

    @After
    public void tearDown() {
        // Drops the BLE link a test may have made and lets pending callbacks run before the next
        // test.
        BleUtils.disconnectAllDevice();
        idle(600);
    }

    /** The camera's part: the scanner started for a result answers with the code text. */
    private void scan(String code) {
        // The scanner is started through IntentIntegrator, so the test checks that request and
        // replies as the scanner would, with the text under SCAN_RESULT.
        idle(600);
        shadowOf(edit).clickMenuItem(R.id.scan);
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(600);
    }

    private java.util.List<String> codes() {
        return Project.getProject(project.getId()).getFbhList();
    }

    @Test
    public void codesScannedAndTypedAsRange() {
        // Editing is refused while the project has no codes.
        shadowOf(edit).clickMenuItem(R.id.edit);
        assertEquals("没有数据，无法编辑", ShadowToast.getTextOfLatestToast());

        scan("5340501801001");
        assertEquals(Arrays.asList("5340501801001"), codes());
        assertEquals("已录入1发", edit.getSupportActionBar().getSubtitle());
        // Scanning the same code again is refused and the count stays at one.
        scan("5340501801001");
        assertEquals("重复的管壳码:5340501801001", ShadowToast.getTextOfLatestToast());
        // A code whose factory part differs from the stored codes is refused.
        scan("3630415Z00700");
        assertEquals("工厂代码不一致:3630415Z00700", ShadowToast.getTextOfLatestToast());
        // A 19-character box code has a final check digit; the toast shows the 18 characters
        // before it and ten detonators are added.
        scan("J531X020240501Z0070"); // 盒条码 + 1位校验，盒内10发
        assertEquals("盒条码:J531X020240501Z007", ShadowToast.getTextOfLatestToast());
        // 1 scanned code plus 10 from the box gives 11.
        assertEquals(11, codes().size());
        assertTrue(codes().contains("5340501Z00709"));

        // 扫码界面的"手动输入"：起始管码 + 数量 + 装盒规格
        idle(600);
        shadowOf(edit).clickMenuItem(R.id.scan);
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        // The scanner is built from the very intent the edit screen sent, so its "手动输入" button
        // returns a real result.
        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, started.intent).setup().get();
        click(scanner.findViewById(R.id.btn_input));
        assertTrue(scanner.isFinishing());
        // The scanner's own result code and intent are handed back to the edit screen, which then
        // opens the range dialog.
        shadowOf(edit).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle(600);
        click(id(R.id.ok));
        // OK with no start code is refused before any count is read.
        assertEquals("请输入管壳码", ShadowToast.getTextOfLatestToast());
        ((EditText) id(R.id.code)).setText("5340501801002");
        ((EditText) id(R.id.count)).setText("2");
        ((EditText) id(R.id.inBoxCount)).setText("10");
        click(id(R.id.ok));
        // Start 5340501801002 with count 2 adds 002 and 003 to the 11 codes, giving 13; the adding
        // runs off the main thread, hence the wait.
        await(() -> codes().size() == 13);
        idle(600);
        assertEquals("已录入13发", edit.getSupportActionBar().getSubtitle());
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.recyclerView)).getItemDecorationCount()); // 一条分割线
        assertTrue(codes().contains("5340501801003"));
    }

    @Test
    public void codesImportedFromBlasterThenDeleted() {
        // BLE scanning on the device needs location permission, so it is granted before the
        // import.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        shadowOf(edit).clickMenuItem(R.id.importData);
        await(() -> "数据导入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, codes().size());
        assertTrue(codes().contains("5340501A00106"));
        // Every detonator the blaster holds is imported, six in all.
        assertEquals(blaster.dets.size(), codes().size());

        idle(600);
        shadowOf(edit).clickMenuItem(R.id.edit);
        idle(600);
        // Edit mode, select all, then OK deletes every code, which is done off the main thread,
        // hence the wait.
        shadowOf(edit).clickMenuItem(R.id.all);
        idle(600);
        shadowOf(edit).clickMenuItem(R.id.ok);
        await(() -> codes().isEmpty());
    }
}
