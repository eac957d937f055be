package valrebex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothGatt;

/** Puts a SimReader behind a device's GATT: written parts make CCID messages, replies go out as notifications. */
public class SimBle {
    public static void attach(BluetoothDevice device, SimReader sim) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            BluetoothGattService svc = new BluetoothGattService(BleReaderApi.SERVICE_UUID, 0);
            BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(BleReaderApi.WRITE_UUID, 8, 16);
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(BleReaderApi.NOTIFY_UUID, 16, 1);
            svc.addCharacteristic(w);
            svc.addCharacteristic(n);
            sg.addDiscoverableService(svc);
            sg.allowCharacteristicNotification(n);
            BluetoothGattCallback app = sg.getGattCallback();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            sg.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int s, int st) { app.onConnectionStateChange(g, s, st); }
                @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                    app.onCharacteristicWrite(g, c, s);
                    buf.write(c.getValue(), 0, c.getValue().length);
                    byte[] m = buf.toByteArray();
                    if (m.length < 10 || m.length < 10 + (m[1] & 0xff) + ((m[2] & 0xff) << 8)) return;
                    buf.reset();
                    n.setValue(sim.handle(m));
                    app.onCharacteristicChanged(g, n);
                }
            });
            sg.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }
}
