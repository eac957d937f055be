/*
 * AcsCardException with a fixed message for a descriptor write that never started.
 */
package com.obvario.smartcardio;

final class DescriptorWriteNotInitiatedException extends AcsCardException {
    private static final long serialVersionUID = -7829692698052100639L;

    public DescriptorWriteNotInitiatedException() {
        super("Descriptor write not initiated");
    }
}
