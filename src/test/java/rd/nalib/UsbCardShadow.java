package rd.nalib;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Plays a USB CCID reader holding a national ID card: answers UsbReader's bulk and control transfers. */
@Implements(UsbDeviceConnection.class)
public class UsbCardShadow extends ShadowUsbDeviceConnection {
    static final String SERIAL = "USB0001", PRODUCT = "CCID Reader";
    static final byte[] FILE = new byte[6000];
    /** File 01: where a card of version "0002" keeps its personal data and photo. */
    static byte[] file1 = FILE;
    static boolean cardPresent = true;
    static byte[] atr;
    static { card(); }

    private byte[] reply = new byte[0], pending = new byte[0];
    private boolean powered, selected;

    static void put(int offset, String text) {
        byte[] b = text.getBytes(Charset.forName("Cp874"));
        System.arraycopy(b, 0, FILE, offset, b.length);
    }

    static void card() {
        file1 = FILE;
        atr = new byte[]{0x3B, 0x00};
        Arrays.fill(FILE, (byte) ' ');
        put(0, "0001");
        put(4, "1234567890123");
        put(17, "นาย#ทดสอบ##ใจดี");
        put(117, "Mr.#Test##Jaidee");
        put(217, "25300101");
        put(225, "1");
        put(226, "REQ-0001");
        put(246, "Office");
        put(346, "ISSUER");
        put(359, "25600101");
        put(367, "25700101");
        put(375, "01");
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0}, 0, FILE, 379, 4);
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xD9}, 0, FILE, 5495, 2);
        put(5497, "1#Road####Town#City");
        put(5657, "PHOTO-REF-0001");
        put(5931, "A");
    }

    static UsbDevice reader() {
        return reader(0x1234, 0x5678);
    }

    /** A reader with one CCID interface (class 11): bulk OUT, bulk IN, interrupt IN. */
    static UsbDevice reader(int vendor, int product) {
        UsbInterface intf = new UsbInterface(0, 0, "CCID", 11, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 100);
        config.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "Maker", PRODUCT, "1.0",
                new UsbConfiguration[]{config}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return SERIAL; }
                });
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        byte[] raw = new byte[36];
        raw[0] = 18; raw[1] = 1; raw[15] = 1; raw[16] = 2; raw[18] = 9; raw[19] = 2; raw[27] = 9; raw[28] = 4;
        return raw;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request != 6)
            return 0;
        byte[] text = (value & 0xFF) == 0 ? new byte[]{0x09, 0x04} : ((value & 0xFF) == 2 ? SERIAL : PRODUCT).getBytes(StandardCharsets.UTF_16LE);
        buffer[0] = (byte) (text.length + 2);
        buffer[1] = 3;
        System.arraycopy(text, 0, buffer, 2, text.length);
        return text.length + 2;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reply = answer(Arrays.copyOf(buffer, length));
            return length;
        }
        if (reply == null) // no answer within the timeout
            return -1;
        System.arraycopy(reply, 0, buffer, 0, reply.length);
        return reply.length;
    }

    private static byte[] frame(int type, byte seq, int status, int error, byte[] data) {
        byte[] f = new byte[10 + data.length];
        f[0] = (byte) type;
        f[1] = (byte) data.length;
        f[2] = (byte) (data.length >> 8);
        f[6] = seq;
        f[7] = (byte) status;
        f[8] = (byte) error;
        System.arraycopy(data, 0, f, 10, data.length);
        return f;
    }

    private byte[] answer(byte[] cmd) {
        byte seq = cmd[6];
        switch (cmd[0]) {
            case 0x62: // IccPowerOn
                if (!cardPresent)
                    return frame(0x80, seq, 0x42, 0xFE, new byte[0]);
                powered = true;
                return frame(0x80, seq, 0, 0, atr);
            case 0x61: // SetParameters
                return frame(0x82, seq, 0, 0, Arrays.copyOfRange(cmd, 10, cmd.length));
            case 0x63: // IccPowerOff
                powered = false;
                return frame(0x81, seq, 1, 0, new byte[0]);
            case 0x65: // GetSlotStatus
                return frame(0x81, seq, cardPresent ? (powered ? 0 : 1) : 2, 0, new byte[0]);
            case 0x6F: // XfrBlock; a block FF .. (some readers' authentication) is not answered
                if (cmd.length > 10 && cmd[10] == (byte) 0xFF)
                    return null;
                return frame(0x80, seq, 0, 0, apdu(Arrays.copyOfRange(cmd, 10, cmd.length)));
            default: // Escape and the rest; the device id query (FF 00 00 00 01 22) is not supported
                return frame(0x83, seq, 0, 0, cmd.length > 15 && cmd[15] == 0x22 ? new byte[]{0x6D, 0} : new byte[]{(byte) 0x90, 0});
        }
    }

    private byte[] apdu(byte[] a) {
        if (!powered)
            return new byte[]{0x6F, 0};
        int ins = a[1] & 0xFF;
        if (ins == 0xA4) {
            selected = Arrays.equals(Arrays.copyOfRange(a, 5, 13), new byte[]{(byte) 0xA0, 0, 0, 0, 0x54, 0x48, 0, 1});
            pending = new byte[]{0x6F, 0};
            return selected ? new byte[]{0x61, 2} : new byte[]{0x6A, (byte) 0x82};
        }
        if (ins == 0xB0 && selected) {
            int offset = ((a[2] & 0xFF) << 8) | (a[3] & 0xFF), len = a[6] & 0xFF;
            pending = Arrays.copyOfRange(a[5] == 1 ? file1 : FILE, offset, offset + len);
            return new byte[]{0x61, (byte) len};
        }
        if (ins == 0xC0) {
            byte[] r = Arrays.copyOf(pending, Math.min(a[4] & 0xFF, pending.length) + 2);
            r[r.length - 2] = (byte) 0x90;
            r[r.length - 1] = 0;
            return r;
        }
        return new byte[]{0x6D, 0};
    }
}
