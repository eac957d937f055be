package com.obvario.smartcardio;

import lombok.SneakyThrows;

/**
 * Contactless view over a shared AbstractCard. It differs from the contact view in powering up by
 * polling and in allowing T=1 only.
 */
final class PiccCard extends AbstractCard {

    private final AbstractCard card;

    private byte pollMode;
    private int retryDelay;
    private byte retryCount;

    /**
     * <p>
     * Constructor that accepts an AbstractCard base class instance.
     * </p>
     */
    public PiccCard(AbstractCard card) {

        super(card.getContext(), card.getDevice());
        this.card = card;

        // These three values are passed unchanged to pollPicc on every power-on.
        this.pollMode = -1;
        this.retryDelay = 100;
        this.retryCount = (byte)10;

        // A request containing only bit 1 (T=0) fails the terminal check below.
        counters.setSupportedProtocols(2); /* T=1 only */
        counters.setTimeoutCount(0);
        counters.setDefaultClock(4000);
        counters.setDefaultDataRate(10752);
        counters.setMaxDataRate(129032);
    }

    @Override
    public String getName() {
        return super.getName() + " PICC";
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

        // Cleared first so no ATR or protocol from a previous poll survives.
        session.clear();

        synchronized (card) {
            card.piccPowerOff(timeout);
        }

        // The card is powered off and given 10 ms before polling, so each poll starts from an
        // unpowered card.
        Thread.sleep(10);

        byte[] results;
        synchronized (card) {
            results = card.pollPicc(pollMode, retryCount, retryDelay, timeout);
        }

        // The session keeps its own copy of the ATR, separate from the returned array.
        session.setAtr(results.clone());
        session.parseAtr();

        return results;
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#setProtocol(int, long)
     */
    @Override
    @SneakyThrows
    public int setProtocol(int preferredProtocols, long timeout) {

        if ((counters.getSupportedProtocols() & preferredProtocols) == 0) {
            throw new ReaderSessionException("Preferred protocols does not match with the terminal");
        }

        // The terminal check requires bit 2 in the request. So T=0 is chosen only when the request
        // also allows T=1 but the card lacks it.
        if ((preferredProtocols & 2) != 0 &&
                (session.getSupportedProtocols() & 2) != 0) {

            session.setProtocol(2); /* T=1 */

        } else if ((preferredProtocols & 1) != 0 &&
                (session.getSupportedProtocols() & 1) != 0) {

            session.setProtocol(1); /* T=0 */

        } else {
            throw new ReaderSessionException("Preferred protocols does not match with the card");
        }

        // No device call is made. The protocol is only recorded, so nothing can fail after a
        // match.
        counters.setTimeoutCount(6);

        return session.getProtocol();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmit(byte[], int, long)
     */
    @Override
    public byte[] transmit(byte[] cmd, int rspbufLen, long timeout) {

        synchronized (card) {
            return card.transmitPicc(cmd, rspbufLen, timeout);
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

        return card.getProtocol();
    }
}
