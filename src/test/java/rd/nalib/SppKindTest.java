package rd.nalib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.symevan.ReaderStandIn;
import com.symevan.SppReaderSocket;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import valrebex.SppBluetooth;

/** Reader kind 5: an SPP reader the list shows as kind 5, selected through NA and read behind the licence check. */
@RunWith(ProjectRunner.class)
@Config(shadows = SppReaderSocket.class)
public class SppKindTest {
    @Test
    public void selectsAnSppReaderAndReadsTheCardBehindTheLicence() throws Exception {
        ReaderStandIn.card = UsbCardShadow.FILE;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        Recorder rec = new Recorder();
        NA na = new NA(activity);
        na.setListenerNA(rec);
        File licence = File.createTempFile("licence", ".lic");
        Files.writeString(licence.toPath(), "NA 2099-12-31 SN20261217000042\n");
        na.openLibNA(licence.getPath());
        assertEquals("open -2", rec.next());

        na.setPermissionsNA(NativeLib.LIST_BT | NativeLib.AUTO_SELECT | NativeLib.NO_DIALOG);
        na.getReaderListNA(10);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        shadowOf(device).setName("SZZCS-R5");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("list 0", rec.next());
        assertEquals(5, na.lib.deviceList.get(0).getType());

        // the reader answers, the licence check refuses: no transport for the card
        na.selectReaderNA("SZZCS-R5");
        assertEquals("select " + ExceptionNA.NA_INVALID_LICENSE, rec.next());
        assertNull(na.lib.sppSession.transport);
        assertEquals(-3, na.connectCardNA());

        // behind the check: the test hands the CardReader its transport, as connect does after a passing licence
        na.lib.sppSession.transport = na.lib.sppReader;
        assertEquals(0, na.connectCardNA());
        assertEquals(0, na.getNIDNumberNA());
        rec.next();
        assertEquals("1234567890123", rec.values.get("number"));
        na.getNIDTextNA();
        rec.next();
        assertEquals("1234567890123#นาย#ทดสอบ##ใจดี#Mr.#Test##Jaidee#1#Road####Town#City#1#25300101#Office#25600101#25700101#PHOTO-REF-0001",
                rec.values.get("text"));
        assertEquals(0, na.getNIDPhotoNA());
        rec.next();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf((byte[]) rec.values.get("photo"), 2));
        assertEquals(1, na.getCardStatusNA());
        byte[] rid = new byte[64];
        assertEquals(32, na.getRidNA(rid));
        String[] info = new String[1];
        assertEquals(0, na.getReaderInfoNA(info));
        assertEquals("V2.1", info[0]);
        // a second SppBluetooth on the connected link closes it; power on then finds no ATR, power off still clears ready
        SppBluetooth second = new SppBluetooth();
        assertTrue(second.connect(device, na.lib.sppReader.sppHandler, na.lib.sppReader.settings));
        second.disconnect();
        assertEquals(-1, na.connectCardNA());
        assertEquals(0, na.disconnectCardNA());
        assertFalse(na.lib.sppReader.isConnected());
        assertEquals(0, na.deselectReaderNA());
        na.closeLibNA();
        licence.delete();
    }
}
