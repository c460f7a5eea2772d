/*
 * Shows the about screen, with the version name and a test or release label, and dispatches taps
 * on four views by id in onClick. Tapping the update view asks Bugly's Beta to check for an
 * upgrade, and any thrown exception becomes an error toast. Rapid taps on the logo open a password
 * prompt. The entry is hashed and compared against fixed digests, and a match starts AdminActivity
 * with a menu mask read from the entry itself. The remaining views open a QR-code dialog or a
 * document in the browser.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.application.CustomApplication;
import com.belvolix.blasttools.dialogfragment.AboutMeQrCode;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.Utils;
import com.blankj.utilcode.util.EncryptUtils;
import com.tencent.bugly.beta.Beta;

public class AboutMeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Time of the previous logo tap in epoch milliseconds; starting at 0 makes the first tap reset
     * the count.
     */
    private long clickTime = 0;
    /**
     * Logo taps in the current burst; it is cleared after a gap over 2000 ms or once it reaches
     * five.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        setActionBar("关于我们");

        ((TextView) findViewById(R.id.version)).setText(" V" + CustomApplication.getPackageInfo().versionName);
        // The label depends only on the test-mode flag read through ConfigUtils.
        if (ConfigUtils.getTestModel()) {
            ((TextView) findViewById(R.id.versionName)).setText("测试版");
        } else {
            ((TextView) findViewById(R.id.versionName)).setText("正式版");
        }
        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.checkUpdate).setOnClickListener(this);
        findViewById(R.id.qrcode).setOnClickListener(this);
        findViewById(R.id.blaster_doc).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkUpdate:
                try {
                    Beta.checkUpgrade();
                } catch (Exception e) {
                    ToastUtils.error(ExceptionEngine.getMessage(e));
                }
                break;
            case R.id.logo:
                // five taps on the logo within two seconds of each other open the admin password prompt
                if (System.currentTimeMillis() - clickTime > 2000)
                    clickCount = 0;

                // The time is refreshed on every tap, so the window runs from the previous tap
                // rather than the first: taps at 0, 1.5, 3, 4.5 and 6 seconds still reach five.
                clickTime = System.currentTimeMillis();
                clickCount++;
                if (clickCount >= 5) {
                    // Clearing before the prompt opens means a sixth quick tap starts a new count
                    // instead of opening a second prompt.
                    clickCount = 0;
                    showPasswordInput();
                }
                break;
            case R.id.qrcode:
                AboutMeQrCode.show(this, null);
                break;
            case R.id.blaster_doc:
                Utils.openBrowser(this, "https://www.vendor.example/service/v1/file_manage/download/fileName?file_name=6LW354iG5o6n5Yi255uS5L2_55So6K-05piO");
                break;
        }
    }

    private void showPasswordInput() {
        MultilineInputDialog.Builder(this)
                .setTitle("密码")
                .setInput1("", "", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{new InputFilter.LengthFilter(13)})
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String text1, String text2, String text3, String text4) {
                        // The keyboard is hidden before the check, so it closes whether the entry
                        // is accepted or rejected.
                        HideSoftInputUtils.hide(AboutMeActivity.this);
                        // The accepted entries are held only as their SHA-256 digests (upper-case hex).
                        switch (EncryptUtils.encryptSHA256ToString(text1)) {
                            // Each accepted entry has a hex digit at index 5, which becomes the
                            // admin mask: 8 gives bit 3 (only 帐户类型), 1 gives bit 0 (only 丹灵模式),
                            // f gives 15 (all four entries).
                            case "27621A114399C4C37B67EB687B4E63DB80C91E17F406CCF6A7229275A48F5F60":
                            case "5B1EA0F6E213FBFFEAC331D622323C1C87F3ADE6F3D1C9006DDD2648465F1E90":
                            case "5201B638D8E0B17F6CD5985399647B51BE1FF770FE7F086F91BCD148D1F2E3D9":
                            case "935B1195432CEBE95CD1456FFCCBE52177B4A7A92C5E20532750B1B84307B152":
                            case "E7DA52C90566629D136EF7FCAC8F8B60201EDA957A6633A82C819D3A3F7A120E":
                                // The prompt is dismissed only on a match; after a wrong entry it
                                // stays open for another try.
                                dialog.dismiss();
                                // the second-to-last character, read as hex, is the admin menu mask
                                int mask = Integer.parseInt(text1.substring(text1.length() - 2, text1.length() - 1), 16);
                                AdminActivity.actionStart(AboutMeActivity.this, mask);
                                break;
                            default:
                                ToastUtils.errorL("密码错误!");
                                break;
                        }
                    }
                })
                .setOnClickCancelListener(new MultilineInputDialog.DialogCancelClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog) {
                        // Cancelling only closes the prompt and leaves the tap counter as it is.
                        dialog.dismiss();
                    }
                }).show(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Entry point for other screens; the activity reads no extras from the intent.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AboutMeActivity.class);
        context.startActivity(intent);
    }
}
