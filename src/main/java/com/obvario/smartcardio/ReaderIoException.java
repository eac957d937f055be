/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderIoException extends AcsCardException {
	private static final long serialVersionUID = -7736121268091136489L;

	public ReaderIoException(String message) {
        super(message);
    }
}
