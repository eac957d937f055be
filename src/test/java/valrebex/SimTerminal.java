/*
 * Simulates a GATT card terminal whose frames are 05, a 2-byte big-endian length, the payload, an
 * xor byte and 0A, sent back as 20-byte notifications. message() unwraps one frame, answers it
 * from the shared SimReader card (power-on returns its ATR, transfers go straight to apdu()) and
 * wraps the reply the same way. Two escape exchanges using KEY set session, after which payloads
 * and replies are AES-CBC encrypted.
 */
package valrebex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simulated Bluetooth card terminal (the reader side of obvario's BluetoothCardTerminal) holding
 * SimReader's card: frames 05 len payload xor 0A, mutual authentication with the terminal's master
 * key (KEY, which the test sets with setMasterKey), then AES-CBC messages.
 */
public class SimTerminal extends SimGatt {
    final SimReader card;
    public static final byte[] KEY = SimReader.hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
    final byte[] readerRandom = SimReader.hex("00112233445566778899AABBCCDDEEFF");
    /**
     * Null until the second escape; from then on each payload is decrypted and each reply
     * encrypted with it.
     */
    byte[] session;

    public SimTerminal(SimReader card) {
        super(uuid16(0xFFF0), uuid16(0xFFF1), uuid16(0xFFF2));
        this.card = card;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            // Zero-pads to whole 16-byte blocks, e.g. 17 bytes become 32, and the result keeps
            // that padded length.
            return c.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return x;
    }

    public void attach(BluetoothDevice device) {
        BluetoothGattService info = new BluetoothGattService(uuid16(0x180A), 0), battery = new BluetoothGattService(uuid16(0x180F), 0);
        String[] values = {"SIM-T", "T0011223344556677", "1.00"};
        for (int i = 0; i < 3; i++) characteristic(info, uuid16(0x2A24 + i), BluetoothGattCharacteristic.PROPERTY_READ).setValue(values[i]);
        characteristic(battery, uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_NOTIFY).setValue(new byte[] {100});
        attach(device, info, battery);
    }

    @Override
    List<byte[]> message(byte[] f) {
        int len = (f[1] & 0xff) << 8 | f[2] & 0xff;
        // Incomplete until the 3-byte head, the payload and the 2-byte tail have all arrived.
        if (f.length < len + 5) return null;
        byte[] m = Arrays.copyOfRange(f, 3, 3 + len);
        if (session != null) m = aes(Cipher.DECRYPT_MODE, session, m);
        // Inner layout: m[0] type, m[1..2] big-endian data length, m[4] sequence number, data from
        // offset 7; taking the stated length drops decryption padding.
        byte[] d = Arrays.copyOfRange(m, 7, 7 + ((m[1] & 0xff) << 8 | m[2] & 0xff)), r;
        int type = 0x81, param = 0;
        // Read before the escape below can set session, so the reply to that escape is still sent
        // unencrypted.
        byte[] key = session;
        if (m[0] == 0x6B && d[3] == 0x45) {
            type = 0x83;
            r = concat(SimReader.hex("E100004500"), aes(Cipher.ENCRYPT_MODE, KEY, readerRandom));
        } else if (m[0] == 0x6B) {
            // Encrypts the 32 data bytes from offset 5; the reply encrypts the first 16 of that
            // result, and the session key joins 8 bytes of readerRandom with 8 of it.
            byte[] challenge = aes(Cipher.ENCRYPT_MODE, KEY, Arrays.copyOfRange(d, 5, 37));
            type = 0x83;
            r = concat(SimReader.hex("E100004600"), aes(Cipher.ENCRYPT_MODE, KEY, Arrays.copyOf(challenge, 16)));
            session = concat(Arrays.copyOf(readerRandom, 8), Arrays.copyOf(challenge, 8));
        } else if (m[0] == 0x62) {
            type = 0x80;
            r = card.cardIn ? SimReader.ATR : new byte[0];
        } else if (m[0] == 0x6F) {
            type = 0x80;
            r = card.apdu(d);
        } else {
            param = m[0] == 0x65 && !card.cardIn ? 2 : 0;
            r = new byte[0];
        }
        byte[] reply = concat(new byte[] {(byte) type, (byte) (r.length >> 8), (byte) r.length, 0, m[4], (byte) param, 0}, r);
        // Byte 6 is the xor of every other reply byte, taken before encryption.
        reply[6] = (byte) (xor(reply, 0, 6) ^ xor(reply, 7, reply.length));
        if (key != null) reply = aes(Cipher.ENCRYPT_MODE, key, reply);
        byte[] frame = concat(new byte[] {5, (byte) (reply.length >> 8), (byte) reply.length}, concat(reply, new byte[2]));
        // The check byte covers the length bytes and payload, not the leading 05.
        frame[frame.length - 2] = xor(frame, 1, frame.length - 2);
        frame[frame.length - 1] = 10;
        List<byte[]> parts = new ArrayList<>();
        // E.g. a 45-byte frame goes as parts of 20, 20 and 5 bytes.
        for (int i = 0; i < frame.length; i += 20) parts.add(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
        return parts;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
