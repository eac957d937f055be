/*
 * Takes terminals reported by the BluetoothTerminalManager scan and, on the UI thread, adds each
 * new one to the shared device and item lists with the BLE icon, keeping both lists in step as the
 * ACTION_FOUND path does. In auto-select mode the first new terminal ends the round the same way
 * that path does.
 */
package rd.nalib;

import static rd.nalib.NativeLib.*;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardTerminal;

import valrebex.CodeMessage;
import valrebex.DeviceInfo;

public class TerminalScanListener implements BluetoothTerminalManager.TerminalScanCallback {
    public final NativeLib lib;
    public TerminalScanListener(NativeLib lib) {
        this.lib = lib;
    }
    @Override
    public void onScan(final CardTerminal terminal) {
        // The adapter is notified directly inside this block, so all list work is moved to the UI
        // thread.
        getActivity(lib).runOnUiThread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                // Duplicates are filtered with the found-terminals list, which is only added to
                // after a terminal has been listed.
                if (!getFoundTerminals(lib).contains(terminal)) {
                    DeviceInfo deviceInfo = new DeviceInfo(terminal, getDeviceContext(lib));
                    getDeviceList(lib).add(deviceInfo);
                    CodeMessage itemDetails = new CodeMessage(R.mipmap.ble, deviceInfo.getLabel());
                    getAdapter(lib).setNotifyOnChange(false);
                    getItemList(lib).add(itemDetails);
                    getAdapter(lib).setNotifyOnChange(true);
                    getAdapter(lib).notifyDataSetChanged();
                    getFoundTerminals(lib).add(terminal);
                    if (isAutoSelect(lib)) {
                        resetScanState(lib);
                        setScanFinished(lib, true);
                        if (isDialogVisible(lib)) {
                            // Created inside the UI-thread runnable, so the delayed dismiss also
                            // runs on the main looper.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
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
                        setSettled(lib, true);
                    }
                }
            }
        });
    }
}
