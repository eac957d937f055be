/*
 * Ends an LE scan. If the handler is still scanning, it clears the flag, stops the adapter scan
 * with the handler's own callback and tells every listener that discovery finished.
 */
package com.symevan.ble;

class FinishDiscoveryTask implements Runnable {
    public final BleHandler handler;

    public FinishDiscoveryTask(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    @Override
    public void run() {
        // The scanning check makes a repeated run, or a run after the scan already stopped, do
        // nothing.
        if (BleHandler.isScanning(this.handler)) {
            BleHandler.setScanningFlag(this.handler, false);
            BleHandler.getBluetoothAdapter(this.handler).stopLeScan(BleHandler.getLeScanCallback(this.handler));
            for (BleListener bleListener : BleHandler.getBleListeners(handler)) {
                bleListener.onFinishedDiscovery();
            }
        }
    }
}
