/*
 * Sends command APDUs on one logical channel of a BluetoothCard through the card's reader,
 * rewriting CLA for the channel and following up certain status words. Both public transmit
 * overloads turn the command into a byte array and go through the private transmit. That method
 * checks that the channel is open and the card held exclusively, then loops over exchange calls.
 * exchange hands reader failures to the card's handleException before rethrowing them as
 * CardException.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A channel of a BluetoothCard; channel 0 is the basic channel. The channel number goes into the
 * CLA byte, and GET RESPONSE (61xx) and a wrong Le (6Cxx) are handled as TransmitOptions say.
 */
final class LogicalChannel extends CardChannel {

    private final BluetoothCard card;
    private final int channel;
    /**
     * volatile, so a close on one thread is seen by checkOpen on another.
     */
    private volatile boolean closed;

    public LogicalChannel(BluetoothCard card, int channel) {
        this.card = card;
        this.channel = channel;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        checkOpen();
        return channel;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        return new ResponseAPDU(transmit(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        byte[] apdu = new byte[command.remaining()];
        command.get(apdu);
        byte[] rapdu = transmit(apdu);
        // The reply holds the data and the final status word; ByteBuffer.put throws if response
        // lacks room for it.
        response.put(rapdu);
        return rapdu.length;
    }

    @Override
    public void close() throws CardException {
        if (channel == 0) {
            throw new IllegalStateException("Cannot close basic channel");
        }
        checkOpen();
        card.checkExclusive();
        try {
            // MANAGE CHANNEL (INS 70, P1 80) closing the channel named in P2; closed is set in the
            // finally block even when this exchange fails.
            exchange(new byte[]{setChannel((byte) 0x00), 0x70, (byte) 0x80, (byte) channel});
        } finally {
            closed = true;
        }
    }

    private void checkOpen() {
        card.checkState();
        if (closed) {
            throw new IllegalStateException("Logical channel has been closed");
        }
    }

    private byte setChannel(byte cla) {
        // Channels 0 to 3 go in bits 1 and 0 of CLA, clearing bit 6; for example, channel 2 with
        // CLA 0x00 gives 0x02.
        if (channel < 4) {
            return (byte) ((cla & 0xBC) | channel);
        }
        // From channel 4 on, bit 6 is set and channel minus 4 goes in the low four bits; for
        // example, channel 5 with CLA 0x80 gives 0xC1.
        return (byte) ((cla & 0xB0) | 0x40 | (channel - 4));
    }

    private byte[] exchange(byte[] apdu) throws CardException {
        try {
            return card.getReader().transmit(apdu, apdu.length);
        } catch (AcsCardException | InterruptedException | TimeoutException e) {
            card.handleException(e);
            throw new CardException("transmit() failed", e);
        }
    }

    private byte[] transmit(byte[] apdu) throws CardException {
        checkOpen();
        card.checkExclusive();
        // The copy keeps the caller's array unchanged when CLA and Le are rewritten.
        apdu = apdu.clone();
        apdu[0] = setChannel(apdu[0]);
        boolean t0 = card.protocol == 1;
        // A case 4 command has length 5 + Lc + 1; for example, 00 A4 04 00 02 3F 00 00 has length
        // 8 = 6 + 2 and loses its last byte.
        if (!t0 && TransmitOptions.isT1StripLe() && apdu.length > 5 && apdu[4] != 0
                && apdu.length == 6 + (apdu[4] & 0xFF)) {
            apdu = Arrays.copyOf(apdu, apdu.length - 1); /* Case 4: drop Le */
        }
        boolean getResponse = t0 ? TransmitOptions.isT0GetResponse() : TransmitOptions.isT1GetResponse();
        byte[] data = new byte[0];
        byte[] response = exchange(apdu);
        // A response shorter than two bytes has no status word and is returned as it is.
        while (response.length >= 2) {
            int sw1 = response[response.length - 2] & 0xFF;
            int sw2 = response[response.length - 1] & 0xFF;
            // The 6Cxx resend applies only to a five-byte T=0 command, whose fifth byte is Le.
            if (t0 && getResponse && sw1 == 0x6C && apdu.length == 5) {
                /* Wrong Le: send the command again with Le = SW2 */
                apdu = apdu.clone();
                apdu[4] = (byte) sw2;
                response = exchange(apdu);
            } else if (getResponse && sw1 == 0x61) {
                // The data of each 61xx response is kept without its status word, and GET RESPONSE
                // on this channel asks for SW2 bytes.
                data = concat(data, response, response.length - 2);
                apdu = new byte[]{setChannel((byte) 0x00), (byte) 0xC0, 0x00, 0x00, (byte) sw2};
                response = exchange(apdu);
            } else {
                break;
            }
        }
        // The last response is appended whole, so the result ends with its status word.
        return concat(data, response, response.length);
    }

    private static byte[] concat(byte[] a, byte[] b, int length) {
        byte[] result = Arrays.copyOf(a, a.length + length);
        System.arraycopy(b, 0, result, a.length, length);
        return result;
    }
}
