/*
 * Wraps the FastBle BleManager singleton to talk to one device over a single GATT service and
 * characteristic, which carries both writes and notifications. init configures the manager, and
 * connect records the connected device in mBleDevice, which notify, sendData, stopNotify and the
 * request methods then target. notify's callback appends each incoming chunk to the shared
 * mBleReceiverData buffer. bleSendAndWaitReceiver clears that buffer, writes a packed request
 * through sendData, then polls the buffer until a reply unpacks and matches, or a timeout forces a
 * resend. notify must be active before any request, because replies reach the request methods only
 * through that buffer, and the request methods block the calling thread for up to seconds.
 */
package com.belvolix.blasttools.utils;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.belvolix.blasttools.protocol.CmdContent;
import com.belvolix.blasttools.protocol.DkeyCmdContent;
import com.belvolix.blasttools.protocol.DkeyPackage;
import com.belvolix.blasttools.protocol.Package;

import io.reactivex.disposables.Disposable;

import java.util.UUID;

public class BleUtils {
    /**
     * Service and characteristic UUID strings used by notify, stopNotify, sendData and
     * isConnectedDZKC.
     */
    private static final String uuid_characteristic = "0000fff6-0000-1000-8000-00805f9b34fb";
    private static final String uuid_service = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Set only by a successful connect and cleared only by clearBleDevice; a disconnect leaves it
     * in place, so isConnected is the check for a live link.
     */
    private static BleDevice mBleDevice;
    /**
     * Written by the notify callback thread and read by polling threads; volatile so the polling
     * loop sees each new reference the callback assigns.
     */
    private static volatile byte[] mBleReceiverData;
    /**
     * Written by sendData's write callbacks and read after the wait; it is static, so overlapping
     * sendData calls share it.
     */
    private static boolean sendSuccess;

