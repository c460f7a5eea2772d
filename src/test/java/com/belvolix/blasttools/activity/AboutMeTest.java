/*
 * Robolectric tests of AboutMeActivity. The first test opens the screen in release mode and checks
 * its version labels. It decodes the QR dialog's bitmap with ZXing, then clicks the manual link
 * before and after a browser activity is registered, and reopens the screen in test mode. The
 * second test initialises Bugly's update module against the local HttpHost and clicks the update
 * check until Bugly's own error toast appears. Ui's open, idle and await drive the main looper,
 * and the @After hook resets ConfigUtils so the next test starts out of test mode.
 */
package com.belvolix.blasttools.activity;

import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.bugly.beta.Beta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** About (J34): version, QR code, the blaster manual in a browser, the update check through Bugly. */
@RunWith(RobolectricTestRunner.class)
public class AboutMeTest {
    /**
     * Runs after each test: closes the screens Ui opened and turns test mode off, so a test that
     * ended in test mode cannot change the version labels another test reads.
     */
    @After
    public void close() {
        Ui.close();
        ConfigUtils.setTestModel(false);
    }

    @Test
    public void versionQrCodeAndManualInBrowser() throws Exception {
        // Release mode is set explicitly rather than assumed, because the label under versionName
        // depends on it.
        ConfigUtils.setTestModel(false);
        AboutMeActivity about = open(AboutMeActivity.class);
        assertEquals(" V1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("正式版", ((TextView) about.findViewById(R.id.versionName)).getText().toString());

        // Clicking the QR icon shows a DialogFragment; idling the main looper lets the fragment
        // transaction commit before it is looked up.
        about.findViewById(R.id.qrcode).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment qr = (DialogFragment) about.getFragmentManager().findFragmentByTag("");
        // The dialog's ImageView holds a BitmapDrawable; its ARGB pixels are copied row by row
        // (stride = width) into one array for ZXing.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.getDialog().findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns the luminance source into black and white, and MultiFormatReader
        // finds and decodes the code, so this asserts the exact text the QR carries.
        assertEquals("market://details?id=com.belvolix.blasttools", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // 没有浏览器时什么也不打开；装了浏览器就让用户选浏览器打开说明书
        idle(600);
        // With no activity able to handle the manual's https link, the click must start nothing at
        // all.
        about.findViewById(R.id.blaster_doc).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        // A fake browser is registered with an ACTION_VIEW, CATEGORY_DEFAULT, https filter, which
        // is what the package manager matches the manual's view intent against.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Another 600 ms pass so the second click on the same button is not swallowed by the app's
        // double-click guard.
        idle(600);
        about.findViewById(R.id.blaster_doc).performClick();
        // The app wraps its view intent in a chooser; the inner intent, read from EXTRA_INTENT,
        // must be an https ACTION_VIEW.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());

        // A freshly opened activity reads test mode again and shows the test-build label.
        ConfigUtils.setTestModel(true);
        assertEquals("测试版", ((TextView) open(AboutMeActivity.class).findViewById(R.id.versionName)).getText().toString());
    }

    @Test
    public void updateCheckEndsInBuglysOwnFailureWithoutNetwork() throws Exception {
        HttpHost host = HttpHost.start(); // Bugly's request goes to the local host (404), not out
        try {
            // Bugly sets up its update module only in the app's main process, found by /proc/<pid>/cmdline;
            // Robolectric's pid 0 has none, so Bugly names the process "0": say that this is the main process.
            Beta.initProcessName = String.valueOf(Process.myPid());
            // Its check at start-up would race this one for a session that cannot be set up here.
            Beta.autoCheckUpgrade = false;
            // Bugly must be initialised after the two static Beta settings above, or it reads
            // their defaults.
            Beta.init(RuntimeEnvironment.getApplication(), false);
            AboutMeActivity about = open(AboutMeActivity.class);
            about.findViewById(R.id.checkUpdate).performClick();
            // The assertion waits until the toast text equals Bugly's own upgrade-error string,
            // which is shown once the request to the local host fails.
            await(() -> ShadowToast.showedToast(Beta.strToastCheckUpgradeError));
            // The failed check leaves the About screen open.
            assertFalse(about.isFinishing());
        } finally {
            // The host is stopped in finally so a failed assertion does not leave the server
            // running for later tests.
            host.stop();
        }
    }
}
