package com.obvario.smartcardio;

/**
 * A plain counter holder with no synchronization. The setters accept any value, and nothing ties
 * total to the other counters.
 */
final class ReceiveCounters {

    private int pending;
    private int sent;
    private int received;
    private int failed;
    private int ready;
    private int total;

    public ReceiveCounters() {
    }

    /**
     * Returns every counter to zero in one step.
     */
    public final void reset() {
        pending = 0;
        sent = 0;
        received = 0;
        failed = 0;
        ready = 0;
        total = 0;
    }

    public final int getPending() {
        return pending;
    }

    public final void setPending(int pending) {
        this.pending = pending;
    }

    public final int getSent() {
        return sent;
    }

    public final void setSent(int sent) {
        this.sent = sent;
    }

    public final int getReceived() {
        return received;
    }

    public final void setReceived(int received) {
        this.received = received;
    }

    public final int getFailed() {
        return failed;
    }

    public final void setFailed(int failed) {
        this.failed = failed;
    }

    public final int getReady() {
        return ready;
    }

    public final void setReady(int ready) {
        this.ready = ready;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }
}
