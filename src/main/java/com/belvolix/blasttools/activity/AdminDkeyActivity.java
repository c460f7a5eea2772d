/*
 * Android screen for reading and writing the settings of a Bluetooth key device over BLE. The read
 * and write buttons, and the scan menu item, each set mTaskStage before starting a connection;
 * when the base class calls bleIsReady, that stage decides whether the read sequence, the write
 * sequence or nothing runs. Each sequence sends commands one after another on a new thread through
 * RxJava, and the results or errors are handled on the main thread. The device name prefix (DK_,
 * BK_ or BKG_) decides which commands are sent. A checkbox switches between filling the user name
 * and password automatically and typing them by hand.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.protocol.DkeyCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.HideSoftInputUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class AdminDkeyActivity extends BleBaseActivity implements View.OnClickListener {
    /**
     * Records what bleIsReady should do once the link is up; ONLY_CONNECT, set by the scan menu,
     * only closes the dialog.
     */
    private enum TaskStage {
        ONLY_CONNECT, GET_PARAM, SET_PARAM
    }

    private RadioGroup radiogroup;
    private CheckBox checkBox;
    private EditText id, userName, userPassword;
    private TextView retryCount, voltage, version, currentTime, locationInfo;
    private TaskStage mTaskStage = TaskStage.ONLY_CONNECT;
    /**
     * Null until onCreateOptionsMenu runs, so setMenuStatus does nothing before the menu exists.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dkey);

        setActionBar("蓝牙密钥");
        // The same three prefixes later pick which commands readDkeyParam and writeDkeyParam send.
        setBleFilter("DK_", "BK_", "BKG_");

        initView();
    }

    private void initView() {
        radiogroup = findViewById(R.id.radiogroup);
        checkBox = findViewById(R.id.checkBox);
        id = findViewById(R.id.id);
        userName = findViewById(R.id.userName);
        userPassword = findViewById(R.id.userPassword);
        retryCount = findViewById(R.id.retryCount);
        voltage = findViewById(R.id.voltage);
        version = findViewById(R.id.version);
        currentTime = findViewById(R.id.currentTime);
        locationInfo = findViewById(R.id.locationInfo);

        // The screen starts in the mode that the checked branch of onClick restores: watcher
        // attached and both credential fields disabled.
        id.addTextChangedListener(textWatcher);

        checkBox.setOnClickListener(this);
        userName.setEnabled(false);
        userPassword.setEnabled(false);

        findViewById(R.id.read).setOnClickListener(this);
        findViewById(R.id.write).setOnClickListener(this);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The user name follows the last 8 characters of the ID, so a 12-character ID
            // "ABCD12345678" gives "12345678"; an ID shorter than 8 clears the name.
            String string = s.toString();
            if (string.length() >= 8) {
                userName.setText(string.substring(string.length() - 8));
            } else {
                userName.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden on every click handled here, before the branch runs.
        HideSoftInputUtils.hide(this);
        switch (v.getId()) {
            case R.id.checkBox: {
                if (checkBox.isChecked()) {
                    // Re-attaching the watcher only covers later edits, so the name is filled at
                    // once below from the current ID. The password gets a fixed value.
                    id.addTextChangedListener(textWatcher);
                    String string = id.getText().toString();
                    if (string.length() >= 8) {
                        userName.setText(string.substring(string.length() - 8));
                    } else {
                        userName.setText("");
                    }
                    userPassword.setText("12345678");
                    userName.setEnabled(false);
                    userPassword.setEnabled(false);
                } else {
                    // Detaching the watcher stops later ID edits from overwriting a user name
                    // typed by hand.
                    id.removeTextChangedListener(textWatcher);
                    userName.setText("");
                    userPassword.setText("");
                    userName.setEnabled(true);
                    userPassword.setEnabled(true);
                }
                break;
            }
            case R.id.read:
                mTaskStage = TaskStage.GET_PARAM;
                // Buffered receive data is cleared only when no link exists yet, before bleStart
                // connects.
                if (!BleUtils.isConnected()) {
                    BleUtils.clearBleReceiverData();
                }
                bleStart();
                break;
            case R.id.write:
                mTaskStage = TaskStage.SET_PARAM;
                // The ID must be 1 to 32 ASCII letters or digits. The stage is already SET_PARAM
                // when this returns early, but no connection is started.
                if (!id.getText().toString().matches("^([a-zA-Z0-9]{1,32})$")) {
                    ToastUtils.errorL("请输入正确的ID");
                    return;
                }
                // The user name and the password must each be 1 to 8 characters long.
                if (userName.getText().toString().length() == 0 || userName.getText().toString().length() > 8) {
                    ToastUtils.errorL("请输入正确的用户名");
                    return;
                }
                if (userPassword.getText().toString().length() == 0 || userPassword.getText().toString().length() > 8) {
                    ToastUtils.errorL("请输入正确的密码");
                    return;
                }
                // The time and location fields are reset because the write sends a new device time
                // and these values are not read back.
                currentTime.setText("-----");
                locationInfo.setText("-----");
                if (!BleUtils.isConnected()) {
                    BleUtils.clearBleReceiverData();
                }
                bleStart();
                break;
        }
    }

    /**
     * Item 0 is shown only while disconnected and item 1 only while connected, so exactly one of
     * them is visible.
     */
    private void setMenuStatus() {
        if (mMenu == null) return;
        if (BleUtils.isConnected()) {
            mMenu.getItem(0).setVisible(false);
            mMenu.getItem(1).setVisible(true);
        } else {
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(1).setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_blue, menu);
        setMenuStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.scan:
                // Resetting the stage makes the next bleIsReady only close the dialog instead of
                // repeating an earlier read or write.
                mTaskStage = TaskStage.ONLY_CONNECT;
                BleUtils.clearBleReceiverData();
                attemptStartScanBle();
                return true;
            case R.id.disconnect:
                activeDisconnectBle();
                return true;
        }
        return false;
    }

    @Override
    protected void bleOnDisConnected() {
        super.bleOnDisConnected();
        setMenuStatus();
    }

    @Override
    protected void bleIsReady() {
        setMenuStatus();
        switch (mTaskStage) {
            case GET_PARAM:
                readDkeyParamStart();
                break;
            case SET_PARAM:
                writeDkeyParamStart();
                break;
            default:
                closeDialog();
                break;
        }
    }

    private void readDkeyParamStart() {
        // The chain of send-and-wait calls runs on a new thread, and its result is applied to the
        // views on the main thread. A CustomException thrown inside subscribe reaches onError.
        Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                readDkeyParam(emitter);
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the disposable lets the base class's composite dispose of
                        // the read if the activity goes away.
                        addCompositeDisposable(d);
                        showLoading("正在读取");
                    }

                    @Override
                    public void onNext(Map<String, String> map) {
                        id.setText(map.get("id"));
                        // Any gps_switch value other than "0", including the fixed "1" for BKG_
                        // devices, selects the enabled button.
                        if ("0".equals(map.get("gps_switch"))) {
                            radiogroup.check(R.id.gps_disable);
                        } else {
                            radiogroup.check(R.id.gps_enable);
                        }
                        userName.setText(map.get("userName"));
                        userPassword.setText(map.get("userPassword"));
                        retryCount.setText(map.get("retryCount"));
                        voltage.setText(map.get("voltage"));
                        version.setText(map.get("version"));
                        // BK_ devices skip the time and location reads, so their keys are absent
                        // and dashes are shown instead.
                        if (map.containsKey("currentTime")) {
                            currentTime.setText(map.get("currentTime"));
                        } else {
                            currentTime.setText("------");
                        }
                        if (map.containsKey("locationInfo")) {
                            locationInfo.setText(map.get("locationInfo"));
                        } else {
                            locationInfo.setText("------");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        closeDialog();
                        ToastUtils.success("读取参数成功");
                    }
                });
    }

    /**
     * Builds one map from several replies in a fixed order; a CustomException from any command
     * stops the sequence before anything is emitted.
     */
    private void readDkeyParam(ObservableEmitter<Map<String, String>> emitter) throws CustomException {
        Map<String, String> map = new HashMap<>();
        // 读取ID
        String[] id = bleSendAndWaitReceiver(DkeyCmdUtils.getId());
        // An empty ID reply is stored as an empty string rather than indexed.
        if (id.length == 0) {
            map.put("id", "");
        } else {
            map.put("id", id[0]);
        }
        // 读取用户名、密码及重试次数
        String[] userInfo = bleSendAndWaitReceiver(DkeyCmdUtils.getUserInfo());
        // The user info reply is read as name, password and retry count at indexes 0, 1 and 2.
        map.put("userName", userInfo[0]);
        map.put("userPassword", userInfo[1]);
        map.put("retryCount", userInfo[2]);
        // 读取电压
        String[] batteryVoltage = bleSendAndWaitReceiver(DkeyCmdUtils.getBatteryVoltage());
        // The raw integer reply is divided by 1000.0 and given a "V" suffix, so "3712" is shown as
        // "3.712V".
        map.put("voltage", Integer.parseInt(batteryVoltage[0]) / 1000.0 + "V");
        // 读取版本
        String[] version = bleSendAndWaitReceiver(DkeyCmdUtils.getVersion());
        map.put("version", version[0]);
        // 读取当前时间
        if (!BleUtils.getBleDevice().getName().startsWith("BK_")) {
            String[] currentTime = bleSendAndWaitReceiver(DkeyCmdUtils.getCurrentTime());
            // Status "1" means a valid clock. Element 1 is then split as two year digits prefixed
            // with "20", then month, day, hour and minute, and everything from index 10 is used as
            // seconds.
            if ("1".equals(currentTime[0])) {
                String currentTimeString = "20" + currentTime[1].substring(0, 2) + "-" +
                        currentTime[1].substring(2, 4) + "-" +
                        currentTime[1].substring(4, 6) + " " +
                        currentTime[1].substring(6, 8) + ":" +
                        currentTime[1].substring(8, 10) + ":" +
                        currentTime[1].substring(10);
                map.put("currentTime", currentTimeString);
            } else {
                map.put("currentTime", "密钥RTC异常");
            }
            // 读取位置信息/状态

            String[] locationInfo = bleSendAndWaitReceiver(DkeyCmdUtils.getLocationInfo());
            if ("1".equals(locationInfo[0])) {
                // When located, the first two fields are shown on separate lines, followed by a
                // timestamp split the same way as the current time above.
                String locationInfoString = locationInfo[1] + "\n" + locationInfo[2] + "\n" +
                        "20" + locationInfo[3].substring(0, 2) + "-" +
                        locationInfo[3].substring(2, 4) + "-" +
                        locationInfo[3].substring(4, 6) + " " +
                        locationInfo[3].substring(6, 8) + ":" +
                        locationInfo[3].substring(8, 10) + ":" +
                        locationInfo[3].substring(10);
                map.put("locationInfo", locationInfoString);
            } else {
                map.put("locationInfo", "定位失败");
            }
        }
        // Only DK_ devices are asked for the GPS switch; the first data byte is stored as its
        // signed decimal text. BKG_ devices always report "1" and BK_ devices always report "0".
        if (BleUtils.getBleDevice().getName().startsWith("DK_")) {
            // GPS开关
            byte[] data = bleSendAndWaitReceiverCmdContent(DkeyCmdUtils.getGpsSwitchStatus()).getData();
            map.put("gps_switch", data[0] + "");
        } else if (BleUtils.getBleDevice().getName().startsWith("BKG_")) {
            map.put("gps_switch", "1");
        } else {
            map.put("gps_switch", "0");
        }
        // A single map is emitted, followed by completion, so onNext fills the views once before
        // the success toast.
        emitter.onNext(map);
        emitter.onComplete();
    }

    private void writeDkeyParamStart() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // No item is ever emitted, so success is signalled only through onComplete and
                // onNext stays empty.
                writeDkeyParam();
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("正在写入参数");
                    }

                    @Override
                    public void onNext(Boolean bool) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        closeDialog();
                        ToastUtils.error(ExceptionEngine.getMessage(e));
                    }

                    @Override
                    public void onComplete() {
                        closeDialog();
                        ToastUtils.success("写入参数成功");
                    }
                });
    }

    /**
     * Commands go in this order: GPS switch (DK_ only), ID, user name with password, then device
     * time (not for BK_). A failure stops the remaining writes.
     */
    private void writeDkeyParam() throws CustomException {
        if (BleUtils.getBleDevice().getName().startsWith("DK_")) {
            // GPS开关
            if (R.id.gps_enable == radiogroup.getCheckedRadioButtonId()) {
                bleSendAndWaitReceiver(DkeyCmdUtils.setGpsSwitchOpen(true));
            } else {
                bleSendAndWaitReceiver(DkeyCmdUtils.setGpsSwitchOpen(false));
            }
        }
        // ID
        bleSendAndWaitReceiver(DkeyCmdUtils.setId(id.getText().toString()));
        // 用户名和密码
        bleSendAndWaitReceiver(DkeyCmdUtils.setUserInfo(userName.getText().toString(), userPassword.getText().toString()));
        // 时间
        if (!BleUtils.getBleDevice().getName().startsWith("BK_")) {
            // The first two characters of TimeUtil's string are dropped before the time is sent to
            // the key.
            bleSendAndWaitReceiver(DkeyCmdUtils.setCurrentTime(TimeUtil.getCurrentTimeString().substring(2)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting on destroy releases the link this screen opened.
        activeDisconnectBle();
    }

    /**
     * Starts this screen from any Context, with no extras.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, AdminDkeyActivity.class));
    }
}
