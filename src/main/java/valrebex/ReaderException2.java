package valrebex;

/**
 * A reader transport failure.
 */
public class ReaderException2 extends Exception {
    public ReaderException2(String message) {
        super(message);
    }
}
