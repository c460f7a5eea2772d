/*
 * Runs the blaster and Dkey parameter screens against BlasterStandIn and DkeyStandIn devices
 * attached through BleStandIn, reaching them from system settings, from the device parameter grid
 * or from the admin screen. Each test opens a screen, taps a grid item and answers the dialogs
 * that follow with the choose, type and task helpers. It then reads the result alert as
 * title|content through alert(), which waits because the BLE work runs off the main thread.
 * Assertions check both that text and what the device recorded: values fetched by key with get,
 * and the ordered list of commands it received. tearDown disconnects BLE and idles the main looper
 * so that no connection or pending callback carries into the next test.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.dialogfragment.BleListDialog;
import com.belvolix.blasttools.utils.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import host.StartApp;
import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.device.DkeyStandIn;

import static android.os.Looper.getMainLooper;
import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device settings over BLE (blaster and Dkey stand-ins): the user screens reached from 系统设置 → 设备参数,
 * the admin screens, and the BLE entry they share (BleBaseActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @Before
    public void phone() throws Exception {
        // Coarse location is granted for every test; only emptyScanAsksForLocation differs,
        // turning the location provider off to get an empty scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StartApp.resetClickGuard();
    }

    @After
    public void close() {
        Ui.close();
        // Idling after the disconnect lets the callbacks from the closing connection run inside
        // this test.
        BleUtils.disconnectAllDevice();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void blasterColourFromSystemSettings() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        Activity settings = open(SystemSettingActivity.class);
        clickGrid(settings, "设备参数");
        clickGrid(next(DeviceParamActivity.class), "起爆器");
        Activity param = next(BlasterParamActivity.class);
        clickGrid(param, "屏幕配色");
        DialogFragment colours = dialog(param);
        ((Spinner) colours.getView().findViewById(R.id.backgroud_colour)).setSelection(2); // 蓝色
        ((Spinner) colours.getView().findViewById(R.id.text_colour)).setSelection(2);
        // Both spinners at index 2 pick the same colour, which is refused locally with a toast
        // before anything is sent.
        click(colours, R.id.ok);
        assertEquals("背景颜色与文字颜色不能相同", toast());
        ((Spinner) colours.getView().findViewById(R.id.text_colour)).setSelection(4); // 黄色
        click(colours, R.id.ok);
        assertEquals("屏幕配色|修改成功，已经关闭起爆器!", alert(param));
        // The two colours reach the blaster as a single value joined by \r.
        assertEquals("65535\r16711680", blaster.get("colour"));
        // 0x21D appears in each test here that checks commands and whose message says the blaster
        // was shut down, and it is absent in the BOX_ case, where the device stays on.
        assertTrue(blaster.commands.contains(0x21D));
    }

    @Test
    public void blasterItemsAreWritten() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        Activity param = open(BlasterParamActivity.class);
        // 设备类型：脱机版=2，其余参数不变
        clickGrid(param, "设备类型");
        choose(dialog(param), 1);
        assertEquals("设备类型|修改成功，已经关闭起爆器!", alert(param));
        // Option 1 writes device type 2 while the other four fields stay 0, sent as one \r-joined
        // record.
        assertEquals("2\r0\r0\r0\r0", blaster.get("param"));
        // commands holds every command since attach, so this exact list fixes the whole order of
        // the first write.
        assertEquals(Arrays.asList(0x200, 0x215, 0x210, 0x211, 0x21D), blaster.commands);
        // zh_right dismisses each result alert before the next grid item is tapped.
        click(dialog(param), R.id.zh_right);
        // 起爆延时：超过60分钟不收，1分30秒=90
        clickGrid(param, "起爆延时");
        DialogFragment delay = dialog(param);
        ((Spinner) delay.getView().findViewById(R.id.delay_minute)).setSelection(60);
        ((Spinner) delay.getView().findViewById(R.id.delay_second)).setSelection(1);
        // Spinner index equals the value: 60 minutes and 1 second exceed the limit and are refused
        // with a toast, while 1 minute 30 seconds is sent as 1 × 60 + 30 = 90.
        click(delay, R.id.delay_ok);
        assertEquals("不能超过60分钟", toast());
        ((Spinner) delay.getView().findViewById(R.id.delay_minute)).setSelection(1);
        ((Spinner) delay.getView().findViewById(R.id.delay_second)).setSelection(30);
        click(delay, R.id.delay_ok);
        assertEquals("起爆延时|修改成功!", alert(param));
        assertEquals("90", blaster.get("delay"));
        click(dialog(param), R.id.zh_right);
        // 背光时间：常亮=0
        clickGrid(param, "背光时间");
        // Option 3, always on, is written as lcd 0.
        choose(dialog(param), 3);
        assertEquals("背光时间|修改成功!", alert(param));
        assertEquals("0", blaster.get("lcd"));
        click(dialog(param), R.id.zh_right);
        // wifi网络：手机扫描到的网络，名称、密码、地址
        shadowOf(param.getApplicationContext().getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("site-wifi", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK]", -50, 2412)));
        // The phone's WifiManager reports one scanned network, so only a password has to be typed;
        // the blaster receives SSID, password and BSSID joined by \r.
        clickGrid(param, "wifi网络");
        DialogFragment wifi = dialog(param);
        ((EditText) wifi.getView().findViewById(R.id.password)).setText("pass1234");
        click(wifi, R.id.ok);
        assertEquals("wifi网络|wifi连接成功!", alert(param));
        assertEquals("site-wifi\rpass1234\raa:bb:cc:dd:ee:ff", blaster.get("wifi"));
    }

    @Test
    public void blasterServerCalibration() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        Activity param = open(BlasterParamActivity.class);
        clickGrid(param, "IP校准");
        // With only one blaster answering the scan, calibration runs with no device list and the
        // blaster is shut down afterwards.
        assertEquals("IP校准|IP地址校准成功!\n已经关闭起爆器!", alert(param));
        // Only the first two \r-separated fields are checked.
        assertTrue(blaster.get("server").startsWith("3405803786\r20601\r"));
        assertTrue(blaster.commands.contains(0x21D));
        click(dialog(param), R.id.zh_right);
        // BOX_设备：自己的密钥、先读地址、kc端口、不关机
        BlasterStandIn box = new BlasterStandIn();
        box.name = "BOX_F12C2000009";
        box.set("mac", "C0:FF:EE:00:00:03");
        // Now two devices answer the scan, and that is what brings up the selection list.
        BleStandIn.attach(box);
        clickGrid(param, "IP校准");
        // 两台设备应答：列表，点BOX_那一行
        await(() -> dialog(param) instanceof BleListDialog);
        DialogFragment list = dialog(param);
        assertEquals(2, ((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // A rescan replaces the dialog, so the await needs a BleListDialog that is not the same
        // instance as list.
        click(list, R.id.scan); // 重新扫描
        await(() -> dialog(param) instanceof BleListDialog && dialog(param) != list);
        // row() finds the line by device name, so the pick does not depend on scan order.
        row(dialog(param).getView().findViewById(R.id.recyclerView), "BOX_F12C2000009").performClick();
        assertEquals("IP校准|IP地址校准成功!\n请不要关闭设备，马上升级设备固件!", alert(param));
        // The first field matches the blaster's but the port differs, and the command list opens
        // with 0xFFFF instead of the blaster's 0x200.
        assertTrue(box.get("server").startsWith("3405803786\r6088\r"));
        assertEquals(Arrays.asList(0xFFFF, 0x200, 0x215, 0x201, 0x236, 0x235), box.commands);
    }

    @Test
    public void blasterWifiByHand() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        // These status fields make fetching the network list fail, so the app asks for manual
        // entry; the alert has an empty title, hence the leading |.
        blaster.set("wifiStatus", "0\r0\r0\r0\r1\r0\r2");
        Activity param = open(BlasterParamActivity.class);
        clickGrid(param, "wifi网络");
        assertEquals("|无法获取wifi列表,需要手动输入!", alert(param));
        click(dialog(param), R.id.zh_left); // 输入
        // An empty network name is refused with a toast before anything is sent.
        type(dialog(param), "", "pass1234");
        assertEquals("请输入wifi名称", toast());
        type(dialog(param), "site-wifi", "pass1234");
        assertEquals("wifi网络|wifi连接失败,请确认帐号密码是否正确!", alert(param));
        // The record is sent even though the connection fails, and its third field is empty here,
        // where the scanned case in blasterItemsAreWritten filled it.
        assertEquals("site-wifi\rpass1234\r", blaster.get("wifi"));
    }

    @Test
    public void dkeyPasswordFromDeviceParams() {
        DkeyStandIn dkey = BleStandIn.attach(new DkeyStandIn());
        Activity devices = open(DeviceParamActivity.class);
        // Reached through the device parameter grid, whereas the other Dkey tests open
        // DkeyParamActivity directly.
        clickGrid(devices, "蓝牙密钥");
        Activity param = next(DkeyParamActivity.class);
        clickGrid(param, "密钥信息");
        String info = alert(param);
        assertTrue(info, info.startsWith("蓝牙密钥信息|密钥ID：HX20240001\n用户名：20240001\n电池电压：3.9V\n软件版本：DK01_V1.2_200101\n定位功能：已启用\n经纬度：11623.4000E"));
        click(dialog(param), R.id.zh_left); // 修改密码
        // The old password, the new one and its confirmation fill input_1 to input_3 in that
        // order.
        type(dialog(param), "12345678", "87654321", "87654321");
        assertEquals("修改密码|密码修改成功!", alert(param));
        assertEquals("87654321", dkey.get("password"));
    }

    @Test
    public void dkeyPasswordRules() {
        DkeyStandIn dkey = BleStandIn.attach(new DkeyStandIn());
        Activity param = open(DkeyParamActivity.class);
        clickGrid(param, "密钥信息");
        alert(param);
        click(dialog(param), R.id.zh_left);
        // A confirmation one digit short of the new password is refused locally with a toast.
        type(dialog(param), "12345678", "87654321", "8765432");
        assertEquals("新密码与确认码不一致", toast());
        type(dialog(param), "11111111", "87654321", "87654321");
        // A wrong old password is answered by the key, which reports 4 retries left and keeps
        // 12345678.
        assertEquals("修改密码|旧密码错误!\n剩余重试次数：4", alert(param));
        assertEquals("12345678", dkey.get("password"));
        // 锁定的密钥：信息里标红，修改被拒绝
        dkey.set("retries", "0");
        click(dialog(param), R.id.zh_right); // 重新输入
        type(dialog(param), "12345678", "87654321", "87654321");
        assertEquals("错误|密钥已锁定,禁止修改!", alert(param));
        assertEquals(Arrays.asList(0x01, 0x04, 0x0A, 0x00, 0x0B, 0x0C, 0x0F, 0x04, 0x06, 0x04), dkey.commands);
    }

    @Test
    public void adminDkeyReadAndWrite() {
        DkeyStandIn dkey = BleStandIn.attach(new DkeyStandIn());
        Activity admin = open(new Intent(RuntimeEnvironment.getApplication(), AdminActivity.class).putExtra("mask", 2));
        clickGrid(admin, "蓝牙密钥");
        Activity screen = next(AdminDkeyActivity.class);
        // 菜单“连接”：只连接；“断开”随后可见
        Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.scan).isVisible());
        assertFalse(menu.findItem(R.id.disconnect).isVisible());
        // scan only connects; the await then waits for the connection to switch the menu over to
        // disconnect.
        menu.performIdentifierAction(R.id.scan, 0);
        await(() -> menu.findItem(R.id.disconnect).isVisible());
        assertFalse(menu.findItem(R.id.scan).isVisible());
        screen.findViewById(R.id.read).performClick();
        await(() -> "读取参数成功".equals(toast()));
        assertEquals("HX20240001", text(screen, R.id.id));
        assertEquals("12345678", text(screen, R.id.userPassword));
        assertEquals("3.9V", text(screen, R.id.voltage));
        assertEquals(R.id.gps_enable, ((RadioGroup) screen.findViewById(R.id.radiogroup)).getCheckedRadioButtonId());
        // 写：ID不合规不写；合规的ID，用户名随ID后8位，定位关闭
        ((EditText) screen.findViewById(R.id.id)).setText("HX-2024");
        // An ID that does not fit the rule is refused before any BLE exchange.
        screen.findViewById(R.id.write).performClick();
        assertEquals("请输入正确的ID", toast());
        ((EditText) screen.findViewById(R.id.id)).setText("HX20249999");
        // Changing the ID field fills userName with the ID's last 8 characters, here 20249999.
        assertEquals("20249999", text(screen, R.id.userName));
        ((RadioGroup) screen.findViewById(R.id.radiogroup)).check(R.id.gps_disable);
        screen.findViewById(R.id.write).performClick();
        await(() -> "写入参数成功".equals(toast()));
        assertEquals("HX20249999", dkey.get("id"));
        assertEquals("20249999", dkey.get("user"));
        assertEquals("12345678", dkey.get("password"));
        assertEquals("0", dkey.get("gps"));
        // Only the last four commands are compared, since the connection and the read before them
        // added commands too.
        assertEquals(Arrays.asList(0x0E, 0x02, 0x05, 0x0D), dkey.commands.subList(dkey.commands.size() - 4, dkey.commands.size()));
        // 菜单“断开”
        menu.performIdentifierAction(R.id.disconnect, 0);
        await(() -> menu.findItem(R.id.scan).isVisible());
        assertFalse(menu.findItem(R.id.disconnect).isVisible());
        // After disconnect the menu switches back and BleUtils reports no connection.
        assertFalse(BleUtils.isConnected());
    }

    @Test
    public void adminBlasterIdFromAdminScreen() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        Activity admin = open(new Intent(RuntimeEnvironment.getApplication(), AdminActivity.class).putExtra("mask", 4));
        clickGrid(admin, "起爆器");
        Activity screen = next(AdminBlasterParamActivity.class);
        clickGrid(screen, "设备编号");
        choose(dialog(screen), 1); // 写设备编号
        type(dialog(screen), "F12C200000O");
        assertEquals("只能输入字母和数字", toast());
        type(dialog(screen), "F12C2000001");
        assertEquals("设备编号|设置成功!", alert(screen));
        assertEquals("F12C2000001", blaster.get("id"));
        click(dialog(screen), R.id.zh_right);
        // 不合规则的编号要确认后才写
        clickGrid(screen, "设备编号");
        choose(dialog(screen), 1);
        type(dialog(screen), "AB12");
        // AB12 does not fit the numbering rule, so the app asks first; zh_right confirms and the
        // write goes through.
        assertEquals("|输入的编号不符合规则,确定写入？", alert(screen));
        click(dialog(screen), R.id.zh_right); // 确认
        assertEquals("设备编号|设置成功!", alert(screen));
        assertEquals("AB12", blaster.get("id"));
        click(dialog(screen), R.id.zh_right);
        clickGrid(screen, "设备编号");
        choose(dialog(screen), 0); // 读设备编号
        // Reading back gives the value with its length, 4 for AB12.
        assertEquals("设备编号|AB12(长度4)", alert(screen));
    }

    @Test
    public void adminBlasterItems() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        Activity screen = open(AdminBlasterParamActivity.class);
        // Option 1 followed by typing HW_V2.0 writes the hardware version.
        assertEquals("硬件版本|设置成功!", task(screen, "硬件版本", 1, "HW_V2.0"));
        assertEquals("HW_V2.0", blaster.get("hardware"));
        assertEquals("设备类型|修改成功，已经关闭起爆器!", task(screen, "设备类型", 2));
        assertEquals("2\r0\r0\r0\r0", blaster.get("param"));
        assertEquals("管厂模式|修改成功，已经关闭起爆器!", task(screen, "管厂模式", 1));
        assertEquals("1", blaster.get("delaySample"));
        assertEquals("震动开关|启用震动", task(screen, "震动开关", 0));
        // Option 0 only reports the current state; option 1 followed by 0 writes moto 0.
        assertEquals("震动开关|设置成功!", task(screen, "震动开关", 1, 0));
        assertEquals("0", blaster.get("moto"));
        assertEquals("通信增益|信号放大2倍", task(screen, "通信增益", 0));
        assertTrue(task(screen, "通信增益", 1, 3).startsWith("通信增益|设置成功!"));
        assertEquals("3", blaster.get("amp"));
        // The readout lists the communication voltage, then the start and maximum firing voltages,
        // the same order in which the write below stores them.
        assertEquals("总线电压高压值|通信电压:7000mV\n起爆电压(起始):9000mV\n起爆电压(最高):11000mV", task(screen, "端口电压", 0));
        clickGrid(screen, "端口电压");
        choose(dialog(screen), 1);
        type(dialog(screen), "6000", "11500", "9500");
        // A second value above the third, 11500 over 9500, is refused locally; swapped, the values
        // are accepted and stored in the order entered.
        assertEquals("起爆电压输入错误", toast());
        type(dialog(screen), "6000", "9500", "11500");
        assertTrue(alert(screen).startsWith("总线电压高压值|设置成功!"));
        assertEquals("6000\r9500\r11500", blaster.get("busVoltage"));
        click(dialog(screen), R.id.zh_right);
        // 格式码不是2的起爆器不能设置增益和电压
        blaster.set("format", "1");
        assertEquals("错误|此设备不支持通过APP设置!", task(screen, "通信增益", 0));
    }

    @Test
    public void emptyScanAsksForLocation() {
        // Bluetooth on but location off leaves the scan empty, and the app reports that by asking
        // for location to be turned on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        Activity param = open(DkeyParamActivity.class);
        clickGrid(param, "密钥信息");
        assertEquals("蓝牙异常|没有找到设备，请打开定位功能后再重试!", alert(param));
        // 打开密钥后重试
        BleStandIn.attach(new DkeyStandIn());
        // zh_right retries the scan, which now finds the attached key.
        click(dialog(param), R.id.zh_right);
        assertTrue(alert(param).startsWith("蓝牙密钥信息|密钥ID：HX20240001"));
        // a location-permission request cut short (empty results) closes the screen
        param.onRequestPermissionsResult(120, new String[0], new int[0]);
        assertTrue(param.isFinishing());
    }

    // ---- 界面操作 ----

    private static void click(DialogFragment dialog, int id) {
        // Idling the main looper after performClick runs whatever the click posted, such as the
        // next dialog.
        dialog.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** 网格项，单选框依次选择（后面的字符串填入输入框），返回结果提示框 */
    private static String task(Activity screen, String label, Object... answers) {
        // Integer answers pick a radio option and String answers fill the first input; an answer
        // of any other type throws ClassCastException.
        clickGrid(screen, label);
        for (Object answer : answers) {
            if (answer instanceof Integer) choose(dialog(screen), (Integer) answer);
            else type(dialog(screen), (String) answer);
        }
        String alert = alert(screen);
        click(dialog(screen), R.id.zh_right);
        return alert;
    }

    /** 在输入框中依次填入后确定 */
    private static void type(DialogFragment dialog, String... inputs) {
        // At most three inputs are taken; a fourth would index past ids.
        int[] ids = {R.id.input_1, R.id.input_2, R.id.input_3};
        for (int i = 0; i < inputs.length; i++) ((EditText) dialog.getView().findViewById(ids[i])).setText(inputs[i]);
        click(dialog, R.id.ok);
    }

    /** 单选框选第index项后确定 */
    private static void choose(DialogFragment dialog, int index) {
        ((RadioGroup) dialog.getView().findViewById(R.id.radiogroup)).check(index);
        // RadioGroup.check takes a view id, so passing index selects the intended option only if
        // the dialog's buttons carry ids equal to their positions.
        click(dialog, R.id.ok);
    }

    /** 设备列表中名称为name的一行 */
    private static View row(RecyclerView list, String name) {
        // laidOut gives the RecyclerView rows to scan; if no row has the name, the test fails with
        // an AssertionError that names it.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.deviceName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** 等待提示框（BLE工作在后台线程），返回“标题|内容” */
    private static String alert(final Activity screen) {
        View view = Ui.alert(screen);
        // A title that is empty still yields the separator, e.g. "|无法获取wifi列表,需要手动输入!".
        return ((TextView) view.findViewById(R.id.zh_title)).getText() + "|" + ((TextView) view.findViewById(R.id.zh_content)).getText();
    }
}
