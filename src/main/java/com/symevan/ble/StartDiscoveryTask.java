/*
 * Tells every listener of the BleHandler that discovery has started; unlike FinishDiscoveryTask,
 * it checks no scanning flag.
 */
package com.symevan.ble;

class StartDiscoveryTask implements Runnable {
    public final BleHandler handler;

    public StartDiscoveryTask(BleHandler bleHandler) {
        this.handler = bleHandler;
    }

    @Override
    public void run() {
        for (BleListener bleListener : BleHandler.getBleListeners(this.handler)) {
            bleListener.onStartedDiscovery();
        }
    }
}
