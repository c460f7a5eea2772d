/*
 * Drives the hidden admin entry on the About screen, the DL test/production switch and the account
 * type setting through the Ui helpers, starting from Ui.fresh state in each test. The admin helper
 * performs the whole entry sequence, and the password it is given decides which grid entries the
 * admin screen shows. After each change, the tests read it back from ConfigUtils, the ServerApiDL
 * base URL, the About version label and the records screen's add menu.
 */
package com.belvolix.blasttools.settings;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.AboutMeActivity;
import com.belvolix.blasttools.activity.AdminActivity;
import com.belvolix.blasttools.activity.BlastRecorderActivity;
import com.belvolix.blasttools.activity.BlastRecorderImportActivity;
import com.belvolix.blasttools.activity.ModalSetActivity;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J35 hidden admin entry, J36 DL test/production switch, J39 account type. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    @Before
    public void setUp() throws Exception {
        Ui.fresh();
    }

    /** About → five taps on the logo → password → admin screen. */
    private static AdminActivity admin(String password) {
        // Five taps in quick succession open the password dialog; they are clicked with no delay
        // so that all five fall inside the screen's timing window.
        AboutMeActivity about = Ui.open(AboutMeActivity.class);
        for (int i = 0; i < 5; i++) {
            Ui.click(about.findViewById(R.id.logo));
        }
        Dialog input = Ui.dialog();
        Ui.type(input, R.id.input_1, password);
        Ui.click(input.findViewById(R.id.ok));
        // Ui.next asserts that the right password started AdminActivity and returns that screen.
        return Ui.next(AdminActivity.class);
    }


    private static String versionName(AboutMeActivity about) {
        return ((TextView) about.findViewById(R.id.versionName)).getText().toString();
    }

    @Test
    public void logoTapsAndPassword() throws Exception {
        AboutMeActivity about = Ui.open(AboutMeActivity.class);
        // Four taps, then a pause of more than two seconds, then one more tap: the fifth tap comes
        // too late to complete the run, so no dialog appears.
        for (int i = 0; i < 4; i++) {
            Ui.click(about.findViewById(R.id.logo));
        }
        Thread.sleep(2100); // the screen times the taps with System.currentTimeMillis()
        Ui.click(about.findViewById(R.id.logo));
        assertNull(Ui.dialog());

        // Together with the late tap just before them, these four taps make five in quick
        // succession, so the password dialog opens.
        for (int i = 0; i < 4; i++) {
            Ui.click(about.findViewById(R.id.logo));
        }
        Dialog input = Ui.dialog();
        Ui.type(input, R.id.input_1, "hxgc999");
        Ui.click(input.findViewById(R.id.ok));
        // A wrong password only shows a toast; the dialog stays open and no activity is started.
        assertEquals("密码错误!", Ui.toast());
        assertTrue(input.isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());

        // Different passwords unlock different entries: one password shows all four, another shows
        // only the blaster entry.
        assertEquals(Arrays.asList("丹灵模式", "蓝牙密钥", "起爆器", "帐户类型"), Ui.grid(admin("hxgcfff")));
        assertEquals(Arrays.asList("起爆器"), Ui.grid(admin("hxgc444")));
    }

    @Test
    public void dlTestModeSwitch() {
        // This password shows only the DL mode entry.
        AdminActivity admin = admin("hxgc111");
        assertEquals(Arrays.asList("丹灵模式"), Ui.grid(admin));
        Ui.clickGrid(admin, "丹灵模式");
        ModalSetActivity modal = Ui.next(ModalSetActivity.class);
        // Production is checked by default, and choosing test updates the description straight
        // away, before ok is pressed.
        assertTrue(((RadioButton) modal.findViewById(R.id.product_radioButton)).isChecked());
        ((RadioButton) modal.findViewById(R.id.test_radioButton)).setChecked(true);
        assertTrue(((TextView) modal.findViewById(R.id.describe)).getText().toString().startsWith("测试模式"));
        Ui.click(modal.findViewById(R.id.ok));
        assertTrue(modal.isFinishing());
        // Pressing ok finishes the screen and changes three things together: the stored flag, the
        // DL base URL and the About version label.
        assertTrue(ConfigUtils.getTestModel());
        assertEquals("http://test.mbdzlg.com", ServerApiDL.getBaseUrl());
        assertEquals("测试版", versionName(Ui.open(AboutMeActivity.class)));

        // The screen is opened directly the second time to switch back to production.
        modal = Ui.open(ModalSetActivity.class);
        ((RadioButton) modal.findViewById(R.id.product_radioButton)).setChecked(true);
        Ui.click(modal.findViewById(R.id.ok));
        assertEquals("http://qq.mbdzlg.com", ServerApiDL.getBaseUrl());
        assertEquals("正式版", versionName(Ui.open(AboutMeActivity.class)));
    }

    @Test
    public void advancedAccountOffersRecordGeneration() {
        Personnel.savePersonnel("张三", "110101199003077777");
        BlastRecorderActivity records = Ui.open(BlastRecorderActivity.class);
        Ui.idle(600);
        shadowOf(records).clickMenuItem(R.id.add);
        // Before the account type changes, the add item on the records screen goes straight to the
        // import screen.
        assertEquals(BlastRecorderImportActivity.class.getName(),
                shadowOf(records).getNextStartedActivity().getComponent().getClassName());

        AdminActivity admin = admin("hxgc888");
        Ui.clickGrid(admin, "帐户类型");
        Dialog select = Ui.dialog();
        RadioGroup group = select.findViewById(R.id.radiogroup);
        // The account type defaults to 普通帐户, and choosing 高级帐户 stores user type 1.
        assertEquals("普通帐户", ((RadioButton) select.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        ((RadioButton) Ui.text(group, "高级帐户")).setChecked(true);
        Ui.click(select.findViewById(R.id.ok));
        assertEquals("保存成功!", Ui.toast());
        assertEquals(1, ConfigUtils.getUserType());

        Ui.idle(600);
        // After the change, the same add item opens a choice dialog that includes generating a
        // record from an offline project.
        shadowOf(records).clickMenuItem(R.id.add);
        Dialog choice = Ui.dialog();
        assertNotNull(Ui.text(choice.getWindow().getDecorView(), "从爆破工程(离线)中生成"));
    }
}
