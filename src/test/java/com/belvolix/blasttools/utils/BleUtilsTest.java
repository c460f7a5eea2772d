/*
 * Connects BleUtils to the device that BleStandIn has attached, in the same order a screen uses:
 * scan, connect, notify, then set the split size. It then checks the replies to real protocol
 * commands. Each exchange blocks in sendAndWaitReceiver, so call() runs it on a worker thread
 * while the test thread pumps the main looper. disconnect() after every test drops the connection
 * before the next test attaches its own device.
 */
package com.belvolix.blasttools.utils;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;

import com.belvolix.blasttools.protocol.BlasterCmdUtils;
import com.belvolix.blasttools.protocol.DkeyCmdUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.device.DkeyStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** BleUtils over the FastBle replacement, joined as BleBaseActivity joins it, against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    /**
     * Idling the main looper after disconnecting lets any work that disconnectAllDevice posted to
     * the main thread finish within this test, not the next one.
     */
    @After
    public void disconnect() {
        BleUtils.disconnectAllDevice();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void blasterVersionAndDetonatorList() throws Exception {
        // The device is attached before connect(), whose scan must then find exactly one device
        // with the given name prefix.
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        connect("AE_");
        assertEquals("AE02_V2.3_200315", call(() -> BleUtils.sendAndWaitReceiver(BlasterCmdUtils.getVersion(), null))[0]);
        int count = Integer.parseInt(call(() -> BleUtils.sendAndWaitReceiver(BlasterCmdUtils.getSubDeviceDetCount(), null))[0]);
        assertEquals(6, count);
        // 如BlastActivity：每次最多读5发，每发6个字段
        List<String> inner = new ArrayList<>();
        // Reads in pages of at most five, so a count of 6 gives the requests (0, 5) and then (5,
        // 1). Each reply is a "1" status, then six fields per detonator, so the inner code of
        // detonator i sits at index 1 + i * 6.
        for (int start = 0; start < count; start += 5) {
            final int from = start, n = Math.min(5, count - start);
            String[] reply = call(() -> BleUtils.sendAndWaitReceiver(BlasterCmdUtils.getDetInfo(from, n), null));
            assertEquals("1", reply[0]);
            assertEquals(n * 6 + 1, reply.length);
            for (int i = 0; i < n; i++) inner.add(reply[1 + i * 6]);
        }
        // Column 0 of each row in the blaster's table is the inner code, so this checks that the
        // pages came back in bus order.
        for (int i = 0; i < count; i++) assertEquals(blaster.dets.get(i)[0], inner.get(i));
        assertEquals("5340501A00106", DetUtil.getOutside(inner.get(5)));
    }

    @Test
    public void dkeyId() throws Exception {
        BleStandIn.attach(new DkeyStandIn());
        connect("DK_");
        assertEquals("HX20240001", call(() -> BleUtils.sendAndWaitReceiver(DkeyCmdUtils.getId(), null))[0]);
    }

    @Test
    public void badCrcIsSentAgainThenFails() throws Exception {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        connect("AE_");
        // With badReplies set to 7, the assertions below expect the command to reach the device
        // seven times in all before BleUtils gives up with CustomException code 1.
        blaster.badReplies = 7;
        try {
            call(() -> BleUtils.sendAndWaitReceiver(BlasterCmdUtils.getId(), null));
            fail();
        } catch (CustomException e) {
            assertEquals("和设备通信失败", e.getMessage());
            assertEquals(1, e.code);
        }
        assertEquals(7, blaster.commands.size());
    }

    /** Scan, connect, notify and split size as BleBaseActivity does them. */
    private static void connect(String prefix) {
        BleUtils.init(Robolectric.buildActivity(Activity.class).create().get());
        final List<BleDevice> found = new ArrayList<>();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                assertTrue(success);
            }

            @Override
            public void onScanning(BleDevice result) {
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                found.addAll(scanResultList);
            }
        });
        // Advances the main looper's clock five seconds so the scan can finish and onScanFinished
        // can fill found; a scan still running after that leaves the list empty.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, found.size());
        assertTrue(found.get(0).getName().startsWith(prefix));
        // A one-element array lets the nested callbacks set the flag that pump() polls.
        final boolean[] ready = {false};
        BleUtils.connect(found.get(0), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                fail(exception.getMessage());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BleUtils.notify(new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // The split size is set before ready flips, so later writes are chunked by
                        // it: 19 bytes on a DZKC connection, 20 otherwise.
                        BleManager.getInstance().setSplitWriteNum(BleUtils.isConnectedDZKC() ? 19 : 20);
                        ready[0] = true;
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        fail(exception.getMessage());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // Notification is requested only from onConnectSuccess, and ready is set only from
        // onNotifySuccess, so this waits for the whole chain.
        assertTrue(BleStandIn.pump(() -> ready[0]));
    }

    /** Runs a blocking exchange on a worker thread, as the screens do, while the main looper runs. */
    private static <T> T call(Callable<T> exchange) throws Exception {
        // The blocking exchange gets its own thread so that this thread can keep pumping until the
        // task is done.
        FutureTask<T> task = new FutureTask<>(exchange);
        new Thread(task).start();
        assertTrue(BleStandIn.pump(task::isDone));
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrowing the cause lets tests catch CustomException itself instead of the
            // ExecutionException wrapper.
            throw (Exception) e.getCause();
        }
    }
}
