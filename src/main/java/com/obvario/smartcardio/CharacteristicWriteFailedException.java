package com.obvario.smartcardio;

/**
 * Thrown when the value to write cannot be stored in the characteristic.
 */
final class CharacteristicWriteFailedException extends AcsCardException {
    private static final long serialVersionUID = 1447902261895310725L;

    public CharacteristicWriteFailedException() {
        super("Characteristic write failed");
    }
}
