/*
 * Checked exception whose constructors only pass an optional message and cause to Exception.
 */
package com.zenlevex.readerScheme;

public class FTException extends Exception {

	public FTException() {
        super();
    }

    public FTException(String s) {
        super(s);
    }

    public FTException(String message, Throwable cause) {
        super(message, cause);
    }
}
