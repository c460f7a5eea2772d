package com.belvolix.blasttools.activity.hxgc;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.MainActivity;
import com.belvolix.blasttools.activity.SystemSettingActivity;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.server.hxgc.DataReslut;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.StartApp;
import host.device.BleStandIn;
import host.device.DkeyStandIn;
import host.server.HttpHost;
import io.reactivex.observers.TestObserver;

import static android.os.Looper.getMainLooper;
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
    private HttpHost host;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StartApp.resetClickGuard();
        host = HttpHost.start();
        SPUtils.getInstance().clear(); // blankj keeps the first test's preferences for the whole sandbox
        ConfigUtils.setHXGCConnectStatus(true);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        host.stop();
        SPUtils.getInstance().clear();
        // the fix StartApp.phone() gives later tests of this sandbox, set where LocationUtil reads it:
        // the LocationManager of the sandbox's first Application
        Field manager = LocationUtil.class.getDeclaredField("mLocationManager");
        manager.setAccessible(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) manager.get(null)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screen the app started last, created and resumed. */
    private static <T extends Activity> T next(Class<T> type) {
        assertTrue(toast(), BleStandIn.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** A tap, after the app's fast-click guard has run out. */
    private static void click(View view) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /** The view of the dialog fragment shown last. */
    private static View dialog(Activity activity) {
        View view = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                view = ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return view;
    }

    /** Waits for the app's alert (ZHDialog) and gives its view. */
    private static View alert(Activity activity) {
        assertTrue(BleStandIn.pump(() -> dialog(activity) != null && dialog(activity).findViewById(R.id.zh_content) != null));
        return dialog(activity);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Lays the list out and counts its rows. */
    private static int rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void taskModeLoginOnlineAndOfflineThenMessages() {
        LoginActivity login = open(LoginActivity.class, null);
        assertEquals(View.GONE, login.findViewById(R.id.registerLayout).getVisibility());
        type(login, R.id.name, "zhangsan");
        type(login, R.id.password, "123456");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        MainActivity main = next(MainActivity.class);
        assertEquals("zhangsan", ConfigUtils.getLoginName());
        assertEquals("proj-1", BlastTask.getBlastTask("task-1").getBlastProjectId());

        // J7：铃铛角标 = 未读数；点开消息后变为已读，角标消失
        TextView badge = main.getWindow().getDecorView().findViewById(R.id.menu_badge_text);
        assertEquals("1", badge.getText().toString());
        click((View) badge.getParent());
        MsgRecorderActivity list = next(MsgRecorderActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(1, rows(rows));
        View row = rows.getChildAt(0);
        assertEquals("安全通知", text(row, R.id.title));
        click(row);
        MsgRecorderContentActivity content = next(MsgRecorderContentActivity.class);
        assertEquals("雨天暂停露天爆破作业。", text(content, R.id.content));
        assertEquals(0, MsgRecorder.getNotReadCount());
        badge = main.getWindow().getDecorView().findViewById(R.id.menu_badge_text);
        assertEquals(View.GONE, badge.getVisibility());

        // 离线登录：用已保存的登录记录
        login = open(LoginActivity.class, null);
        assertEquals("zhangsan", text(login, R.id.name));
        type(login, R.id.password, "12345");
        click(login.findViewById(R.id.ok));
        assertEquals("密码错误！", toast());
        type(login, R.id.name, "lisi");
        click(login.findViewById(R.id.ok));
        assertEquals("用户名错误！", toast());
        type(login, R.id.name, "zhangsan");
        type(login, R.id.password, "123456");
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);

        // 联网登录密码错误：服务器的说明
        login = open(LoginActivity.class, null);
        type(login, R.id.password, "12345");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        assertTrue(BleStandIn.pump(() -> "用户名或密码错误".equals(toast())));
        type(login, R.id.name, "");
        click(login.findViewById(R.id.ok));
        assertEquals("不能为空", ((TextView) login.findViewById(R.id.name)).getError().toString());
    }

    @Test
    public void forgottenPasswordThenRegisterWithDkeyAndLogin() {
        ConfigUtils.setNeedProjectStatus(false);
        LoginActivity login = open(LoginActivity.class, null);

        // J3 找回密码
        click(login.findViewById(R.id.forget));
        View dialog = dialog(login);
        type(dialog, R.id.input_1, "1380000000");
        click(dialog.findViewById(R.id.ok));
        assertEquals("请输入11位手机号!", toast());
        type(dialog, R.id.input_1, "13800000002");
        click(dialog.findViewById(R.id.ok));
        assertEquals("帐号密码将通过短信发送到指定手机,请耐心等待!", text(alert(login), R.id.zh_content));
        assertTrue(host.hxgc.sms.get(0).contains("lisi"));
        click(alert(login).findViewById(R.id.zh_right));

        // J4 注册：先读蓝牙密钥ID
        BleStandIn.attach(new DkeyStandIn());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(login.findViewById(R.id.register));
        click(alert(login).findViewById(R.id.zh_right));
        RegisterActivity register = next(RegisterActivity.class);
        TextView dkey = register.findViewById(R.id.dkey);
        assertTrue(BleStandIn.pump(() -> dkey.getText().length() > 0));
        assertEquals("HX20240001", dkey.getText().toString());

        type(register, R.id.phone, "13812345678");
        type(register, R.id.name, "王五");
        type(register, R.id.userName, "20240001");
        type(register, R.id.password, "pw1234");
        type(register, R.id.captcha, "123");
        click(register.findViewById(R.id.ok));
        assertEquals("用户名不能是纯数字", toast());
        type(register, R.id.userName, "wangwu");
        click(register.findViewById(R.id.ok));
        assertEquals("请输入4位验证码", toast());

        click(register.findViewById(R.id.getCaptcha));
        assertEquals("验证码已经发送，请注意查收", text(alert(register), R.id.zh_content));
        click(alert(register).findViewById(R.id.zh_right));
        Matcher code = Pattern.compile("13812345678 验证码：(\\d{4})").matcher(host.hxgc.sms.get(1));
        assertTrue(code.find());
        type(register, R.id.captcha, code.group(1));
        click(register.findViewById(R.id.ok));
        assertEquals("注册成功", text(alert(register), R.id.zh_content));
        click(alert(register).findViewById(R.id.zh_right));
        assertTrue(register.isFinishing());

        // 新用户联网登录，帐户绑定读到的密钥ID
        type(login, R.id.name, "wangwu");
        type(login, R.id.password, "pw1234");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);
        assertEquals("HX20240001", BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getBlueKeyId());
    }

    @Test
    public void simpleModeAccountInfoPasswordChangeAndSmsRecipients() {
        ConfigUtils.setNeedProjectStatus(false);
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.name, "lisi");
        type(login, R.id.password, "654321");
        click(login.findViewById(R.id.net_checkBox));
        click(login.findViewById(R.id.ok));
        MainActivity main = next(MainActivity.class);
        assertEquals(2, MsgRecorder.getNotReadCount());

        // J5 帐户信息（只在简易模式的抽屉里）和修改密码
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.findItem(R.id.user_info).isVisible());
        drawer.performIdentifierAction(R.id.user_info, 0);
        UserInfoActivity info = next(UserInfoActivity.class);
        assertEquals("DK100002", text(info, R.id.dkey));
        assertEquals("李四", text(info, R.id.name));
        assertEquals("13800000002", text(info, R.id.phone));
        click(info.findViewById(R.id.ok));
        View dialog = dialog(info);
        type(dialog, R.id.input_1, "000000");
        type(dialog, R.id.input_2, "ab12");
        type(dialog, R.id.input_3, "ab13");
        click(dialog.findViewById(R.id.ok));
        assertEquals("确认码与新密码不一致!", toast());
        type(dialog, R.id.input_3, "ab12");
        click(dialog.findViewById(R.id.ok));
        assertTrue(BleStandIn.pump(() -> "服务器返回：原密码错误".equals(toast())));
        type(dialog, R.id.input_1, "654321");
        click(dialog.findViewById(R.id.ok));
        assertTrue(BleStandIn.pump(() -> "修改成功！".equals(toast())));
        assertEquals("ab12", BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getPassword());

        // J6 短信通知人：系统设置 -> 短信通知；每一步都用新密码重新登录
        drawer.performIdentifierAction(R.id.system_setting, 0);
        SystemSettingActivity settings = next(SystemSettingActivity.class);
        GridView grid = settings.findViewById(R.id.gview);
        for (int i = 0; i < grid.getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (text(item, R.id.text).equals("短信通知")) grid.performItemClick(item, i, i);
        }
        SmsNotifyActivity sms = next(SmsNotifyActivity.class);
        RecyclerView list = sms.findViewById(R.id.swipe_target);
        assertTrue(BleStandIn.pump(() -> rows(list) == 1));
        assertEquals("姓名：王五", text(list.getChildAt(0), R.id.name));

        shadowOf(sms).clickMenuItem(R.id.add);
        shadowOf(getMainLooper()).idle();
        dialog = dialog(sms);
        type(dialog, R.id.input_1, "赵六");
        type(dialog, R.id.input_2, "1390000000");
        click(dialog.findViewById(R.id.ok));
        assertEquals("请输入11位手机号", toast());
        type(dialog, R.id.input_2, "13900000002");
        click(dialog.findViewById(R.id.ok));
        assertTrue(BleStandIn.pump(() -> rows(list) == 2));
        assertEquals("手机：13900000002", text(list.getChildAt(0), R.id.phone));

        click(list.getChildAt(1));
        ViewGroup menu = (ViewGroup) ((ViewGroup) dialog(sms).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("删除", ((TextView) menu.getChildAt(0)).getText().toString());
        click(menu.getChildAt(0));
        assertTrue(BleStandIn.pump(() -> rows(list) == 1));
        assertEquals("姓名：赵六", text(list.getChildAt(0), R.id.name));

        // 下拉刷新：平台上另加的号码出现
        TestObserver<DataReslut> added = ServerApi.addUserPhone("2", "孙七", "13900000003").test();
        assertTrue(BleStandIn.pump(() -> added.valueCount() == 1));
        View pull = sms.findViewById(R.id.swipeToLoadLayout);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(BleStandIn.pump(() -> rows(list) == 2));
        assertEquals("刷新成功", text(sms, R.id.swipe_refresh_header));

        // 简易模式离线登录用本机保存的新密码
        login = open(LoginActivity.class, null);
        type(login, R.id.password, "654321");
        click(login.findViewById(R.id.ok));
        assertEquals("密码错误！", toast());
        type(login, R.id.password, "ab12");
        click(login.findViewById(R.id.ok));
        next(MainActivity.class);
    }
}
