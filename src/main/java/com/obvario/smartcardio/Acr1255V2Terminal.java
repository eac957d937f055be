/*
 * Adapts BluetoothCardTerminal to one reader kind by filling in the inherited service, write and
 * notify characteristic UUIDs, and reports its terminal type to BluetoothTerminalManager.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

final class Acr1255V2Terminal extends BluetoothCardTerminal {

    private static final UUID SERVICE_UUID =
            UUID.fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
    private static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    /**
     * BluetoothTerminalManager.startScan reads this array, and its pre-API-21 path matches only
     * element 0, so the service UUID must stay first.
     */
    public static final UUID[] SCAN_UUIDS = new UUID[]{SERVICE_UUID};

    public Acr1255V2Terminal(
            final BluetoothTerminalManager bluetoothTerminalManager,
            final BluetoothDevice device) {

        super(bluetoothTerminalManager, device);

        // These assignments run after super(...) returns, so the superclass constructor runs
        // before these fields hold this reader's UUIDs.
        serviceUuid = SERVICE_UUID;
        writeCharUuid = WRITE_CHARACTERISTIC_UUID;
        notifyCharUuid = NOTIFY_CHARACTERISTIC_UUID;
    }

    @Override
    public final int getTerminalType() {
        // This value matches the notifyScanResult case that constructs this class.
        return BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1_V2;
    }
}
