package com.obvario.smartcardio;

/**
 * Thrown when the reader lacks a required GATT service or characteristic.
 */
final class ServiceUnavailableException extends AcsCardException {
    private static final long serialVersionUID = 5210938376103384711L;

    public ServiceUnavailableException() {
        super("Service is unavailable");
    }
}
