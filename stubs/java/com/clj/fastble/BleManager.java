package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for FastBle 2.x's BleManager (no registry serves that library): LE scan, GATT connect with
 * retries, notify through the CCCD and split writes, all over android.bluetooth. Every callback to the
 * app runs on the main thread, because the app's worker threads block while they wait for them.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager manager = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private volatile int splitWriteNum = 20;

    public static BleManager getInstance() {
        return manager;
    }

    public void init(Application app) {
        context = app;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Reports each new device once, then all of them when the scan rule's time-out ends the scan. */
    public void scan(final BleScanCallback callback) {
        // A scan that is already running does not block this one, so two scans can run side by
        // side, where FastBle instead reports onScanStarted(false) while a scan is in progress.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            onMain(() -> callback.onScanStarted(false));
            return;
        }
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                onMain(() -> {
                    BluetoothDevice device = result.getDevice();
                    if (!found.containsKey(device.getAddress())) {
                        BleDevice bleDevice = new BleDevice(device, device.getName(), result.getRssi());
                        found.put(device.getAddress(), bleDevice);
                        callback.onScanning(bleDevice);
                    }
                });
            }
        };
        onMain(() -> callback.onScanStarted(true));
        scanner.startScan(scanCallback);
        // Only the scan rule's time-out is read; FastBle also filters the results by the rule's
        // service UUIDs, device names and MAC.
        main.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            callback.onScanFinished(new ArrayList<>(found.values()));
        }, scanRule.getScanTimeOut());
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Link link = new Link(bleDevice, callback);
        Link old = links.put(bleDevice.getMac(), link);
        if (old != null) old.gatt.close();
        onMain(callback::onStartConnect);
        link.open();
        return link.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link != null && link.connected;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link == null ? null : link.gatt;
    }

    /** The links are forgotten at once; each reports onDisConnected(true, …) when its link is down. */
    public void disconnectAllDevice() {
        for (final Link link : links.values()) {
            links.remove(link.device.getMac());
            link.active = true;
            onMain(() -> {
                link.disarm();
                if (link.connected) link.gatt.disconnect();
                else link.gatt.close();
            });
        }
    }

    public void notify(BleDevice bleDevice, final String serviceUuid, final String notifyUuid, final BleNotifyCallback callback) {
        final Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        onMain(() -> {
            BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, notifyUuid);
            if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
                callback.onNotifyFailure(error("notify: characteristic not available"));
                return;
            }
            // Each device keeps one notify callback, so a notify on another characteristic
            // replaces this one, where FastBle keeps a callback for each characteristic UUID.
            link.notifyCallback = callback;
            link.notifyChar = characteristic.getUuid();
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor == null) {
                callback.onNotifySuccess();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            link.pendingNotify = callback;
            link.arm(operateTimeout, () -> link.notifyDone(-1));
            if (!link.gatt.writeDescriptor(descriptor)) link.notifyDone(-2);
        });
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String notifyUuid) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, notifyUuid);
        if (characteristic == null) return false;
        link.notifyCallback = null;
        boolean ok = link.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (ok && descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            ok = link.gatt.writeDescriptor(descriptor);
        }
        return ok;
    }

    /**
     * Cuts data into packets of the split size (one packet when split is false) and writes each one
     * after the previous write is confirmed plus the interval (the app always asks for that order);
     * one onWriteSuccess per packet.
     */
    public void write(BleDevice bleDevice, final String serviceUuid, final String writeUuid, byte[] data,
                      boolean split, boolean sendNextWhenLastSuccess, final long intervalBetweenTwoPackage,
                      final BleWriteCallback callback) {
        final Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        // A null data array throws at data.length below, where FastBle reports it through
        // onWriteFailure instead.
        final List<byte[]> packets = new ArrayList<>();
        int size = split ? splitWriteNum : Math.max(1, data.length);
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        onMain(() -> {
            BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, writeUuid);
            if (characteristic == null || packets.isEmpty()) {
                callback.onWriteFailure(error("write: characteristic not available"));
                return;
            }
            main.removeCallbacks(link.sendNext);
            link.writeChar = characteristic;
            link.packets = packets;
            link.sent = 0;
            // sendNextWhenLastSuccess is never read: each packet waits for the previous write's
            // confirmation, where FastBle with false sends the next packet after the interval
            // without waiting for the confirmation.
            link.interval = intervalBetweenTwoPackage;
            link.writeCallback = callback;
            link.sendNext.run();
        });
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }

    private BleException error(String why) {
        if (log) Log.w(TAG, why);
        return new BleException(why);
    }

    /** One GATT link; its state is only changed on the main thread. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Runnable sendNext = this::sendPacket;
        volatile BluetoothGatt gatt;
        volatile boolean connected, active;
        int retries = reConnectCount;
        Runnable timeout;
        BleNotifyCallback notifyCallback, pendingNotify;
        UUID notifyChar;
        BluetoothGattCharacteristic writeChar;
        List<byte[]> packets;
        int sent;
        long interval;
        BleWriteCallback writeCallback;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            if (links.get(device.getMac()) != this) return;
            // The three-argument connectGatt leaves the transport to the system, where FastBle
            // asks for the LE transport on Android 6 and later.
            gatt = device.getDevice().connectGatt(context, false, this);
            arm(connectOverTime, () -> connectFailed("connect: time-out"));
        }

        void connectFailed(String why) {
            disarm();
            gatt.close();
            if (retries-- > 0) {
                main.postDelayed(this::open, reConnectInterval);
            } else if (links.remove(device.getMac(), this)) {
                callback.onConnectFail(device, error(why));
            }
        }

        void arm(long ms, Runnable onTimeout) {
            disarm();
            timeout = onTimeout;
            main.postDelayed(onTimeout, ms);
        }

        void disarm() {
            if (timeout != null) main.removeCallbacks(timeout);
            timeout = null;
        }

        BluetoothGattCharacteristic find(String serviceUuid, String charUuid) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        }

        void notifyDone(int status) {
            BleNotifyCallback cb = pendingNotify;
            if (cb == null) return;
            pendingNotify = null;
            disarm();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cb.onNotifySuccess();
            } else {
                notifyCallback = null;
                cb.onNotifyFailure(error("notify: status " + status));
            }
        }

        void sendPacket() {
            if (writeCallback == null) return;
            writeChar.setValue(packets.get(sent));
            arm(operateTimeout, () -> writeFailed("write: time-out"));
            if (!gatt.writeCharacteristic(writeChar)) writeFailed("write: refused");
        }

        void writeFailed(String why) {
            BleWriteCallback cb = writeCallback;
            writeCallback = null;
            disarm();
            if (cb != null) cb.onWriteFailure(error(why));
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            onMain(() -> {
                if (links.get(device.getMac()) == this && newState == BluetoothProfile.STATE_CONNECTED
                        && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) connectFailed("connect: no service discovery");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (connected || active)) {
                    boolean wasConnected = connected;
                    connected = false;
                    links.remove(device.getMac(), this);
                    writeFailed("write: disconnected");
                    g.close();
                    if (wasConnected) callback.onDisConnected(active, device, g, status);
                } else if (!connected && !active) {
                    connectFailed("connect: status " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            onMain(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed("connect: service discovery status " + status);
                    return;
                }
                disarm();
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            onMain(() -> notifyDone(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            onMain(() -> {
                BleWriteCallback cb = writeCallback;
                if (cb == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed("write: status " + status);
                    return;
                }
                disarm();
                byte[] packet = packets.get(sent++);
                if (sent < packets.size()) main.postDelayed(sendNext, interval);
                else writeCallback = null;
                cb.onWriteSuccess(sent, packets.size(), packet);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        void changed(final UUID uuid, byte[] value) {
            final byte[] data = value == null ? new byte[0] : value.clone();
            onMain(() -> {
                BleNotifyCallback cb = notifyCallback;
                if (cb != null && uuid.equals(notifyChar)) cb.onCharacteristicChanged(data);
            });
        }
    }
}
