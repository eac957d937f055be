/*
 * Forwards each LE scan result to every listener of the BleHandler as a found reader with its
 * RSSI; the raw scan record is not passed on.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    public final BleHandler handler;

    public LeScanHandler(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        for (BleListener bleListener : BleHandler.getBleListeners(this.handler)) {
            bleListener.onFindReader(device, rssi);
        }
    }
}
