package valrebex;

import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Card reader behind a Bluetooth card terminal of com.obvario.smartcardio: the card is reached
 * through CardTerminal.connect and its basic channel; the reader's details and link through the
 * terminal manager.
 */
public class BluetoothHelper implements CardReader2
{
    /** Wait for the terminal's device information, in milliseconds. */
    public static final long INFO_TIMEOUT = 10000;

    public CardTerminal terminal;
    public BluetoothTerminalManager manager;
    public Card card;

    public CardTerminal getTerminal() {
        return terminal;
    }

    public boolean connect(CardTerminal terminal, BluetoothTerminalManager manager) {
        if (terminal == null || manager == null)
            return false;
        this.terminal = terminal;
        this.manager = manager;
        this.card = null;
        return true;
    }

    /** Drops the terminal's Bluetooth link. */
    public void disconnect() {
        card = null;
        if (terminal != null && manager != null)
            manager.disconnect(terminal);
    }

    public void release() {
        terminal = null;
        manager = null;
    }

    /** One of the terminal's device information strings; "" when it cannot be read. */
    private String deviceInfo(int type) {
        try {
            String s = manager.getDeviceInfo(terminal, type, INFO_TIMEOUT);
            return s == null ? "" : s.trim();
        } catch (CardException e) {
            return "";
        }
    }

    /** "model (serial)". */
    public String getInfo(DeviceInfo info) {
        return deviceInfo(BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING) + " ("
                + deviceInfo(BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING) + ")";
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.ACS_DEVICE;
    }

    @Override
    public String readString(DeviceInfo info) {
        return deviceInfo(BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING);
    }

    @Override
    public String getLibVersion() {
        return deviceInfo(BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING);
    }

    @Override
    public String readField(DeviceInfo info) {
        return deviceInfo(BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING);
    }

    @Override
    public int getCardStatus() {
        try {
            return terminal.isCardPresent() ? 1 : 3;
        } catch (CardException e) {
            return -1;
        }
    }

    /** Sends one APDU on the basic channel; null when nothing comes back. */
    private ResponseAPDU send(CommandAPDU command) {
        try {
            return card.getBasicChannel().transmit(command);
        } catch (CardException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int selectFile(String aid) {
        byte[] data = new byte[aid.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(aid.substring(2 * i, 2 * i + 2), 16);
        ResponseAPDU r = send(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, data));
        if (r != null && r.getSW1() == 0x61)
            r = send(new CommandAPDU(0x00, 0xC0, 0x00, 0x00, r.getSW2()));
        return r == null ? 0xFFFF : r.getSW();
    }

    /** Reads l bytes in chunks of at most 248: READ (80 B0), then GET RESPONSE on 61xx. */
    @Override
    public byte[] readBinary(int file, int addr, int l) {
        byte[] out = new byte[l];
        for (int read = 0; read < l; ) {
            int m = Math.min(248, l - read);
            ResponseAPDU r = send(new CommandAPDU(0x80, 0xB0, (addr >> 8) & 0xFF, addr & 0xFF, new byte[] {(byte) file, (byte) m}));
            if (r != null && r.getSW1() == 0x61)
                r = send(new CommandAPDU(0x00, 0xC0, 0x00, 0x00, r.getSW2()));
            if (r == null || r.getSW() != 0x9000 || r.getData().length == 0)
                return null;
            int n = Math.min(r.getData().length, l - read);
            System.arraycopy(r.getData(), 0, out, read, n);
            read += n;
            addr += n;
        }
        return out;
    }

    @Override
    public byte[] readCardType() {
        return readBinary(0, 0, 4);
    }

    /** Powers the card on: 0, -16 without a card, -1 on another failure. */
    @Override
    public int powerOn() {
        try {
            card = terminal.connect("*");
            return 0;
        } catch (CardNotPresentException e) {
            return -16;
        } catch (CardException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int powerOnAgain() {
        return powerOn();
    }

    @Override
    public boolean isConnected() {
        return terminal != null;
    }

    /** Nothing runs between calls, so there is nothing to abort; the card stays powered. */
    @Override
    public void cancel() {
    }

    /** Powers the card off. */
    @Override
    public void powerOff() {
        try {
            if (card != null)
                card.disconnect(true);
        } catch (CardException e) {
            e.printStackTrace();
        }
        card = null;
    }
}
