/*
 * AcsCardException with the fixed message "Device not connected" and no cause.
 */
package com.obvario.smartcardio;

final class DeviceNotConnectedException extends AcsCardException {
    private static final long serialVersionUID = 757431400819369825L;

    public DeviceNotConnectedException() {
        super("Device not connected");
    }
}
