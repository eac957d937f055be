package com.obvario.smartcardio;

/**
 * Base of this package's checked reader and card errors; each subclass supplies its message.
 */
class AcsCardException extends Exception {
    private static final long serialVersionUID = 3126547803528842191L;

    public AcsCardException(String message) {
        super(message);
    }
}
