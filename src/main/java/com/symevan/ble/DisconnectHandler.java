/*
 * Reacts to a GATT disconnect by resetting the BleHandler's state, then reconnects automatically
 * unless the handler is flagged manual or still reports a connection.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

class DisconnectHandler implements BluetoothLeClass.OnDisconnectListener {
    public final BleHandler handler;

    public DisconnectHandler(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        Log.e("BLE_data","设备连接");
        BleHandler.resetStateFor(this.handler);
        Log.d(BleHandler.getTag(), BleHandler.isManual(this.handler) + "," + this.handler.isConnected());
        // The reset above runs first, so the connection flag is read after the reset; a manual
        // flag always suppresses the reconnect.
        if (!BleHandler.isManual(this.handler) && !this.handler.isConnected()) {
            this.handler.reConnect();
        }
    }
}
