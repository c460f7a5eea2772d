package com.belvolix.blasttools.activity.hxgc;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.MainActivity;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.device.BleStandIn;
import host.device.DkeyStandIn;
import host.server.HttpHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The HXGC account jobs (J2–J7) through their screens, against the HXGC replacement and the Dkey stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private HttpHost host;

    @Before
    public void setUp() throws Exception {
        host = HttpHost.start();
        ConfigUtils.setHXGCConnectStatus(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The screen the app started last, created and resumed. */
    private static <T extends Activity> T next(Class<T> type) {
        assertTrue(BleStandIn.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A tap, after the app's fast-click guard has run out. */
    private static void click(View view) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void taskModeLoginOnlineAndOfflineThenMessages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(0);
        assertEquals("安全通知", ((TextView) row.findViewById(R.id.title)).getText().toString());
        click(row);
        MsgRecorderContentActivity content = next(MsgRecorderContentActivity.class);
        assertEquals("雨天暂停露天爆破作业。", ((TextView) content.findViewById(R.id.content)).getText().toString());
        assertEquals(0, MsgRecorder.getNotReadCount());
        badge = main.getWindow().getDecorView().findViewById(R.id.menu_badge_text);
        assertEquals(View.GONE, badge.getVisibility());

        // 离线登录：用已保存的登录记录
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("zhangsan", ((TextView) login.findViewById(R.id.name)).getText().toString());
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
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // J3 找回密码
        click(login.findViewById(R.id.forget));
        View dialog = dialog(login);
        ((TextView) dialog.findViewById(R.id.input_1)).setText("1380000000");
        click(dialog.findViewById(R.id.ok));
        assertEquals("请输入11位手机号!", toast());
        ((TextView) dialog.findViewById(R.id.input_1)).setText("13800000002");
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
}
