package javax.smartcardio;

import java.nio.ByteBuffer;

/**
 * Abstract channel to a card; every operation is left to subclasses.
 */
public abstract class CardChannel {

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract ResponseAPDU transmit(CommandAPDU commandAPDU);

    public abstract int transmit(ByteBuffer byteBuffer, ByteBuffer byteBuffer2);

    public abstract void close();
}
