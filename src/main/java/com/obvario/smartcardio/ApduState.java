package com.obvario.smartcardio;

/**
 * A plain holder for one APDU's sequence, channel, flags, length and offset. Every field starts at
 * zero, and the setters do no range checks.
 */
final class ApduState {

    private int sequence;
    private int channel;
    private int flags;
    private int length;
    private int offset;

    public ApduState() {
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final int getChannel() {
        return channel;
    }

    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int length) {
        this.length = length;
    }
}
