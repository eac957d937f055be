package valrebex;

public class ByteUtil {
    /** The first len bytes as text, one character per byte. */
    public static String toAscii(byte[] data, int len) {
        return new String(data, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
