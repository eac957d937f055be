/*
 * Formats bytes as uppercase two-digit hex pairs separated by single spaces; for example, {0x0A,
 * (byte) 0xFF} gives "0A FF".
 */
package com.obvario.smartcardio;

final class HexUtil {
    private static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] data) {
        // length*3 reserves two digits plus a separator per byte. A null array throws
        // NullPointerException, and an empty one gives "".
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns byte -1 into 255, so both nibble indexes stay within 0 to
            // 15.
            int n = data[i] & 0xff;
            if (i != 0) {
                sb.append(" ");
            }

            sb.append(HEX_DIGITS[n >>> 4]);
            sb.append(HEX_DIGITS[n & 0x0F]);
        }

        return sb.toString();
    }
}
