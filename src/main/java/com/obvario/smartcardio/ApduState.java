package com.obvario.smartcardio;

/**
 * A terminal's card state (0 unknown, 1 absent, 2 present, 5 negotiable, 6 specific), the protocols
 * it supports (bit 1 T=0, bit 2 T=1) and its default clock (kHz), default and maximum data rates
 * (bps). Every field starts at zero, and the setters do no range checks.
 */
final class ApduState {

    private int supportedProtocols;
    private int cardState;
    private int defaultClock;
    private int maxDataRate;
    private int defaultDataRate;

    public ApduState() {
    }

    public final int getSupportedProtocols() {
        return supportedProtocols;
    }

    public final void setSupportedProtocols(int supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    public final int getCardState() {
        return cardState;
    }

    public final void setCardState(int cardState) {
        this.cardState = cardState;
    }

    public final int getDefaultClock() {
        return defaultClock;
    }

    public final void setDefaultClock(int defaultClock) {
        this.defaultClock = defaultClock;
    }

    public final int getDefaultDataRate() {
        return defaultDataRate;
    }

    public final void setDefaultDataRate(int defaultDataRate) {
        this.defaultDataRate = defaultDataRate;
    }

    public final int getMaxDataRate() {
        return maxDataRate;
    }

    public final void setMaxDataRate(int maxDataRate) {
        this.maxDataRate = maxDataRate;
    }
}