    /**
     * Call before connecting. Scans stop after 5000 ms, connect attempts are retried up to 2 times
     * 5000 ms apart, connecting gives up after 20 s and each GATT operation after 5 s.
     */
    public static void init(Activity activity){
        BleManager.getInstance().init(activity.getApplication());
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000) //超时时长
                .build();
        BleManager.getInstance().initScanRule(bleScanRuleConfig);

        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(2, 5000)
                .setConnectOverTime(20 * 1000)
                .setOperateTimeout(5 * 1000);
    }
    public static void clearBleDevice(){
        mBleDevice = null;
    }
    public static BleDevice getBleDevice() {
        return mBleDevice;
    }
    /**
     * True only when the link is up and the characteristic lacks the PROPERTY_WRITE bit (0x08):
     * the AND gives 0 when that bit is clear, so properties 0x10 give true and 0x18 give false.
     */
    public static boolean  isConnectedDZKC() {
        if(!isConnected()) return false;
        BluetoothGattCharacteristic characteristic = BleManager.getInstance().getBluetoothGatt(mBleDevice)
                .getService(UUID.fromString(uuid_service))
                .getCharacteristic(UUID.fromString(uuid_characteristic));
        int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean  isConnected() {
        return  BleManager.getInstance().isConnected(mBleDevice);
    }
    public static void clearBleReceiverData() {
        mBleReceiverData = null;
    }
    /**
     * Returns a copy so callers can parse it while the callback keeps assigning new arrays; null
     * means nothing has arrived since the last clear.
     */
    public static byte[] getBleReceiverData() {
        if (mBleReceiverData == null) return null;
        return mBleReceiverData.clone();
    }

    public static void disconnectAllDevice(){
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * Wraps the caller's callback so that a successful connection is first recorded in mBleDevice,
     * making it the target of all later calls; the caller's callback may be null, and events are
     * then dropped, but mBleDevice is still set.
     */
    public static BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback bleGattCallback) {
        return BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                if (bleGattCallback != null) bleGattCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (bleGattCallback != null) bleGattCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored before the caller is told, so the caller's onConnectSuccess can already
                // use notify or sendData.
                mBleDevice = bleDevice;
                if (bleGattCallback != null) bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (bleGattCallback != null)
                    bleGattCallback.onDisConnected(isActiveDisConnected, bleDevice, gatt, status);
            }
        });
    }

    /**
     * Subscribes on the stored device; every chunk is added to mBleReceiverData before the
     * caller's onCharacteristicChanged runs, so the caller can already read the whole buffer
     * there.
     */
    public static void notify(final BleNotifyCallback callback) {
        BleManager.getInstance().notify(
                mBleDevice,
                uuid_service, //服务的uuid
                uuid_characteristic, //notify属性
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        if (callback != null)
                            callback.onNotifySuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        if (callback != null)
                            callback.onNotifyFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        LogUtils.w("收到蓝牙数据" + Utils.bytesToHexString(data, " "));
                        // A new buffer starts when it is empty (after clearBleReceiverData) or has
                        // grown past 2048 bytes: with 2050 bytes buffered, a 20-byte chunk
                        // replaces it; otherwise chunks are appended, so 20 then 12 bytes give 32.
                        if (mBleReceiverData == null) {
                            mBleReceiverData = data;
                        } else if (mBleReceiverData.length > 2048) {
                            mBleReceiverData = data;
                        } else {
                            mBleReceiverData = Utils.concatAll(mBleReceiverData, new byte[][]{data});
                        }
                        LogUtils.w("收到的全部蓝牙数据" + Utils.bytesToHexString(mBleReceiverData, " "));
                        if (callback != null)
                            callback.onCharacteristicChanged(data);
                    }
                });
    }

    /**
     * Only with a connected stored device is the library asked to unsubscribe and its result
     * returned; with no device or no link, true is returned.
     */
    public static boolean stopNotify() {
        if( mBleDevice!= null && BleManager.getInstance().isConnected(mBleDevice)) {
            return BleManager.getInstance().stopNotify(
                    mBleDevice,
                    uuid_service, //服务的uuid
                    uuid_characteristic); //notify属性
        }
        return true;
    }

    /**
     * Blocks until the whole payload is written, a write fails, or 2000 ms pass, and returns
     * whether the final packet was confirmed.
     */
    public static boolean sendData(byte[] bs) {
        final Object lock = new Object();
        sendSuccess = false;
        // The lock is held while write is called and is released only inside wait, so a callback
        // on another thread blocks on it until this thread is waiting, and its notify cannot be
        // lost.
        synchronized (lock) {
            // The two flags and 7 are the library's packet-splitting options; onWriteSuccess
            // reports each packet with its current and total counts.
            BleManager.getInstance().write(
                    mBleDevice,
                    uuid_service, //服务的uuid
                    uuid_characteristic, //write属性
                    bs,
                    true,
                    true,
                    7,

                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // Only the last packet (current 3 of total 3, say) ends the wait;
                            // earlier packets leave sendSuccess false.
                            if (current >= total) {
                                sendSuccess = true;
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            sendSuccess = false;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
            try {
                // If nothing notifies within 2000 ms, wait returns anyway and whatever sendSuccess
                // holds then is the result; an interrupt gives false.
                lock.wait(2000);
                return sendSuccess;
            } catch (Exception e) {
                return false;
            }
        }

    }

    /**
     * Sends one framed request up to repeat_cnt times and returns the first reply that unpacks and
     * matches it. Each try clears the buffer, sends, then polls about every millisecond for 1500
     * ms; a timeout or a mismatching reply starts the next try. Disconnection, a failed write and
     * used-up tries throw with code 1, a disposed subscription throws with code 0, and a
     * repeat_cnt of 0 throws before sending. With 7 tries the wait can reach about 7 × 1.5 s plus
     * write time.
     */
    private static CmdContent bleSendAndWaitReceiver(CmdContent cmdContent, int repeat_cnt, Disposable disposable) throws CustomException {
        byte[] request = Package.pack( cmdContent );
        int retry_cnt = repeat_cnt;
        while (true) {
            if (retry_cnt == 0) {
                throw new CustomException("和设备通信失败",1);
            }
            --retry_cnt;
            if (!isConnected()) {
                throw new CustomException("蓝牙已经断开",1);
            }

            if (disposable != null && disposable.isDisposed()) {
                throw new CustomException("已经取消订阅",0);
            }

            // Cleared before sending, so only bytes that arrive after this request can form its
            // reply.
            clearBleReceiverData();
            boolean sendok = sendData(request);
            // A failed write is not retried; it ends the whole call. Disposal is checked first, so
            // a subscription disposed during the write reports code 0 rather than a send error.
            if (!sendok) {
                if (disposable != null && disposable.isDisposed()) {
                    throw new CustomException("已经取消订阅",0);
                }else {
                    throw new CustomException("Ble发送错误",1);
                }
            }
            CmdContent receiver;
            byte[] bleReceiverData = null;
            long starttime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - starttime) < 1500) {
                try {
                    Thread.sleep(1);
                } catch (Exception ignored) {
                }
                if (!isConnected()) {
                    throw new CustomException("蓝牙已经断开",1);
                }
                if (disposable != null && disposable.isDisposed()) {
                    throw new CustomException("已经取消订阅",0);
                }
                bleReceiverData = BleUtils.getBleReceiverData();
                if (null != bleReceiverData) {
                    receiver = Package.unPack(bleReceiverData);
                    // A null from unPack keeps polling, so a reply split over several
                    // notifications is parsed again once more chunks are appended.
                    if (null == receiver) {
                        continue;
                    }
                    //任意地址的命令应答
                    if (-1 == cmdContent.getAddr() &&
                            receiver.getCmd() == cmdContent.getCmd()) {
                        return receiver;
                    }
                    //判断地址和命令
                    if (receiver.getAddr() == cmdContent.getAddr() &&
                            receiver.getCmd() == cmdContent.getCmd()) {
                        return receiver;
                    }
                    //判断是否是广播应答
                    if (0 == cmdContent.getAddr() &&
                            receiver.getCmd() == cmdContent.getCmd() &&
                            receiver.getCmd() == 0xffff) {
                        return receiver;
                    }
                    //应答不匹配, 重新发送
                    break;
                }
            }

            // Reached after a mismatch or when the 1500 ms ends; bleReceiverData is null only if
            // nothing arrived in that window, and either way the outer loop sends again while
            // tries remain.
            if (bleReceiverData == null) {
                LogUtils.w("蓝牙没有收到数据!");
            }
        }
    }

    /**
     * Same retry and polling scheme for the Dkey framing, but a reply is accepted on its command
     * code alone, with no address check, and sleep interrupts are logged.
     */
    public static DkeyCmdContent bleSendAndWaitReceiver(DkeyCmdContent cmdContent, int repeat_cnt, Disposable disposable) throws CustomException {
        byte[] request = DkeyPackage.pack( cmdContent );
        int retry_cnt = repeat_cnt;
        while (true) {
            if (retry_cnt == 0) {
                throw new CustomException("和设备通信失败",1);
            }
            --retry_cnt;
            if (!isConnected()) {
                throw new CustomException("蓝牙已经断开",1);
            }
            if (disposable != null && disposable.isDisposed()) {
                throw new CustomException("已经取消订阅",0);
            }
            clearBleReceiverData();
            boolean sendok = sendData(request);
            if (!sendok) {
                if (disposable != null && disposable.isDisposed()) {
                    throw new CustomException("已经取消订阅",0);
                }else {
                    throw new CustomException("Ble发送错误",1);
                }
            }
            DkeyCmdContent receiver = null;
            byte[] bleReceiverData = null;
            long starttime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - starttime) < 1500) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    LogUtils.i(e);
                }
                if (!isConnected()) {
                    throw new CustomException("蓝牙已经断开",1);
                }
                if (disposable != null && disposable.isDisposed()) {
                    throw new CustomException("已经取消订阅",0);
                }
                bleReceiverData = BleUtils.getBleReceiverData();
                if (null != bleReceiverData) {
                    receiver = DkeyPackage.unPack(bleReceiverData);
                    if (null == receiver) {
                        continue;
                    }
                    //判断命令码对就行
                    if (receiver.getCmd() == cmdContent.getCmd()) {
                        return receiver;
                    }
                    //应答不匹配, 重新发送
                    break;
                }
            }

            if (bleReceiverData == null) {
                LogUtils.w("蓝牙没有收到数据!");
            }
        }
    }

    /**
     * Decodes the reply payload with the platform default charset and splits it on carriage
     * returns, so "A\rB\r" gives ["A", "B"], because split drops trailing empty strings.
     */
    public static String[] sendAndWaitReceiver(CmdContent cmdContent, Disposable disposable) throws CustomException{
        CmdContent receiver = bleSendAndWaitReceiver(cmdContent, 7, disposable);
        String content = new String(receiver.getData());
        return content.split("\r");
    }

    public static String[] sendAndWaitReceiver(DkeyCmdContent cmdContent, Disposable disposable) throws CustomException {
        DkeyCmdContent receiver = bleSendAndWaitReceiver(cmdContent, 7, disposable);
        String content = new String(receiver.getData());
        return content.split("\r");
    }

    /**
     * Returns the matched reply frame itself, allowing 7 tries.
     */
    public static CmdContent sendAndWaitReceiverCmdContent(CmdContent cmdContent, Disposable disposable) throws CustomException {
        return bleSendAndWaitReceiver(cmdContent, 7, disposable);
    }

    public static DkeyCmdContent sendAndWaitReceiverCmdContent(DkeyCmdContent cmdContent, Disposable disposable) throws CustomException {
        return bleSendAndWaitReceiver(cmdContent, 7, disposable);
    }
}
