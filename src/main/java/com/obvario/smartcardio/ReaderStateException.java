/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderStateException extends AcsCardException {
	private static final long serialVersionUID = 1373118759904134358L;

	public ReaderStateException(String message) {
        super(message);
    }
}
