package com.obvario.smartcardio;

/**
 * Thrown when a characteristic read cannot be started.
 */
final class ReadFailedException extends AcsCardException {
    private static final long serialVersionUID = 2988310582170635902L;

    public ReadFailedException() {
        super("Read failed");
    }
}
