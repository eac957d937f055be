/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderConfigException extends AcsCardException {
	private static final long serialVersionUID = 7088046930293976254L;

	public ReaderConfigException(String message) {
        super(message);
    }
}
