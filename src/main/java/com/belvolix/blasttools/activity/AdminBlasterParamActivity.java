/*
 * Shows an admin grid of seven blaster parameters and reads or writes each one over a Bluetooth LE
 * link. Tapping a grid cell opens a choice dialog, and for writes a further input or choice
 * dialog. The dialog checks the input, records the operation in mTaskStage and any value in
 * mInputStr, then calls bleStart. When the base class reports readiness through bleIsReady,
 * startTask runs the matching commands on a new thread and shows the reply in an alert on the main
 * thread. The scan menu item sets ONLY_CONNECT, so a connection made that way runs no command.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.dialogfragment.MultilineInputDialog;
import com.belvolix.blasttools.dialogfragment.SingleSelectDialog;
import com.belvolix.blasttools.protocol.BlasterCmdUtils;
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

/**
 * 管理员模式 -> 起爆器参数
 */

public class AdminBlasterParamActivity extends BleBaseActivity implements AdapterView.OnItemClickListener {
    private GridView gview;
    /**
     * One map per grid cell, with keys "image" and "text". gridViewInit rebuilds it, and the
     * SimpleAdapter binds those keys to R.id.image and R.id.text in grid_view_item.
     */
    private List<Map<String, Object>> gview_dataList = new ArrayList<>();

    //图片封装为一个数组
    private int[] gview_icon = { R.mipmap.ic_action_news, R.mipmap.ic_action_users,
        R.mipmap.ic_action_planet, R.mipmap.ic_action_gear, R.mipmap.ic_action_edit,
        R.mipmap.ic_action_contrast, R.mipmap.ic_action_record };

    /**
     * Labels parallel to gview_icon. Both arrays must keep the same length and order, because
     * gridViewInit indexes them together and onItemClick maps positions 0 to 6 onto this order.
     * For example, position 4 is the vibration switch and position 6 the port voltage.
     */
    private String[] gview_iconName =
        { "设备编号", "硬件版本", "设备类型", "管厂模式", "震动开关", "通信增益", "端口电压" };
    private SimpleAdapter gview_simAdapter;

    /**
     * Kept from onCreateOptionsMenu so setMenuStatus can toggle items later. It is null until the
     * menu exists, which setMenuStatus checks for.
     */
    private Menu mMenu;
    /**
     * Value picked or typed in a dialog, read later by startTask's background code. It must be
     * written before bleStart. Most stages store a single string such as "2". The bus voltage
     * write stores three numbers joined by newlines.
     */
    private String mInputStr;

    /**
     * Operation the next ready connection should run. startTask switches on it to pick the
     * commands, and onNext switches on it again to pick the alert title. A new stage needs a case
     * in both places, or it hits startTask's default and fails with "参数错误!".
     */
    private enum TaskStage {
        /**
         * Connect only: bleIsReady just closes the dialog and sends no command.
         */
        ONLY_CONNECT,
        GET_ID,
        SET_ID,
        GET_HARDWARE,
        SET_HARDWARE,
        SET_DEVICE_TYPE,
        SET_DEVICE_FACTORY_MODEL,
        GET_DEVICE_MOTO,
        SET_DEVICE_MOTO,
        GET_DEVICE_DET_AMP,
        SET_DEVICE_DET_AMP,
        GET_DEVICE_BUS_VOLTAGE_GOAL,
        SET_DEVICE_BUS_VOLTAGE_GOAL,
    }

