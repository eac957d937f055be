package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

/**
 * SPP handler event listener
 */
public interface SppListener {

    /**
     * Called when a reader device is found
     * 
     * @param device Bluetooth device
     */
    public boolean onFindReader(BluetoothDevice device);

    public void onDisconnect();

    public void onConnected();

    public void onStartedDiscovery();

    public void onFinishedDiscovery();

    public void onParseData(String data);

    /**
     * Card detected callback
     * 
     * @param event Card detected event
     */
    public void onCardDetected(CardDetected event);

    /**
     * Interactive PIN pad event callback
     * 
     * @param event PIN PAD event
     */
    public void onPinPad(PinPadEvent event);
}
