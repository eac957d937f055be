/*
 * AcsCardException with a fixed message for a descriptor value that failed to set.
 */
package com.obvario.smartcardio;

final class DescriptorWriteFailedException extends AcsCardException {
    private static final long serialVersionUID = 4863199906728927395L;

    public DescriptorWriteFailedException() {
        super("Descriptor failed to set the value");
    }
}
