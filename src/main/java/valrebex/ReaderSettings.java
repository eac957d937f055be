/*
 * Holds one process-wide timeout value that any caller can overwrite through the static setter.
 */
package valrebex;

public class ReaderSettings {
    public static int timeout = 0x20;

    public static void setTimeout(int timeoutMillis) {
        timeout = timeoutMillis;
    }
}
