/*
 * Routes Android BluetoothGatt callbacks to the listeners held by a BluetoothLeClass. Connection
 * changes go to its connect or disconnect listener, successful service discovery goes to its
 * service discover listener, and characteristic reads and change notifications go to its data
 * available listener. Each listener is looked up at call time and skipped when null. Service
 * discovery is requested only after the connect listener returns. Write, descriptor, RSSI and
 * reliable write callbacks defer to the base class.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
    public final BluetoothLeClass bleClass;

    public GattCallback(BluetoothLeClass bluetoothLeClass) {
        this.bleClass = bluetoothLeClass;
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Once connected, the connect listener runs first, then service discovery
        // starts, with its result arriving in onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (BluetoothLeClass.getConnectListener(this.bleClass) != null) {
                BluetoothLeClass.getConnectListener(this.bleClass).onConnect(gatt);
            }
            Log.i(BluetoothLeClass.getTag(), "Connected to GATT server.");
            // discoverServices is called inside the log message, so removing this log line would
            // also stop service discovery; the boolean result of the call is what gets logged.
            Log.i(BluetoothLeClass.getTag(), "Attempting to start service discovery:" + BluetoothLeClass.getBluetoothGatt(this.bleClass).discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (BluetoothLeClass.getDisconnectListener(this.bleClass) != null) {
                BluetoothLeClass.getDisconnectListener(this.bleClass).onDisconnect(gatt);
            }
            Log.i(BluetoothLeClass.getTag(), "Disconnected from GATT server.");
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery and a missing listener both fall to the warning branch, so the logged
        // status can be GATT_SUCCESS.
        if (status == BluetoothGatt.GATT_SUCCESS && BluetoothLeClass.getServiceDiscoverListener(this.bleClass) != null) {
            BluetoothLeClass.getServiceDiscoverListener(this.bleClass).onServiceDiscover(gatt);
        } else {
            Log.w(BluetoothLeClass.getTag(), "onServicesDiscovered received: " + status);
        }
    }

    /**
     * The status is passed on unchecked, and the listener decides what to do with a failed read.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (BluetoothLeClass.getDataAvailableListener(this.bleClass) != null) {
            BluetoothLeClass.getDataAvailableListener(this.bleClass).onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * Change notifications are handed to the listener's onCharacteristicWrite method, not to a
     * read callback; DataAvailableHandler parses incoming frames in that method.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BluetoothLeClass.getDataAvailableListener(this.bleClass) != null) {
            BluetoothLeClass.getDataAvailableListener(this.bleClass).onCharacteristicWrite(gatt, characteristic);
        }
    }

    /**
     * Write completions are not forwarded to any listener here, so SerialWriter spaces its packets
     * with fixed sleeps.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }
}
