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

        super(card.getContext(), card.getDevice());
        this.card = card;

        // Bit 1 is T=0 and bit 2 is T=1, so 3 allows both.
        counters.setSupportedProtocols(3); /* T=0 and T=1 */
        counters.setTimeoutCount(0);
        counters.setDefaultClock(4800);
        counters.setDefaultDataRate(12903);
        counters.setMaxDataRate(75000);
    }

    @Override
    public String getName() {
        return super.getName() + " ICC";
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#setTimeout(long)
     */
    @Override
    public void setTimeout(long timeout) {

        synchronized (card) {
            card.setTimeout(timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#powerOn(long)
     */
    @Override
    @SneakyThrows
    public byte[] powerOn(long timeout) {

        // Session data is cleared first so no ATR or protocol from a previous power-up survives.
        session.clear();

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
        session.setAtr(results.clone());
        session.parseAtr();

        /* Re-apply the protocol parameters if a protocol had been established */
        if (counters.getState() == 6) {
            synchronized (card) {
                card.setProtocolParameters(session, timeout);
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
        if ((counters.getSupportedProtocols() & preferredProtocols) == 0) {
            throw new ReaderSessionException("Preferred protocols does not match with the terminal");
        }

        int protocol;
        // T=1 wins over T=0 when both the request and the card allow it.
        if ((preferredProtocols & 2) != 0 && (session.getSupportedProtocols() & 2) != 0) {
            protocol = 2; /* T=1 */
        } else if ((preferredProtocols & 1) != 0 && (session.getSupportedProtocols() & 1) != 0) {
            protocol = 1; /* T=0 */
        } else {
            throw new ReaderSessionException("Preferred protocols does not match with the card");
        }

        boolean success = false;
        // The send count acts as a one-shot retry allowance. A failure with a nonzero count resets
        // the card and tries once more after clearing it.
        TransmitCounters backCounters = session.getTransmitCounters();

        for (;;) {

            if ((protocol & 2) != 0) {
                session.setProtocol(2);
            } else {
                session.setProtocol(1);
            }

            try {
                synchronized (card) {
                    card.setProtocolParameters(session, timeout);
                }
                success = true;

            } catch (AcsCardException | TimeoutException ex) {
                /* Failure is handled below */
            }

            if (success) {

                // On success, the retry and receive counts saved before the attempt are written
                // back into the session.
                session.setRetryCount(backCounters.getRetryCount());
                session.setReceiveCount(backCounters.getReceiveCount());
                break;
            }

            if (backCounters.getSendCount() == 0) {
                break;
            }

            /* Retry one more time */
            backCounters.setSendCount(0);

            try {
                reset();

            } catch (AcsCardException | TimeoutException ex) {
                // A failed reset ends the attempts as a failure.
                break;
            }
        }

        if (success) {

            counters.setTimeoutCount(6);

        } else {
            // Failure is reported by returning protocol 0, not by throwing.
            session.setProtocol(0);
        }

        return session.getProtocol();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmit(byte[], int, long)
     */
    @Override
    public byte[] transmit(byte[] cmd, int rspbufLen, long timeout) {

        synchronized (card) {
            return card.transmitIcc(cmd, rspbufLen, timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmitControl(int, byte[], int, long)
     */
    @Override
    public byte[] transmitControl(int controlCode, byte[] inbuf, int outbufLen, long timeout) {

        synchronized (card) {
            return card.transmitControl(controlCode, inbuf, outbufLen, timeout);
        }
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#close()
     */
    @Override
    public synchronized void close() {

        card.close();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#getProtocol()
     */
    @Override
    public int getProtocol() {

        // Reports the shared card's protocol, not the one recorded in this view's session.
        return card.getProtocol();
    }
}
