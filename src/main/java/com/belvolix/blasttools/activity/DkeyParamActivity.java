/*
 * An Android screen that reads and changes settings on a Bluetooth key over BLE. Tapping its
 * single grid tile sets the task stage to reading and starts a scan. When the base activity calls
 * bleIsReady, the stage picks the job. Reading runs the blocking command sequence on a new thread
 * and shows the result in an alert; from that alert the password dialog stores the old and new
 * passwords, switches the stage and calls bleStart, which leads back to bleIsReady. The stage and
 * the two password fields are the state these steps share, so each must be set before the BLE
 * start that consumes it.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.protocol.DkeyCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.InputFilterUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DkeyParamActivity extends BleBaseActivity implements AdapterView.OnItemClickListener {

    private GridView gview;
    private List<Map<String, Object>> gview_dataList = new ArrayList<>();
    private SimpleAdapter gview_simAdapter;
    /**
     * Parallel to gview_iconName: gridViewInit loops over this array's length and indexes the
     * names with the same i, so both arrays must keep the same length and order.
     */
    private int[] gview_icon = {
            R.mipmap.ic_action_tiles_small,
    };
    private String[] gview_iconName = {
            "密钥信息",
    };

    /**
     * Read by bleIsReady to choose the job once BLE is ready; onItemClick and the password dialog
     * must assign it before starting BLE.
     */
    private TaskStage mTaskStage = TaskStage.GET_DKEY_INFO;
    /**
     * Written on the main thread by the password dialog, then read on the background thread inside
     * setDkeyPassword.
     */
    private String oldPwd, newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same three name prefixes are tested against the connected device's name in
        // readDkeyParam to decide which extra commands are sent.
        setBleFilter("DK_", "BK_", "BKG_");
        setContentView(R.layout.only_grid_view);
        setActionBar("蓝牙密钥参数");
        gridViewInit();
    }

    /**
     * GridView 初始化
     */
    private void gridViewInit() {
        gview = findViewById(R.id.gview);

        // Clearing first keeps the list from gaining duplicate tiles if this method runs again.
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", gview_icon[i]);
            map.put("text", gview_iconName[i]);
            gview_dataList.add(map);
        }

        //生成适配器的Item和动态数组对应的元素
        String[] from = {"image", "text"};
        // Pairs by position with from: "image" fills R.id.image and "text" fills R.id.text, so
        // reordering one array without the other swaps the bindings.
        int[] to = {R.id.image, R.id.text};

        gview_simAdapter = new SimpleAdapter(this, gview_dataList, R.layout.grid_view_item, from, to);

        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Repeated taps in quick succession are dropped so two scans or reads are not started at
        // once.
        if (isFastClick()) {
            return;
        }
        // When the link is down, the stored device is cleared before scanning, so a stale device
        // is not reused.
        if (!BleUtils.isConnected()) {
            BleUtils.clearBleDevice();
        }
        // Only position 0 exists; taps on any other position do nothing.
        switch (position) {
            case 0:
                mTaskStage = TaskStage.GET_DKEY_INFO;
                attemptStartScanBle();
                break;
        }
    }

    @Override
    protected void bleIsReady() {
        switch (mTaskStage) {
            case GET_DKEY_INFO:
                readDkeyParamStart();
                break;
            case SET_DKEY_PWD:
                setDkeyPassword();
                break;
        }
    }

    /**
     * 读取密钥参数-异步
     */
    private void readDkeyParamStart() {
        // The BLE exchange blocks while waiting for replies, so it runs on a new thread; the map
        // is delivered on the main thread so the alert can be shown. Any exception thrown in
        // readDkeyParam reaches onError instead of onNext.
        Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(final ObservableEmitter<Map<String, String>> e) throws Exception {
                readDkeyParam(e);
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        // The loading dialog appears before any command is sent. It is closed
                        // explicitly only in onError.
                        showLoading("正在读取");
                    }

                    @Override
                    public void onNext(Map<String, String> map) {
                        // The text is built with <br> and <font> markup for the alert; keys
                        // missing from the map would appear as "null".
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("密钥ID：" + map.get("id"));
                        stringBuffer.append("<br>用户名：" + map.get("userName"));
                        stringBuffer.append("<br>电池电压：" + map.get("voltage"));
                        stringBuffer.append("<br>软件版本：" + map.get("version"));
                        // Any value other than "0" is shown as enabled; readDkeyParam always fills
                        // this key with one of its three branches.
                        if ("0".equals(map.get("gps_switch"))) {
                            stringBuffer.append("<br>定位功能：已禁用");
                        } else {
                            stringBuffer.append("<br>定位功能：已启用");
                        }
                        // Location and time keys exist only for devices whose name does not start
                        // with "BK_".
                        if (map.containsKey("locationInfo")) {
                            stringBuffer.append("<br>经纬度：" + map.get("locationInfo"));
                        }
                        if (map.containsKey("currentTime")) {
                            stringBuffer.append("<br>时间：" + map.get("currentTime"));
                        }
                        // A retry count of zero means the key is locked, so a red warning is
                        // added.
                        if (Integer.parseInt(map.get("retryCount")) == 0) {
                            stringBuffer.append("<br><font color=#FF0000>密钥已锁定</font>");
                        }
                        showAlert("蓝牙密钥信息", stringBuffer.toString(),
                                "修改密码", new IDialog.OnClickListener() {
                                    @Override
                                    public void onClick(IDialog iDialog) {
                                        iDialog.dismiss();
                                        inputDkeyPassword();
                                    }
                                },
                                "返回", new IDialog.OnClickListener() {
                                    @Override
                                    public void onClick(IDialog iDialog) {
                                        iDialog.dismiss();
                                        activeDisconnectBle();
                                    }
                                }

                        );
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The connection is dropped and the loading dialog closed before the error
                        // text is shown.
                        activeDisconnectBle();
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        // Runs right after onNext, so the success toast appears over the
                        // information alert.
                        ToastUtils.success("读取参数成功");
                    }
                });
    }

    /**
     * 读取密钥参数
     */
    private void readDkeyParam(ObservableEmitter<Map<String, String>> e) throws CustomException {
        // Commands are sent one after another, each waiting for its reply, and the reply fields
        // fill one map that is emitted once at the end.
        Map<String, String> map = new HashMap<>();
        String[] values = bleSendAndWaitReceiver(DkeyCmdUtils.getId());
        // An empty reply still yields an "id" entry, as an empty string, so the display line is
        // always present.
        if (values.length == 0) {
            map.put("id", "");
        } else {
            map.put("id", values[0]);
        }

        // Fields 0, 1 and 2 of the user-info reply are read as user name, password and retry
        // count.
        values = bleSendAndWaitReceiver(DkeyCmdUtils.getUserInfo());
        map.put("userName", values[0]);
        map.put("userPassword", values[1]);
        map.put("retryCount", values[2]);

        values = bleSendAndWaitReceiver(DkeyCmdUtils.getBatteryVoltage());
        // The raw value is divided by 1000 and suffixed with "V": a reply of "3700" becomes 3.7
        // and then "3.7V".
        map.put("voltage", String.valueOf(Integer.parseInt(values[0]) / 1000d) + "V");

        values = bleSendAndWaitReceiver(DkeyCmdUtils.getVersion());
        map.put("version", values[0]);

        // Time and location are queried for "DK_" and "BKG_" devices but skipped for "BK_" ones.
        if (!BleUtils.getBleDevice().getName().startsWith("BK_")) {

            values = bleSendAndWaitReceiver(DkeyCmdUtils.getCurrentTime());
            // Field 0 equal to "1" marks a valid clock; field 1 is cut into two-character pieces
            // with "20" prefixed, so "AABBCCDDEEFF" becomes "20AA-BB-CC DD:EE:FF". substring(10)
            // keeps everything after the tenth character.
            if ("1".equals(values[0])) {
                map.put("currentTime",
                        "20" + values[1].substring(0, 2) + "-" + values[1].substring(2, 4) + "-" + values[1].substring(4, 6) + " "
                                + values[1].substring(6, 8) + ":" + values[1].substring(8, 10) + ":" + values[1].substring(10)
                );
            } else {
                map.put("currentTime", "密钥RTC异常");
            }
            values = bleSendAndWaitReceiver(DkeyCmdUtils.getLocationInfo());
            if ("1".equals(values[0])) {
                // On status "1", fields 1 and 2 are each placed on their own line, followed by
                // field 3 formatted the same way as the clock above.
                map.put("locationInfo", values[1] + "\n" + values[2] + "\n20" + values[3].substring(0, 2) + "-" + values[3].substring(2, 4) + "-" + values[3].substring(4, 6) + " "
                        + values[3].substring(6, 8) + ":" + values[3].substring(8, 10) + ":" + values[3].substring(10));
            } else {
                map.put("locationInfo", "定位失败");
            }
        }

        // Only "DK_" devices are asked for the switch state, and the first element of the reply
        // data becomes the text; "BKG_" always counts as enabled and any other name as disabled.
        if (BleUtils.getBleDevice().getName().startsWith("DK_")) {
            map.put("gps_switch", "" + bleSendAndWaitReceiverCmdContent(DkeyCmdUtils.getGpsSwitchStatus()).getData()[0]);
        } else if (BleUtils.getBleDevice().getName().startsWith("BKG_")) {
            map.put("gps_switch", "1");
        } else {
            map.put("gps_switch", "0");
        }

        // Exactly one onNext is followed by onComplete, so the observer shows one alert and then
        // the success toast.
        e.onNext(map);
        e.onComplete();
    }

    /**
     * 弹出输入密钥密码
     */
    private void inputDkeyPassword() {
        // All three fields accept digits only, up to 8 characters, and use the password input type
        // so the entered text is masked.
        MultilineInputDialog.Builder(DkeyParamActivity.this)
                .setTitle("修改密码")
                .setInput1("旧密码", "", "1-8位数字", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{InputFilterUtils.digit(), new InputFilter.LengthFilter(8)})
                .setInput2("新密码", "", "1-8位数字", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{InputFilterUtils.digit(), new InputFilter.LengthFilter(8)})
                .setInput3("确认码", "", "1-8位数字", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new InputFilter[]{InputFilterUtils.digit(), new InputFilter.LengthFilter(8)})
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String input1, String input2, String input3, String input4) {
                        // Each check returns without dismissing, so the dialog stays open for
                        // correction; the new password and the confirmation must match exactly.
                        if (StringUtils.isEmpty(input1)) {
                            ToastUtils.errorL("请输入旧密码");
                            return;
                        }
                        if (StringUtils.isEmpty(input2)) {
                            ToastUtils.errorL("请输入新密码");
                            return;
                        }
                        if (StringUtils.isEmpty(input3)) {
                            ToastUtils.errorL("请输入确认码");
                            return;
                        }
                        if (!input2.equals(input3)) {
                            ToastUtils.errorL("新密码与确认码不一致");
                            return;
                        }

                        // The stage must be SET_DKEY_PWD before bleStart, because bleIsReady reads
                        // it to run setDkeyPassword.
                        dialog.dismiss();
                        oldPwd = input1;
                        newPwd = input2;
                        mTaskStage = TaskStage.SET_DKEY_PWD;

                        bleStart();
                    }
                })
                .setOnClickCancelListener(new MultilineInputDialog.DialogCancelClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog) {
                        // Cancelling ends the session by disconnecting.
                        dialog.dismiss();
                        activeDisconnectBle();
                    }
                })
                .show(false);

    }

    /**
     * 修改密钥密码
     */
    private void setDkeyPassword() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                // User info is read again so the lock state is current and the existing user name
                // can be reused.
                String[] values;
                values = bleSendAndWaitReceiver(DkeyCmdUtils.getUserInfo());
                // A locked key fails through onError without sending the modify command.
                if (Integer.parseInt(values[2]) == 0) {
                    throw new CustomException("密钥已锁定,禁止修改!", 0);
                }
                // The current user name is passed as both the old and new name, so only the
                // password changes.
                values = bleSendAndWaitReceiver(DkeyCmdUtils.modifyUserInfo(values[0], oldPwd, values[0], newPwd));
                // Status "1" means success; otherwise field 1 holds the remaining retries, and
                // zero means the key has just been locked.
                if ("1".equals(values[0])) {
                    e.onNext("密码修改成功!");
                } else {
                    if (Integer.parseInt(values[1]) == 0) {
                        e.onNext("旧密码错误!<br><font color=#FF0000>密钥已锁定</font>");
                    } else {
                        e.onNext("旧密码错误!<br>剩余重试次数：" + values[1]);
                    }
                }
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("请稍等...");
                    }

                    @Override
                    public void onNext(@NonNull String string) {
                        // Success is detected by exact equality with the emitted text, so changing
                        // either message requires changing both.
                        if ("密码修改成功!".equals(string)) {
                            // On success the link is dropped at once. On failure it stays open
                            // until the user picks "return", or "re-enter" reopens the dialog,
                            // which calls bleStart again.
                            activeDisconnectBle();
                            showAlert("修改密码", string, "确认", null);
                        } else {
                            showAlert("修改密码", string, "返回",
                                    new IDialog.OnClickListener() {
                                        @Override
                                        public void onClick(IDialog iDialog) {
                                            iDialog.dismiss();
                                            activeDisconnectBle();
                                        }
                                    },
                                    "重新输入",
                                    new IDialog.OnClickListener() {
                                        @Override
                                        public void onClick(IDialog iDialog) {
                                            iDialog.dismiss();
                                            inputDkeyPassword();
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        activeDisconnectBle();
                        // Errors, including the locked-key exception above, disconnect first and
                        // then show the message.
                        showAlert("错误", ExceptionEngine.getMessage(e), "确认", null);
                    }

                    // Results are all handled in onNext, so nothing remains to do on completion.
                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Selects which job bleIsReady runs: reading key information or changing the password.
     */
    private enum TaskStage {
        GET_DKEY_INFO,
        SET_DKEY_PWD
    }

    /**
     * Starts this screen from any Context.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, DkeyParamActivity.class);
        context.startActivity(intent);
    }
}
