package valrebex;

/**
 * Empty marker interface. It declares no methods or constants.
 */
public interface ReaderMarker2 {
}
