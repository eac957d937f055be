/*
 * AcsCardException with a fixed message for a card that did not answer a reset.
 */
package com.obvario.smartcardio;

final class CardResetFailedException extends AcsCardException {
    private static final long serialVersionUID = -1260293674306275261L;

    public CardResetFailedException() {
        super("Card is not responding to a reset");
    }
}
