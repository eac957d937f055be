package com.obvario.smartcardio;

/**
 * The card's ATR and the protocol parameters taken from it (ISO/IEC 7816-3), as the reader's
 * Set Parameters command needs them. The transmit counters hold the retry-on-failure flag, Fi and
 * Di; the receive counters hold IFSC, BWI, CWI and the EDC (1 = CRC).
 */
final class ProtocolState {

    private final ApduState terminalState;
    private final TransmitCounters transmitCounters = new TransmitCounters();
    private final ReceiveCounters receiveCounters = new ReceiveCounters();
    private byte[] atr = new byte[0];
    private int supportedProtocols;
    private int protocol;
    private boolean inverse;
    private int guardTime;
    private int waitingInteger;
    private int currentDi = 1;
    private int currentFi = 1;

    /**
     * @param terminalState the terminal's state, whose card state parseAtr updates; callers hold its
     *                      lock.
     */
    public ProtocolState(ApduState terminalState) {
        this.terminalState = terminalState;
        transmitCounters.setRetryOnFailure(1);
    }

    /**
     * Returns the Fi and Di in force to their defaults. The ATR, the parameters parsed from it,
     * the supported protocols and the selected protocol stay.
     */
    public void reset() {
        currentDi = 1;
        currentFi = 1;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    /**
     * Parses the ATR set last. The card becomes negotiable (state 5), or specific (6) when TA2
     * names its protocol; a state already at 6 stays there, as the chosen protocol is sent again.
     */
    public void parseAtr() {
        int fi = 1, di = 1, n = 0, wi = 10, ifsc = 0x20, bwi = 4, cwi = 13, edc = 0;
        int protocols = 0, first = -1, specific = -1;
        inverse = atr.length > 0 && (atr[0] & 0xFF) == 0x3F;
        int i = 1;
        int y = atr.length > 1 ? atr[i++] & 0xF0 : 0;
        int level = 1, t = 0;
        boolean t1Seen = false;
        while (y != 0) {
            int ta = -1, tb = -1, tc = -1, td = -1;
            if ((y & 0x10) != 0 && i < atr.length) ta = atr[i++] & 0xFF;
            if ((y & 0x20) != 0 && i < atr.length) tb = atr[i++] & 0xFF;
            if ((y & 0x40) != 0 && i < atr.length) tc = atr[i++] & 0xFF;
            if ((y & 0x80) != 0 && i < atr.length) td = atr[i++] & 0xFF;
            if (level == 1) {
                if (ta >= 0) {
                    fi = ta >> 4;
                    di = ta & 0x0F;
                }
                if (tc >= 0) n = tc;
            } else if (level == 2) {
                if (ta >= 0) specific = ta & 0x0F;
                if (tc >= 0 && t == 0) wi = tc;
            }
            if (level > 2 && t == 1 && !t1Seen) {
                t1Seen = true;
                if (ta >= 0) ifsc = ta;
                if (tb >= 0) {
                    bwi = tb >> 4;
                    cwi = tb & 0x0F;
                }
                if (tc >= 0) edc = tc & 0x01;
            }
            if (td < 0) break;
            t = td & 0x0F;
            if (first < 0) first = t;
            if (t <= 1) protocols |= 1 << t;
            y = td & 0xF0;
            level++;
        }
        if (first < 0) protocols = 1; /* No TD1: T=0 only */
        supportedProtocols = protocols;
        transmitCounters.setFi(fi);
        transmitCounters.setDi(di);
        guardTime = n;
        waitingInteger = wi;
        receiveCounters.setIfsc(ifsc);
        receiveCounters.setBwi(bwi);
        receiveCounters.setCwi(cwi);
        receiveCounters.setEdc(edc);
        if (specific == 0 || specific == 1) {
            supportedProtocols = 1 << specific;
            protocol = 1 << specific;
            terminalState.setCardState(6);
        } else if (terminalState.getCardState() != 6) {
            terminalState.setCardState(5);
        }
    }

    public int getSupportedProtocols() {
        return supportedProtocols;
    }

    public void setSupportedProtocols(int supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    /**
     * @return the selected protocol: 0 none, 1 T=0, 2 T=1.
     */
    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public TransmitCounters getTransmitCounters() {
        return transmitCounters;
    }

    public ReceiveCounters getReceiveCounters() {
        return receiveCounters;
    }

    /**
     * @return true for the inverse convention (TS = 3F).
     */
    public boolean isInverseConvention() {
        return inverse;
    }

    /**
     * @return the extra guard time N (TC1).
     */
    public int getGuardTime() {
        return guardTime;
    }

    /**
     * @return the T=0 waiting integer WI (TC2).
     */
    public int getWaitingInteger() {
        return waitingInteger;
    }

    /** Di in force after Set Parameters. */
    public void setCurrentDi(int currentDi) {
        this.currentDi = currentDi;
    }

    /** Fi in force after Set Parameters. */
    public void setCurrentFi(int currentFi) {
        this.currentFi = currentFi;
    }
}
