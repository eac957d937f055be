package com.symevan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * One GATT connection to a BLE reader: connect, disconnect, write, services; GattCallback hands its events to the
 * listeners set here.
 */
public class BluetoothLeClass {
	private static final String TAG = "BluetoothLeClass";

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	/** onCharacteristicWrite receives the reader's notifications (GattCallback.onCharacteristicChanged). */
	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	private final Context context;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private OnConnectListener connectListener;
	private OnDisconnectListener disconnectListener;
	private OnServiceDiscoverListener serviceDiscoverListener;
	private OnDataAvailableListener dataAvailableListener;

	public BluetoothLeClass(Context context) {
		this.context = context;
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	/** Opens a new GATT connection to the address; a previous one is closed first. */
	public boolean connect(String address) {
		if (adapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		close();
		gatt = device.connectGatt(context, false, new GattCallback(this));
		Log.d(TAG, "Connecting to " + address);
		return gatt != null;
	}

	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return gatt != null && gatt.writeCharacteristic(characteristic);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return gatt == null ? null : gatt.getServices();
	}

	public void setOnConnectListener(OnConnectListener l) {
		connectListener = l;
	}

	public void setOnDisconnectListener(OnDisconnectListener l) {
		disconnectListener = l;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
		serviceDiscoverListener = l;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener l) {
		dataAvailableListener = l;
	}

	static String getTag() {
		return TAG;
	}

	static OnConnectListener getConnectListener(BluetoothLeClass b) {
		return b.connectListener;
	}

	static OnDisconnectListener getDisconnectListener(BluetoothLeClass b) {
		return b.disconnectListener;
	}

	static OnServiceDiscoverListener getServiceDiscoverListener(BluetoothLeClass b) {
		return b.serviceDiscoverListener;
	}

	static OnDataAvailableListener getDataAvailableListener(BluetoothLeClass b) {
		return b.dataAvailableListener;
	}

	static BluetoothGatt getBluetoothGatt(BluetoothLeClass b) {
		return b.gatt;
	}
}
