/*
 * AcsCardException with a fixed message for service discovery that never began.
 */
package com.obvario.smartcardio;

final class ServiceDiscoveryNotStartedException extends AcsCardException {
    private static final long serialVersionUID = -3059515943017581236L;

    public ServiceDiscoveryNotStartedException() {
        super("Service discovery not started");
    }
}
