/*
 * Shows the logged-in account's details from the current BlastChinaSimpleLoginRecorder and lets
 * the user change the password. The ok button opens a three-field password dialog whose inputs are
 * checked locally in a fixed order. changePassword then logs in again with the stored credentials
 * and flatMaps into ServerApi.changePassword. Only on completion is the new password set on the
 * recorder and saved with saveThrows, so a failure leaves the stored password as it was.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.InputFilterUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = UserInfoActivity.class.getSimpleName();
    /**
     * Read once in onCreate; changePassword reuses it for the login, the change request and
     * storing the new password.
     */
    private BlastChinaSimpleLoginRecorder blastChinaSimpleLoginRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setActionBar("帐户信息");
        blastChinaSimpleLoginRecorder=BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
        ((TextView)findViewById(R.id.dkey)).setText(blastChinaSimpleLoginRecorder.getBlueKeyId());
        ((TextView)findViewById(R.id.companyName)).setText(blastChinaSimpleLoginRecorder.getCompany());
        ((TextView)findViewById(R.id.name)).setText(blastChinaSimpleLoginRecorder.getName());
        ((TextView)findViewById(R.id.phone)).setText(blastChinaSimpleLoginRecorder.getPhone());
        ((TextView)findViewById(R.id.userName)).setText(blastChinaSimpleLoginRecorder.getUserName());

        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Skips the click entirely when isFastClick() returns true.
        if(isFastClick()){
            return;
        }
        switch (v.getId()){
            case  R.id.ok:
                MultilineInputDialog.Builder(this)
                        .setTitle("修改密码")
                        .setInput1("原密码","","", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,new InputFilter[]{new InputFilter.LengthFilter(20), InputFilterUtils.englishOrDigit()})
                        .setInput2("新密码","","",InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                                new InputFilter[]{new InputFilter.LengthFilter(20), InputFilterUtils.englishOrDigit()})
                        .setInput3("确认码","","",InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                                new InputFilter[]{new InputFilter.LengthFilter(20), InputFilterUtils.englishOrDigit()})
                        .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                            @Override
                            public void onDialogClick(DialogFragment dialog,String oldPs, String newPs, String cfPs, String input4) {

                                // Checks run in order and stop at the first failure, leaving the
                                // dialog open: the old password must be non-empty, and the new one
                                // must be non-empty, at least 2 characters and equal to the
                                // confirmation. So a new "a" is rejected as too short, while "ab"
                                // confirmed as "ab" passes. The old password is only checked for
                                // being non-empty here before it is sent.
                                if(StringUtils.isEmpty(oldPs)){
                                    ToastUtils.errorL("请输入原密码!");
                                    return;
                                }
                                if(StringUtils.isEmpty(newPs)){
                                    ToastUtils.errorL("请输入新密码!");
                                    return;
                                }
                                if(newPs.length()<2){
                                    ToastUtils.errorL("新密码太短!");
                                    return;
                                }
                                if(!newPs.equals(cfPs)){
                                    ToastUtils.errorL("确认码与新密码不一致!");
                                    return;
                                }
                                changePassword(dialog,oldPs,newPs);
                            }
                        })
                        .show();
                break;
        }

    }

    /**
     * Logs in with the recorder's stored password, not oldPs, then passes oldPs and newPs to
     * ServerApi.changePassword for the same user name.
     */
    private void changePassword(final DialogFragment dialog, final String oldPs, final String newPs) {
        ServerApi.loginBlastChinaSimpleReturnBoolean(
                blastChinaSimpleLoginRecorder.getUserName(),
                blastChinaSimpleLoginRecorder.getPassword())
                .flatMap(new Function<Boolean, ObservableSource<DataResult>>() {
                    @Override
                    public ObservableSource<DataResult> apply(Boolean aBoolean) throws Exception {
                        return ServerApi.changePassword(blastChinaSimpleLoginRecorder.getUserName(),oldPs,newPs);
                    }
                })
        .subscribe(new Observer<DataResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                addCompositeDisposable(d);
                showLoading("正在修改");
            }

            @Override
            public void onNext(DataResult dataResult) {

            }

            @Override
            public void onError(Throwable e) {
                closeDialog();
                ToastUtils.error(ExceptionEngine.getMessage(e));
            }

            @Override
            public void onComplete() {
                // Closes the input and loading dialogs, then stores newPs on the recorder and
                // saves it with saveThrows, so later reads of the recorder's password return the
                // changed value.
                dialog.dismiss();
                closeDialog();
                blastChinaSimpleLoginRecorder.setPassword(newPs);
                blastChinaSimpleLoginRecorder.saveThrows();
                ToastUtils.success("修改成功！");
            }
        });
    }

    /**
     * Starts this activity from any Context with an Intent that carries no extras.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);
    }
}
