/*
 * Base for screens that talk to a BLE device: it scans, filters the found devices by name prefix,
 * connects, subscribes to notifications and then hands control to the subclass through bleIsReady.
 * The usual entry is bleStart, which calls bleIsReady at once if BleUtils already reports a
 * connection, and otherwise runs attemptStartScanBle. That method first obtains location
 * permission and an enabled adapter, each through a callback that re-enters attemptStartScanBle. A
 * scan result flows from mBleScanCallback to bleConnect, whose success starts mBleNotifyCallback,
 * and that callback's success lights the connected icon and calls bleIsReady. Each failure along
 * this path ends in showBleError, whose retry button restarts from bleStart.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BleListDialog;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.protocol.CmdContent;
import com.belvolix.blasttools.protocol.DkeyCmdContent;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.CustomException;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 蓝牙连接基础抽象类
 */

public abstract class BleBaseActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the reply for the location permission.
     */
    private final int SDK_BLE_PERMISSION_REQUEST = 120;
    /**
     * Holds the most recent disposable registered through addCompositeDisposable; the send helpers
     * pass it to BleUtils, so they use whichever subscription was registered last, or null if none
     * was.
     */
    private Disposable mDisposable;
    private boolean bleIsAutoConnect = true;//如果当前可用的设备无二，将自动连接
    /**
     * Device-name prefixes checked by inBleFilter; an empty list lets no device through, so after
     * clearBleFilter every scan ends with the not-found error.
     */
    private List<String> mBleFilter = new ArrayList<>();
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BleUtils is initialised before any other BLE call here; the default filter then accepts
        // names beginning with AE_ or KCB_, and a subclass can replace it after super.onCreate.
        BleUtils.init(this);
        setBleFilter("AE_", "KCB_");
    }

    @Override
    public void setActionBar(CharSequence title) {
        //设置标题，在Create之后
        ActionBar actionBar = getSupportActionBar();
        // The home-as-up indicator is preset to the connected icon but kept hidden;
        // setBluetoothConnectedStatusIcon later shows or hides it to signal the link state.
        actionBar.setHomeButtonEnabled(false);//设置返回键不可用
        actionBar.setDisplayHomeAsUpEnabled(false); //设置返回图标是否显示
        actionBar.setHomeAsUpIndicator(R.drawable.bluetooth_connected);//返回图标
        actionBar.setTitle(title);
    }

    @Override
    public void addCompositeDisposable(Disposable disposable) {
        // Only the newest disposable is remembered, replacing any earlier one, while every
        // disposable is still passed on to the base class.
        this.mDisposable = disposable;
        super.addCompositeDisposable(disposable);
    }

    @Override
    public void clearCompositeDisposable() {
        super.clearCompositeDisposable();
    }

    /**
     * 清除设备名过滤器
     */
    protected void clearBleFilter() {
        mBleFilter.clear();
    }

    /**
     * 重置设备名过滤器
     * @param ble_name
     */
    protected void setBleFilter(String ble_name) {
        mBleFilter.clear();
        mBleFilter.add(ble_name);
    }

    /**
     * 重置设备名过滤器
     * @param ble_name1
     * @param ble_name2
     */
    protected void setBleFilter(String ble_name1, String ble_name2) {
        mBleFilter.clear();
        mBleFilter.add(ble_name1);
        mBleFilter.add(ble_name2);
    }

    /**
     * 重置设备名过滤器
     * @param ble_name1
     * @param ble_name2
     * @param ble_name3
     */
    protected void setBleFilter(String ble_name1, String ble_name2, String ble_name3) {
        mBleFilter.clear();
        mBleFilter.add(ble_name1);
        mBleFilter.add(ble_name2);
        mBleFilter.add(ble_name3);
    }

    /**
     * 设置设备名过滤器
     * @param mBleFilter
     */
    protected void setBleFilter(List<String> mBleFilter) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list change
        // which devices pass, and the other overloads will clear and refill that same list.
        this.mBleFilter = mBleFilter;
    }

    /**
     * 检测当前设备名是否在过滤器中
     * @param bleName
     * @return true存在, false不存在
     */
    private boolean inBleFilter(String bleName) {
        // Matching is by prefix: with filters AE_ and KCB_, a device named AE_0012 passes and one
        // named XAE_1 does not; a device with no name never passes.
        if (bleName != null) {
            for(String filter : mBleFilter) {
                if (bleName.startsWith(filter))
                    return true;
            }
        }
        return false;
    }

    /**
     * 申请权限，开启扫描
     */
    public void attemptStartScanBle() {
        // Without location permission no scan starts; the answer arrives in
        // onRequestPermissionsResult, which calls this method again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, SDK_BLE_PERMISSION_REQUEST);
        } else if (BleManager.getInstance().isBlueEnable()) {
            // The icon is cleared before scanning because any current link is about to be dropped
            // or replaced.
            setBluetoothConnectedStatusIcon(false);
            if (BleUtils.isConnected()) {
                // An existing link is torn down first and the scan is delayed by 1000 ms, so it
                // does not start while the teardown is still in progress.
                activeDisconnectBle();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().scan(mBleScanCallback);
                    }
                }, 1000);
            } else {
                BleManager.getInstance().scan(mBleScanCallback);
            }
        } else {
            // Asks the user to turn Bluetooth on; the reply comes to onActivityResult under
            // request code 2000, which either retries this method or closes the activity.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2000);
        }

    }

    /**
     * 连接设备
     */
    private void bleConnect(BleDevice bleDevice) {
        // Progress is shown from onStartConnect; on success the only step here is to subscribe to
        // notifications, and the connection counts as ready only once mBleNotifyCallback reports
        // success.
        BleUtils.connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                showLoading("正在连接...");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed attempt drops all devices and clears the icon before offering a retry,
                // so the retry begins from a disconnected state.
                BleUtils.disconnectAllDevice();
                setBluetoothConnectedStatusIcon(false);
                showBleError("连接失败!");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接成功时调用，启动蓝牙通知
                BleUtils.notify(mBleNotifyCallback);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Every disconnect, requested or not, goes through the overridable
                // bleOnDisConnected hook.
                bleOnDisConnected();
            }


        });
    }

    //蓝牙断开后,默认只显示断开标题
    protected void bleOnDisConnected() {
        setBluetoothConnectedStatusIcon(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SDK_BLE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptStartScanBle();
            } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                // Asks again while the system still allows a rationale. A permanent denial, or an
                // interrupted request (empty results), closes the activity.
                ActivityCompat.requestPermissions(this, new String[]{permissions[0]}, SDK_BLE_PERMISSION_REQUEST);
            } else {
                // Permission Denied
                ToastUtils.errorL("权限被禁用, 请在权限管理中修改");
                finish();
            }
        }
        // super runs for every request code, after the location request has been handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2000:
                // Bluetooth must be both supported and now enabled; a refusal, or a device without
                // BLE support, ends the activity.
                if (BleManager.getInstance().isSupportBle() && BleManager.getInstance().isBlueEnable()) {
                    attemptStartScanBle();
                }
                else {
                    ToastUtils.warnL("您拒绝打开蓝牙!");
                    finish();
                }
                break;
        }
    }

    /**
     * 设置蓝牙连接状态
     * @param state true=连接, false=未连接
     */
    protected void setBluetoothConnectedStatusIcon(boolean state) {
        //设置标题，在Create之后
        ActionBar actionBar = getSupportActionBar();
        // Only the visibility changes when disconnected; the connected drawable stays set, so the
        // next call with true shows it again.
        if (state) {
            actionBar.setHomeAsUpIndicator(R.drawable.bluetooth_connected);//返回图标
            actionBar.setDisplayHomeAsUpEnabled(true); //设置返回图标是否显示
        }
        else {
            actionBar.setDisplayHomeAsUpEnabled(false); //设置返回图标是否显示
        }

    }

    /**
     * 激活断开蓝牙
     */
    public void activeDisconnectBle() {
        // Besides dropping links, this clears the device BleUtils remembers, so the next scan is
        // no longer limited to that device's MAC.
        BleUtils.disconnectAllDevice();
        BleUtils.clearBleDevice();
        setBluetoothConnectedStatusIcon(false);
    }

    /**
     * 蓝牙状态检测
     */
    public void bleStart() {
        if(BleUtils.isConnected()) {
            // Already connected, so scanning is skipped and the subclass runs directly.
            bleIsReady();
        }
        else
            BleBaseActivity.this.attemptStartScanBle();
    }

    /**
     * 重试连接提示
     * @param msg
     */
    protected void showBleError(String msg) {
        // Cancel tears down BLE and closes the screen; retry goes back through bleStart, which
        // rescans unless a connection still exists.
        showAlert("蓝牙异常", msg, "取消", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                BleBaseActivity.this.activeDisconnectBle();
                finish();
            }
        }, "重试", new IDialog.OnClickListener() {
            @Override
            public void onClick(IDialog dialog) {
                dialog.dismiss();
                bleStart();
            }
        });
    }

    /**
     * 设置通知之后,连接ble完成,保证连接正常,执行操作
     */
    protected abstract void bleIsReady();

    /**
     * These four helpers differ only in command type and return shape; each delegates to BleUtils
     * with the same command and mDisposable, and any CustomException it raises reaches the caller.
     */
    protected String[] bleSendAndWaitReceiver(CmdContent cmdContent) throws CustomException {
        return BleUtils.sendAndWaitReceiver(cmdContent, mDisposable);
    }

    protected String[] bleSendAndWaitReceiver(DkeyCmdContent cmdContent) throws CustomException {
        return BleUtils.sendAndWaitReceiver(cmdContent, mDisposable);
    }


    protected CmdContent bleSendAndWaitReceiverCmdContent(CmdContent cmdContent) throws CustomException {
        return BleUtils.sendAndWaitReceiverCmdContent(cmdContent, mDisposable);
    }

    protected DkeyCmdContent bleSendAndWaitReceiverCmdContent(DkeyCmdContent cmdContent) throws CustomException {
        return BleUtils.sendAndWaitReceiverCmdContent(cmdContent, mDisposable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notification is stopped after super.onDestroy; the link itself is not dropped here.
        BleUtils.stopNotify();
    }

    //扫描回调
    private BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            // A scan that failed to start never reports finished, so it is shown as a BLE error.
            if (success) {
                showLoading("正在扫描...");
            } else {
                showBleError("扫描失败!");
            }
        }

        @Override
        public void onScanning(BleDevice result) {
        }

        @Override
        public void onScanFinished(List<BleDevice> bleDeviceList) {
            //过滤设备名不在过滤器中的蓝牙
            List<BleDevice> bleDevices = new ArrayList<>();
            // When BleUtils still remembers a device, only scan results with that MAC are kept, so
            // a reconnect returns to the same device.
            BleDevice connectedDevice = BleUtils.getBleDevice();
            for (Iterator<BleDevice> iterator = bleDeviceList.iterator(); iterator.hasNext(); ) {
                BleDevice bleDevice = iterator.next();
                if(inBleFilter(bleDevice.getName())) {
                    //连接设备必须是准备连接的设备
                    if(connectedDevice ==null || connectedDevice.getMac().equals(bleDevice.getMac()))
                        bleDevices.add(bleDevice);
                }
            }

            // With nothing found, the message depends on whether location is on, because on
            // Android a BLE scan can return no results while location services are disabled.
            if (bleDevices.size() == 0) {
                if (!LocationUtil.getInstance().locationIsEnabled())
                    showBleError("没有找到设备，请<font color=#FF0000>打开定位功能</font>后再重试!");
                else
                    showBleError("没有找到设备，请<font color=#FF0000>打开设备蓝牙!</font>后再重试!");
            }
            else {
                //只有一只设备自动连接
                if(bleIsAutoConnect && 1 == bleDevices.size()) {
                    // Example: a single AE_ device found is connected without showing any list;
                    // two found would open BleListDialog instead.
                    bleConnect(bleDevices.get(0));
                }
                else {
                    // The scanning progress dialog is closed before the list appears; a null
                    // choice from the list starts a new scan, and anything else is taken as the
                    // BleDevice to connect.
                    closeDialog();
                    BleListDialog.show(BleBaseActivity.this, bleDevices, new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onDialogClick(BaseDialogFragment dialog, Object v) {
                            dialog.dismiss();
                            if (null == v)
                                attemptStartScanBle();
                            else
                                bleConnect((BleDevice) v);
                        }
                    });
                }
            }
        }
    };

    //蓝牙板接收通知回调
    private BleNotifyCallback mBleNotifyCallback = new BleNotifyCallback() {

        @Override
        public void onNotifySuccess() {
            setBluetoothConnectedStatusIcon(true);
            // Write packets are split at 19 bytes when BleUtils.isConnectedDZKC reports true and
            // at 20 otherwise; this is set before bleIsReady, so the subclass's first command
            // already uses it.
            BleManager.getInstance().setSplitWriteNum(BleUtils.isConnectedDZKC()? 19: 20);//分包发送大小
            bleIsReady();
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            // Without notifications no replies can arrive, so the link is dropped and the user is
            // offered a retry.
            BleUtils.disconnectAllDevice();
            setBluetoothConnectedStatusIcon(false);
            showBleError("蓝牙订阅通知失败!");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
        }
    };
}
