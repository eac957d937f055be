/*
 * After a successful service discovery, hands the BluetoothLeClass's supported services and the
 * GATT connection to BleHandler.discoverCharacteristicsFor.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothGatt;

class ServiceDiscoverHandler implements BluetoothLeClass.OnServiceDiscoverListener {
    public final BleHandler handler;

    public ServiceDiscoverHandler(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        BleHandler.discoverCharacteristicsFor(this.handler, BleHandler.getBluetoothLeClass(this.handler).getSupportedGattServices(), gatt);
    }
}
