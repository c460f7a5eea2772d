/*
 * Registration screen that depends on a Bluetooth key. On start it scans using the name prefixes
 * given to setBleFilter, and once the connection is ready it reads the key's ID and shows it.
 * Requesting a verification code sends the phone number with the displayed key ID; registering
 * sends the code, phone, real name, password and user name. Both buttons share onClick, which
 * validates the phone number first and then the fields each button needs. A failed key read offers
 * a retry through bleStart or closes the screen.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.activity.BleBaseActivity;
import com.belvolix.blasttools.protocol.DkeyCmdContent;
import com.belvolix.blasttools.protocol.DkeyCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Extends BleBaseActivity for scanning, connecting and exchanging commands with the key; this
 * class supplies the filter, the ready callback and the ID command.
 */
public class RegisterActivity extends BleBaseActivity implements View.OnClickListener {

    // 显示ID
    private TextView dkeyIdView;
    // 姓名输入
    private EditText name;
    // 手机号输入
    private EditText phone;
    // 用户名输入
    private EditText userName;
    // 密码输入
    private EditText password;
    // 验证码输入
    private EditText captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActionBar("用户注册");
        // The three name prefixes are handed to BleBaseActivity's filter before the scan starts at
        // the end of onCreate.
        setBleFilter("BK_", "BKG_", "DK_");

        dkeyIdView = findViewById(R.id.dkey);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        userName = findViewById(R.id.userName);
        password = findViewById(R.id.password);
        captcha = findViewById(R.id.captcha);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.getCaptcha).setOnClickListener(this);

        // Keeps the last 11 characters of the device number, so a 14-character number with a
        // 3-character prefix becomes its final 11. Shorter numbers leave the field for the user to
        // fill.
        String phoneNumber = Utils.getPhoneNumber(this);
        if (phoneNumber.length() >= 11 ) {
            phone.setText(phoneNumber.substring(phoneNumber.length() - 11));
        }
        // Starts the Bluetooth flow; the bleIsReady override then reads the key ID.
        attemptStartScanBle();
    }

    @Override
    public void onClick(View v) {
        if (isFastClick()) {
            return;
        }
        // The keyboard is hidden before any validation toast or dialog appears.
        HideSoftInputUtils.hide(this);
        setBluetoothConnectedStatusIcon(false);
        // 手机号
        String phoneNumber = phone.getText().toString();
        // The phone is checked before the switch because both buttons use it. Only its length is
        // tested, so for example 10 characters fails with the 11-digit message.
        if (phoneNumber.length() == 0) {
            ToastUtils.error("请输入手机号码");
            return;
        } else if (phoneNumber.length() != 11) {
            ToastUtils.error("请输入11位手机号码");
            return;
        }
        switch (v.getId()) {
            case R.id.ok:
                // 用户名
                String userNameText = userName.getText().toString();
                if (userNameText.length() == 0) {
                    ToastUtils.error("请输入用户名");
                    return;
                } else if (RegexpUtil.isNumeric(userNameText)) {
                    ToastUtils.error("用户名不能是纯数字");
                    return;
                }
                // 姓名
                String nameText = name.getText().toString();
                if (nameText.length() == 0) {
                    ToastUtils.error("请输入姓名");
                    return;
                }
                // 密码
                String passwordText = password.getText().toString();
                if (passwordText.length() == 0) {
                    ToastUtils.error("请输入密码");
                    return;
                }
                // 验证码
                String captchaText = captcha.getText().toString();
                if (captchaText.length() == 0) {
                    ToastUtils.error("请输入验证码");
                    return;
                } else if (captchaText.length() != 4) {
                    ToastUtils.error("请输入4位验证码");
                    return;
                }
                // 注册
                registerUser(captchaText, phoneNumber, nameText, passwordText, userNameText);
                break;
            // The key ID sent is whatever text the ID view holds, which readBlueDkeyId sets after
            // a successful read.
            case R.id.getCaptcha:
                // 获取验证码
                getVerificationCode(phoneNumber, dkeyIdView.getText().toString());
                break;
        }
    }

    /**
     * Error dialog for the key-ID read. A CustomException with code 1 offers a retry that restarts
     * the Bluetooth flow with bleStart, or a cancel that closes the screen; any other error only
     * offers closing the screen.
     */
    private void showErrorInfo(Throwable throwable) {
        if (throwable instanceof CustomException &&
                ((CustomException) throwable).code == 1) {
            showAlert(ExceptionEngine.getMessage(throwable),
                    "重试",
                    new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            bleStart();
                        }
                    },
                    "取消",
                    new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else {
            showAlert(ExceptionEngine.getMessage(throwable),
                    "确定",
                    new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
    }

    /**
     * Ready callback from BleBaseActivity; the ID read starts here once the key link can be used.
     */
    @Override
    protected void bleIsReady() {
        // 获取蓝牙建ID
        readBlueDkeyId();
    }


    /**
     * 启动Activity
     */
    public static void actionStart(Context context) {
        // Plain start without extras; all data comes from the form and the Bluetooth key.
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取蓝牙密钥ID
     */
    private void readBlueDkeyId() {
        // The blocking send-and-wait call runs on a new thread, and results arrive on the main
        // thread, where the views are updated.
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        // Blocks until the key answers the ID command; an exception thrown here
                        // reaches onError and then showErrorInfo.
                        DkeyCmdContent content = bleSendAndWaitReceiverCmdContent(DkeyCmdUtils.getId());
                        String id;
                        try {
                            // The ID bytes are decoded as GBK; if that decoding throws, the
                            // platform default charset is used instead.
                            id = new String(content.getData(), "GBK");
                        } catch (Exception e) {
                            id = new String(content.getData());
                        }
                        emitter.onNext(id);
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("请稍等");
                    }

                    @Override
                    public void onNext(@NonNull String id) {
                        dkeyIdView.setText(id);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // The dialog built by showErrorInfo decides between retrying and leaving.
                        showErrorInfo(e);
                    }

                    @Override
                    public void onComplete() {
                        // After the ID is shown, the loading dialog closes and the Bluetooth
                        // connection is ended with activeDisconnectBle.
                        closeDialog();
                        activeDisconnectBle();
                    }
                });
    }

    /**
     * 获取验证码
     *
     * @param tel
     * @param id
     */
    private void getVerificationCode(String tel, String id) {
        // Network call on the io scheduler, with the result handled on the main thread; the result
        // body is ignored, and completion alone means the code was sent.
        ServerApi.getVerificationCode(tel, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("正在申请验证码");
                    }

                    @Override
                    public void onNext(@NonNull DataResult s) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // On failure the loading dialog closes and the ExceptionEngine message is
                        // shown; the form stays filled for another try.
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        showAlert("验证码已经发送，请注意查收",
                                "确定",
                                null);
                    }
                });
    }

    /**
     * 注册用户
     *
     * @param code
     * @param phone
     * @param name
     * @param password
     * @param userName
     */
    private void registerUser(String code, String phone, String name, String password, String userName) {
        // Same threading as getVerificationCode; server values are ignored and only completion
        // counts as success.
        ServerApi.registerUser(code, phone, name, password, userName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("正在注册");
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
                        // Confirming the success dialog finishes this activity and returns to the
                        // screen that started it, such as LoginActivity through its register link.
                        showAlert("注册成功",
                                "确定", new IDialog.OnClickListener() {
                                    @Override
                                    public void onClick(IDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }
                });
    }
}
