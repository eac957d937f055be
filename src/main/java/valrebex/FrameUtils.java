package valrebex;

import android.util.Log;

/**
 * CCID frame helpers: dwLength is little-endian in the 4 bytes after the message type.
 */
public class FrameUtils {
    public static volatile boolean debug = false;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void writeLength(int length, byte[] frame, int offset) {
        for (int i = 0; i < 4; i++)
            frame[offset + i] = (byte) (length >> (8 * i));
        if (debug)
            Log.d("CCID", "out length " + length);
    }

    public static int readLength(byte[] frame, int offset) {
        int length = 0;
        for (int i = 3; i >= 0; i--)
            length = (length << 8) | (frame[offset + i] & 0xFF);
        if (debug)
            Log.d("CCID", "in length " + length);
        return length;
    }
}
