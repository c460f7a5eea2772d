/*
 * Drives the HXGC account flows through their real screens: task-mode login online and offline
 * with the message badge, password recovery, registration with a Bluetooth key ID, and simple-mode
 * account info, password change and SMS recipients. Each test starts from fresh() app state, with
 * a new HttpHost whose hxgc side answers the app's server calls and records every SMS it would
 * send in host.hxgc.sms, in sending order. The Ui helpers carry control between screens: open
 * starts an activity, next returns the activity that the last action started, and toast, alert,
 * dialog and text read what is shown. Server answers that arrive asynchronously are polled with
 * await; checks made on the device are asserted straight after the click.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.Manifest;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.MainActivity;
import com.belvolix.blasttools.activity.SystemSettingActivity;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.StartApp;
import host.device.BleStandIn;
import host.device.DkeyStandIn;
import host.server.HttpHost;
import io.reactivex.observers.TestObserver;

import static android.os.Looper.getMainLooper;
import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HXGC account jobs (J2–J7) through their screens, against the HXGC replacement and the Dkey stand-in.
 * Native graphics as in AppStartTest, for the sandbox of the tests that start MainActivity: the app's
 * singletons keep the first Application of a sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * Created for each test in setUp and stopped in tearDown; the registration test reads the SMS
     * texts it collected.
     */
    private HttpHost host;

    @Before
    public void setUp() throws Exception {
        // fresh() returns the preferences to their defaults, so every ConfigUtils setting a test
        // needs has to be made after it.
        fresh();
        host = HttpHost.start();
        // Set after fresh() so that the reset does not clear it; without it the screens would not
        // use the HXGC server.
        ConfigUtils.setHXGCConnectStatus(true);
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the host stops, so no open activity is left calling a stopped
        // server.
        close();
        host.stop();
        // Clears the preferences a test wrote, such as the login name and the project mode, so
        // they do not carry over to later tests in the sandbox.
        SPUtils.getInstance().clear();
        StartApp.gps(StartApp.fix(39.9, 116.4), true, true); // the fix StartApp.phone() gives later tests of this sandbox
    }

    @Test
    public void taskModeLoginOnlineAndOfflineThenMessages() {
        LoginActivity login = open(LoginActivity.class);
        // This test leaves the project mode at its default, unlike the two tests below that turn
        // it off, and the register row stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.registerLayout).getVisibility());
        type(login, R.id.name, "zhangsan");
        type(login, R.id.password, "123456");
        // Ticking the net box makes the login go to the server; the offline logins below leave it
        // unticked.
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        MainActivity main = next(MainActivity.class);
        assertEquals("zhangsan", ConfigUtils.getLoginName());
        // An online login downloads the account's tasks, here a task with its project, into the
        // database before MainActivity opens.
        assertEquals("proj-1", BlastTask.getBlastTask("task-1").getBlastProjectId());

        // J7：铃铛角标 = 未读数；点开消息后变为已读，角标消失
        TextView badge = main.getWindow().getDecorView().findViewById(R.id.menu_badge_text);
        // The server holds one unread message for this account, and the badge shows that count.
        assertEquals("1", badge.getText().toString());
        // The badge text sits inside the clickable bell view, so the click goes to its parent.
        click((View) badge.getParent());
        MsgRecorderActivity list = next(MsgRecorderActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // laidOut forces a layout pass, because a RecyclerView creates no child rows until it is
        // measured.
        assertEquals(1, laidOut(rows).getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("安全通知", text(row, R.id.title));
        click(row);
        MsgRecorderContentActivity content = next(MsgRecorderContentActivity.class);
        assertEquals("雨天暂停露天爆破作业。", text(content, R.id.content));
        // Opening the message content is what marks it read, bringing the unread count from 1 to
        // 0.
        assertEquals(0, MsgRecorder.getNotReadCount());
        // The badge view is looked up again through MainActivity's decor view, which is still
        // behind the message screens, and at zero unread it is hidden rather than showing 0.
        badge = main.getWindow().getDecorView().findViewById(R.id.menu_badge_text);
        assertEquals(View.GONE, badge.getVisibility());

        // 离线登录：用已保存的登录记录
        login = open(LoginActivity.class);
        // The name field is filled in from the login record that the online login saved.
        assertEquals("zhangsan", text(login, R.id.name));
        // Without the net box the password is checked against the saved record, so the
        // wrong-password toast appears straight after the click and no await is needed.
        type(login, R.id.password, "12345");
        click(login.findViewById(R.id.ok));
        assertEquals("密码错误！", toast());
        // An unknown name gets its own message, distinct from the wrong-password one.
        type(login, R.id.name, "lisi");
        click(login.findViewById(R.id.ok));
        assertEquals("用户名错误！", toast());
        type(login, R.id.name, "zhangsan");
        type(login, R.id.password, "123456");
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);

        // 联网登录密码错误：服务器的说明
        login = open(LoginActivity.class);
        type(login, R.id.password, "12345");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        // This time the rejection text comes from the server's answer, which arrives
        // asynchronously, hence await.
        await(() -> "用户名或密码错误".equals(toast()));
        type(login, R.id.name, "");
        click(login.findViewById(R.id.ok));
        // An empty name is caught as an error on the field itself before any request is sent, not
        // as a toast.
        assertEquals("不能为空", ((TextView) login.findViewById(R.id.name)).getError().toString());
    }

    @Test
    public void forgottenPasswordThenRegisterWithDkeyAndLogin() {
        // Turns the project mode off, the mode in which the screens offer the forgot and register
        // actions used below.
        ConfigUtils.setNeedProjectStatus(false);
        LoginActivity login = open(LoginActivity.class);

        // J3 找回密码
        click(login.findViewById(R.id.forget));
        View dialog = dialog(login).getView();
        // Ten digits fail the local length check, so nothing is sent to the server.
        type(dialog, R.id.input_1, "1380000000");
        click(dialog.findViewById(R.id.ok));
        assertEquals("请输入11位手机号!", toast());
        type(dialog, R.id.input_1, "13800000002");
        click(dialog.findViewById(R.id.ok));
        assertEquals("帐号密码将通过短信发送到指定手机,请耐心等待!", text(alert(login), R.id.zh_content));
        // The host sends the account to the phone number that belongs to the lisi account, the
        // same number UserInfoActivity shows in the third test, and this SMS takes index 0 of the
        // list.
        assertTrue(host.hxgc.sms.get(0).contains("lisi"));
        click(alert(login).findViewById(R.id.zh_right));

        // J4 注册：先读蓝牙密钥ID
        BleStandIn.attach(new DkeyStandIn());
        // The location permission is granted before the register click, because the key is only
        // read once the scan is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(login.findViewById(R.id.register));
        // The register action first shows a notice, and confirming it is what starts
        // RegisterActivity.
        click(alert(login).findViewById(R.id.zh_right));
        RegisterActivity register = next(RegisterActivity.class);
        TextView dkey = register.findViewById(R.id.dkey);
        // The key ID is read over the Bluetooth link after the screen opens, so the test waits
        // until the field is filled.
        await(() -> dkey.getText().length() > 0);
        assertEquals("HX20240001", dkey.getText().toString());

        type(register, R.id.phone, "13812345678");
        type(register, R.id.name, "王五");
        // An all-digit user name is refused before the captcha is checked; once the name is fixed,
        // the three-digit captcha "123" fails the four-digit rule next.
        type(register, R.id.userName, "20240001");
        type(register, R.id.password, "pw1234");
        type(register, R.id.captcha, "123");
        click(register.findViewById(R.id.ok));
        assertEquals("用户名不能是纯数字", toast());
        type(register, R.id.userName, "wangwu");
        click(register.findViewById(R.id.ok));
        assertEquals("请输入4位验证码", toast());

        // Asking for a captcha makes the host send an SMS to the phone just typed in; it is the
        // second SMS of this test, so it takes index 1.
        click(register.findViewById(R.id.getCaptcha));
        assertEquals("验证码已经发送，请注意查收", text(alert(register), R.id.zh_content));
        click(alert(register).findViewById(R.id.zh_right));
        // The regex takes the four digits after the phone number and the captcha label, and the
        // test types them back in.
        Matcher code = Pattern.compile("13812345678 验证码：(\\d{4})").matcher(host.hxgc.sms.get(1));
        assertTrue(code.find());
        type(register, R.id.captcha, code.group(1));
        click(register.findViewById(R.id.ok));
        assertEquals("注册成功", text(alert(register), R.id.zh_content));
        click(alert(register).findViewById(R.id.zh_right));
        // Confirming the success notice finishes RegisterActivity and returns to the LoginActivity
        // behind it.
        assertTrue(register.isFinishing());

        // 新用户联网登录，帐户绑定读到的密钥ID
        type(login, R.id.name, "wangwu");
        type(login, R.id.password, "pw1234");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);
        // The key ID read during registration was stored with the new account on the server and
        // comes back in its login record.
        assertEquals("HX20240001", BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getBlueKeyId());
    }

    @Test
    public void simpleModeAccountInfoPasswordChangeAndSmsRecipients() {
        // Simple mode, in which the drawer shows the account-info item checked just below.
        ConfigUtils.setNeedProjectStatus(false);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.name, "lisi");
        type(login, R.id.password, "654321");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        MainActivity main = next(MainActivity.class);
        // This account has two unread messages waiting on the server.
        assertEquals(2, MsgRecorder.getNotReadCount());

        // J5 帐户信息（只在简易模式的抽屉里）和修改密码
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.findItem(R.id.user_info).isVisible());
        // performIdentifierAction runs the drawer item's handler directly, without opening the
        // drawer.
        drawer.performIdentifierAction(R.id.user_info, 0);
        UserInfoActivity info = next(UserInfoActivity.class);
        assertEquals("DK100002", text(info, R.id.dkey));
        assertEquals("李四", text(info, R.id.name));
        assertEquals("13800000002", text(info, R.id.phone));
        // The ok button opens a dialog whose three inputs are the old password, the new one and
        // its confirmation.
        click(info.findViewById(R.id.ok));
        View dialog = dialog(info).getView();
        type(dialog, R.id.input_1, "000000");
        type(dialog, R.id.input_2, "ab12");
        type(dialog, R.id.input_3, "ab13");
        click(dialog.findViewById(R.id.ok));
        // The mismatch between the new password and its confirmation is caught on the device,
        // before the server is asked.
        assertEquals("确认码与新密码不一致!", toast());
        type(dialog, R.id.input_3, "ab12");
        click(dialog.findViewById(R.id.ok));
        // The wrong old password is only known to the server, so its rejection arrives
        // asynchronously.
        await(() -> "服务器返回：原密码错误".equals(toast()));
        type(dialog, R.id.input_1, "654321");
        click(dialog.findViewById(R.id.ok));
        await(() -> "修改成功！".equals(toast()));
        // The stored login record takes the new password, and the offline login at the end of this
        // test relies on it.
        assertEquals("ab12", BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getPassword());

        // J6 短信通知人：系统设置 -> 短信通知；每一步都用新密码重新登录
        drawer.performIdentifierAction(R.id.system_setting, 0);
        SystemSettingActivity settings = next(SystemSettingActivity.class);
        // clickGrid finds the settings tile by its label.
        clickGrid(settings, "短信通知");
        SmsNotifyActivity sms = next(SmsNotifyActivity.class);
        RecyclerView list = sms.findViewById(R.id.swipe_target);
        // The recipient list is loaded from the server; this account starts with one recipient.
        await(() -> laidOut(list).getChildCount() == 1);
        assertEquals("姓名：王五", text(list.getChildAt(0), R.id.name));

        shadowOf(sms).clickMenuItem(R.id.add);
        // Idling the main looper lets the menu action open its dialog before the test reads it.
        shadowOf(getMainLooper()).idle();
        dialog = dialog(sms).getView();
        type(dialog, R.id.input_1, "赵六");
        type(dialog, R.id.input_2, "1390000000");
        click(dialog.findViewById(R.id.ok));
        // As on the recovery dialog, a ten-digit number is refused locally.
        assertEquals("请输入11位手机号", toast());
        type(dialog, R.id.input_2, "13900000002");
        click(dialog.findViewById(R.id.ok));
        await(() -> laidOut(list).getChildCount() == 2);
        // The new recipient is shown in the first row, above the existing one.
        assertEquals("手机：13900000002", text(list.getChildAt(0), R.id.phone));

        // The second row is the recipient that was there first; clicking it opens a dialog whose
        // first item is delete.
        click(list.getChildAt(1));
        ViewGroup menu = (ViewGroup) ((ViewGroup) dialog(sms).getDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("删除", ((TextView) menu.getChildAt(0)).getText().toString());
        click(menu.getChildAt(0));
        await(() -> laidOut(list).getChildCount() == 1);
        assertEquals("姓名：赵六", text(list.getChildAt(0), R.id.name));

        // 下拉刷新：平台上另加的号码出现
        TestObserver<DataResult> added = ServerApi.addUserPhone("2", "孙七", "13900000003").test();
        await(() -> added.valueCount() == 1);
        View pull = sms.findViewById(R.id.swipeToLoadLayout);
        // A drag made of touch events: down at y 10, moves to y 100 and y 500, and up at y 500, a
        // pull of 490 pixels that starts the refresh.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        await(() -> laidOut(list).getChildCount() == 2);
        // The header shows the refresh-success text once the reload has finished.
        assertEquals("刷新成功", text(sms, R.id.swipe_refresh_header));

        // 简易模式离线登录用本机保存的新密码
        login = open(LoginActivity.class);
        // The old password is refused offline, because the stored record now holds the changed
        // one.
        type(login, R.id.password, "654321");
        click(login.findViewById(R.id.ok));
        assertEquals("密码错误！", toast());
        type(login, R.id.password, "ab12");
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);
    }
}
