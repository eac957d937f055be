/*
 * AcsCardException with the fixed message "Card is removed" and no cause.
 */
package com.obvario.smartcardio;

final class CardRemovedException extends AcsCardException {
    private static final long serialVersionUID = 6854875365996819546L;

    public CardRemovedException() {
        super("Card is removed");
    }
}
