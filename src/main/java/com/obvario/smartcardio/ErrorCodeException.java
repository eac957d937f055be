/*
 * Card exception whose message gives a numeric error code as "Error n".
 */
package com.obvario.smartcardio;

final class ErrorCodeException extends AcsCardException {

    private static final long serialVersionUID = -2923639302029276733L;

    public ErrorCodeException(int error) {
        super("Error " + error);
    }
}
