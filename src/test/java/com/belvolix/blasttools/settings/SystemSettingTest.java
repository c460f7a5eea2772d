/*
 * Checks the settings grid: the company code prompt that the project list raises, how the code is
 * entered and validated in settings, the code-entry mode choice, and how the grid's entries change
 * with the platform statuses in ConfigUtils. Each test starts from Ui.fresh and reads results from
 * ConfigUtils, from toasts, and from alert text read through the content helper.
 */
package com.belvolix.blasttools.settings;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.ProjectListActivity;
import com.belvolix.blasttools.activity.SystemSettingActivity;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/** J9 company code and J13 管码设置 on the settings grid, whose entries follow the platform mode. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {
    @Before
    public void setUp() throws Exception {
        Ui.fresh();
    }

    private static String content(Dialog alert) {
        return ((TextView) alert.findViewById(R.id.zh_content)).getText().toString();
    }


    @Test
    public void companyCodeAskedByProjectListAndSetInSettings() {
        // With no company code saved, the project list opens by asking for one, and its right
        // button leads to settings.
        ProjectListActivity projects = Ui.open(ProjectListActivity.class);
        Dialog ask = Ui.dialog();
        assertEquals("请输入单位代码!", content(ask));
        Ui.click(ask.findViewById(R.id.zh_right));
        SystemSettingActivity settings = Ui.next(SystemSettingActivity.class);

        Ui.clickGrid(settings, "单位代码");
        Dialog alert = Ui.dialog();
        // The alert shows 未设置 while no code is stored, and its right button opens the input.
        assertEquals("未设置", content(alert));
        Ui.click(alert.findViewById(R.id.zh_right));
        Dialog input = Ui.dialog();
        // Twelve digits are refused with a toast: the dialog stays open and the stored code stays
        // empty. Thirteen digits are then accepted and shown on the next visit.
        Ui.type(input, R.id.input_1, "370100420000");
        Ui.click(input.findViewById(R.id.ok));
        assertEquals("请输入13位代码代码", Ui.toast());
        assertTrue(input.isShowing());
        assertEquals("", ConfigUtils.getCompanyCode());

        Ui.type(input, R.id.input_1, "3701004200003");
        Ui.click(input.findViewById(R.id.ok));
        assertFalse(input.isShowing());
        assertEquals("3701004200003", ConfigUtils.getCompanyCode());
        Ui.clickGrid(settings, "单位代码");
        assertEquals("3701004200003", content(Ui.dialog()));
    }

    @Test
    public void declinedCompanyCodeClosesProjectList() {
        ProjectListActivity projects = Ui.open(ProjectListActivity.class);
        // Declining the prompt with the left button closes the project list.
        Ui.click(Ui.dialog().findViewById(R.id.zh_left));
        assertTrue(projects.isFinishing());
    }

    @Test
    public void codeSettingInSimpleMode() {
        // Simple mode means hxgc on, no projects and ChinaBlast on; the grid then offers four
        // entries.
        ConfigUtils.setHXGCConnectStatus(true);
        ConfigUtils.setNeedProjectStatus(false);
        ConfigUtils.setChinaBlastConnectStatus(true);
        SystemSettingActivity settings = Ui.open(SystemSettingActivity.class);
        assertEquals(Arrays.asList("接入平台", "管码设置", "短信通知", "设备参数"), Ui.grid(settings));

        Ui.clickGrid(settings, "管码设置");
        Dialog select = Ui.dialog();
        RadioGroup group = select.findViewById(R.id.radiogroup);
        // The default is automatic recognition, and choosing manual entry makes getDetInnerConvert
        // return false.
        assertEquals("自动识别管码", ((RadioButton) select.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        ((RadioButton) Ui.text(group, "手动录入管码")).setChecked(true);
        Ui.click(select.findViewById(R.id.ok));
        assertFalse(ConfigUtils.getDetInnerConvert());
        assertEquals("保存成功!", Ui.toast());
        assertFalse(select.isShowing());
    }

    @Test
    public void gridFollowsPlatformMode() {
        // The default grid has five entries; turning hxgc on alone leaves two, and adding
        // ChinaBlast also adds the code setting entry.
        assertEquals(Arrays.asList("单位代码", "爆破员", "接入平台", "起爆器", "设备参数"),
                Ui.grid(Ui.open(SystemSettingActivity.class)));
        ConfigUtils.setHXGCConnectStatus(true);
        assertEquals(Arrays.asList("接入平台", "设备参数"),
                Ui.grid(Ui.open(SystemSettingActivity.class)));
        ConfigUtils.setChinaBlastConnectStatus(true);
        assertEquals(Arrays.asList("接入平台", "管码设置", "设备参数"),
                Ui.grid(Ui.open(SystemSettingActivity.class)));
    }
}
