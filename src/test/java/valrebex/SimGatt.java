/*
 * Stands in for a Bluetooth LE peripheral under Robolectric. attach() hooks the device's
 * connection so that this service and any extra ones are registered, and a wrapping callback is
 * put in front of the app's. Each write reaches the app's callback first and is then appended to a
 * shared buffer that message() inspects. Once message() returns replies, the buffer is cleared and
 * each reply part is set on the response characteristic and delivered as a change notification,
 * all inside the write callback.
 */
package valrebex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A simulated GATT peripheral: the device connects at once; parts written to the command
 * characteristic are collected until message() finds a whole message, whose reply parts are
 * notified on the response characteristic.
 */
public abstract class SimGatt {
    /**
     * Bytes of a message still arriving over several writes; emptied only when message() accepts
     * them.
     */
    final BluetoothGattService service;
    final BluetoothGattCharacteristic response;
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int n) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, 0x11);
        // Each characteristic carries a 0x2902 descriptor, the one a client writes to turn on
        // notifications, so the app's descriptor write has a target.
        c.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), 0x11));
        s.addCharacteristic(c);
        return c;
    }

    SimGatt(UUID serviceId, UUID commandId, UUID responseId) {
        service = new BluetoothGattService(serviceId, 0);
        characteristic(service, commandId, BluetoothGattCharacteristic.PROPERTY_WRITE);
        response = characteristic(service, responseId, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The reply parts to a whole message at the start of m, or null while it is incomplete. */
    abstract List<byte[]> message(byte[] m);

    public void attach(BluetoothDevice device, BluetoothGattService... more) {
        // The interceptor runs when the app connects, so services and the wrapped callback are in
        // place before notifyConnection announces the link.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            List<BluetoothGattService> all = new ArrayList<>(List.of(more));
            all.add(service);
            for (BluetoothGattService s : all) {
                g.addDiscoverableService(s);
                // Notifications are allowed on every characteristic, not only the response one.
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) g.allowCharacteristicNotification(c);
            }
            // The app's own callback is captured before it is replaced; each override below
            // forwards to it.
            BluetoothGattCallback app = g.getGattCallback();
            g.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt t, int s, int n) { app.onConnectionStateChange(t, s, n); }
                @Override public void onServicesDiscovered(BluetoothGatt t, int s) { app.onServicesDiscovered(t, s); }
                @Override public void onCharacteristicRead(BluetoothGatt t, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(t, c, s); }
                @Override public void onDescriptorWrite(BluetoothGatt t, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(t, d, s); }
                @Override public void onCharacteristicWrite(BluetoothGatt t, BluetoothGattCharacteristic c, int s) {
                    app.onCharacteristicWrite(t, c, s);
                    // Appends after forwarding, so the app sees its write completed before any
                    // reply notification arrives.
                    written.write(c.getValue(), 0, c.getValue().length);
                    List<byte[]> reply = message(written.toByteArray());
                    if (reply == null) return;
                    written.reset();
                    for (byte[] part : reply) {
                        response.setValue(part);
                        app.onCharacteristicChanged(t, response);
                    }
                }
            });
            g.notifyConnection(device.getAddress());
        });
    }

    /** Kind 3: CCID messages to a SimReader, each reply in one notification. */
    public static SimGatt ble(SimReader reader) {
        return new SimGatt(BleReaderApi.SERVICE_UUID, BleReaderApi.WRITE_UUID, BleReaderApi.NOTIFY_UUID) {
            List<byte[]> message(byte[] m) {
                // Waits for the 10-byte CCID header, then for the data length in its bytes 1 and 2
                // (little-endian); e.g. a header starting 6F 05 00 needs 15 bytes in all.
                if (m.length < 10 || m.length < 10 + (m[1] & 0xff) + ((m[2] & 0xff) << 8)) return null;
                return List.of(reader.handle(m));
            }
        };
    }
}
