/*
 * Splits a raw reply buffer of length n into its data bytes and its last two bytes, the status
 * bytes, which getStatusWord joins into one 16-bit status word.
 */
package valrebex;

public class ApduReply
{
    public int statusByte1;
    public int statusByte2;
    public byte[] data;
    
    public ApduReply(final byte[] array, final int n) {
        this.statusByte1 = 0;
        this.statusByte2 = 0;
        this.data = new byte[0];
        // With fewer than two bytes, both status bytes stay 0 and data stays empty, so
        // getStatusWord returns 0.
        if (n < 2) {
            return;
        }
        if (n > 2) {
            this.data = new byte[n - 2];
            System.arraycopy(array, 0, this.data, 0, n - 2);
        }
        this.statusByte1 = (array[n - 2] & 0xFF);
        this.statusByte2 = (array[n - 1] & 0xFF);
    }
    
    public int getStatusWord() {
        return (this.statusByte1 << 8) + this.statusByte2;
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    public int getStatusWordCopy() {
        return this.getStatusWord();
    }
}
