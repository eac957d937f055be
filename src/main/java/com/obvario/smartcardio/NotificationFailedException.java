package com.obvario.smartcardio;

/**
 * Thrown when notifications cannot be set for a characteristic.
 */
final class NotificationFailedException extends AcsCardException {
    private static final long serialVersionUID = 7761220364551093016L;

    public NotificationFailedException() {
        super("Notification failed");
    }
}
