package javax.smartcardio;

/**
 * Abstract reader; only connect declares CardException.
 */
public abstract class CardTerminal {

    public abstract Card connect(String str) throws CardException;

    public abstract String getName();

    public abstract boolean isCardPresent();

    public abstract boolean waitForCardAbsent(long j);

    public abstract boolean waitForCardPresent(long j);
}
