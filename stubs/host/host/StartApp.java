/*
 * start() deletes the PNGs of an earlier run, then calls phone() before launch(true), which drives
 * the app. phone() resets ClickUtils.sClicked by reflection, starts both servers and points
 * ConfigUtils at the local port. It also attaches a blaster and a DkeyStandIn, grants five
 * permissions and sets a fix at 39.9, 116.4 through gps(). gps() writes to the LocationManager of
 * the context each location singleton holds in mContext. launch() builds each started activity,
 * then waits up to 50 rounds of 100 ms looper time plus 100 ms real sleep for the next intent.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvolix.blasttools.location.BaiDuLocationUtils;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.utils.ClickUtils;
import com.belvolix.blasttools.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.device.DkeyStandIn;
import host.server.ChinaBlastServer;
import host.server.HttpHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner (mvn -B test -Dtest=StartApp): plays the phone's part in Robolectric and no
 * more. It starts the server replacements and the device stand-ins, grants the runtime
 * permissions, sets a GPS fix, starts the launcher intent and follows each screen the app opens
 * until none follows; each screen is printed (title and visible texts) and drawn to
 * target/screens/&lt;n&gt;_&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        phone();
        launch(true);
    }

    /** 手机周围：服务器替身、设备替身、权限、GPS定位 */
    public static void phone() throws Exception {
        resetClickGuard();
        HttpHost.start();
        ChinaBlastServer chinaBlast = ChinaBlastServer.start();
        ConfigUtils.setChinaBlastIp("127.0.0.1");
        ConfigUtils.setChinaBlastPort(chinaBlast.port());
        BleStandIn.attach(new BlasterStandIn());
        BleStandIn.attach(new DkeyStandIn());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        gps(fix(39.9, 116.4), true, true);
    }

    /** 手机的GPS在此刻定位到的位置 */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * 应用的防重复点击计时像新进程一样从头开始：Robolectric在测试之间保留应用的静态量，而每个测试的时钟从头开始
     */
    public static void resetClickGuard() throws Exception {
        Field clicked = ClickUtils.class.getDeclaredField("sClicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
    }

    /**
     * 手机的GPS：最近一次定位（null为没有）和GPS、网络定位开关。Robolectric在测试之间保留应用的静态量，
     * 应用的定位单例拿着它们最先见到的Application，所以设在它们的LocationManager上
     */
    public static void gps(Location fix, boolean gpsOn, boolean networkOn) throws Exception {
        for (Object singleton : new Object[]{LocationUtil.getInstance(), BaiDuLocationUtils.getInstance()}) {
            Field context = singleton.getClass().getDeclaredField("mContext");
            context.setAccessible(true);
            ShadowLocationManager lm = shadowOf(((Context) context.get(singleton)).getSystemService(LocationManager.class));
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
            lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkOn);
            lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** 启动桌面图标的Intent，跟随应用打开的每个界面，直到5秒内不再打开新界面；返回到达的界面 */
    public static List<ActivityController<? extends Activity>> launch(boolean show) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
            screens.add(screen);
            intent = null;
            // 闪屏等待3秒以上（后台线程），其间让主线程跑
            for (int i = 0; i < 50 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (show) {
                show(screen.get(), screens.size());
            }
        }
        return screens;
    }

    /** 打印界面标题和可见文字，并画成PNG */
    static void show(Activity activity, int n) throws Exception {
        CharSequence title = activity.getTitle(), subtitle = null;
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            title = bar.getTitle();
            subtitle = bar.getSubtitle();
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + "\n   title: " + title + (subtitle == null ? "" : "\n   subtitle: " + subtitle)
                + "\n   texts: " + texts);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", n + "_" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
