/*
 * Receives GATT data callbacks for a BleHandler. Read results are logged as hex only when
 * successful. Changed characteristic values arrive through onCharacteristicWrite, are logged when
 * debugging is on, and are passed as hex strings to BleHandler.handleFrameFor for frame handling.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.symevan.utils.StringUtils;

class DataAvailableHandler implements BluetoothLeClass.OnDataAvailableListener {
    public final BleHandler handler;

    public DataAvailableHandler(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    	// Only a successful read is logged; a failed status gets no log entry.
    	if(status==BluetoothGatt.GATT_SUCCESS)
    	{		
			Log.e("BLE_data","read"+StringUtils.convertBytesToHex(characteristic.getValue()));
    	}
		String str =StringUtils.convertBytesToHex(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (this.handler.isDebug()) {
            Log.e(BleHandler.getTag(), "Notify:" + StringUtils.convertBytesToHex(characteristic.getValue()));
        }
        // GattCallback.onCharacteristicChanged calls this method, so every notified value reaches
        // the frame handler, whatever the debug flag.
        BleHandler.handleFrameFor(this.handler, StringUtils.convertBytesToHex(characteristic.getValue()));
    }
}
