/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderStatusException extends AcsCardException {
    private static final long serialVersionUID = 2618950368287273403L;

    public ReaderStatusException(String message) {
        super(message);
    }
}
