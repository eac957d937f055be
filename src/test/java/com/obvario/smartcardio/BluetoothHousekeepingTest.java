/*
 * Drives BluetoothTerminalManager against two simulated readers, a type 0 and a type 1, that share
 * one adapter, and checks the housekeeping calls. Each reader is scanned to get its terminal, and
 * then the connection timeout and master key are set for that terminal. The test then checks the
 * terminal type, battery status and level as the simulated reader sends new values, and
 * device-information strings. Last, it checks that disconnect closes the GATT and that a later
 * request with a different master key fails authentication.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import rd.nalib.ProjectRunner;

@RunWith(ProjectRunner.class)
public class BluetoothHousekeepingTest {

    @Test
    public void managerReportsReaderDetailsAndDisconnects() throws Exception {
        BluetoothAdapter adapter = SimReader.adapter();
        BluetoothTerminalManager m = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        // Type 0 uses the vendor service layout, with model, firmware and battery under the ACS
        // UUIDs.
        SimReader sim0 = new SimReader(adapter, 0, 0, SimReader.KEY);
        CardTerminal reader = sim0.scan(m).get(0);
        SimReader sim1 = new SimReader(adapter, 1, 1, SimReader.KEY);
        // SimReader copies this field into the battery characteristic when the GATT connection is
        // made, so it must be set before the first connection to be the initial level of 80.
        sim1.battery = 80;
        CardTerminal terminal = sim1.scan(m).get(0);
        for (CardTerminal t : new CardTerminal[]{reader, terminal}) {
            // Timeouts and key are set per terminal before any request, because the first request
            // connects and authenticates with the key set here.
            m.getTimeouts(t).setConnectionTimeout(5000);
            m.setMasterKey(t, SimReader.KEY);
        }
        assertEquals(BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1, m.getTerminalType(reader));
        assertEquals(BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1, m.getTerminalType(terminal));

        // Battery byte FE is full and 00 none; the level follows the reader's notifications.
        assertEquals(BluetoothTerminalManager.BATTERY_STATUS_FULL, m.getBatteryStatus(reader, 1000));
        // battery(0) pushes a one-byte notification on the battery characteristic, so the status
        // changes without a new read being set up.
        sim0.battery(0);
        assertEquals(BluetoothTerminalManager.BATTERY_STATUS_NONE, m.getBatteryStatus(reader, 1000));
        assertEquals(80, m.getBatteryLevel(terminal, 1000));
        sim1.battery(55);
        assertEquals(55, m.getBatteryLevel(terminal, 1000));

        // For type 0 the firmware string comes from characteristic AE442A26.
        assertEquals("1.20", m.getDeviceInfo(reader, BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING, 1000));
        // For type 1 the model and system ID come from the standard Device Information service
        // (2A24 and 2A23).
        assertEquals("BT-TERMINAL", m.getDeviceInfo(terminal, BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING, 1000));
        // The two raw system-ID bytes {1, 2} are expected back as spaced hex.
        assertEquals("01 02", m.getDeviceInfo(terminal, BluetoothTerminalManager.DEVICE_INFO_SYSTEM_ID, 1000));

        m.disconnect(reader);
        assertTrue(shadowOf(sim0.gatt).isClosed());

        // Reconnecting with another key fails the reader's authentication.
        m.setMasterKey(reader, new byte[16]);
        // After the disconnect the next request has to connect and authenticate again. The
        // simulated reader answers the wrong key's response with an error frame carrying code 8,
        // and that reaches the caller as the cause of a CardException.
        CardException e = assertThrows(CardException.class, () -> m.getBatteryStatus(reader, 1000));
        assertEquals("Error 8: Authentication failed", e.getCause().getMessage());
    }
}
