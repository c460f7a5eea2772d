/*
 * Lets the user change blaster settings over BLE from a six-item grid: device type, server IP
 * calibration, wifi, blast delay, screen colours and backlight time. Each grid item opens a
 * dialog. The chosen value goes into mTaskParam and the chosen action into mTaskStage, and then a
 * BLE scan starts. When the base class reports the link ready through bleIsReady, startTask runs
 * the command sequence for that stage on a worker thread and passes one result string to the main
 * thread. A success or error alert follows, and the link is disconnected after each run.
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
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BlastDelayInputDialog;
import com.belvolix.blasttools.dialogfragment.DeviceColourInputDialog;
import com.belvolix.blasttools.dialogfragment.DeviceWifiInputDialog;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.dialogfragment.SingleSelectDialog;
import com.belvolix.blasttools.protocol.Aes;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;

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

/**
 * Serves as its own grid click listener, so the grid position alone decides which settings dialog
 * opens.
 */
public class BlasterParamActivity extends BleBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Selects the branch that startTask runs. ONLY_CONNECT is the only value for which bleIsReady
     * closes the dialog instead of starting a task.
     */
    private enum TaskStage {
        ONLY_CONNECT,
        SET_DEVICE_TYPE,
        SET_DEVICE_IP,
        SET_DEVICE_WIFI,
        SET_BLAST_DELAY,
        SET_DEVICE_COLOUR,
        SET_DEVICE_LCD_TIME,
    }

    private GridView gview;
    /**
     * Holds one map per grid cell, keyed "image" and "text" to match the SimpleAdapter from/to
     * arrays.
     */
    private List<Map<String, Object>> gview_dataList = new ArrayList<Map<String, Object>>();
    /**
     * The icon and label arrays are parallel and their order fixes the positions handled in
     * onItemClick. gridViewInit loops over the icon array's length, so the label array must be at
     * least as long.
     */
    private int[] gview_icon = new int[]{R.mipmap.ic_action_phone, R.mipmap.ic_action_planet, R.mipmap.ic_action_wifi, R.mipmap.ic_action_clock, R.mipmap.ic_action_contrast, R.mipmap.ic_action_tiles_small};
    private String[] gview_iconName = new String[]{"设备类型", "IP校准", "wifi网络", "起爆延时", "屏幕配色", "背光时间"};
    private SimpleAdapter gview_simAdapter;

    /**
     * mTaskStage and mTaskParam are written by the dialog callbacks before attemptStartScanBle and
     * read later by startTask. The type of mTaskParam depends on the stage: Integer for type,
     * delay and backlight time, a HashMap of strings for wifi, and a HashMap of Integers for
     * colour.
     */
    private TaskStage mTaskStage = TaskStage.ONLY_CONNECT;
    private Object mTaskParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("起爆器参数");
        gridViewInit();
    }

    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        // Clearing first keeps the list from doubling if this method runs again.
        gview_dataList.clear();
        for (int i = 0; i < gview_icon.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", gview_icon[i]); //添加图像资源的ID
            map.put("text", gview_iconName[i]); //按序号做ItemText
            gview_dataList.add(map);
        }
        String[] from = {"image", "text"}; // 对应map的Key
        int[] to = {R.id.image, R.id.text};     //对应view的Id

        gview_simAdapter = new SimpleAdapter(this,
                gview_dataList,
                R.layout.grid_view_item,            // GirdView单元布局文件的ID
                from,
                to);
        gview.setAdapter(gview_simAdapter);         // 配置适配器
        gview.setOnItemClickListener(this);         // 设置监听器
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A device left over from an earlier session is dropped unless it is still connected, so
        // the next scan can pick a fresh one.
        if (!BleUtils.isConnected()) BleUtils.clearBleDevice();
        // Most actions accept only AE_ and KCB_ names. IP calibration widens the filter below to
        // include BOX_ devices, because that branch has its own handling.
        setBleFilter("AE_", "KCB_");
        switch (position) {
            case 0:
                selectDeviceType();
                break;
            case 1:
                setBleFilter("AE_", "KCB_", "BOX_");
                setDeviceIp();
                break;
            case 2:
                selectDeviceWifi();
                break;
            case 3:
                selectBlastDelay();
                break;
            case 4:
                selectDeviceColour();
                break;
            case 5:
                selectDeviceLcdTime();
                break;
        }
    }

    /**
     * With a pending task stage, the ready link starts the task. With ONLY_CONNECT, only the
     * loading dialog is closed.
     */
    @Override
    protected void bleIsReady() {
        if (mTaskStage == TaskStage.ONLY_CONNECT)
            closeDialog();
        else
            startTask();
    }

    /**
     * Menu index 0 stores 0 and index 1 stores 2 as the value later passed first to
     * setDeviceParam. The default index of -1 means nothing is preselected, so confirming without
     * a choice only shows a toast and leaves the dialog open.
     */
    private void selectDeviceType() {
        String[] menus = new String[]{"安管版", "脱机(离线起爆)版"};

        SingleSelectDialog.Builder(this)
                .setTitle("设备类型")
                .setMenus(menus)
                .setIndexDefault(-1)
                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String menuName, int index) {
                        switch (index) {
                            case 0:
                                dialog.dismiss();
                                mTaskStage = TaskStage.SET_DEVICE_TYPE;
                                mTaskParam = 0;
                                attemptStartScanBle();
                                break;
                            case 1:
                                dialog.dismiss();
                                mTaskStage = TaskStage.SET_DEVICE_TYPE;
                                mTaskParam = 2;
                                attemptStartScanBle();
                                break;
                            default:
                                ToastUtils.errorL("请选择要设置的设备类型!");
                        }
                    }
                })
                .show();
    }

    /**
     * IP calibration needs no user input, because the target server comes from string resources
     * inside startTask.
     */
    private void setDeviceIp() {
        mTaskStage = TaskStage.SET_DEVICE_IP;
        attemptStartScanBle();
    }

    /**
     * A null result means the wifi list could not be read, so the user is offered manual entry.
     * Otherwise the dialog's object is stored as is; startTask later casts it to a HashMap of
     * strings and reads the keys 名称, 密码 and 地址.
     */
    private void selectDeviceWifi() {
        DeviceWifiInputDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object wifi) {
                if (wifi == null) {
                    dialog.dismiss();
                    showAlert("无法获取wifi列表,需要手动输入!", "输入", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog iDialog) {
                            iDialog.dismiss();
                            inputWifiName();
                        }
                    }, "取消", null);
                } else {
                    mTaskParam = wifi;
                    dialog.dismiss();
                    mTaskStage = TaskStage.SET_DEVICE_WIFI;
                    attemptStartScanBle();
                }
            }
        });
    }

    /**
     * Manual entry requires a non-empty name, but the password may be empty, and both are capped
     * at 25 characters. The 地址 key is set to an empty string so startTask finds all three keys.
     */
    private void inputWifiName() {

        MultilineInputDialog.Builder(this)
                .setTitle("wifi网络")
                .setInput1("名称:", "", "", InputType.TYPE_CLASS_TEXT, new InputFilter[]{
                        new InputFilter.LengthFilter(25)})
                .setInput2("密码:", "", "", InputType.TYPE_CLASS_TEXT, new InputFilter[]{
                        new InputFilter.LengthFilter(25)})
                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String line1, String line2, String line3, String line4) {
                        if (StringUtils.isEmpty(line1)) {
                            ToastUtils.errorL("请输入wifi名称");
                            return;
                        }

                        dialog.dismiss();
                        mTaskStage = TaskStage.SET_DEVICE_WIFI;
                        HashMap<String, String> wifi = new HashMap<>();
                        wifi.put("名称", line1);
                        wifi.put("密码", line2);
                        wifi.put("地址", "");
                        mTaskParam = wifi;
                        attemptStartScanBle();
                    }
                })
                .show();
    }

    /**
     * The toast text puts the limit at 60 minutes, so the value is in seconds: 3600 is accepted
     * and 3601 is rejected, with the dialog kept open.
     */
    private void selectBlastDelay() {
        BlastDelayInputDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object value) {
                int delay = (Integer) value;
                if (delay > 3600) {
                    ToastUtils.errorL("不能超过60分钟");
                    return;
                }
                dialog.dismiss();
                mTaskStage = TaskStage.SET_BLAST_DELAY;
                mTaskParam = delay;
                attemptStartScanBle();
            }
        });
    }

    /**
     * The colour object is stored without checks. startTask expects a HashMap with Integer values
     * under 背景颜色 and 文字颜色.
     */
    private void selectDeviceColour() {
        DeviceColourInputDialog.show(this, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialog, Object colour) {
                mTaskParam = colour;
                dialog.dismiss();
                mTaskStage = TaskStage.SET_DEVICE_COLOUR;
                attemptStartScanBle();
            }
        });
    }

    /**
     * Menu entries map to 10, 30 and 60 seconds, and the always-on entry maps to 0. Confirming
     * with no selection returns early, so the stage and the scan are left unchanged.
     */
    private void selectDeviceLcdTime() {
        String[] menus = new String[]{"10秒", "30秒", "60秒", "背光常亮"};

        SingleSelectDialog.Builder(this)
                .setTitle("背光时间")
                .setMenus(menus)
                .setIndexDefault(-1)
                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick(DialogFragment dialog, String menuName, int index) {
                        switch (index) {
                            case 0:
                                mTaskParam = 10;
                                break;
                            case 1:
                                mTaskParam = 30;
                                break;
                            case 2:
                                mTaskParam = 60;
                                break;
                            case 3:
                                mTaskParam = 0;
                                break;
                            default:
                                ToastUtils.errorL("请选择要设置的背光时间!");
                                return;
                        }
                        dialog.dismiss();
                        mTaskStage = TaskStage.SET_DEVICE_LCD_TIME;
                        attemptStartScanBle();
                    }
                })
                .show();
    }

    /**
     * Runs the blocking BLE exchanges on a new thread and delivers results on the main thread.
     * Every stage first reads the version and sets the device time; a time reply other than "1"
     * aborts with an error.
     */
    private void startTask() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                // The default key is restored at the start of each run, because the BOX_ branch
                // below may switch to the other key.
                Aes.setKey(Aes.hxgc_aesKey);

                // For a BOX_ device during IP calibration, the address is asked for with address 0
                // under the other key. If that exchange throws, the address stays at 65. All other
                // cases use -1 as the address for the commands that call setAddr.
                byte address;
                if (mTaskStage == TaskStage.SET_DEVICE_IP && BleUtils.getBleDevice().getName().startsWith("BOX_")) {
                    // BOX_设备使用单独的密钥,地址读取失败时使用默认地址
                    address = 65;
                    try {
                        Aes.setKey(Aes.kc_aesKey);
                        address = bleSendAndWaitReceiverCmdContent(BlasterCmdUtils.getDeviceAddr().setAddr((byte) 0)).getAddr();
                    } catch (Exception ignored) {
                    }
                } else
                    address = -1;

                String[] content = bleSendAndWaitReceiver(BlasterCmdUtils.getVersion().setAddr(address));
                String version = content[0];

                content = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceTime().setAddr(address));
                String res = content[0];
                if (!res.equals("1"))
                    throw new CustomException("校准设备时间失败!", 0);

                switch (mTaskStage) {
                    case SET_DEVICE_TYPE:
                        // 获取旧设备属性,重新设置保持其他属性不变
                        String[] oldParams = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceParam());

                        // 设置
                        String[] setParams = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceParam(
                                (int) mTaskParam,
                                Integer.parseInt(oldParams[1]),
                                Integer.parseInt(oldParams[2]),
                                Integer.parseInt(oldParams[3]),
                                Integer.parseInt(oldParams[4])));

                        // The new type replaces only the first argument; items 1 to 4 of the old
                        // reply are passed back unchanged. Item 0 of the old reply is not reused.
                        res = setParams[0];
                        String str;
                        if (res.equals("1")) {
                            // A failed power-off is ignored, so a successful write is still
                            // reported.
                            try {
                                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastPowerOff());
                            } catch (Exception ignored) {

                            }
                            str = "修改成功，已经关闭起爆器!";
                        } else
                            str = "设置失败,返回代码" + res;

                        emitter.onNext(str);
                        break;
                    // The model comes from the ID reply when it is non-empty. Targets: BOX_
                    // devices use the hxgc IP with the kc port, models starting "F24" use the gh
                    // pair, and all others use the hxgc pair.
                    case SET_DEVICE_IP:
                        String model = "";
                        content = bleSendAndWaitReceiver(BlasterCmdUtils.getId().setAddr(address));
                        if (content.length != 0)
                            model = content[0];

                        content = bleSendAndWaitReceiver(BlasterCmdUtils.getServerParam().setAddr(address));
                        String ip = content[0];

                        String targetIp, targetPort;
                        if (BleUtils.getBleDevice().getName().startsWith("BOX_")) {
                            targetIp = getResources().getString(R.string.hxgc_server_ip);
                            targetPort = getResources().getString(R.string.kc_server_port);
                        } else {
                            if (model.startsWith("F24")) {
                                targetIp = getResources().getString(R.string.gh_server_ip);
                                targetPort = getResources().getString(R.string.gh_server_port);
                            } else {
                                targetIp = getResources().getString(R.string.hxgc_server_ip);
                                targetPort = getResources().getString(R.string.hxgc_server_port);
                            }
                        }

                        // The device returns the IP as a number string in item 0 and the port in
                        // item 1. A write happens only when either differs from the target, and it
                        // carries the current time string. When both already match, nothing is
                        // written and success is still reported.
                        if (!targetIp.equals(Utils.ipLongToString(Long.parseLong(ip))) || Integer.parseInt(targetPort) != Integer.parseInt(content[1])) {
                            res = bleSendAndWaitReceiver(BlasterCmdUtils.setServerParam(
                                    targetIp, Integer.parseInt(targetPort), TimeUtil.getCurrentTimeString()).setAddr(address))[0];
                            if (!res.equals("1"))
                                throw new CustomException("设置IP地址失败!", 0);
                        }


                        // BOX_ devices are not powered off, because the message asks the user to
                        // keep them on for a firmware upgrade. Other devices get a best-effort
                        // power-off.
                        if (BleUtils.getBleDevice().getName().startsWith("BOX_")) {
                            str = "IP地址校准成功!<br><font color=#FF0000>请不要关闭设备，马上升级设备固件!</font>";
                        } else {
                            try {
                                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastPowerOff().setAddr(address));
                            } catch (Exception ignored) {
                            }
                            str = "IP地址校准成功!<br>已经关闭起爆器!";
                        }

                        emitter.onNext(str);
                        break;
                    case SET_DEVICE_COLOUR:
                        // Any failure of the format-code check, including a short or missing
                        // reply, becomes the same not-supported error. Only a reply of "2" lets
                        // the stage continue.
                        try {
                            content = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                            if (!content[0].equals("2"))
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                        } catch (Exception e) {
                            throw new CustomException("此设备不支持通过APP设置!", 0);
                        }

                        // A missing key here makes the unboxing throw, and that error reaches
                        // onError. setDeviceColour takes the text colour first and the background
                        // second.
                        int background = ((HashMap<String, Integer>) mTaskParam).get("背景颜色");
                        int words = ((HashMap<String, Integer>) mTaskParam).get("文字颜色");

                        content = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceColour(words, background));
                        res = content[0];
                        if (res.equals("1")) {
                            try {
                                bleSendAndWaitReceiver(BlasterCmdUtils.setBlastPowerOff());
                            } catch (Exception ignored) {
                            }
                            str = "修改成功，已经关闭起爆器!";
                        } else
                            str = "设置失败,返回代码" + res;

                        emitter.onNext(str);
                        break;
                    case SET_BLAST_DELAY:
                        try {
                            content = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                            if (!content[0].equals("2"))
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                        } catch (Exception e) {
                            throw new CustomException("此设备不支持通过APP设置!", 0);
                        }

                        // The delay stored as an Integer in seconds is unboxed here.
                        content = bleSendAndWaitReceiver(BlasterCmdUtils.setBlastDelay((int) mTaskParam));
                        res = content[0];
                        if (res.equals("1")) {
                            str = "修改成功!";
                        } else
                            str = "设置失败,返回代码" + res;

                        emitter.onNext(str);
                        break;
                    case SET_DEVICE_WIFI:
                        try {
                            content = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                            if (!content[0].equals("2"))
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                        } catch (Exception e) {
                            throw new CustomException("此设备不支持通过APP设置!", 0);
                        }

                        // Unlike the other stages, a failed wifi write throws an error instead of
                        // emitting a failure message.
                        showLoading("配置wifi中...");
                        String wifiName = ((HashMap<String, String>) mTaskParam).get("名称");
                        String wifiPwd = ((HashMap<String, String>) mTaskParam).get("密码");
                        String addr = ((HashMap<String, String>) mTaskParam).get("地址");

                        content = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceWifi(wifiName, wifiPwd, addr));
                        res = content[0];
                        if (!res.equals("1"))
                            throw new CustomException("设置失败,返回代码" + res, 0);

                        boolean wifiIsOpen = false;
                        boolean wifiIsConnecting = false;
                        int wifiConnectedStatus = 0;

                        // After a one-second pause, the status is polled every 100 ms until item 5
                        // reads "0". Item 4 tells whether wifi is on, and item 6 gives the
                        // connection status code.
                        Utils.sleep(1000);
                        // 等待设备结束wifi连接过程
                        do {
                            Utils.sleep(100);
                            content = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceWifiStatus());

                            wifiIsOpen = !"0".equals(content[4]);
                            wifiIsConnecting = !"0".equals(content[5]);
                            wifiConnectedStatus = Integer.parseInt(content[6]);

                        } while (wifiIsConnecting);

                        // For example, items 4, 5 and 6 reading "1", "0", "0" give success, and a
                        // status of 1 gives the module error. Any other combination, such as wifi
                        // off, is reported as a wrong account or password.
                        if (wifiIsOpen && wifiConnectedStatus == 0)
                            str = "wifi连接成功!";
                        else if (wifiConnectedStatus == 1)
                            str = "起爆器wifi模块异常!";
                        else
                            str = "wifi连接失败,请确认帐号密码是否正确!";

                        emitter.onNext(str);
                        break;
                    case SET_DEVICE_LCD_TIME:
                        try {
                            content = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                            if (!content[0].equals("2"))
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                        } catch (Exception e) {
                            throw new CustomException("此设备不支持通过APP设置!", 0);
                        }

                        // The backlight seconds are sent as stored, with 0 for always on.
                        content = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceLcdTime((int) mTaskParam));
                        res = content[0];
                        if (res.equals("1"))
                            str = "修改成功!";
                        else
                            str = "设置失败,返回代码" + res;

                        emitter.onNext(str);
                        break;
                    // Guards ONLY_CONNECT or any other stage that has no branch; it reaches
                    // onError.
                    default:
                        throw new CustomException("参数错误!", 0);
                }
                // Each branch emits exactly one string, so completion follows a single onNext.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    // The disposable is registered with the base class, and a loading dialog
                    // covers the whole run.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addCompositeDisposable(d);
                        showLoading("请稍等...");
                    }

                    @Override
                    public void onNext(@NonNull String str) {
                        // The alert title is picked from the stage, matching the grid labels.
                        closeDialog();
                        String name = "";
                        switch (mTaskStage) {
                            case SET_DEVICE_TYPE:
                                name = "设备类型";
                                break;
                            case SET_DEVICE_IP:
                                name = "IP校准";
                                break;
                            case SET_DEVICE_COLOUR:
                                name = "屏幕配色";
                                break;
                            case SET_BLAST_DELAY:
                                name = "起爆延时";
                                break;
                            case SET_DEVICE_WIFI:
                                name = "wifi网络";
                                break;
                            case SET_DEVICE_LCD_TIME:
                                name = "背光时间";
                                break;
                        }

                        showAlert(name, str, "确认", null);
                    }

                    // A failed run also disconnects. ExceptionEngine turns the throwable,
                    // including the CustomException messages above, into display text.
                    @Override
                    public void onError(@NonNull Throwable e) {
                        activeDisconnectBle();
                        showAlert("错误", ExceptionEngine.getMessage(e), "确认", null);
                    }

                    // A successful run disconnects after the alert, so the next action needs a new
                    // scan.
                    @Override
                    public void onComplete() {
                        activeDisconnectBle();
                    }
                });
    }

    /**
     * The default key is put back so that leaving this screen after a BOX_ exchange does not leave
     * the other key active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Aes.setKey(Aes.hxgc_aesKey);
    }

    /**
     * Starts this activity from any context.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, BlasterParamActivity.class);
        context.startActivity(intent);
    }
}
