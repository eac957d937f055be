/*
 * Registers a JCA provider whose TerminalFactory.Bluetooth entry names the nested Factory. The
 * factory keeps one BluetoothTerminalManager and builds a new BluetoothCardTerminals over it on
 * each engineTerminals call.
 */
package com.obvario.smartcardio;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * ACS Bluetooth JCA provider.
 */
public final class AcsBluetooth extends Provider {

    private static final long serialVersionUID = -6918878807915829533L;

    public AcsBluetooth() {
        super("AcsBluetooth", 0.1D, "ACS Bluetooth provider");
        // The value uses the binary name with '$' so reflection can load the nested class.
        put("TerminalFactory.Bluetooth",
                "com.obvario.smartcardio.AcsBluetooth$Factory");
    }

    public static final class Factory extends TerminalFactorySpi {

        private BluetoothTerminalManager manager;

        /**
         * This is the form used for TerminalFactory.getInstance parameters. A null passes the cast
         * and is rejected below, while a non-manager object throws ClassCastException here.
         */
        public Factory(Object parameter) {
            this((BluetoothTerminalManager) parameter);
        }

        public Factory(BluetoothTerminalManager manager) {
            if (manager != null) {
                this.manager = manager;

            } else {
                throw new IllegalArgumentException("Manager must not be null");
            }
        }

        @Override
        public CardTerminals engineTerminals() {
            return new BluetoothCardTerminals(manager);
        }
    }
}
