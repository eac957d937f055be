/*
 * Holds one byte array reference, null until setData stores it without copying.
 */
package com.obvario.smartcardio;

final class ByteArrayHolder {

    private byte[] data;

    public ByteArrayHolder() {

    }

    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }
}
