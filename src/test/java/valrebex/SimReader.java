/*
 * Simulates a CCID reader with one slot holding a T=1 card, reachable over streams through serve()
 * or directly through handle(). serve() reads each PC_to_RDR message on a daemon thread and writes
 * handle()'s single reply, and handle() is synchronized because it is also called from GATT
 * callbacks. Transfer blocks go to t1(), which joins chained I-blocks into an APDU, answers it
 * through apdu() and returns the response in blocks of at most IFSD bytes through next(). Public
 * fields let a test pull the card, force one R-block or override one answer.
 */
package valrebex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Simulated CCID reader (slot 0) with a simulated T=1 national ID card: one reply per PC_to_RDR message. */
public class SimReader {
    // TA1 16, TD1 91 (T=1), TA2 81, TD2 31, TA3 (IFSC) 08, TB3 45, historical "NID1"
    public static final byte[] ATR = hex("3B94169181310845" + "4E494431" + "00");
    public static final String CID = "1234567890123";
    public final byte[] file = new byte[6000];
    public boolean cardIn = true, nakNext;
    public byte[] params;
    /** R-APDUs the card gives once in place of its own, by INS (e.g. 0xB0 READ BINARY). */
    public final Map<Byte, byte[]> answers = new ConcurrentHashMap<>();
    /**
     * ifsd caps the INF the card sends, ifsc the INF it accepts; hostNs is the N(S) expected on
     * the host's next new I-block, cardNs the N(S) the card uses next.
     */
    int ifsd = 32, ifsc = 8, cardNs, hostNs;
    ByteArrayOutputStream apdu = new ByteArrayOutputStream();
    /**
     * out is the whole response APDU with outPos marking how much is sent; pending holds READ
     * BINARY data for GET RESPONSE; lastBlock is what a repeat or an R-block gets again.
     */
    byte[] out = new byte[0], pending = new byte[0], lastBlock;
    int outPos;

    public SimReader() {
        // Fills the file with a repeating A to Z pattern, then places fields: 4 characters at 0,
        // CID at 4 (so reading 13 bytes at offset 4 gives CID) and a 100-character padded field at
        // 17.
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('A' + i % 26);
        put(0, "0003"); put(4, CID); put(17, String.format("%-100s", "Somchai Jaidee"));
    }

