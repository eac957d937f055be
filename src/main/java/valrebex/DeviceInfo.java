package valrebex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import javax.smartcardio.CardTerminal;

/**
 * A reader found by a scan. type is the CardReader2.ConnectionType ordinal: 1 USB, 2 classic Bluetooth,
 * 3 Bluetooth LE, 4 Bluetooth terminal, 5 SPP.
 */
public class DeviceInfo {
    public final int type;
    public final Context context;
    public BluetoothDevice device;
    public CardTerminal terminal;
    public UsbDevice usbDevice;
    /** Set by the reader's detection; its first two letters are the device code. */
    public String submodel = "";

    public DeviceInfo(BluetoothDevice device, int type, Context context) {
        this.device = device;
        this.type = type;
        this.context = context;
    }

    public DeviceInfo(CardTerminal terminal, Context context) {
        this.terminal = terminal;
        this.type = CardReader2.ConnectionType.ACS_DEVICE.ordinal();
        this.context = context;
    }

    public DeviceInfo(UsbDevice usbDevice, Context context) {
        this.usbDevice = usbDevice;
        this.type = CardReader2.ConnectionType.USB_DEVICE.ordinal();
        this.context = context;
    }

    public int getType() {
        return type;
    }

    /** Bluetooth name, terminal name, or USB product name (device path without one). */
    @SuppressLint("MissingPermission")
    public String getName() {
        if (usbDevice != null)
            return usbDevice.getProductName() != null ? usbDevice.getProductName() : usbDevice.getDeviceName();
        if (terminal != null)
            return terminal.getName();
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    /** The text listed in the pick dialog and handed to selectReaderNA. */
    public String getLabel() {
        return getName();
    }

    public String getModel() {
        if (usbDevice != null)
            return usbDevice.getProductName() != null ? usbDevice.getProductName() : "";
        return getName();
    }

    public String getCode() {
        return submodel.length() > 2 ? submodel.substring(0, 2) : submodel;
    }

    public void setSubmodel(String submodel) {
        this.submodel = submodel;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public CardTerminal getReaderDevice() {
        return terminal;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }
}
