/*
 * Exposes a card in an AbstractCardTerminal through the javax.smartcardio Card API and passes
 * commands to the reader's transmit, transmitControl, reset and setProtocol. Unless "direct" is
 * asked for, the constructor resets the reader to get the ATR and negotiates a protocol. A
 * volatile state (1 connected, 2 removed, 3 disconnected) gates channel, command and exclusive
 * operations through checkState. checkAlive and handleException move the card to removed. An
 * exclusive owner thread, set by beginExclusive, blocks other threads' commands through
 * checkExclusive until endExclusive or disconnect clears it.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

final class BluetoothCard extends Card {

    private final AbstractCardTerminal reader;

    private final ATR atr;
    private final LogicalChannel basicChannel;

    public final int protocol;

    /* 1 = connected, 2 = removed, 3 = disconnected */
    private volatile int state;
    /**
     * Null when no thread holds exclusive access; it is volatile so checkExclusive can read it
     * without the lock that beginExclusive and endExclusive take.
     */
    private volatile Thread exclusiveOwner;

    private static byte[] openChannelCommand = {
            0x00, 0x70, 0x00, 0x00, 0x01
    };

    /**
     * Card constructor. Valid protocol values are "T=0", "T=1", "direct" and "*".
     */
    public BluetoothCard(AbstractCardTerminal reader, String protocolName)
            throws AcsCardException, InterruptedException, TimeoutException {

        int protocolInt;
        // "*" must match exactly, while the other names ignore case; 3 sets both the 1 (T=0) and 2
        // (T=1) bits, and the reader's setProtocol picks one.
        if (protocolName.equals("*")) {
            protocolInt = 3;

        } else if (protocolName.equalsIgnoreCase("T=0")) {
            protocolInt = 1;

        } else if (protocolName.equalsIgnoreCase("T=1")) {
            protocolInt = 2;

        } else if (protocolName.equalsIgnoreCase("direct")) {
            protocolInt = 0;

        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocolName);
        }

        this.reader = reader;

        // Direct mode does not reset the card, so the ATR is empty and no protocol is negotiated.
        if (protocolInt == 0) {

            atr = new ATR(new byte[0]);
            protocol = protocolInt;

        } else {

            atr = new ATR(reader.reset());

            // Stores what the reader settled on, not the requested mask; for example "*" (3) can
            // end up as 2.
            protocol = reader.setProtocol(protocolInt);
        }

        basicChannel = new LogicalChannel(this, 0);
        // The card counts as connected only after reset and protocol setup have returned without
        // throwing.
        state = 1;
    }

    /**
     * Reads the last two bytes as a big-endian word, so ..., 0x90, 0x00 gives 0x9000; a reply
     * shorter than two bytes gives -1, which matches no status word.
     */
    private static int getStatusWord(byte[] response) {

        if (response.length < 2) {
            return -1;
        }

        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {

        switch (protocol) {
            case 1:
                return "T=0";
            case 2:
                return "T=1";
            case 0:
                return "direct";
            default:
                return "Unknown protocol " + protocol;
        }
    }

    @Override
    public CardChannel getBasicChannel() {

        checkState();
        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {

        checkState();
        checkExclusive();

        byte[] response;
        try {
            response = reader.transmit(openChannelCommand, 5);

            // A good reply is exactly three bytes: the new channel number in response[0], then
            // 9000.
            if (response.length == 3 && getStatusWord(response) == 0x9000) {
                return new LogicalChannel(this, response[0]);

            } else {
                throw new CardException("openLogicalChannel() failed, card response: " + HexUtil.toHexString(response));
            }

        } catch (AcsCardException | InterruptedException | TimeoutException ex) {
            // If the cause is a CardRemovedException, this marks the card removed before the
            // exception is wrapped, so later calls fail in checkState.
            handleException(ex);
            throw new CardException("openLogicalChannel() failed", ex);
        }
    }

    @Override
    public synchronized void beginExclusive() throws CardException {

        checkState();

        // Exclusive access does not nest: a second call throws even when it comes from the thread
        // that already owns it.
        if (exclusiveOwner == null) {
            exclusiveOwner = Thread.currentThread();

        } else {
            throw new CardException("Exclusive access has already been assigned to Thread "
                    + exclusiveOwner.getName());
        }
    }

    @Override
    public synchronized void endExclusive() {

        checkState();

        // Only the owner can release; a call with no owner set also throws IllegalStateException.
        if (exclusiveOwner == Thread.currentThread()) {
            exclusiveOwner = null;

        } else {
            throw new IllegalStateException("Exclusive access not assigned to current Thread");
        }
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {

        checkState();
        checkExclusive();

        if (command == null) {
            throw new NullPointerException();
        }

        try {
            return reader.transmitControl(controlCode, command,
                    command.length);
        } catch (AcsCardException | InterruptedException | TimeoutException ex) {
            handleException(ex);
            throw new CardException("transmitControlCommand() failed", ex);
        }
    }

    @Override
    public void disconnect(boolean reset) throws CardException {

        // A removed or already disconnected card returns quietly here, where checkState would
        // throw.
        if (state != 1) {
            return;
        }

        checkExclusive();

        try {
            if (reset) {
                try {
                    reader.reset();

                } catch (AcsCardException | InterruptedException | TimeoutException ex) {
                    throw new CardException("disconnect() failed", ex);
                }
            }

        } finally {
            // State and ownership are cleared even when the reset fails, so a failed disconnect
            // still leaves the card unusable.
            state = 3;
            exclusiveOwner = null;
        }
    }

    @Override
    public String toString() {

        return "Bluetooth card in " + reader.getName() + ", protocol " + getProtocol() + ", state "
                + StateNames.getName(state);
    }

    public AbstractCardTerminal getReader() {
        return reader;
    }

    public void checkState() {

        switch (state) {
            case 2:
                throw new IllegalStateException("Card has been removed");
            case 3:
                throw new IllegalStateException("Card has been disconnected");
            default:
                break;
        }
    }

    public boolean checkAlive() {

        if (state != 1) {
            return false;
        }

        // Direct-mode cards skip the reader check; any other card whose reader card state is not 6
        // becomes removed for good.
        if (protocol != 0 &&
                reader.apduState.getCardState() != 6) {

            state = 2;
            return false;
        }

        return true;
    }

    public void handleException(Exception e) {

        if (e instanceof CardRemovedException) {
            state = 2;
        }
    }

    public void checkExclusive() throws CardException {

        // Reading the field once makes both checks below use the same value, even if another
        // thread changes it in between.
        Thread owner = exclusiveOwner;

        if (owner == null) {
            return;
        }

        if (owner == Thread.currentThread()) {
            return;
        }

        throw new CardException("Exclusive access established by another Thread");
    }
}
