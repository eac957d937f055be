/*
 * Listens for Android Bluetooth broadcasts, passes device-found, discovery start and finish, and
 * disconnect events to each registered SppListener, and answers pairing requests with the stored
 * PIN through BTUtils. registerReceiver saves the adapter's enabled state, switches the adapter on
 * and subscribes to the actions. unregisterReceiver unsubscribes and puts the saved state back, so
 * the two calls have to be paired and made in that order. start and stop begin and cancel adapter
 * discovery.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BTReceiver extends BroadcastReceiver {
	private static final String TAG = "BTReceiver";
	private String pwd;
	private boolean pinFlag;
	/**
	 * Walked with for-each in onReceive, so a listener must not add or remove listeners from
	 * inside its callback or the loop throws ConcurrentModificationException.
	 */
	private List<SppListener> listeners = new ArrayList<SppListener>();
	private Context context;
	/**
	 * Follows only start and stop calls, not the adapter; a discovery that finishes by itself
	 * leaves it true.
	 */
	private boolean isDiscovering = false;

	public BTReceiver(Context context) {
		this.context = context;
		// With this constructor no PIN is stored, so a later pairing request gets null in setPin
		// and is logged as a failed bond.
		pwd = null;
		pinFlag = false;
	}

	public BTReceiver(Context context, String pwd) {
		this.context = context;
		this.pwd = pwd;
		pinFlag = true;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public void removeSppListener(SppListener listener) {
		listeners.remove(listener);
	}

	public boolean isDiscovery() {
		return isDiscovering;
	}

	public void registerReceiver() {
		// The snapshot is taken before enable, so restoreEnabled turns the adapter off again if it
		// was off when this was called.
		BTUtils.backupEnabled();
		BTUtils.enable();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		context.registerReceiver(this, filter);
	}

	public void unregisterReceiver() {
		// Android throws IllegalArgumentException if this receiver was not registered first.
		context.unregisterReceiver(this);
		BTUtils.restoreEnabled();
	}

	public void setNeedsPin(boolean needsPin) {
		pinFlag = needsPin;
	}

	public boolean isNeedsPin() {
		return pinFlag;
	}

	public void start() {
		isDiscovering = true;
		BTUtils.startDiscovery();
	}

	public void stop() {
		isDiscovering = false;
		BTUtils.cancelDiscovery();
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.d(TAG, "Bluetooth device: " + device.getName() + " state: " + device.getBondState());
			for (SppListener listener : listeners)
				listener.onFindReader(device);
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The PIN is set while the request is pending; if it succeeds, discovery is cancelled
			// so the new bond is not left running alongside a scan.
			if (BTUtils.setPin(device, pwd)) {
				Log.d(TAG, "Bonded: " + device.getName());
				BTUtils.cancelDiscovery();
			} else {
				Log.d(TAG, "Bond failed!");
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action)) {
			Log.d(TAG, "Started Discovery");
			for (SppListener listener : listeners)
				listener.onStartedDiscovery();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
			Log.d(TAG, "Finished Discovery");
			for (SppListener listener : listeners)
				listener.onFinishedDiscovery();
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
			Log.d(TAG, "Bluetooth deivce is disconnected");
			for (SppListener listener : listeners)
				listener.onDisconnect();
		}
	}
}
