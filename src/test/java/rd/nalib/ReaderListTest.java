package rd.nalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** getReaderListNA: checks, USB readers, the pick dialog over Bluetooth discovery, and the silent auto-select. */
@RunWith(ProjectRunner.class)
public class ReaderListTest {
    Activity activity;
    BluetoothAdapter adapter;
    NA na;
    Recorder rec = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        na = new NA(activity);
        na.setListenerNA(rec);
    }

    /** A reader found by discovery: classic, bonded, named "FT...". */
    void found(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogListsReadersAndReturnsTheChoice() throws Exception {
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(UsbCardShadow.reader(), true);
        assertEquals(0, na.getReaderListNA(10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(adapter.isDiscovering());
        found("FT-Reader", "00:11:22:33:44:55");
        found("Headset", "00:11:22:33:44:66");
        // the terminal scan (BLE) reports a terminal: TerminalScanListener lists it
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(terminal).setName("BT-TERMINAL");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(terminal, null, 0, 0));
        assertEquals(3, shadowOf(dialog).getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("list 0", rec.next());
        assertEquals(Arrays.asList("FT-Reader"), rec.values.get("list"));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void timeoutReturnsAllCancelNoneAndCloseEnds() throws Exception {
        na.getReaderListNA(5);
        found("FT-Reader", "00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("list 0", rec.next());
        assertEquals(Arrays.asList("FT-Reader"), rec.values.get("list"));
        na.getReaderListNA(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("list " + ExceptionNA.NA_READER_NOT_FOUND, rec.next());
        // closing the library ends the scan and its dialog
        na.getReaderListNA(5);
        found("FT-Reader", "00:11:22:33:44:55");
        na.closeLibNA();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("list 0", rec.next());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void silentAutoSelectTakesTheFirstReader() throws Exception {
        na.setPermissionsNA(NativeLib.LIST_BT | NativeLib.AUTO_SELECT | NativeLib.NO_DIALOG);
        na.getReaderListNA(10);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        found("FT-Reader", "00:11:22:33:44:55");
        assertEquals("list 0", rec.next());
        assertEquals(Arrays.asList("FT-Reader"), rec.values.get("list"));
    }

    @Test
    public void legacyScanRepeatsDiscoveryUntilTheEnd() {
        na.setPermissionsNA(NativeLib.LIST_BT | NativeLib.LEGACY_SCAN);
        na.getReaderListNA(10);
        adapter.cancelDiscovery();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void checksBluetoothAndPermissions() throws Exception {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals(ExceptionNA.NA_LOCATION_SERVICE_ERROR, na.getReaderListNA(10));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(ExceptionNA.NA_BLUETOOTH_PERMISSION_ERROR, na.getReaderListNA(10));
        adapter.disable();
        assertEquals(ExceptionNA.NA_BLUETOOTH_DISABLED, na.getReaderListNA(10));
        assertEquals("list " + ExceptionNA.NA_LOCATION_SERVICE_ERROR, rec.next());
    }
}
