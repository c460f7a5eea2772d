/*
 * Checks the connection settings screen against a local ChinaBlastServer that is started before
 * each test and stopped after it. Helpers tick the ChinaBlast option and the custom-address option
 * and type an address; they also read the text of the showing alert and run the connection test.
 * The connection-test helper waits until an alert appears and then dismisses it. After ok, results
 * are checked through ConfigUtils, and on the login entry path also through the relaunch that
 * follows.
 */
package com.belvolix.blasttools.settings;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.SystemConnectSetActivity;
import com.belvolix.blasttools.activity.WelcomeActivity;
import com.belvolix.blasttools.activity.hxgc.LoginActivity;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.server.ChinaBlastServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12: platform and ChinaBlast address chosen, the connection tried against the ChinaBlast replacement, the app relaunched. */
@RunWith(RobolectricTestRunner.class)
public class SystemConnectSetTest {
    /**
     * Started anew for each test; its port is typed into the address fields.
     */
    private ChinaBlastServer chinaBlast;

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
        chinaBlast = ChinaBlastServer.start();
    }

    @After
    public void tearDown() throws Exception {
        chinaBlast.stop();
    }

    private static void check(SystemConnectSetActivity screen, int id) {
        ((CompoundButton) screen.findViewById(id)).setChecked(true);
    }

    /**
     * Ticks ChinaBlast access and the custom-address option before typing the ip and port.
     */
    private static void address(SystemConnectSetActivity screen, String ip, String port) {
        check(screen, R.id.conncet_china_blast);
        check(screen, R.id.radio_other);
        ((TextView) screen.findViewById(R.id.ip)).setText(ip);
        ((TextView) screen.findViewById(R.id.port)).setText(port);
    }

    private static String alert() {
        Dialog dialog = Ui.dialog();
        TextView content = dialog == null ? null : dialog.findViewById(R.id.zh_content);
        // Returns an empty string when there is no dialog, no content view, or the dialog is not
        // showing, so callers can poll for a non-empty value.
        return content == null || !dialog.isShowing() ? "" : content.getText().toString();
    }

    private static void connectTest(SystemConnectSetActivity screen, String result) throws Exception {
        Ui.click(screen.findViewById(R.id.conncet_test));
        // The test result arrives asynchronously, so this polls until an alert with text is
        // showing, checks the text, and dismisses it with the right button.
        Ui.await(() -> !alert().isEmpty());
        assertEquals(result, alert());
        Ui.click(Ui.dialog().findViewById(R.id.zh_right));
    }

    @Test
    public void simpleModeWithChinaBlastFromLogin() throws Exception {
        // With the hxgc status already set, the login screen's server item opens this screen with
        // that option checked.
        ConfigUtils.setHXGCConnectStatus(true);
        LoginActivity login = Ui.open(LoginActivity.class);
        Ui.idle(600);
        shadowOf(login).clickMenuItem(R.id.server);
        SystemConnectSetActivity screen = Ui.next(SystemConnectSetActivity.class);
        assertTrue(((CompoundButton) screen.findViewById(R.id.connect_hxgc)).isChecked());

        // Simple mode without projects is only allowed together with ChinaBlast access, so the
        // address is set and tested before saving.
        check(screen, R.id.radio_hxgc_no_need_project);
        address(screen, "127.0.0.1", String.valueOf(chinaBlast.port()));
        connectTest(screen, "测试成功！");

        // Pressing ok stores all three statuses together with the tested ip and port.
        Ui.click(screen.findViewById(R.id.ok));
        assertTrue(ConfigUtils.getHXGCConnectStatus());
        assertFalse(ConfigUtils.getNeedProjectStatus());
        assertTrue(ConfigUtils.getChinaBlastConnectStatus());
        assertEquals("127.0.0.1", ConfigUtils.getChinaBlastIp());
        assertEquals(chinaBlast.port(), ConfigUtils.getChinaBlastPort());

        // "重启": blankj relaunchApp() starts the launcher anew (relaunchApp(true) would end the process)
        Dialog restart = Ui.dialog();
        assertEquals("设置成功，重启软件!", ((TextView) restart.findViewById(R.id.zh_content)).getText().toString());
        Ui.click(restart.findViewById(R.id.zh_right));
        // The relaunch is read from the application's shadow because it is started there and not
        // from this screen.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void addressChecksAndFailedTest() throws Exception {
        SystemConnectSetActivity screen = Ui.open(SystemConnectSetActivity.class);
        // An octet above 255 fails the ip check when testing, and port 0 fails the port check on
        // ok; in both cases nothing is saved.
        address(screen, "127.0.0.256", "6088");
        Ui.click(screen.findViewById(R.id.conncet_test));
        assertEquals("请输入正确的IP地址", Ui.toast());
        address(screen, "127.0.0.1", "0");
        Ui.click(screen.findViewById(R.id.ok));
        assertEquals("请输入正确的端口号", Ui.toast());
        assertFalse(ConfigUtils.getChinaBlastConnectStatus());

        // Stopping the server while keeping its port gives a valid address that cannot be reached,
        // so the connection test reports failure.
        int port = chinaBlast.port();
        chinaBlast.stop();
        address(screen, "127.0.0.1", String.valueOf(port));
        connectTest(screen, "测试失败！");
    }

    @Test
    public void simpleModeNeedsChinaBlast() {
        SystemConnectSetActivity screen = Ui.open(SystemConnectSetActivity.class);
        // Simple mode without ChinaBlast is refused, and neither status changes: hxgc stays off
        // and need-project stays on.
        check(screen, R.id.connect_hxgc);
        check(screen, R.id.radio_hxgc_no_need_project);
        Ui.click(screen.findViewById(R.id.ok));
        assertEquals("需要接入中爆网!", Ui.toast());
        assertFalse(ConfigUtils.getHXGCConnectStatus());
        assertTrue(ConfigUtils.getNeedProjectStatus());
    }

    @Test
    public void presetAddressSavedAndShownAgain() {
        SystemConnectSetActivity screen = Ui.open(SystemConnectSetActivity.class);
        address(screen, "127.0.0.1", "1234");
        // Choosing the radio_3 preset makes the save store the preset address and port in place of
        // the typed ones.
        check(screen, R.id.radio_3);
        Ui.click(screen.findViewById(R.id.ok));
        assertEquals("203.0.113.20", ConfigUtils.getChinaBlastIp());
        assertEquals(9903, ConfigUtils.getChinaBlastPort());
        assertFalse(ConfigUtils.getHXGCConnectStatus());

        screen = Ui.open(SystemConnectSetActivity.class);
        // When the screen is reopened, the preset is shown checked and the custom server layout is
        // hidden.
        assertTrue(((CompoundButton) screen.findViewById(R.id.radio_3)).isChecked());
        assertFalse(screen.findViewById(R.id.layout_server_set).isShown());
        // 不接入中爆网时只清状态，地址保留
        ((CompoundButton) screen.findViewById(R.id.conncet_china_blast)).setChecked(false);
        Ui.click(screen.findViewById(R.id.ok));
        assertFalse(ConfigUtils.getChinaBlastConnectStatus());
        assertEquals("203.0.113.20", ConfigUtils.getChinaBlastIp());
    }
}
