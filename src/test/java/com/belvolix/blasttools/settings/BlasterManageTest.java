/*
 * Checks the common blaster screen through its input dialog, its list rows and the Device records
 * stored behind them, with Ui.fresh giving an empty store in each test. The fill helper types a
 * name and number and presses ok, and whether the dialog then closes shows whether the entry was
 * accepted. Rejected input leaves the dialog open, shows a toast and leaves the stored count
 * unchanged.
 */
package com.belvolix.blasttools.settings;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.BlasterManageActivity;
import com.belvolix.blasttools.activity.ProjectListActivity;
import com.belvolix.blasttools.activity.SystemSettingActivity;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11: common blasters added, edited and deleted on their screen (settings → 起爆器, or a project add without one). */
@RunWith(RobolectricTestRunner.class)
public class BlasterManageTest {
    @Before
    public void setUp() throws Exception {
        Ui.fresh();
    }

    /**
     * Presses ok after typing; the caller checks whether the dialog closed to tell acceptance from
     * rejection.
     */
    private static void fill(Dialog input, String name, String number) {
        Ui.type(input, R.id.deviceName, name);
        Ui.type(input, R.id.deviceId, number);
        Ui.click(input.findViewById(R.id.ok));
    }

    @Test
    public void addEditDelete() {
        SystemSettingActivity settings = Ui.open(SystemSettingActivity.class);
        Ui.clickGrid(settings, "起爆器");
        BlasterManageActivity screen = Ui.next(BlasterManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        // 列表为空时添加对话框自己打开
        Dialog input = Ui.dialog();
        // A new blaster is saved under its number with device type 0, and the dialog closes.
        fill(input, "一号机", "F24A0000001");
        assertFalse(input.isShowing());
        Device saved = Device.getBlaster("F24A0000001");
        assertEquals("一号机", saved.getDeviceName());
        assertEquals(0, saved.getDeviceType());
        // Idling lets the RecyclerView lay out the new row before the row is read.
        Ui.idle(0);
        assertEquals("一号机", ((TextView) list.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());

        // Tapping a row opens an action dialog, and 编辑 reopens the input filled with the current
        // number.
        Ui.click(list.getChildAt(0));
        Ui.clickInDialog("编辑");
        Dialog edit = Ui.dialog();
        assertEquals("F24A0000001", ((TextView) edit.findViewById(R.id.deviceId)).getText().toString());
        // Changing the number while editing replaces the record: the old number is gone, the new
        // one holds the new name, and the count stays 1.
        fill(edit, "二号机", "F24A0000002");
        assertNull(Device.getBlaster("F24A0000001"));
        assertEquals("二号机", Device.getBlaster("F24A0000002").getDeviceName());
        assertEquals(1, Device.getAllBlasterCount());

        Ui.click(list.getChildAt(0));
        // Deleting removes both the stored record and the list row.
        Ui.clickInDialog("删除");
        assertEquals("设备已删除", Ui.toast());
        assertEquals(0, Device.getAllBlasterCount());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void nameAndNumberChecks() {
        BlasterManageActivity screen = Ui.open(BlasterManageActivity.class);
        Dialog input = Ui.dialog();
        // The name 不绑定 is refused with a toast, the dialog stays open and nothing is saved; a
        // valid name then succeeds.
        fill(input, "不绑定", "F24A0000001");
        assertEquals("换个起爆器名称吧", Ui.toast());
        assertTrue(input.isShowing());
        assertEquals(0, Device.getAllBlasterCount());
        fill(input, "一号机", "F24A0000001");

        Ui.idle(600);
        // Later adds go through the menu, and a number that already exists is refused even when
        // the name is different.
        shadowOf(screen).clickMenuItem(R.id.add);
        Dialog second = Ui.dialog();
        fill(second, "二号机", "F24A0000001");
        assertEquals("相同设备编号不能重复添加!", Ui.toast());
        assertTrue(second.isShowing());
        assertEquals(1, Device.getAllBlasterCount());
    }

    @Test
    public void projectAddWithoutBlasterOffersThisScreen() {
        // A company code is set so that the project list does not ask for one first; its add item
        // then offers the blaster screen because no blaster exists.
        ConfigUtils.setCompanyCode("3701004200003");
        ProjectListActivity projects = Ui.open(ProjectListActivity.class);
        Ui.idle(600);
        shadowOf(projects).clickMenuItem(R.id.add);
        Dialog ask = Ui.dialog();
        assertEquals("还未添加常用起爆器，是否添加?", ((TextView) ask.findViewById(R.id.zh_content)).getText().toString());
        // The right button accepts, and Ui.next asserts that the blaster screen was started.
        Ui.click(ask.findViewById(R.id.zh_right));
        Ui.next(BlasterManageActivity.class);
    }
}
