package valrebex;

import com.drarivia.reader.devicecontrol.CardCmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Card reader speaking CCID over a pair of streams (the RFCOMM socket of SppHelper). The card's
 * APDUs go through com.drarivia's CardCmd and the protocol picked from the ATR. Failures throw
 * ReaderException with the message "[op err : reason err : code]".
 */
public class ClassicReaderApi
{
    /** Reader escape commands: reader ID, firmware version, model name (as UsbReader sends them). */
    static final byte[] ESC_ID = {0x5A, (byte) 0xA5, 0x70, 0x31};
    static final byte[] ESC_VERSION = {(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};
    static final byte[] ESC_MODEL = {0x02, 0x00};

    public final CardCmd cmd;
    private final InputStream in;
    private final OutputStream out;
    private boolean open = true;

    public ClassicReaderApi(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        this.cmd = new CardCmd(in, out);
    }

    static ReaderException error(String op, String reason, long code) {
        return new ReaderException("[" + op + " err : " + reason + " err : " + code + "]");
    }

    /** Sends len bytes of apdu to the card; outLen[0] gets the response length, status word included. */
    public int transceive(int len, byte[] apdu, int[] outLen, byte[] resp) throws ReaderException {
        int ret = cmd.TransmitApdu(apdu, len, resp, outLen);
        if (ret != 0)
            throw error("transceive", "card", ret);
        return 0;
    }

    /** 1 when a card is in the slot, 3 when it is empty. */
    public int readCardStatus() throws ReaderException {
        int s = cmd.SlotStatus();
        if (s < 0)
            throw error("readCardStatus", "reader", -s);
        return s == 2 ? 3 : 1;
    }

    /** Powers the card on: 0, or -16 when no card answers. */
    public int powerOn() throws ReaderException {
        int ret = cmd.PowerOn(new byte[33], new int[1]);
        if (ret == CardCmd.ICC_MUTE)
            return -16;
        if (ret != 0)
            throw error("powerOn", "reader", ret);
        return 0;
    }

    /** Powers the card off. */
    public void powerOff() throws ReaderException {
        int ret = cmd.PowerOff();
        if (ret != 0)
            throw error("powerOff", "reader", ret);
    }

    public void closeConnection() {
        open = false;
        try {
            in.close();
        } catch (IOException ignored) {}
        try {
            out.close();
        } catch (IOException ignored) {}
    }

    public void cancelOperation() {
        cmd.Abort();
    }

    /** The reader ID as upper-case hex text (the reply's last two bytes are a status). */
    public int readData(byte[] buf, int[] len) {
        byte[] r = new byte[64];
        int[] n = new int[1];
        int ret = cmd.Escape(ESC_ID, r, n);
        len[0] = 0;
        for (int i = 0; ret == 0 && i < n[0] - 2; i++) {
            buf[len[0]++] = (byte) Character.toUpperCase(Character.forDigit((r[i] >> 4) & 0xf, 16));
            buf[len[0]++] = (byte) Character.toUpperCase(Character.forDigit(r[i] & 0xf, 16));
        }
        return ret;
    }

    /** The firmware version bytes, major first. */
    public int readVersion(byte[] buf, int[] len) {
        return cmd.Escape(ESC_VERSION, buf, len);
    }

    /** The reader's model name ("" when it cannot be read). */
    public String readString(DeviceInfo info) {
        byte[] r = new byte[64];
        int[] n = new int[1];
        if (cmd.Escape(ESC_MODEL, r, n) != 0 || n[0] < 2)
            return "";
        return new String(r, 2, Math.min(r[1] & 0xff, n[0] - 2));
    }

    public boolean isReady() {
        return open;
    }
}
