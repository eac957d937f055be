/*
 * Card exception with a fixed message, raised when Bluetooth LE support is absent.
 */
package com.obvario.smartcardio;

final class BluetoothLeNotSupportedException extends AcsCardException {

    private static final long serialVersionUID = 2278488515858755377L;

    public BluetoothLeNotSupportedException() {

        super("Bluetooth LE not supported");
    }
}
