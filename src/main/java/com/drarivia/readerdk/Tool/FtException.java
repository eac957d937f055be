package com.drarivia.readerdk.Tool;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class FtException extends Exception {

	public FtException() {
        super();
    }

    public FtException(String s) {
        super(s);
    }

    public FtException(String message, Throwable cause) {
        super(message, cause);
    }
}
