/*
 * Handles Bluetooth broadcasts during a reader scan, keeping all scan state in the shared
 * NativeLib instance through its static helpers. Discovery start clears the finished flag and
 * marks the scan as searching. Discovery end either ends scanning or updates the dialog's status
 * text, progress bar and rescan link; in legacy mode it records whether the adapter is still
 * discovering. Each found device must pass name, duplicate, type and bond checks before it becomes
 * a DeviceInfo in the device list and a matching CodeMessage row in the adapter's item list. In
 * auto-select mode the first accepted device ends the round.
 */
package rd.nalib;

import static rd.nalib.NativeLib.*;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;

import valrebex.CodeMessage;
import valrebex.DeviceInfo;

public class DeviceScanReceiver extends BroadcastReceiver {
    /**
     * Shared scan state holder; this receiver keeps no state of its own, so every branch reads and
     * writes through helpers that take this instance.
     */
    public final NativeLib lib;
    public DeviceScanReceiver(NativeLib lib) {
        this.lib = lib;
    }
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action cannot match any case and are dropped before the switch.
        if (action == null) { return; }
        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                {
                    Log.d("Scan", "ACTION_DISCOVERY_STARTED");
                    // Clears the finished flag left by any earlier round before the new round is
                    // marked as searching.
                    setDiscoveryFinished(lib, false);
                    setSearching(lib, true);
                }

                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:    
                {
                    Log.d("Scan", "ACTION_DISCOVERY_FINISHED");
                    // A stopped scan makes this broadcast a no-op, so the finished flag, the
                    // completion callback and the dialog are all left as they were.
                    if(isScanStopped(lib)) {
                        return;
                    }
                    setDiscoveryFinished(lib, true);
                    onDiscoveryComplete(lib);
                    if (!lib.legacyMode) {
                        if (!isDialogVisible(lib)) {
                            // Equivalent to "not auto-select, or nothing seen yet". With
                            // auto-select on and one device seen (seen size 1), scanning is not
                            // ended here, because the ACTION_FOUND branch already ended it when
                            // that device was accepted without a visible dialog. With auto-select
                            // off, scanning always ends here.
                            if ((isAutoSelect(lib) && getSeenDevices(lib).size()==0) || !isAutoSelect(lib)) {
                                endScanning(lib);
                            }
                        }
                        if (isDialogVisible(lib)) {
                            if (getDeviceList(lib).size() > 0) {
                                getStatusText(lib).setText("Please select a reader.");
                            }
                            else {
                                getStatusText(lib).setText("Reader not found.");
                            }
                            // Overrides the "Reader not found." text set just above when the list
                            // is empty and location is off, so at most one of the two messages
                            // remains.
                            if (getDeviceList(lib).size() == 0 && !isLocationEnabled(lib)) {
                                getStatusText(lib).setText("Please turn Location (GPS) on.");
                                getStatusText(lib).setTextColor(Color.BLACK);
                            }
                            getProgressBar(lib).setVisibility(View.INVISIBLE);
                            // The rescan link stays available only while no reader has been
                            // settled on; after a selection or auto-select it is hidden.
                            if (!isSettled(lib)) {
                                getRescanView(lib).setVisibility(View.VISIBLE);
                            }
                            else {
                                getRescanView(lib).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else { // lib.legacyMode
                        // Legacy mode skips all dialog updates; unless a choice is already
                        // settled, the finished flag mirrors whether the adapter is still
                        // discovering, and the round state is reset when shouldStopRound says so.
                        if (!isSettled(lib)) {
                            setScanFinished(lib, isDiscovering(lib));
                        }
                        if (shouldStopRound(lib)) {
                            resetScanState(lib);
                        }
                    }
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                {
                    Log.d("Scan", "ACTION_ACL_CONNECTED");
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                {
                    Log.d("Scan", "ACTION_ACL_DISCONNECTED");
                    BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only an exact name match with the selected reader counts; a null extra or an
                    // unnamed device is ignored here.
                    if ((disconnectedDevice != null) && (disconnectedDevice.getName() != null) && (disconnectedDevice.getName().compareTo(getSelectedName(lib))==0)) {
                        onReaderDisconnected(lib);
                    }
                }
                break;
            case BluetoothDevice.ACTION_FOUND: 
                {
                    Log.d("Scan", "ACTION_FOUND");
                    // Each find marks the scan as searching again, even if the device is later
                    // rejected.
                    setSearching(lib, true);
                    int type;
                    DeviceInfo deviceInfo = null;
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    String deviceName = device.getName();
                    // The placeholder contains none of "FT", "SZZCS" or "TD", so an unnamed device
                    // is always rejected by the name filter below.
                    if (deviceName == null) {
                        deviceName = "UnknownDevice";
                    }
                    // If the same device as the connected device is found, it will be ignored.
                    if ((lib.currentDevice != null) && (lib.currentDevice.getName().compareTo(deviceName) == 0)) {
                        return;
                    }
                    // If the same device is found more than once, it will be ignored.
                    if (getSeenDevices(lib).contains(device)) {
                        return;
                    }
                    // Bluetooth devices whose names contain none of "FT", "SZZCS" and "TD" are ignored.
                    if ((deviceName.contains("FT") == false)&&(deviceName.contains("SZZCS") == false)&&(deviceName.contains("TD") == false)) {
                        return;
                    }
                    // Only classic, LE and dual types are handled; any other type returns before
                    // the device is added to the seen set.
                    type = device.getType();
                    switch (type) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        {
                            // Classic devices are listed only when requireBonded is set; an
                            // unbonded device still passes if isKnownReader accepts its name.
                            if (lib.requireBonded) {
                                if ((device.getBondState() != BluetoothDevice.BOND_BONDED)&&(!isKnownReader(lib, deviceName))) {
                                    return;
                                }
                                // The first matching substring wins, in the order FT, SZZCS, TD; a
                                // name such as "FT-TD" gets code 2. The name filter above
                                // guarantees one branch matches, so deviceInfo is set here.
                                if (deviceName.contains("FT")) {
                                    deviceInfo = new DeviceInfo(device, 2, getDeviceContext(lib));
                                }
                                else if (deviceName.contains("SZZCS")) {
                                    deviceInfo = new DeviceInfo(device, 5, getDeviceContext(lib));
                                }
                                else if (deviceName.contains("TD")) {
                                    deviceInfo = new DeviceInfo(device, 5, getDeviceContext(lib));
                                }
                                // The device list and the item list are appended in the same
                                // order, so a row position in the dialog is also an index into the
                                // device list.
                                getDeviceList(lib).add(deviceInfo);
                                CodeMessage itemDetails = new CodeMessage(R.mipmap.bt, deviceInfo.getLabel());
                                // Adapter notification is switched off around the add, and the
                                // single refresh is posted to the UI thread below.
                                getAdapter(lib).setNotifyOnChange(false);
                                getItemList(lib).add(itemDetails);
                                getAdapter(lib).setNotifyOnChange(true);
                                getActivity(lib).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getAdapter(lib).notifyDataSetChanged();
                                    }
                                });
                            }
                            else {
                                return;
                            }
                        }
                        break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                        {
                            // LE devices are listed only when BLE is enabled; they get code 3 and
                            // the BLE icon regardless of which name substring matched.
                            if (!lib.bleEnabled) {
                                return;
                            }
                            deviceInfo = new DeviceInfo(device, 3, getDeviceContext(lib));
                            getDeviceList(lib).add(deviceInfo);
                            CodeMessage itemDetails = new CodeMessage(R.mipmap.ble, deviceInfo.getLabel());
                            getAdapter(lib).setNotifyOnChange(false);
                            getItemList(lib).add(itemDetails);
                            getAdapter(lib).setNotifyOnChange(true);
                            getActivity(lib).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter(lib).notifyDataSetChanged();
                                }
                            });
                        }
                        break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                        {
                            // Dual-mode devices go through the same bond check and name-based
                            // codes as classic ones and use the classic icon.
                            if (lib.requireBonded) {
                                if ((device.getBondState() != BluetoothDevice.BOND_BONDED)&&(!isKnownReader(lib, deviceName))) {
                                    return;
                                }
                                if (deviceName.contains("FT")) {
                                    deviceInfo = new DeviceInfo(device, 2, getDeviceContext(lib));
                                }
                                else if (deviceName.contains("SZZCS")) {
                                    deviceInfo = new DeviceInfo(device, 5, getDeviceContext(lib));
                                }
                                else if (deviceName.contains("TD")) {
                                    deviceInfo = new DeviceInfo(device, 5, getDeviceContext(lib));
                                }
                                getDeviceList(lib).add(deviceInfo);
                                CodeMessage itemDetails = new CodeMessage(R.mipmap.bt, deviceInfo.getLabel());
                                getAdapter(lib).setNotifyOnChange(false);
                                getItemList(lib).add(itemDetails);
                                getAdapter(lib).setNotifyOnChange(true);
                                getActivity(lib).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getAdapter(lib).notifyDataSetChanged();
                                    }
                                });
                            }
                            else {
                                return;
                            }
                        }
                        break;
                        default:
                            return;
                    }
                    // Adds to a list of devices which have been found so far.
                    getSeenDevices(lib).add(device);
                    // With auto-select, the first accepted device ends the round: state is reset,
                    // the scan is marked finished, and either the dialog is dismissed or scanning
                    // is ended directly.
                    if (isAutoSelect(lib)) {
                        resetScanState(lib);
                        setScanFinished(lib, true);
                        if (isDialogVisible(lib)) {
                            // The Handler binds to the current thread's looper. The receiver is
                            // registered without a handler, so this runs on the main thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Visibility is checked again after the 500 ms delay, because
                                    // the dialog may have closed in the meantime. Dismissing it
                                    // fires its dismiss listener, which calls endScanning.
                                    if (isDialogVisible(lib)) {
                                        if (getScanDialog(lib) != null) {
                                            getScanDialog(lib).dismiss();
                                        }
                                    }
                                }
                            }, 500);
                        } else {
                            endScanning(lib);
                        }
                        // Marks the choice as settled, which hides the rescan link at discovery
                        // end and stops the legacy branch from overwriting the finished flag.
                        setSettled(lib, true);
                    }
                }
                break;
        }
    }
}
