/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderSessionException extends AcsCardException {
	private static final long serialVersionUID = 30782411016618325L;

	public ReaderSessionException(String message) {
        super(message);
    }
}
