/*
 * Login screen. It checks that a user name and password were typed. It then either logs in over
 * the network through ServerUtils or checks the pair against locally stored LitePal records. On
 * success it opens MainActivity and closes itself. ConfigUtils.getNeedProjectStatus() picks the
 * server call and the local table (LoginRecorder when true, BlastChinaSimpleLoginRecorder when
 * false), and it also hides the registration links. attemptLogin stores the typed name in the
 * userName field, and startMainActivity later saves it as the last login name, so
 * startMainActivity must only run after attemptLogin has filled that field.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.activity.AboutMeActivity;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.activity.MainActivity;
import com.belvolix.blasttools.activity.SystemConnectSetActivity;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.InputFilterUtils;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.completable.CompletableEmpty;

import org.litepal.crud.DataSupport;

/**
 * 登录界面，A Login screen that offers login via username/password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    //UI References
    private AutoCompleteTextView mNameView;
    private EditText mPasswordView;
    private CheckBox mChk_net;
    /**
     * Underlined text links; both go through onClick together with the login button.
     */
    private TextView register, forget;
    // 登录用户名称
    private String userName;

    private String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBar(getString(R.string.app_name));

        // Keeps the soft keyboard closed when the screen opens; the user has to tap a field to
        // bring it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mNameView = findViewById(R.id.name);
        mPasswordView = findViewById(R.id.password);
        mChk_net = findViewById(R.id.net_checkBox);
        register = findViewById(R.id.register);
        forget = findViewById(R.id.forget);

        // Focus starts on the password because the name field is prefilled below with the last
        // successful login name.
        mPasswordView.requestFocus();
        register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The same flag also decides which server call and which local table the login uses.
        if (ConfigUtils.getNeedProjectStatus()) {
            // 如果是项目进度模式需要隐藏注册布局
            findViewById(R.id.registerLayout).setVisibility(View.GONE);
        }

        // Shows the name that startMainActivity stored with ConfigUtils.setLoginName on the
        // previous successful login.
        mNameView.setText(ConfigUtils.getLoginName());

        findViewById(R.id.ok).setOnClickListener(this);
        register.setOnClickListener(this);
        forget.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Drops a click that isFastClick() reports as too soon after the previous one, so a double
        // tap cannot start two logins or open two dialogs.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ok:
                //尝试登录
                attemptLogin();
                break;
            case R.id.register:
                // The dialog tells the user that registration needs a Bluetooth key. Only the
                // second button opens RegisterActivity; the first button is given no listener.
                showAlert("注册帐户",
                        "注册帐户需要绑定蓝牙密钥!",
                        "暂不注册", null,
                        "去注册",
                        new IDialog.OnClickListener() {
                            @Override
                            public void onClick(IDialog dialog) {
                                dialog.dismiss();
                                RegisterActivity.actionStart(LoginActivity.this);
                            }
                        });
                break;
            case R.id.forget:
                showFindPasswordDialog();
                break;
        }
    }

    /**
     * 尝试登录并对用户名和密码实现非空处理
     */
    private void attemptLogin() {
        // 重置显示错误信息
        mNameView.setError(null);
        // Both errors are cleared first, so the getError() checks below only see problems found in
        // this attempt.
        mPasswordView.setError(null);

        // 先获取用户名和密码
        userName = mNameView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Name and password are checked independently, so both fields can show an error at once;
        // focus then goes to the name field first.
        if (TextUtils.isEmpty(userName)) {
            mNameView.setError("不能为空");
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError("不能为空");
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError("密码太短");
        }
        // 有错误时聚焦到对应的输入框
        if (!StringUtils.isEmpty(mNameView.getError()))
            mNameView.requestFocus();
        else if (!StringUtils.isEmpty(mPasswordView.getError()))
            mPasswordView.requestFocus();
        else {
            // 隐藏输入密码框中的软件盘
            HideSoftInputUtils.hide(LoginActivity.this);
            // 登录
            if (mChk_net.isChecked()) {
                // 联网登录并下载组织机构
                loginAndDownload(userName, password);
            } else {
                // Offline path with no network call. Each table gives three outcomes: a row
                // matching user and password logs in, a row matching only the user means a wrong
                // password, and no row for the user means an unknown name. For example, a known
                // user with a mistyped password fails the first query, passes the second and gets
                // the password error.
                if (ConfigUtils.getNeedProjectStatus()) {
                    // 判断用户账户密码是否输入正确
                    if (DataSupport.isExist(LoginRecorder.class, "user=? and password=?", userName, password)) {
                        startMainActivity();
                    } else if (DataSupport.isExist(LoginRecorder.class, "user=?", userName)) {
                        ToastUtils.error("密码错误！");
                    } else {
                        ToastUtils.error("用户名错误！");
                    }
                } else {
                    // 判断用户账户密码是否输入正确
                    if (DataSupport.isExist(BlastChinaSimpleLoginRecorder.class, "userName=? and password=?", userName, password)) {
                        startMainActivity();
                    } else if (DataSupport.isExist(BlastChinaSimpleLoginRecorder.class, "userName=?", userName)) {
                        ToastUtils.error("密码错误！");
                    } else {
                        ToastUtils.error("用户名错误！");
                    }
                }
            }
        }
    }

    /**
     * 联网登录并下载组织机构
     *
     * @param userName
     * @param password
     */
    private void loginAndDownload(String userName, String password) {
        (ConfigUtils.getNeedProjectStatus() ?
                ServerUtils.loginAndDownload(userName, password) :
                ServerUtils.loginBlastChinaSimpleAndDownload(userName, password))
                .subscribe(new Observer<CompletableEmpty>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // The subscription is added to the activity's disposables, and the loading
                        // dialog opens as soon as the request starts.
                        addCompositeDisposable(d);
                        showLoading("正在登录");
                    }

                    // The stream carries no useful values; success is signalled only by
                    // onComplete.
                    @Override
                    public void onNext(@NonNull CompletableEmpty completableEmpty) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Closes the loading dialog and shows the text ExceptionEngine derives
                        // from the error; the user stays on this screen and can try again.
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        // Reached only when the login and download call finishes without error;
                        // startMainActivity then records the name and leaves this screen.
                        startMainActivity();
                    }
                });
    }

    /**
     * 验证密码是否符合要求
     *
     * @param password
     */
    private boolean isPasswordValid(String password) {
        //TODO:添加可以通过的条件
        if (password.length() > 0) {
            // Length is the only rule: any password of one or more characters passes, for example
            // "1".
            return true;
        }

        return false;
    }

    /**
     * 找回密码对话框
     */
    private void showFindPasswordDialog() {
        // Prefills the phone field from the device number. A number of 11 or more characters keeps
        // only its last 11, so a 14-character number with a 3-character country prefix becomes its
        // final 11 digits. Shorter or empty numbers leave the field empty.
        String phoneNumber = Utils.getPhoneNumber(this);
        if (StringUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            phoneNumber = "";
        } else {
            phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
        }
        // The input takes at most 11 characters, limited to what InputFilterUtils.digit() allows.
        // It can still be shorter, which is why the submit handler checks it again.
        MultilineInputDialog.Builder(this)
                .setTitle("找回密码")
                .setInput1("手机号", phoneNumber
                        , "请输入11位手机号",
                        new InputFilter[]{
                                new InputFilter.LengthFilter(11),
                                InputFilterUtils.digit()})
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialogFragment, String phone,
                                             String editString2, String editString3,
                                             String editString4) {

                        // Requires exactly 11 digits; on failure the dialog stays open so the
                        // number can be corrected.
                        if (!phone.matches("^[0-9]{11}$")) {
                            ToastUtils.errorL("请输入11位手机号!");
                            return;
                        }
                        dialogFragment.dismiss();
                        findPassword(phone);
                    }
                })
                .show();
    }

    /**
     * 找回密码
     *
     * @param phone
     */
    private void findPassword(String phone) {
        // The returned result is ignored; completion without error means the request was accepted,
        // and the user is told that the credentials arrive by SMS.
        ServerApi.findPassword(phone)
                .subscribe(new Observer<DataResult>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("请稍等");
                    }

                    @Override
                    public void onNext(@NonNull DataResult s) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        showAlert("找回密码", "帐号密码将通过短信发送到指定手机,请耐心等待!",
                                "确定", null);
                    }
                });
    }

    /**
     * 打开MainActivity
     */
    private void startMainActivity() {
        // 记下本次登录用户名
        ConfigUtils.setLoginName(userName);

        // finish() removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        MainActivity.actionStart(this);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the server settings and about entries handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.server:
                SystemConnectSetActivity.actionStart(this);
                return true;
            case R.id.about_me:
                AboutMeActivity.actionStart(this);
                return true;
        }
        // Other items return false and are left to the default handling.
        return false;
    }

    /**
     * 启动LoginActivity
     */
    public static void actionStart(Context context) {
        // Plain start with no extras; the previous login name comes from ConfigUtils instead.
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
}
