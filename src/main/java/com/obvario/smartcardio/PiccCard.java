/*
 * Presents the contactless side of a shared AbstractCard as a card of its own, passing link,
 * polling and transfer calls to that card while holding its monitor. Power-on resets the protocol
 * session, powers the contactless card off, waits 10 ms, polls with the stored poll mode, retry
 * count and retry delay, then parses the result as the ATR. setProtocol checks the requested mask
 * against the terminal and card masks, picks T=1 or T=0 and sets card state 6 without sending
 * parameters to the reader.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

final class PiccCard extends AbstractCard {

    private final AbstractCard card;

    /**
     * The constructor sets these to -1, 100 and 10; powerOn passes all three unchanged to
     * pollPicc.
     */
    private byte pollMode;
    private int retryDelay;
    private byte retryCount;

    /**
     * <p>
     * Constructor that accepts an AbstractCard base class instance.
     * </p>
     */
    public PiccCard(AbstractCard card) {

        super(card.getManager(), card.getDevice());
        this.card = card;

        this.pollMode = -1;
        this.retryDelay = 100;
        this.retryCount = 10;

        // With a terminal mask of 2, a request of 1 alone fails the first check in setProtocol.
        apduState.setSupportedProtocols(2); /* T=1 only */
        apduState.setCardState(0);
        apduState.setDefaultClock(4000);
        apduState.setDefaultDataRate(10752);
        apduState.setMaxDataRate(129032);
    }

    @Override
    public String getName() {
        return super.getName() + " PICC";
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

        // Each reader call locks the shared card, so the contact and contactless views never
        // interleave commands on one link; the lock is free during the sleep.
        synchronized (card) {
            card.piccPowerOff(timeout);
        }

        Thread.sleep(10);

        byte[] results;
        synchronized (card) {
            results = card.pollPicc(pollMode, retryCount, retryDelay, timeout);
        }

        // The session keeps a copy, so a caller that changes the returned array does not change
        // the stored ATR.
        protocolSession.setAtr(results.clone());
        protocolSession.parseAtr();

        return results;
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#setProtocol(int, long)
     */
    @Override
    @SneakyThrows
    public int setProtocol(int preferredProtocols, long timeout) {

        if ((apduState.getSupportedProtocols() & preferredProtocols) == 0) {
            throw new ReaderSessionException("Preferred protocols does not match with the terminal");
        }

        // T=1 wins when both sides allow it; for example, a request of 3 with a card mask of 3
        // gives 2.
        if ((preferredProtocols & 2) != 0 &&
                (protocolSession.getSupportedProtocols() & 2) != 0) {

            protocolSession.setProtocol(2); /* T=1 */

        } else if ((preferredProtocols & 1) != 0 &&
                (protocolSession.getSupportedProtocols() & 1) != 0) {

            protocolSession.setProtocol(1); /* T=0 */

        } else {
            throw new ReaderSessionException("Preferred protocols does not match with the card");
        }

        apduState.setCardState(6);

        return protocolSession.getProtocol();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#transmit(byte[], int, long)
     */
    @Override
    public byte[] transmit(byte[] cmd, int length, long timeout) throws AcsCardException, InterruptedException, TimeoutException {

        synchronized (card) {
            return card.transmitPicc(cmd, length, timeout);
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

        // This ends the shared card's connection, not only this view's.
        card.disconnect();
    }

    /**
     * @see com.obvario.smartcardio.AbstractCard#getTerminalType()
     */
    @Override
    public int getTerminalType() {

        return card.getTerminalType();
    }
}