    /**
     * Starts as ONLY_CONNECT, so a connection made before any cell is tapped runs nothing.
     */
    private TaskStage mTaskStage = TaskStage.ONLY_CONNECT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_grid_view);
        setActionBar("起爆器参数");
        // Drops every existing link and stored device, so the page always starts unconnected and
        // each operation goes through bleStart.
        BleUtils.disconnectAllDevice();
        BleUtils.clearBleDevice();
        gridViewInit();
    }

    /**
     * Builds the grid from the two parallel arrays and registers this activity as the click
     * listener, which routes taps to onItemClick.
     */
    private void gridViewInit() {
        gview = findViewById(R.id.gview);
        // Cleared first so a repeated call does not append a second set of cells.
        gview_dataList.clear();
        for(int i = 0; i < gview_icon.length; i++) {
            Map<String, Object> gview_map = new HashMap<>();
            gview_map.put("image", gview_icon[i]);
            gview_map.put("text", gview_iconName[i]);
            gview_dataList.add(gview_map);
        }

        String gview_from[] = { "image", "text" };
        int gview_to[] = { R.id.image, R.id.text };
        gview_simAdapter = new SimpleAdapter(this, gview_dataList, R.layout.grid_view_item,
            gview_from, gview_to);
        gview.setAdapter(gview_simAdapter);
        gview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // With no live link, the stored device is cleared before the operation dialog opens.
        if(!BleUtils.isConnected()) {
            BleUtils.clearBleDevice();
        }
        // Case numbers follow the order of gview_iconName; positions beyond 6 do nothing.
        switch(position) {
            case 0:
                selectDeviceId();
                break;
            case 1:
                selectDeviceHardware();
                break;
            case 2:
                selectDeviceType();
                break;
            case 3:
                selectFactoryModel();
                break;
            case 4:
                selectMoto();
                break;
            case 5:
                selectDeviceDetAmp();
                break;
            case 6:
                selectDeviceBusVoltage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void bleOnDisConnected() {
        super.bleOnDisConnected();
        // Brings the menu back to its disconnected state: first item visible, second hidden.
        setMenuStatus();
    }

    @Override
    protected void bleIsReady() {
        // Menu items switch to the connected state first.
        setMenuStatus();
        // A scan started from the menu only connects, so the dialog is closed. Any stage set by a
        // grid dialog instead runs its commands now.
        if (mTaskStage == TaskStage.ONLY_CONNECT) {
            closeDialog();
        } else {
            startTask();
        }
    }

    /**
     * Offers read or write of the device number. Read goes straight to bleStart with GET_ID. Write
     * opens an 11-character input first and only continues when the input passes the checks below.
     */
    private void selectDeviceId() {
        SingleSelectDialog.Builder(this)
            .setTitle("设备编号")
            .setMenus(new String[] {"读设备编号", "写设备编号"})
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0: {
                            dialog.dismiss();
                            // The stage is set before bleStart so that bleIsReady runs the read.
                            mTaskStage = TaskStage.GET_ID;
                            bleStart();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            MultilineInputDialog.Builder(AdminBlasterParamActivity.this)
                                .setTitle("设备编号")
                                .setInput1("", "", "请输入11设备编号", new InputFilter[] {
                                    new InputFilter.LengthFilter(11),
                                    InputFilterUtils.englishOrDigit() })
                                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment inputDialog,
                                        String input1, String input2, String input3,
                                        String input4) {

                                        // Accepts digits and letters except O and o. Empty input
                                        // fails the "+" and is rejected too. The dialog stays open
                                        // so the user can correct it.
                                        if (!input1.matches("^[0-9A-NP-Za-np-z]+$")) {
                                            ToastUtils.errorL("只能输入字母和数字");
                                            return;
                                        }

                                        inputDialog.dismiss();
                                        // The value is stored even if the user then cancels the
                                        // confirm below. The stage is only set on confirm, so a
                                        // cancel starts nothing.
                                        mInputStr = input1;
                                        // The standard form is F, two digits, C2 and six digits,
                                        // for example "F12C2345678" (11 characters). Anything
                                        // else, such as "A12C2345678", needs an extra confirmation
                                        // before SET_ID runs.
                                        if (!input1.matches("^F[0-9]{2}C2[0-9]{6}$")) {
                                            showAlert("输入的编号不符合规则,确定写入？", "取消", null, "确认",
                                                new IDialog.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                        IDialog inputDialogNoStandard) {
                                                        inputDialogNoStandard.dismiss();
                                                        mTaskStage = TaskStage.SET_ID;
                                                        bleStart();
                                                    }
                                                });
                                            return;
                                        }

                                        mTaskStage = TaskStage.SET_ID;
                                        // A number in the standard form goes straight to the
                                        // write.
                                        bleStart();
                                    }
                                })
                                .show();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Offers read or write of the hardware version. Write takes up to 30 characters, limited by
     * the input filter, and checks them with the pattern below before SET_HARDWARE runs.
     */
    private void selectDeviceHardware() {
        SingleSelectDialog.Builder(this)
            .setTitle("硬件版本")
            .setMenus(new String[] {"读硬件版本", "写硬件版本"})
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.GET_HARDWARE;
                            bleStart();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            MultilineInputDialog.Builder(AdminBlasterParamActivity.this)
                                .setTitle("硬件版本")
                                .setInput1("", "", "请输入硬件版本", new InputFilter[] {
                                    new InputFilter.LengthFilter(30), })
                                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment inputDialog,
                                        String input1, String input2, String input3, String input4) {

                                        // Allows letters, digits, underscore and dot, e.g.
                                        // "V2.1_b". Empty input fails the pattern and keeps the
                                        // dialog open.
                                        if (!input1.matches("^[0-9A-Za-z_.]+$")) {
                                            ToastUtils.errorL("只能输入字母、数字、下划线和点");
                                            return;
                                        }

                                        inputDialog.dismiss();
                                        mInputStr = input1;
                                        mTaskStage = TaskStage.SET_HARDWARE;
                                        bleStart();
                                    }
                                })
                                .show();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Chooses between the two factory modes. The chosen index goes straight into a write, with no
     * read option.
     */
    private void selectFactoryModel() {
        String[] menus = {"非管厂专用", "管厂专用"};
        SingleSelectDialog.Builder(this)
            .setTitle("管厂模式")
            .setMenus(menus)
            .setIndexDefault(-1)
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0:
                        case 1: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.SET_DEVICE_FACTORY_MODEL;
                            // Index 0 or 1 becomes "0" or "1", which startTask passes to
                            // setDelaySampleCfg.
                            mInputStr = which + "";
                            bleStart();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择!");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Writes one of three device types. The index is later combined with the device's other
     * current parameters in startTask.
     */
    private void selectDeviceType() {
        String[] menus = {"安管版", "密钥版", "脱机(离线起爆)版"};
        SingleSelectDialog.Builder(this)
            .setTitle("设备类型")
            .setMenus(menus)
            .setIndexDefault(-1)
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0:
                        case 1:
                        case 2: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.SET_DEVICE_TYPE;
                            // The menu index is the type code sent: 0, 1 or 2 as a string.
                            // Reordering the menu changes what gets written.
                            mInputStr = which + "";
                            bleStart();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择要设置的设备类型!");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Reads the vibration setting, or opens a second choice whose index 0 (disable) or 1 (enable)
     * is written with SET_DEVICE_MOTO.
     */
    private void selectMoto() {
        String[] menus = {"读震动配置", "写震动配置"};
        SingleSelectDialog.Builder(this)
            .setTitle("震动开关")
            .setMenus(menus)
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.GET_DEVICE_MOTO;
                            bleStart();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            String[] menus = {"禁用震动", "启用震动"};
                            SingleSelectDialog.Builder(AdminBlasterParamActivity.this)
                                .setTitle("震动开关")
                                .setMenus(menus)
                                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment dialog, String value,
                                        int which) {
                                        switch(which) {
                                            case 0:
                                            case 1: {
                                                dialog.dismiss();
                                                mTaskStage = TaskStage.SET_DEVICE_MOTO;
                                                // The inner dialog's index, as "0" or "1", is the
                                                // value sent by setMotoCfg.
                                                mInputStr = which + "";
                                                bleStart();
                                                break;
                                            }
                                            default: {
                                                ToastUtils.errorL("请选择!");
                                                break;
                                            }
                                        }
                                    }
                                })
                                .show();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择!");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Reads or writes the communication gain. The write opens a second list of four options and
     * sends the picked index.
     */
    private void selectDeviceDetAmp() {
        SingleSelectDialog.Builder(this)
            .setTitle("通信增益")
            .setMenus(new String[] {"读设备通信增益", "写设备通信增益"})
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.GET_DEVICE_DET_AMP;
                            bleStart();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            SingleSelectDialog.Builder(AdminBlasterParamActivity.this)
                                .setTitle("通信增益")
                                .setMenus(new String[] {"信号放大1倍", "信号放大2倍", "信号放大3倍", "信号放大4倍"})
                                .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment dialog, String value,
                                        int which) {
                                        dialog.dismiss();
                                        // Every index is accepted here without a switch. Picking
                                        // the third option ("3x") stores "2", matching the read
                                        // side, which adds one when displaying.
                                        mInputStr = which + "";
                                        mTaskStage = TaskStage.SET_DEVICE_DET_AMP;
                                        bleStart();
                                    }
                                })
                                .show();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Reads or writes three voltages in mV. The write checks each one against its range and the
     * ordering rule below, then packs all three into mInputStr.
     */
    private void selectDeviceBusVoltage() {
        SingleSelectDialog.Builder(this)
            .setTitle("总线电压")
            .setMenus(new String[] {"读设备总线电压调压值", "写设备总线电压调压值"})
            .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String value, int which) {
                    switch(which) {
                        case 0: {
                            dialog.dismiss();
                            mTaskStage = TaskStage.GET_DEVICE_BUS_VOLTAGE_GOAL;
                            bleStart();
                            break;
                        }
                        case 1: {
                            dialog.dismiss();
                            MultilineInputDialog.Builder(AdminBlasterParamActivity.this)
                                .setTitle("设置总线电压高压值")
                                .setInput1("雷管通信电压", "", "5500-8000mV", new InputFilter[] {
                                    InputFilterUtils.digit(),
                                    new InputFilter.LengthFilter(4), })
                                .setInput2("最低起爆电压", "", "8000-12000mV", new InputFilter[] {
                                    InputFilterUtils.digit(),
                                    new InputFilter.LengthFilter(5), })
                                .setInput3("最高起爆电压", "", "8000-12000mV", new InputFilter[] {
                                    InputFilterUtils.digit(),
                                    new InputFilter.LengthFilter(5), })
                                .setOnClickListener(new MultilineInputDialog.DialogClickListener() {
                                    @Override
                                    public void onDialogClick(DialogFragment inputDialog,
                                        String input1, String input2, String input3,
                                        String input4) {
                                        // All three fields must be filled before any parseInt, so
                                        // an empty field never reaches parsing.
                                        if (StringUtils.isEmpty(input1) || StringUtils.isEmpty(input2) || StringUtils.isEmpty(input3)) {
                                            ToastUtils.errorL("请输入电压");
                                            return;
                                        }

                                        // The digit filter plus a length limit of 4 or 5 keeps
                                        // parseInt within int range. For example, 9999 passes
                                        // parsing and is then rejected by the 5500–8000 range.
                                        int bus = Integer.parseInt(input1);
                                        if (bus < 5500 || bus > 8000) {
                                            ToastUtils.errorL("请重新输入雷管通信电压");
                                            return;
                                        }

                                        int goal1 = Integer.parseInt(input2);
                                        if (goal1 < 8000 || goal1 > 12000) {
                                            ToastUtils.errorL("请重新输入最低起爆电压");
                                            return;
                                        }

                                        int goal2 = Integer.parseInt(input3);
                                        if (goal2 < 8000 || goal2 > 12000) {
                                            ToastUtils.errorL("请重新输入最高起爆电压");
                                            return;
                                        }

                                        // The lowest firing voltage must not exceed the highest.
                                        // 9000 with 8500 is rejected; equal values such as 9000
                                        // and 9000 pass.
                                        if (Integer.parseInt(input2) > Integer.parseInt(input3)) {
                                            ToastUtils.errorL("起爆电压输入错误");
                                            return;
                                        }

                                        inputDialog.dismiss();
                                        // For example, 6000, 9000 and 11000 become
                                        // "6000\n9000\n11000", which startTask splits back into
                                        // three ints.
                                        mInputStr = input1 +"\n"+ input2 +"\n"+ input3;
                                        mTaskStage = TaskStage.SET_DEVICE_BUS_VOLTAGE_GOAL;
                                        bleStart();
                                    }
                                })
                                .show();
                            break;
                        }
                        default: {
                            ToastUtils.errorL("请选择");
                            break;
                        }
                    }
                }
            })
            .show();
    }

    /**
     * Runs the commands for mTaskStage on a new thread and shows one result message in an alert on
     * the main thread. Thrown exceptions become an error alert through ExceptionEngine.
     */
    private void startTask() {
        Observable
            .create(new ObservableOnSubscribe<String>() { // 创建被观察者
                @Override
                public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                    // Each case emits exactly one message, then the flow reaches onComplete. A
                    // thrown exception skips both and goes to onError.
                    switch(mTaskStage) {
                        case GET_ID: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.getId());
                            // An empty reply shows "未设置". Otherwise the first field is shown with
                            // its length, e.g. "F12C2345678(长度11)".
                            emitter.onNext(read.length == 0 ? "未设置" : String.format("%s(长度%d)", read[0], read[0].length()));
                            break;
                        }
                        case SET_ID: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setId(mInputStr));
                            // A first field of "1" means success; any other code is shown in the
                            // failure message.
                            emitter.onNext("1".equals(read[0]) ? "设置成功!" : "设置失败,返回代码" + read[0]);
                            break;
                        }
                        case GET_HARDWARE: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.getHardware());
                            emitter.onNext(read.length == 0 ? "未设置" : read[0]);
                            break;
                        }
                        case SET_HARDWARE: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setHardware(mInputStr));
                            emitter.onNext("1".equals(read[0]) ? "设置成功!" : "设置失败,返回代码" + read[0]);
                            break;
                        }
                        case SET_DEVICE_TYPE: {
                            final int index = Integer.parseInt(mInputStr);
                            // Reads the current parameter set first, so that only the type field
                            // changes in the write below.
                            String[] result = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceParam());

                            // Fields 1 to 4 of the read reply are parsed and written back
                            // unchanged, with the new type index in the first position.
                            String[] read = bleSendAndWaitReceiver(
                                BlasterCmdUtils.setDeviceParam(
                                    index,
                                    Integer.parseInt(result[1]),
                                    Integer.parseInt(result[2]),
                                    Integer.parseInt(result[3]),
                                    Integer.parseInt(result[4])));

                            String msg;
                            if (read[0].equals("1")) {

                                // After a successful write, a power-off command is sent. Its
                                // failure is swallowed, so the success message is shown either
                                // way.
                                try {
                                    bleSendAndWaitReceiver(BlasterCmdUtils.setBlastPowerOff());
                                } catch (Exception ignored) {
                                }

                                msg = "修改成功，已经关闭起爆器!";
                            } else {
                                msg = "设置失败,返回代码" + read[0];
                            }

                            emitter.onNext(msg);
                            break;
                        }
                        case SET_DEVICE_FACTORY_MODEL: {

                            // Sends "0" or "1" from selectFactoryModel. On success it follows the
                            // same power-off step as the device type write.
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setDelaySampleCfg(mInputStr));

                            String msg;
                            if (read[0].equals("1")) {
                                try {
                                    bleSendAndWaitReceiver(BlasterCmdUtils.setBlastPowerOff());
                                } catch (Exception ignored) {
                                }

                                msg = "修改成功，已经关闭起爆器!";
                            } else {
                                msg = "设置失败,返回代码" + read[0];
                            }

                            emitter.onNext(msg);
                            break;
                        }
                        case GET_DEVICE_MOTO: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.getMotoCfg());
                            // "0" shows vibration disabled; every other reply shows it enabled.
                            emitter.onNext("0".equals(read[0]) ? "禁用震动" : "启用震动");
                            break;
                        }
                        case SET_DEVICE_MOTO: {
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setMotoCfg(mInputStr));
                            emitter.onNext("1".equals(read[0]) ? "设置成功!" : "设置失败,返回代码" + read[0]);
                            break;
                        }
                        case GET_DEVICE_DET_AMP: {
                            // The gain and bus voltage stages first need detInfo format code "2".
                            // A different code, or any failure of the query, ends as the same
                            // CustomException and then an error alert.
                            try {
                                String[] codeFormatRead = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                                if (!codeFormatRead[0].equals("2")) {
                                    throw new CustomException("此设备不支持通过APP设置!", 0);
                                }
                            } catch (Exception err) {
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                            }
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceDetAmp());
                            // The stored gain is zero-based: a reply of "0" shows "信号放大1倍" and "3"
                            // shows "信号放大4倍".
                            emitter.onNext(String.format("信号放大%d倍", Integer.parseInt(read[0]) + 1));
                            break;
                        }
                        case SET_DEVICE_DET_AMP: {
                            try {
                                String[] codeFormatRead = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                                if (!codeFormatRead[0].equals("2")) {
                                    throw new CustomException("此设备不支持通过APP设置!", 0);
                                }
                            } catch (Exception err) {
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                            }
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceDetAmp(mInputStr));
                            emitter.onNext("1".equals(read[0]) ?
                                "设置成功!<br><font color=#FF0000>" + "起爆器重启后将恢复成默认值!</font>" :
                                "设置失败,返回代码" + read[0]);
                            break;
                        }
                        case GET_DEVICE_BUS_VOLTAGE_GOAL: {
                            try {
                                String[] codeFormatRead = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                                if (!codeFormatRead[0].equals("2")) {
                                    throw new CustomException("此设备不支持通过APP设置!", 0);
                                }
                            } catch (Exception err) {
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                            }
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.getDeviceBusVoltageGoal());
                            String msg;
                            // A zero in any of the three fields shows "未设置" instead of the
                            // voltages.
                            if ("0".equals(read[0]) || "0".equals(read[1]) || "0".equals(read[2])) {
                                msg =  "未设置";
                            } else {
                                msg = String.format("通信电压:%smV<br>起爆电压(起始):%smV<br>起爆电压(最高):%smV",
                                    read[0], read[1], read[2]);
                            }
                            emitter.onNext(msg);
                            break;
                        }
                        case SET_DEVICE_BUS_VOLTAGE_GOAL: {
                            try {
                                String[] codeFormatRead = bleSendAndWaitReceiver(BlasterCmdUtils.getDetInfoFormatCode());
                                if (!codeFormatRead[0].equals("2")) {
                                    throw new CustomException("此设备不支持通过APP设置!", 0);
                                }
                            } catch (Exception err) {
                                throw new CustomException("此设备不支持通过APP设置!", 0);
                            }
                            // Splits the value built in selectDeviceBusVoltage back into
                            // communication, lowest and highest voltage, in that order.
                            int input1 = Integer.parseInt(mInputStr.split("\n")[0]);
                            int input2 = Integer.parseInt(mInputStr.split("\n")[1]);
                            int input3 = Integer.parseInt(mInputStr.split("\n")[2]);
                            String[] read = bleSendAndWaitReceiver(BlasterCmdUtils.setDeviceBusVoltageGoal(input1, input2, input3));
                            emitter.onNext("1".equals(read[0]) ?
                                "设置成功!<br><font color=#FF0000>" + "起爆器重启后将恢复成默认值!</font>" :
                                "设置失败,返回代码" + read[0]);
                            break;
                        }
                        default: {
                            // Reached for ONLY_CONNECT or any stage without a case, which produces
                            // an error alert.
                            throw new CustomException("参数错误!", 0);
                        }
                    }
                    emitter.onComplete();
                }
            })
            .subscribeOn(Schedulers.newThread()) // 在新线程中执行
            .observeOn(AndroidSchedulers.mainThread()) // 回调在主线程中执行
            .subscribe(new Observer<String>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                    // Registers the subscription with the base class's composite disposable, then
                    // shows the loading dialog that onNext closes.
                    addCompositeDisposable(d);
                    showLoading("请稍等...");
                }

                @Override
                public void onNext(@NonNull String value) {
                    // Closes the loading dialog before the result alert appears.
                    closeDialog();

                    String title = "";
                    // The title follows mTaskStage as it stands when the result is delivered. Read
                    // and write of the same parameter share one title.
                    switch(mTaskStage) {
                        case GET_ID:
                        case SET_ID:
                            title = "设备编号";
                            break;
                        case GET_HARDWARE:
                        case SET_HARDWARE:
                            title = "硬件版本";
                            break;
                        case SET_DEVICE_TYPE:
                            title = "设备类型";
                            break;
                        case SET_DEVICE_FACTORY_MODEL:
                            title = "管厂模式";
                            break;
                        case GET_DEVICE_MOTO:
                        case SET_DEVICE_MOTO:
                            title = "震动开关";
                            break;
                        case GET_DEVICE_DET_AMP:
                        case SET_DEVICE_DET_AMP:
                            title = "通信增益";
                            break;
                        case GET_DEVICE_BUS_VOLTAGE_GOAL:
                        case SET_DEVICE_BUS_VOLTAGE_GOAL:
                            title = "总线电压高压值";
                            break;
                    }
                    showAlert(title, value, "确认", null);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Any exception from the background code, including the CustomException cases,
                    // is turned into a message by ExceptionEngine.
                    showAlert("错误", ExceptionEngine.getMessage(e), "确认", null);
                }

                @Override
                public void onComplete() {
                }
            });
    }

    /**
     * Shows the first menu item and hides the second while disconnected, and the reverse while
     * connected. It relies on menu_blue having at least two items.
     */
    private void setMenuStatus() {
        if (mMenu == null) {
            return;
        }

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
        // Stored before inflating so setMenuStatus can set the initial visibility right away.
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_blue, menu);
        setMenuStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.disconnect: {
                this.activeDisconnectBle();
                return true;
            }
            case R.id.scan: {
                // Resets the stage so the connection this scan produces runs no command, and
                // clears the stored device first.
                mTaskStage = TaskStage.ONLY_CONNECT;
                BleUtils.clearBleDevice();
                attemptStartScanBle();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects on leaving the page, after the base class's own cleanup.
        activeDisconnectBle();
    }

    /**
     * Launches this activity from any Context.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, AdminBlasterParamActivity.class));
    }
}
