package com.obvario.smartcardio;

/**
 * Thrown when a characteristic write cannot be started.
 */
final class CharacteristicWriteNotInitiatedException extends AcsCardException {
    private static final long serialVersionUID = 6650121753307746419L;

    public CharacteristicWriteNotInitiatedException() {
        super("Characteristic write not initiated");
    }
}
