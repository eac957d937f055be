/*
 * AcsCardException with the fixed message "Descriptor not found" and no cause.
 */
package com.obvario.smartcardio;

final class DescriptorNotFoundException extends AcsCardException {
    private static final long serialVersionUID = 1926310011230894290L;

    public DescriptorNotFoundException() {
        super("Descriptor not found");
    }
}
