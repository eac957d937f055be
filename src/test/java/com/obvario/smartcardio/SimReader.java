/*
 * Simulates a BLE smart-card reader of terminal type 0..3 for the BluetoothTerminalManager tests.
 * The constructor adds a scan result that advertises the type's service UUID and hooks the
 * device's GATT connection. On connect, the reader builds the type's services and puts itself
 * between the GATT shadow and the host's callback, forwarding callbacks and answering writes to
 * the write characteristic. Written bytes are buffered until a whole frame has arrived. The frame
 * is then decoded as a packet (types 0 and 2) or a CCID-style frame (types 1 and 3), and mutual
 * authentication with the master key switches later traffic to an AES session key. Replies go back
 * as 20-byte notifications, and apdus, commands and parameters record what was seen so tests can
 * assert on it.
 */
package com.obvario.smartcardio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.smartcardio.CardTerminal;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Test stand-in: a Bluetooth LE card reader of one terminal type (0..3), played through Robolectric's GATT shadows. */
final class SimReader extends BluetoothGattCallback {
    static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01}; /* T=0 and T=1 */
    /**
     * Four bytes, matching the 61 04 that SELECT answers with.
     */
    static final byte[] FCI = {0x6F, 0x02, (byte) 0x84, 0x00};
    /**
     * BASE completes 16-bit UUIDs to the Bluetooth base UUID; ACS completes the other UUIDs of
     * types 0 and 2.
     */
    private static final String BASE = "-0000-1000-8000-00805F9B34FB", ACS = "-6E87-DF33-ADB8-51DFD29BE725";

    final int type;
    final BluetoothDevice device;
    final byte[] key;
    /**
     * Card presence per slot; only type 2 packets address slot 1, and the other types read slot 0.
     */
    final boolean[] present = {true, true};
    final List<byte[]> apdus = new ArrayList<>(); /* C-APDUs the card saw */
    final List<Integer> commands = new ArrayList<>(); /* command types the reader saw */
    /**
     * Copied into the battery characteristic at each connection; battery(int) changes it later.
     */
    int battery = 0xFE;
    byte[] atr = ATR;
    byte[] parameters; /* data of the last Set Parameters */
    BluetoothGatt gatt;
    /**
     * The manager's own GATT callback, captured at connect; each event this class does not handle
     * itself is passed on to it.
     */
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic write, notify, status, batteryLevel;
    /**
     * in collects written chunks until a frame is complete; chain collects the parts of a chained
     * APDU until the last part.
     */
    private final ByteArrayOutputStream in = new ByteArrayOutputStream(), chain = new ByteArrayOutputStream();
    /**
     * rndB is the pending challenge; sessionKey stays null until authentication succeeds, and
     * while it is null frames travel unencrypted.
     */
    private byte[] rndB, sessionKey;

    /** A test's own master key; the product's key is not in the tree. */
    static final byte[] KEY = "test-master-key!".getBytes();

    /** The enabled adapter, with the Bluetooth permissions granted. */
    static BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The terminals a scan for the type reports for this reader. */
    List<CardTerminal> scan(BluetoothTerminalManager manager) {
        List<CardTerminal> found = new ArrayList<>();
        // Results arrive through the listener before stopScan returns, and the name prefix drops
        // other simulated readers still in the scan results.
        manager.startScan(type, t -> {
            if (t.getName().startsWith(device.getName())) {
                found.add(t);
            }
        });
        manager.stopScan();
        return found;
    }

    /** Runs the action on another thread after 500 ms, while the test thread waits. */
    static void later(Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    SimReader(BluetoothAdapter adapter, int type, int n, byte[] key) {
        this.type = type;
        this.key = key;
        // The address and name come from n, so several readers of one type can coexist; n has to
        // be a single digit for the address to parse.
        device = adapter.getRemoteDevice("00:11:22:33:44:0" + n);
        shadowOf(device).setName("Reader" + n);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // Types 0 and 2 advertise the ACS reader service, type 1 the 16-bit FFF0 service and type
        // 3 its own 128-bit UUID.
        String s = type == 0 || type == 2 ? "AE448001" + ACS : type == 1 ? "0000FFF0" + BASE
                : "3C4AFFF0-4783-3DE5-A983-D348718EF133";
        UUID u = UUID.fromString(s);
        // An advertising record of one AD structure: length 17, AD type 7 (complete list of
        // 128-bit service UUIDs), then the UUID in little-endian order, least significant half
        // first.
        byte[] adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0));
    }

    /**
     * Runs on every GATT connection, including reconnects.
     */
    private void connected(BluetoothGatt g) {
        gatt = g;
        // Clearing the session key and input buffer makes each connection start unauthenticated
        // with no partial frame.
        sessionKey = null;
        in.reset();
        ShadowBluetoothGatt sg = shadowOf(g);
        host = sg.getGattCallback();
        // From here on, every GATT event reaches this object first.
        sg.setGattCallback(this);
        List<BluetoothGattService> services = new ArrayList<>();
        String pipe = type == 3 ? "-4783-3DE5-A983-D348718EF133" : BASE;
        // Type 0 has vendor model, firmware and battery characteristics. Types 1 and 3 use the
        // standard Device Information (180A) and Battery (180F) services, and type 2 has neither,
        // so batteryLevel is not set for it.
        if (type == 0) {
            BluetoothGattService main = service(services, "AE44180A" + ACS);
            chr(main, "AE442A24" + ACS, "ACR3901U-S1".getBytes());
            chr(main, "AE442A26" + ACS, "1.20".getBytes());
            batteryLevel = chr(service(services, "AE44180F" + ACS), "AE442A19" + ACS, new byte[]{(byte) battery});
        } else if (type != 2) {
            BluetoothGattService info = service(services, "0000180A" + BASE);
            chr(info, "00002A23" + BASE, new byte[]{1, 2});
            chr(info, "00002A24" + BASE, "BT-TERMINAL".getBytes());
            chr(info, "00002A26" + BASE, "2.00".getBytes());
            batteryLevel = chr(service(services, "0000180F" + BASE), "00002A19" + BASE, new byte[]{(byte) battery});
        }
        BluetoothGattService reader = service(services, type == 1 ? "0000FFF0" + BASE : type == 3 ? "3C4AFFF0" + pipe
                : "AE448001" + ACS);
        write = chr(reader, type == 1 || type == 3 ? (type == 1 ? "0000" : "3C4A") + "FFF1" + pipe : "AE448003" + ACS, null);
        notify = chr(reader, type == 1 || type == 3 ? (type == 1 ? "0000" : "3C4A") + "FFF2" + pipe : "AE448002" + ACS, null);
        // Only types 0 and 2 have a separate status characteristic; the others report card events
        // on notify.
        status = type == 0 || type == 2 ? chr(reader, "AE448004" + ACS, null) : null;
        for (BluetoothGattService service : services) {
            sg.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Notification is allowed on every characteristic, so the host can subscribe to
                // any of them.
                sg.allowCharacteristicNotification(c);
            }
        }
        // Reports the link as connected to the host only after the services are in place, so
        // discovery finds them.
        sg.notifyConnection(device.getAddress());
    }

    private static BluetoothGattService service(List<BluetoothGattService> services, String uuid) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private static BluetoothGattCharacteristic chr(BluetoothGattService s, String uuid, byte[] value) {
        // Each characteristic is readable, writable and notifiable, and gets a 2902 client
        // configuration descriptor so notifications can be enabled.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE), BluetoothGattDescriptor.PERMISSION_WRITE));
        if (value != null) {
            c.setValue(value);
        }
        s.addCharacteristic(c);
        return c;
    }

    /** Inserts (true) or removes the card of a slot and notifies the host. */
    void card(int slot, boolean inserted) {
        present[slot] = inserted;
        // 3 means inserted and 2 removed. Type 0 sends 50 flag on status, type 2 adds the slot
        // byte, and types 1 and 3 send a 0x50 message on notify.
        byte flag = (byte) (inserted ? 3 : 2);
        if (type == 0) {
            send(status, new byte[]{0x50, flag});
        } else if (type == 2) {
            send(status, new byte[]{0x50, (byte) slot, flag});
        } else {
            send(notify, frame(message(0x50, 0, flag, new byte[0])));
        }
    }

    void battery(int level) {
        battery = level;
        // The level is both kept and notified, so a later read and the notification agree.
        send(batteryLevel, new byte[]{(byte) level});
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { host.onConnectionStateChange(g, s, n); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int s) { host.onServicesDiscovered(g, s); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { host.onCharacteristicRead(g, c, s); }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { host.onDescriptorWrite(g, d, s); }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
        // The host's callback runs first, and only writes to the write characteristic go on to the
        // reader logic.
        host.onCharacteristicWrite(g, c, s);
        if (c != write) {
            return;
        }
        in.write(c.getValue(), 0, c.getValue().length);
        byte[] p = in.toByteArray();
        boolean ccid = type == 1 || type == 3;
        // Until 3 bytes are in, the length is unknown and the frame counts as incomplete. CCID
        // frames carry a big-endian length of the payload plus 3 header and 2 trailer bytes.
        // Packets carry a little-endian length that already includes the checksum, plus 3 header
        // bytes; for example, length bytes 05 00 give a total of 8.
        int total = p.length < 3 ? Integer.MAX_VALUE : ccid ? ((p[1] & 0xFF) << 8 | p[2] & 0xFF) + 5 : (p[1] & 0xFF | (p[2] & 0xFF) << 8) + 3;
        if (p.length >= total) {
            in.reset();
            if (ccid) {
                // Drops the 3-byte header and the checksum and 0A trailer, leaving the payload.
                ccid(Arrays.copyOfRange(p, 3, total - 2));
            } else {
                send(notify, packet(p));
            }
        }
    }

    private void send(BluetoothGattCharacteristic c, byte[] data) {
        // Splits data into chunks of at most 20 bytes, each delivered as its own change event, so
        // the host must join them; for example, 45 bytes go out as 20, 20 and 5.
        for (int i = 0; i < data.length; i += 20) {
            c.setValue(Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
            host.onCharacteristicChanged(gatt, c);
        }
    }

    /* Types 0 and 2: type | lenLo | lenHi | data | xor; type 2 puts the slot before the data of card commands. */
    private byte[] packet(byte[] p) {
        int t = p[0] & 0xFF;
        // Data lies between the 3-byte header and the trailing checksum byte.
        byte[] d = Arrays.copyOfRange(p, 3, p.length - 1);
        // 0x72 wraps an encrypted packet. It is decrypted with the session key, cut to the inner
        // packet's own length to drop block padding, handled recursively and answered as 0x22 with
        // the reply zero-padded to whole 16-byte blocks; a 7-byte reply, for example, becomes one
        // 16-byte block.
        if (t == 0x72) {
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, d);
            byte[] reply = packet(Arrays.copyOf(inner, (inner[1] & 0xFF | (inner[2] & 0xFF) << 8) + 3));
            return build(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(reply, (reply.length + 15) / 16 * 16)));
        }
        // Only plain or unwrapped command types are recorded, never 0x72.
        commands.add(t);
        // On type 2 every command except escape (0x6B) starts with a slot byte, which is removed
        // before the data is handled.
        int slot = type == 2 && t != 0x6B ? d[0] : 0;
        if (type == 2 && t != 0x6B) {
            d = Arrays.copyOfRange(d, 1, d.length);
        }
        switch (t) {
            case 0x70:
                // A fresh 16-byte challenge is returned encrypted under the master key.
                rndB = random();
                return build(0x20, aes(Cipher.ENCRYPT_MODE, key, rndB));
            case 0x71:
                // The host's 32 bytes are run through the master-key cipher, and the second block
                // must equal the challenge. With another key this fails, and the reply is error
                // frame A1 with code 8.
                byte[] ab = aes(Cipher.ENCRYPT_MODE, key, d);
                if (!Arrays.equals(Arrays.copyOfRange(ab, 16, 32), rndB)) {
                    return build(0xA1, new byte[]{8});
                }
                // The first block is returned encrypted. The session key is the first 8 bytes of
                // rndB followed by the first 8 bytes of that block.
                byte[] reply = build(0x21, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(ab, 16)));
                sessionKey = new byte[16];
                System.arraycopy(rndB, 0, sessionKey, 0, 8);
                System.arraycopy(ab, 0, sessionKey, 8, 8);
                return reply;
            case 0x65:
                // Slot status byte: 2 when a card is present, 1 when none is.
                return build(0x14, new byte[]{(byte) (present[slot] ? 2 : 1)});
            case 0x63:
                return build(0x13, new byte[0]);
            case 0x62:
                return build(0x12, atr);
            case 0x61:
                parameters = d;
                return build(0x16, new byte[0]);
            case 0x67: /* chained frame: type 0 single, 1 first, 3 middle, 2 last */
                // d[0] is the chaining flag and the rest is appended. A single frame (flag 0) also
                // passes through chain, which is reset after the card answers.
                chain.write(d, 1, d.length - 1);
                if (d[0] == 1 || d[0] == 3) {
                    // Reply data 0x10 asks the host for the next part.
                    return build(0x17, new byte[]{0x10});
                }
                byte[] rapdu = cardReply(chain.toByteArray());
                chain.reset();
                // The leading 0 marks this as the complete response.
                return build(0x17, concat(new byte[]{0}, rapdu));
            case 0x6F:
                return build(0x11, cardReply(d));
            default: /* 0x6B escape: echo */
                return build(0x15, d);
        }
    }

    private static byte[] build(int type, byte[] data) {
        byte[] p = new byte[data.length + 4];
        p[0] = (byte) type;
        // The little-endian length counts the data plus the checksum byte. For 2 data bytes the
        // packet is 6 bytes long with length 3.
        p[1] = (byte) (data.length + 1);
        p[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, p, 3, data.length);
        // The checksum is the XOR of every preceding byte, header included.
        p[p.length - 1] = xor(p, 0, p.length - 1);
        return p;
    }

    /* Types 1 and 3: frame 05 | lenHi | lenLo | payload | xor | 0A; payload = message, encrypted after authentication. */
    private void ccid(byte[] payload) {
        // After authentication, every incoming payload is AES-encrypted in whole blocks; the
        // message's own length field then trims the padding.
        byte[] m = sessionKey != null ? aes(Cipher.DECRYPT_MODE, sessionKey, payload) : payload;
        // Message header: type, big-endian data length, one unused byte, sequence, param and
        // checksum; data starts at byte 7.
        int t = m[0] & 0xFF, seq = m[4], param = m[5];
        byte[] d = Arrays.copyOfRange(m, 7, 7 + ((m[1] & 0xFF) << 8 | m[2] & 0xFF));
        commands.add(t);
        byte[] reply;
        // An escape whose data has E0 first and 45 at index 3 is the challenge step; it gets rndB
        // encrypted under the master key.
        if (t == 0x6B && d.length >= 5 && (d[0] & 0xFF) == 0xE0 && d[3] == 0x45) {
            rndB = random();
            reply = message(0x83, seq, 0, concat(new byte[]{(byte) 0xE1, 0, 0, 0x45, 0}, aes(Cipher.ENCRYPT_MODE, key, rndB)));
        } else if (t == 0x6B && d.length >= 5 && (d[0] & 0xFF) == 0xE0 && d[3] == 0x46) {
            // The 32 bytes after the 5-byte escape header are checked as in the packet format. On
            // a mismatch the answer is a 0x51 message with param 8, and no session key is set.
            byte[] ab = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(d, 5, 37));
            if (!Arrays.equals(Arrays.copyOfRange(ab, 16, 32), rndB)) {
                send(notify, frame(message(0x51, seq, 8, new byte[0])));
                return;
            }
            // This reply goes out before sessionKey is set, so it travels unencrypted; only later
            // frames are encrypted.
            send(notify, frame(message(0x83, seq, 0, concat(new byte[]{(byte) 0xE1, 0, 0, 0x46, 0},
                    aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(ab, 16))))));
            sessionKey = concat(Arrays.copyOf(rndB, 8), Arrays.copyOf(ab, 8));
            return;
        } else if (t == 0x6B) {
            // Any other escape is echoed.
            reply = message(0x83, seq, 0, d);
        } else if (t == 0x65 || t == 0x63) {
            // Param 0 means a card is present and 2 means none.
            reply = message(0x81, seq, present[0] ? 0 : 2, new byte[0]);
        } else if (t == 0x62) {
            reply = message(0x80, seq, 0, atr);
        } else { /* 0x6F XfrBlock: param 0 single, 1 first, 3 middle, 2 last */
            chain.write(d, 0, d.length);
            // Param 1 or 3 means more parts follow; the reply with param 0x10 requests them.
            if (param == 1 || param == 3) {
                reply = message(0x80, seq, 0x10, new byte[0]);
            } else {
                reply = message(0x80, seq, 0, cardReply(chain.toByteArray()));
                chain.reset();
            }
        }
        send(notify, frame(reply));
    }

    private static byte[] message(int type, int seq, int param, byte[] data) {
        byte[] m = concat(new byte[]{(byte) type, (byte) (data.length >> 8), (byte) data.length, 0, (byte) seq, (byte) param, 0}, data);
        // The checksum is the XOR of header bytes 0..5 and every data byte.
        m[6] = (byte) (xor(m, 0, 6) ^ xor(data, 0, data.length));
        return m;
    }

    private byte[] frame(byte[] message) {
        byte[] payload = sessionKey != null
                ? aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(message, (message.length + 15) / 16 * 16)) : message;
        byte[] f = concat(concat(new byte[]{5, (byte) (payload.length >> 8), (byte) payload.length}, payload), new byte[2]);
        // The XOR covers the two length bytes and the payload, but not the leading 05.
        f[f.length - 2] = xor(f, 1, payload.length + 2);
        // For an unencrypted 7-byte message the whole frame is 12 bytes.
        f[f.length - 1] = 0x0A;
        return f;
    }

    /* The card: SELECT answers 61 04, GET RESPONSE the FCI, GET DATA wants Le 2 (6C 02), MANAGE CHANNEL opens channel 1. */
    private byte[] cardReply(byte[] c) {
        // Every APDU the card receives is recorded, including each chained APDU once it has been
        // joined.
        apdus.add(c);
        switch (c[1] & 0xFF) {
            case 0x70:
                // MANAGE CHANNEL with P2 0 opens a channel and answers channel 1; any other P2
                // just succeeds.
                return c[2] == 0 ? new byte[]{1, (byte) 0x90, 0} : new byte[]{(byte) 0x90, 0};
            case 0xA4:
                return new byte[]{0x61, 4};
            case 0xC0:
                return concat(FCI, new byte[]{(byte) 0x90, 0});
            case 0xCA:
                // Only a 5-byte case-2 APDU with Le 2 gets data; anything else gets 6C 02, asking
                // for a resend with Le 2.
                return c.length == 5 && c[4] == 2 ? new byte[]{0x12, 0x34, (byte) 0x90, 0} : new byte[]{0x6C, 2};
            default:
                return new byte[]{(byte) 0x90, 0};
        }
    }

    private static byte xor(byte[] b, int off, int len) {
        byte x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= b[i];
        }
        return x;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] random() {
        byte[] r = new byte[16];
        new SecureRandom().nextBytes(r);
        return r;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            // CBC without padding and with a zero IV, so data must be a multiple of 16 bytes; any
            // cipher failure surfaces as IllegalStateException.
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
