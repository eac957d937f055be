package com.obvario.smartcardio;

/**
 * The T=1 parameters IFSC, CWI, BWI and EDC from the ATR, with no synchronization. The setters
 * accept any value, and nothing ties total to the other fields.
 */
final class ReceiveCounters {

    private int ifsc;
    private int cwi;
    private int bwi;
    private int edc;
    private int ready;
    private int total;

    public ReceiveCounters() {
    }

    /**
     * Returns every field to zero in one step.
     */
    public final void reset() {
        ifsc = 0;
        cwi = 0;
        bwi = 0;
        edc = 0;
        ready = 0;
        total = 0;
    }

    public final int getIfsc() {
        return ifsc;
    }

    public final void setIfsc(int ifsc) {
        this.ifsc = ifsc;
    }

    public final int getCwi() {
        return cwi;
    }

    public final void setCwi(int cwi) {
        this.cwi = cwi;
    }

    public final int getBwi() {
        return bwi;
    }

    public final void setBwi(int bwi) {
        this.bwi = bwi;
    }

    public final int getEdc() {
        return edc;
    }

    public final void setEdc(int edc) {
        this.edc = edc;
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
