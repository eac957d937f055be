/*
 * Builds the reader-selection dialog, stores it and its header views in the shared NativeLib
 * state, registers the Bluetooth scan receiver and then starts scanning. The adapter is created
 * first over the shared item list, which DeviceScanReceiver and TerminalScanListener append to.
 * The dialog is only created and stored here, not shown. Its Close and Cancel buttons both stop
 * the scan and clear pending handler work; only Cancel also marks the user as having cancelled.
 * Its dismiss listener ends scanning for every dismissal.
 */
package rd.nalib;

import static rd.nalib.NativeLib.*;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ScanDialogTask implements Runnable {
    public final NativeLib lib;
    public ScanDialogTask(NativeLib lib) {
        this.lib = lib;
    }
    @Override
    public void run() {
        // The adapter wraps the same list that the scan callbacks append to, so new rows appear
        // after each notifyDataSetChanged.
        setAdapter(lib, new ReaderListAdapter(this, getActivity(lib), R.layout.list_item, getItemList(lib)));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(lib), R.style.MyDialogTheme);
        View view = getActivity(lib).getLayoutInflater().inflate(R.layout.dialog_list, null);
        // The status text, progress bar and rescan link are stored so DeviceScanReceiver can
        // update them when discovery finishes.
        setStatusText(lib, view.findViewById(R.id.tv_headerdialog));
        setProgressBar(lib, view.findViewById(R.id.pb));
        setRescanView(lib, view.findViewById(R.id.tv_rescan));
        getRescanView(lib).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Rescan sets the finished flag to whether the adapter is still discovering; what
                // follows depends on the code that reads that flag.
                setScanFinished(lib, isDiscovering(lib));
            }
        });
        dialogBuilder.setCustomTitle(view);
        dialogBuilder.setAdapter(getAdapter(lib), new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which) {
                // "which" indexes the device list directly, relying on device and item rows being
                // appended together. The stored label is what ACL_DISCONNECTED compares against.
                setSelectedName(lib, getDeviceList(lib).get(which).getLabel());
                setSettled(lib, true);
                resetScanState(lib);
            }
        });
        setScanDialog(lib, dialogBuilder.create());
        // Back presses and outside touches cannot close the dialog, leaving the buttons and
        // programmatic dismiss as the only ways out.
        getScanDialog(lib).setCancelable(false);
        getScanDialog(lib).setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int id) { // User cancelled the dialog
                setScanFinished(lib, true);
                setSettled(lib, true);
                resetScanState(lib);
                // A null token removes every pending callback and message on this handler.
                getHandler(lib).removeCallbacksAndMessages(null);
                getHandler(lib).removeCallbacks(getRescanTask(lib));
                getHandler(lib).removeCallbacks(getTimeoutTask(lib));
                getTerminalManager(lib).stopScan();
                Log.d("ACS", "stopScanACS");
            }
        });
        getScanDialog(lib).setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int id) { // User cancelled the dialog
                setUserCancelled(lib, true);
                setScanFinished(lib, true);
                setSettled(lib, true);
                resetScanState(lib);
                getHandler(lib).removeCallbacksAndMessages(null);
                getHandler(lib).removeCallbacks(getRescanTask(lib));
                getHandler(lib).removeCallbacks(getTimeoutTask(lib));
                getTerminalManager(lib).stopScan();
                Log.d("ACS", "stopScanACS");
            }
        });
        // AlertDialog buttons dismiss the dialog after their click handler runs, so this also
        // follows Close, Cancel and the auto-select delayed dismiss, and endScanning runs each
        // time.
        getScanDialog(lib).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @SuppressLint("MissingPermission")
            public void onDismiss(DialogInterface dialog) {
                setScanFinished(lib, true);
                resetScanState(lib);
                getHandler(lib).removeCallbacksAndMessages(null);
                getHandler(lib).removeCallbacks(getRescanTask(lib));
                getHandler(lib).removeCallbacks(getTimeoutTask(lib));
                getTerminalManager(lib).stopScan();
                Log.d("ACS", "stopScanACS");
                endScanning(lib);
            }
        });
        // Dialog buttons exist only once the dialog is shown, so they are styled here and not at
        // build time.
        getScanDialog(lib).setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button closeButton = getScanDialog(lib).getButton(AlertDialog.BUTTON_NEGATIVE);
                closeButton.setAllCaps(false);
                closeButton.setTextSize(16.0f);
                closeButton.setTypeface(Typeface.SANS_SERIF);
                Button cancelButton = getScanDialog(lib).getButton(AlertDialog.BUTTON_POSITIVE);
                cancelButton.setAllCaps(false);
                cancelButton.setTextSize(16.0f);
                cancelButton.setTypeface(Typeface.SANS_SERIF);
                // Re-enables notification and refreshes, so rows added before the dialog appeared
                // are displayed.
                getAdapter(lib).setNotifyOnChange(true);
                getAdapter(lib).notifyDataSetChanged();
            }
        });
        NativeLib.setBluetoothAdapter(lib, BluetoothAdapter.getDefaultAdapter());
        final IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiverFilter.addAction(BluetoothDevice.ACTION_FOUND);
        receiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        receiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // On Android 13 and later the receiver is registered as not exported; system Bluetooth
        // broadcasts still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The registration uses the application context, so it is not tied to the activity's
            // lifetime.
            getActivity(lib).getApplicationContext().registerReceiver(getScanReceiver(lib), receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity(lib).getApplicationContext().registerReceiver(getScanReceiver(lib), receiverFilter);
        }
        setReceiverRegistered(lib, true);
        // Scanning starts only after the receiver is registered, so broadcasts from this scan can
        // reach it.
        getScanStart(lib).start();
    }
}
