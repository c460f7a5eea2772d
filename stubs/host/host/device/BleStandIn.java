package host.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.belvolix.blasttools.utils.BleUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the radio side of the app's BLE devices (the blaster and the Dkey share it): it puts a
 * device into Robolectric's Bluetooth shadows (adapter on, an LE scan result under the device's name, a
 * GATT with service fff0 / characteristic fff6), gathers what the app writes to fff6 into SLIP frames,
 * hands each frame to the device and notifies the reply in packets of at most 20 bytes on the main thread.
 * The device's state is a map of text values seeded from devices.properties and changed by the app's writes.
 */
public abstract class BleStandIn {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String SEED = "stubs/host/host/device/devices.properties";

    /** The advertised name; a test may change it before attach (e.g. a second blaster, a "BOX_" one). */
    public String name;
    /** Command code of every well-formed request received, in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** The next this many replies go out with a broken check byte. */
    public int badReplies;
    protected final Map<String, String> state = new HashMap<>();
    protected final Charset charset;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean escaped, notifying;

    protected BleStandIn(String prefix, Charset charset) {
        this.charset = charset;
        Properties seed = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
            seed.load(reader);
        } catch (Exception e) {
            throw new IllegalStateException(SEED, e);
        }
        for (String key : seed.stringPropertyNames()) {
            if (key.startsWith(prefix)) state.put(key.substring(prefix.length()), seed.getProperty(key));
        }
        name = state.get("name");
    }

    /**
     * Puts the device on the air so that the app's next scan finds it and can connect. The app's
     * remembered device from an earlier test is forgotten, as after a restart.
     */
    public static <T extends BleStandIn> T attach(T device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(device.get("mac"));
        shadowOf(remote).setName(device.name);
        shadowOf(remote).setGattConnectionInterceptor(device::connected);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(remote, null, -60, System.nanoTime()));
        BleUtils.clearBleDevice();
        return device;
    }

    /** Runs the main looper (Bluetooth callbacks, posted UI work) until done holds; false after 60 s. */
    public static boolean pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public String get(String key) {
        return state.get(key);
    }

    public void set(String key, String value) {
        state.put(key, value);
    }

    /** One un-escaped request frame in, the reply frame out (null: no reply). */
    protected abstract byte[] answer(byte[] frame);

    /** The fields as text, each ended by '\r'. */
    protected byte[] text(String... fields) {
        StringBuilder s = new StringBuilder();
        for (String field : fields) s.append(field).append('\r');
        return s.toString().getBytes(charset);
    }

    private void connected(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCharacteristic fff6 = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff6.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService fff0 = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff0.addCharacteristic(fff6);
        shadow.addDiscoverableService(fff0);
        shadow.allowCharacteristicNotification(fff6);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = shadow.getLatestWrittenBytes();
                app.onCharacteristicWrite(g, c, status);
                received(chunk, g, app, fff6);
            }
        });
        main.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** SLIP: 0xC0 ends a frame, 0xDB 0xDC stands for 0xC0 and 0xDB 0xDD for 0xDB. */
    private void received(byte[] chunk, BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic fff6) {
        for (byte b : chunk) {
            if (escaped) {
                input.write(b == (byte) 0xDC ? 0xC0 : b == (byte) 0xDD ? 0xDB : b);
                escaped = false;
            } else if (b == (byte) 0xDB) {
                escaped = true;
            } else if (b != (byte) 0xC0) {
                input.write(b);
            } else if (input.size() > 0) {
                byte[] reply = answer(input.toByteArray());
                input.reset();
                if (reply != null && notifying) send(reply, gatt, app, fff6);
            }
        }
    }

    private void send(byte[] reply, final BluetoothGatt gatt, final BluetoothGattCallback app, final BluetoothGattCharacteristic fff6) {
        if (badReplies > 0) {
            badReplies--;
            reply[reply.length - 1] ^= 0x5A;
        }
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(0xC0);
        for (byte b : reply) {
            if (b == (byte) 0xC0 || b == (byte) 0xDB) wire.write(0xDB);
            wire.write(b == (byte) 0xC0 ? 0xDC : b == (byte) 0xDB ? 0xDD : b);
        }
        wire.write(0xC0);
        byte[] bytes = wire.toByteArray();
        for (int i = 0; i < bytes.length; i += 20) {
            final byte[] packet = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            main.post(() -> {
                fff6.setValue(packet);
                app.onCharacteristicChanged(gatt, fff6, packet);
            });
        }
    }
}
