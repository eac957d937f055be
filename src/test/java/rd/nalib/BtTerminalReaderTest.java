/*
 * Runs an app's reading flow on a simulated Bluetooth card terminal. The terminal is found through
 * a BLE scan, selected while the licence check refuses, then read once the card slot's transport
 * has been set by hand. Scan results are fed straight into every registered scan callback, and the
 * main looper is idled so the list callback reaches the recorder.
 */
package rd.nalib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import valrebex.ReaderSession;
import valrebex.SimTerminal;

/** Kind 4: a Bluetooth card terminal found by the terminal scan, through ReaderSession and BluetoothHelper. */
@RunWith(ProjectRunner.class)
public class BtTerminalReaderTest extends BtReaderTestBase {
    @Test
    public void readsTheCardBehindTheLicenceCheck() throws Exception {
        BluetoothDevice terminal = device("00:11:22:33:44:77", "BT-TERMINAL SIM");
        new SimTerminal(sim).attach(terminal);
        // The scan, connect and location permissions plus an enabled location service let the
        // reader list start a BLE scan.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(act.getSystemService(LocationManager.class)).setLocationEnabled(true);
        open();
        assertEquals(0, na.setPermissionsNA(NativeLib.LIST_BLE | NativeLib.AUTO_SELECT));
        assertEquals(0, na.getReaderListNA(5));
        for (ScanCallback scan : shadowOf(act.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(terminal, null, -50, 0));
        // Lets the scan window run out on the main looper so the list result is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("list 0", rec.next());
        assertEquals(List.of("BT-TERMINAL SIM"), rec.values.get("list"));
        // The terminal's master key must match SimTerminal.KEY before select can talk to it.
        na.lib.terminalManager.setMasterKey(na.lib.deviceList.get(0).getReaderDevice(), SimTerminal.KEY);
        // select reports −2, the same refusal openLibNA gave.
        assertEquals(-2, select(na.lib.deviceList.get(0)));
        assertEquals("-15", ReaderSession.activeSession.getResult()); // the retry asked the licence server
        ReaderSession.cardSlot.transport = ReaderSession.terminalReader; // as connect does after a passing licence
        readCard("SIM-T (T0011223344556677)");
        assertEquals(null, ReaderSession.cardSlot.transport); // a later refused select reads no card
        // After deselect no terminal is open, so the card check finds no reader.
        assertEquals(ExceptionNA.NA_READER_NOT_FOUND, na.lib.terminalReaders.isCardPresent()); // no terminal open
    }
}
