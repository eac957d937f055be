/*
 * AcsCardException carrying a caller-supplied message, with no extra fields or cause.
 */
package com.obvario.smartcardio;

final class ReaderOperationException extends AcsCardException {
	private static final long serialVersionUID = 2657789991495597398L;

	public ReaderOperationException(String message) {
        super(message);
    }
}
