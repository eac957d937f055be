/*
 * Holds six int fields with plain get, set and decrement access, each starting at zero. Setters
 * accept any value, and the two decrement methods change their field by exactly one with no
 * bounds.
 */
package com.obvario.smartcardio;

/**
 * Fi and Di from the ATR and the retry-on-failure flag, with no synchronization, so a caller
 * sharing it across threads must lock around it.
 */
final class TransmitCounters {

    private int retryOnFailure;
    private int fi;
    private int di;
    private int timeoutCount;
    private int errorCount;
    private int resetCount;

    public TransmitCounters() {
    }

    /**
     * Zeroes every field, resetCount included.
     */
    public final void reset() {
        retryOnFailure = 0;
        fi = 0;
        di = 0;
        timeoutCount = 0;
        errorCount = 0;
        resetCount = 0;
    }

    public final int getRetryOnFailure() {
        return retryOnFailure;
    }

    public final void setRetryOnFailure(int retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public final int getFi() {
        return fi;
    }

    public final void setFi(int fi) {
        this.fi = fi;
    }

    /**
     * There is no lower bound, so 0 becomes -1 and Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
     */
    public final void decrementFi() {
        fi--;
    }

    public final int getDi() {
        return di;
    }

    public final void setDi(int di) {
        this.di = di;
    }

    /**
     * As with decrementFi, there is no floor, so repeated calls go negative.
     */
    public final void decrementDi() {
        di--;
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
