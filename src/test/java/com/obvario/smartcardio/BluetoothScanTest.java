/*
 * Scans once for each terminal type 0..3 with its own simulated reader and checks that each scan
 * reports that reader's terminals, with the right names and terminal type. It also checks that
 * stopScan unregisters the scanner callback. A reader registered earlier stays among the scan
 * results, so the listener keeps only terminals whose name starts with the current device's name.
 * The final checks cover the total number of terminals and the rejection of an unknown type.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import rd.nalib.ProjectRunner;

@RunWith(ProjectRunner.class)
public class BluetoothScanTest {

    @Test
    public void scanReportsEachTerminalTypeUntilStopped() {
        BluetoothAdapter adapter = SimReader.adapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        // Indexed by type; a type 2 reader reports two terminals, whose names add ICC and PICC to
        // the device name.
        String[][] names = {{"Reader0"}, {"Reader1"}, {"Reader2 ICC", "Reader2 PICC"}, {"Reader3"}};
        // The scan results build up on the shared scanner, so later scans also meet the readers
        // created before them.
        for (int type : new int[]{0, 1, 3, 2}) {
            SimReader sim = new SimReader(adapter, type, type, SimReader.KEY);
            List<CardTerminal> found = new ArrayList<>();
            manager.startScan(type, t -> {
                if (t.getName().startsWith(sim.device.getName())) {
                    found.add(t);
                }
            });
            // While scanning exactly one LE scan callback is registered; after stopScan none
            // remain.
            assertEquals(1, scanner.getScanCallbacks().size());
            manager.stopScan();
            assertTrue(scanner.getScanCallbacks().isEmpty());
            assertEquals(names[type].length, found.size());
            for (int i = 0; i < found.size(); i++) {
                assertEquals(names[type][i], found.get(i).getName());
                assertEquals(type, manager.getTerminalType(found.get(i)));
            }
        }
        // A device found again is reported through its existing terminals.
        assertEquals(5, manager.getTerminals().size());
        // Only types 0..3 are accepted; 4 throws.
        assertThrows(IllegalArgumentException.class, () -> manager.startScan(4, t -> { }));
    }
}
