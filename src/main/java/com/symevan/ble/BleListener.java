/*
 * Callbacks that BleHandler calls for device discovery, connection state, card events, replies and
 * pin-pad events; onFindReader returning true makes it connect.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;

public abstract class BleListener {
	public abstract boolean onFindReader(BluetoothDevice device, int rssi);
	public abstract void onParseData(String s);
	public abstract void onDisconnect();
	public abstract void onConnected();
	public abstract void onStartedDiscovery();
	public abstract void onFinishedDiscovery();
	public abstract void onCardDetected(CardDetected c);
	public abstract void onPinPad(PinPadEvent e);
}
