package valrebex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The USB link of UsbCardReader: UsbReader's CCID driver, its failure codes turned into
 * ReaderException.
 */
public class UsbTransport {
    public final UsbReader reader;

    public UsbTransport(UsbManager manager, UsbDevice device) {
        reader = new UsbReader(manager, device);
    }

    private void checkOpen() throws ReaderException {
        if (reader.connection == null)
            throw new ReaderException("USB reader not open");
    }

    /** Opens the device: 0, or -1 when it has no CCID endpoints or cannot be opened. */
    public int open() throws ReaderException {
        return reader.open();
    }

    /** APDU exchange (XfrBlock): 0, or -4 when the card speaks T=1. */
    public int transceive(int length, byte[] apdu, int[] replyLength, byte[] reply) throws ReaderException {
        checkOpen();
        if (reader.state == null)
            throw new ReaderException("card not powered");
        int result = reader.transceiveChecked(length, apdu, replyLength, reply);
        if (result != 0 && result != -4)
            throw new ReaderException("transceive failed: " + result);
        return result;
    }

    /** Reader command (Escape). */
    public int transceiveControl(int length, byte[] command, int[] replyLength, byte[] reply) throws ReaderException {
        checkOpen();
        int result = reader.transceive(length, command, replyLength, reply);
        if (result != 0)
            throw new ReaderException("escape failed: " + result);
        return result;
    }

    /** Powers the card on (authMode 1 runs the authentication step): 0, or 612 when that fails. */
    public int powerOn(int authMode) throws ReaderException {
        checkOpen();
        return reader.initialize(authMode);
    }

    /** 1 card present, 3 absent, 65281 no reply. */
    public int getStatus() throws ReaderException {
        checkOpen();
        int result = reader.getSlotStatus();
        if (result == 612)
            throw new ReaderException("slot status failed");
        return result;
    }

    /** Powers the card off; the USB link stays open. */
    public void powerOff() throws ReaderException {
        checkOpen();
        reader.initialized = false;
        reader.reset();
    }

    /** Aborts a pending exchange (CCID ABORT class request); the card stays powered. */
    public void abort() {
        if (reader.connection != null)
            reader.connection.controlTransfer(0x21, 0x01, ((reader.sequence + 255) % 256) << 8, reader.usbInterface.getId(), null, 0, 1000);
    }

    public void disconnect() {
        reader.initialized = false;
        reader.close();
    }

    public boolean isConnected() {
        return reader.connection != null && reader.initialized;
    }

    /** Reader ID: the USB serial number string. */
    public String getInfo(DeviceInfo device) {
        return reader.serialNumber;
    }

    /** The USB product string. */
    public String getLabel(DeviceInfo device) {
        return reader.productName;
    }
}
