package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

/**
 * Contact-card view over a shared AbstractCard. Every device call locks that shared card, so this
 * view's requests never interleave with other users of it.
 */
final class IccCard extends AbstractCard {

    private final AbstractCard card;

    /**
     * <p>
     * Constructor that accepts an AbstractCard base class instance.
     * </p>
     */
    public IccCard(AbstractCard card) {

        super(card.getManager(), card.getDevice());
        this.card = card;

        // Bit 1 is T=0 and bit 2 is T=1, so 3 allows both.
        apduState.setSupportedProtocols(3); /* T=0 and T=1 */
        apduState.setCardState(0);
        apduState.setDefaultClock(4800);
        apduState.setDefaultDataRate(12903);
        apduState.setMaxDataRate(75000);
    }

    @Override
    public String getName() {
        return super.getName() + " ICC";
    }

    /** The state of the shared reader link: this view opens no link of its own. */
    @Override
    public int getState() {
        return card.getState();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#connect(long)
     */
    @Override
    public void connect(long timeout) throws AcsCardException, InterruptedException, TimeoutException {

        synchronized (card) {
            card.connect(timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#powerOn(long)
     */
    @Override
    @SneakyThrows
    public byte[] powerOn(long timeout) {

        // Protocol settings go back to their defaults; the ATR below replaces the previous one.
        protocolSession.reset();

        // Power off, pause, then power on gives a full cold reset. The lock is released during the
        // 10 ms sleep.
        synchronized (card) {
            card.iccPowerOff(timeout);
        }

        Thread.sleep(10);

        byte[] results;
        synchronized (card) {
            results = card.iccPowerOn(timeout);
        }

        // The session keeps its own copy, so changes to the returned array don't affect the stored
        // ATR.
        protocolSession.setAtr(results.clone());
        protocolSession.parseAtr();

        /* Re-apply the protocol parameters if a protocol had been established */
        if (apduState.getCardState() == 6) {
            synchronized (card) {
                card.setProtocolParameters(protocolSession, timeout);
            }
        }

        return results;
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#setProtocol(int, long)
     */
    @Override
    @SneakyThrows
    public int setProtocol(int preferredProtocols, long timeout) {

        // Fails if none of the requested bits is supported by the reader, so a request of 0 always
        // fails.
        if ((apduState.getSupportedProtocols() & preferredProtocols) == 0) {
            throw new ReaderSessionException("Preferred protocols does not match with the terminal");
        }

        int protocol;
        // T=1 wins over T=0 when both the request and the card allow it.
        if ((preferredProtocols & 2) != 0 && (protocolSession.getSupportedProtocols() & 2) != 0) {
            protocol = 2; /* T=1 */
        } else if ((preferredProtocols & 1) != 0 && (protocolSession.getSupportedProtocols() & 1) != 0) {
            protocol = 1; /* T=0 */
        } else {
            throw new ReaderSessionException("Preferred protocols does not match with the card");
        }

        boolean success = false;
        // The retry-on-failure flag is a one-shot retry allowance. A failure with the flag set resets
        // the card and tries once more after clearing it.
        TransmitCounters transmitCounters = protocolSession.getTransmitCounters();

        for (;;) {

            if ((protocol & 2) != 0) {
                protocolSession.setProtocol(2);
            } else {
                protocolSession.setProtocol(1);
            }

            try {
                synchronized (card) {
                    card.setProtocolParameters(protocolSession, timeout);
                }
                success = true;

            } catch (AcsCardException | TimeoutException ex) {
                /* Failure is handled below */
            }

            if (success) {

                // On success, the Di and Fi just sent become the ones in force in the
                // protocolSession.
                protocolSession.setCurrentDi(transmitCounters.getDi());
                protocolSession.setCurrentFi(transmitCounters.getFi());
                break;
            }

            if (transmitCounters.getRetryOnFailure() == 0) {
                break;
            }

            /* Retry one more time */
            transmitCounters.setRetryOnFailure(0);

            try {
                reset();

            } catch (AcsCardException | TimeoutException ex) {
                // A failed reset ends the attempts as a failure.
                break;
            }
        }

        if (success) {

            apduState.setCardState(6);

        } else {
            // Failure is reported by returning protocol 0, not by throwing.
            protocolSession.setProtocol(0);
        }

        return protocolSession.getProtocol();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmit(byte[], int, long)
     */
    @Override
    public byte[] transmit(byte[] cmd, int length, long timeout) throws AcsCardException, InterruptedException, TimeoutException {

        synchronized (card) {
            return card.transmitIcc(cmd, length, timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmitControl(int, byte[], int, long)
     */
    @Override
    public byte[] transmitControl(int controlCode, byte[] data, int length, long timeout) throws AcsCardException, InterruptedException, TimeoutException {

        synchronized (card) {
            return card.transmitControl(controlCode, data, length, timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#disconnect()
     */
    @Override
    public synchronized void disconnect() {

        card.disconnect();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#getTerminalType()
     */
    @Override
    public int getTerminalType() {

        // Both views report the shared card's type.
        return card.getTerminalType();
    }
}
