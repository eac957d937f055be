package com.obvario.smartcardio;

/**
 * A plain counter holder with no synchronization, so a caller sharing it across threads must lock
 * around it.
 */
final class TransmitCounters {

    private int sendCount;
    private int receiveCount;
    private int retryCount;
    private int timeoutCount;
    private int errorCount;
    private int resetCount;

    public TransmitCounters() {
    }

    /**
     * Zeroes every counter, resetCount included.
     */
    public final void reset() {
        sendCount = 0;
        receiveCount = 0;
        retryCount = 0;
        timeoutCount = 0;
        errorCount = 0;
        resetCount = 0;
    }

    public final int getSendCount() {
        return sendCount;
    }

    public final void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public final int getReceiveCount() {
        return receiveCount;
    }

    public final void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    /**
     * No lower bound is enforced, so repeated calls can go below zero.
     */
    public final void decrementReceiveCount() {
        receiveCount--;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * No lower bound is enforced, so repeated calls can go below zero.
     */
    public final void decrementRetryCount() {
        retryCount--;
    }

    public final int getTimeoutCount() {
        return timeoutCount;
    }

    public final void setTimeoutCount(int timeoutCount) {
        this.timeoutCount = timeoutCount;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    public final void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public final void setResetCount(int resetCount) {
        this.resetCount = resetCount;
    }
}