    void put(int off, String s) { System.arraycopy(s.getBytes(), 0, file, off, s.length()); }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Serves PC_to_RDR messages from the app until the link closes. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromApp);
                while (true) {
                    byte[] h = new byte[10];
                    in.readFully(h);
                    // Only bytes 1 and 2 of the length are read, so a message is at most 10 +
                    // 65535 bytes.
                    byte[] m = Arrays.copyOf(h, 10 + (h[1] & 0xff) + ((h[2] & 0xff) << 8));
                    in.readFully(m, 10, m.length - 10);
                    toApp.write(handle(m));
                    toApp.flush();
                }
            } catch (IOException e) { /* link closed */ }
        });
        t.setDaemon(true);
        t.start();
    }

    public synchronized byte[] handle(byte[] m) {
        byte[] d = Arrays.copyOfRange(m, 10, m.length);
        switch (m[0]) {
            case 0x62:
                // No card gives status 0x42 with error 0xFE; a new power-on resets both sequence
                // numbers and IFSD.
                if (!cardIn) return reply(0x80, m, 0x42, 0xFE, new byte[0]);
                cardNs = hostNs = 0; ifsd = 32;
                return reply(0x80, m, 0, 0, ATR);
            case 0x61:
                // the card supports F/D 0x11 and its TA1 only
                if (d[0] != 0x11 && d[0] != ATR[2]) return reply(0x82, m, 0x40, 10, new byte[0]);
                params = d;
                return reply(0x82, m, 0, 0, d);
            case 0x65: return reply(0x81, m, cardIn ? 0 : 2, 0, new byte[0]);
            case 0x6B: return reply(0x83, m, 0, 0, escape(d));
            case 0x6F:
                byte[] r = cardIn ? t1(d) : null; // a card pulled mid-session goes mute
                return r == null ? reply(0x80, m, 0x40, 0xFE, new byte[0]) : reply(0x80, m, 0, 0, r);
            default: return reply(0x81, m, 0, 0, new byte[0]);
        }
    }

    static byte[] reply(int type, byte[] m, int status, int error, byte[] d) {
        byte[] r = new byte[10 + d.length];
        // Length goes in bytes 1 and 2 with bytes 3 and 4 left zero, and the sequence number is
        // echoed from m[6].
        r[0] = (byte) type; r[1] = (byte) d.length; r[2] = (byte) (d.length >> 8);
        r[6] = m[6]; r[7] = (byte) status; r[8] = (byte) error;
        System.arraycopy(d, 0, r, 10, d.length);
        return r;
    }

    byte[] escape(byte[] d) {
        if (d[0] == 0x5A) return hex("0011223344556677" + "9000");
        if (d[0] == (byte) 0xE0) return new byte[] {(byte) 0x91, 10};
        return new byte[] {0, 4, 'S', 'I', 'M', '1'};
    }

    static byte[] block(int pcb, byte[] inf) {
        byte[] b = new byte[4 + inf.length];
        b[1] = (byte) pcb; b[2] = (byte) inf.length;
        System.arraycopy(inf, 0, b, 3, inf.length);
        for (int i = 0; i < b.length - 1; i++) b[b.length - 1] ^= b[i];
        return b;
    }

    /** The card's answer to one T=1 block; null when the card goes mute (a block over its IFSC). */
    byte[] t1(byte[] b) {
        int pcb = b[1] & 0xff, len = b[2] & 0xff;
        if ((pcb & 0x80) == 0) {
            if (len > ifsc) return null;
            // nakNext answers one I-block with an R-block naming the expected N(S), e.g. 0x81
            // while hostNs is 0, so the host must send that block again.
            if (nakNext) { nakNext = false; return block(0x80 | hostNs << 4 | 1, new byte[0]); }
            if (((pcb >> 6) & 1) != hostNs) return lastBlock; // a repeated block: answer again
            hostNs ^= 1;
            apdu.write(b, 3, len);
            // With the M bit set the APDU continues: the R-block carries the new hostNs, e.g. 0x90
            // after the first 8 bytes of a 13-byte SELECT.
            if ((pcb & 0x20) != 0) return block(0x80 | hostNs << 4, new byte[0]);
            out = apdu(apdu.toByteArray());
            apdu.reset();
            outPos = 0;
            return next();
        }
        // An R-block whose N(R) equals cardNs asks for the next chained response block; any other
        // N(R) gets the last block again.
        if ((pcb & 0xC0) == 0x80) return ((pcb >> 4) & 1) == cardNs ? next() : lastBlock;
        // For an S-block, an IFS request (low bits 1) sets IFSD, and every S-block is answered
        // with its response bit 0x20 set and the same INF.
        if ((pcb & 0x3F) == 1) ifsd = b[3] & 0xff;
        return block(pcb | 0x20, Arrays.copyOfRange(b, 3, 3 + len));
    }

    byte[] next() {
        // At most IFSD bytes per block, with M set while more remain; e.g. 40 bytes with IFSD 32
        // go as 32 then 8.
        int n = Math.min(ifsd, out.length - outPos);
        boolean more = outPos + n < out.length;
        lastBlock = block(cardNs << 6 | (more ? 0x20 : 0), Arrays.copyOfRange(out, outPos, outPos + n));
        outPos += n;
        cardNs ^= 1;
        return lastBlock;
    }

    byte[] apdu(byte[] c) {
        // remove() makes each override apply once.
        byte[] set = answers.remove(c[1]);
        if (set != null) return set;
        if (c[1] == (byte) 0xA4) return hex("9000");
        if (c[1] == (byte) 0xB0) {
            // Offset is P1-P2 and the length is c[6], as in 80B0000402000D: offset 0004, length
            // 0x0D, returned as 61 0D.
            int off = (c[2] & 0xff) << 8 | c[3] & 0xff, n = c[6] & 0xff;
            pending = Arrays.copyOfRange(file, off, off + n);
            return new byte[] {0x61, (byte) n};
        }
        if (c[1] == (byte) 0xC0) {
            // copyOf adds two zero bytes and the first becomes 90, giving status 90 00.
            byte[] r = Arrays.copyOf(pending, pending.length + 2);
            r[r.length - 2] = (byte) 0x90;
            return r;
        }
        return hex("6D00");
    }
}
