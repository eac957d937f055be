package valrebex;

/**
 * A reader transport failure.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
