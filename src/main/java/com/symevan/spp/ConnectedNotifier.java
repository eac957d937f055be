package com.symevan.spp;

class ConnectedNotifier implements Runnable {
    public final SppHandler handler;

    public ConnectedNotifier(SppHandler _handler) {
        this.handler = _handler;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300);
            handler.onConnected();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
