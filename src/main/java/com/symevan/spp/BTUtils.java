/*
 * Static helpers around the default BluetoothAdapter and BluetoothDevice. Most of them return
 * false when the device has no adapter. backupEnabled and restoreEnabled share one static snapshot
 * of the adapter's on/off state, so the snapshot is last-writer-wins across callers. The bonding
 * helpers call hidden BluetoothDevice methods through reflection: any failure is logged and
 * reported as false. pair sets the PIN before it creates the bond.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

final public class BTUtils {
	private static final String TAG = "BTUtils";

	/**
	 * A single snapshot shared by every caller: a second backupEnabled made after enable records
	 * true and stops restoreEnabled from switching the adapter back off.
	 */
	private static boolean enabled = false;

	public static void backupEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			enabled = adapter.isEnabled();
		} else {
			enabled = false;
		}
	}

	public static void restoreEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// Example: off at backup, then switched on by enable, so enabled is false and
			// isEnabled is true, and the adapter is disabled; when the states already match,
			// nothing is done.
			if (enabled && !adapter.isEnabled()) {
				adapter.enable();
			} else if (!enabled && adapter.isEnabled()) {
				adapter.disable();
			}
		}
	}

	public static boolean enable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			// Returns false both when there is no adapter and when it is already on, so false does
			// not mean the adapter is off.
			return adapter.enable();
		}
		return false;
	}

	public static boolean disable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			return adapter.disable();
		}
		return false;
	}

	public static boolean isEnable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		return adapter.isEnabled();
	}

	public static boolean startDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		return adapter.startDiscovery();
	}

	public static boolean cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		return adapter.cancelDiscovery();
	}

	public static boolean isDiscovering() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		return adapter.isDiscovering();
	}

	public static BluetoothDevice pair(String deviceAddress, String pin) {
		// checkBluetoothAddress accepts only six colon-separated pairs of uppercase hex digits,
		// such as "00:11:22:AA:BB:CC".
		if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			Log.d(TAG, "Bluetooth address is invalid!");
			return null;
		}

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

		if (pair(device, pin)) {
			return device;
		}

		return null;
	}

	public static boolean pair(BluetoothDevice device, String pin) {
		boolean result = true;
		// Only an unbonded device is acted on; one that is already bonded or bonding returns true
		// without any call.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				Log.d(TAG, "Try to bond");
				// The PIN is set before createBond; if setPin fails, createBond is never
				// attempted.
				if (!BTUtils.setPin(device, pin)) {
					return false;
				}
				result = BTUtils.createBond(device);
			} catch (Exception e) {
				result = false;
				Log.e(TAG, "Pair failed!", e);
			}
		}

		return result;
	}

	public static boolean createBond(BluetoothDevice device) {
		// Stays false when the reflective lookup or call throws, so a missing hidden method reads
		// as a failed bond.
		Boolean result = false;
		try {
			result = (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CreateBond failed!", e);
		}

		return result.booleanValue();
	}

	public static boolean removeBond(BluetoothDevice device) {
		Boolean result = false;
		try {
			result = (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "RemoveBond failed!", e);
		}

		return result.booleanValue();
	}

	public static boolean setPin(BluetoothDevice device, String pin) {
		Boolean result = false;
		try {
			// pin.getBytes() uses the platform default charset; a null pin throws
			// NullPointerException, which is caught below and makes this return false.
			result = (Boolean) BluetoothDevice.class.getMethod("setPin", new Class[] { byte[].class }).invoke(device,
					new Object[] { pin.getBytes() });

		} catch (Exception e) {
			Log.e(TAG, "SetPin failed!", e);
		}

		return result.booleanValue();
	}

	public static boolean cancelPairingUserInput(BluetoothDevice device) {
		Boolean result = false;
		try {
			result = (Boolean) BluetoothDevice.class.getMethod("cancelPairingUserInput").invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelPairingUserInput failed!", e);
		}

		return result.booleanValue();
	}

	public static boolean cancelBondProcess(BluetoothDevice device) {
		Boolean result = false;
		try {
			result = (Boolean) BluetoothDevice.class.getMethod("cancelBondProcess").invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelBondProcess failed!", e);
		}

		return result.booleanValue();
	}
}
