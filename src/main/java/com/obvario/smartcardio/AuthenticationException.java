/*
 * Card exception with a fixed message, signalling that an authentication step failed.
 */
package com.obvario.smartcardio;

final class AuthenticationException extends AcsCardException {

    private static final long serialVersionUID = -7585147554770362537L;

    public AuthenticationException() {

        super("Authentication failed");
    }
}
