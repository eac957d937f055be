package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * A reader with a contact slot (0) and a contactless slot (1) behind one GATT link. This object
 * holds the link; its two views, IccCard and PiccCard in getTerminals(), are the terminals.
 * Packets are those of BluetoothCardReader, type | lenLo | lenHi | data | xor, sent without
 * authentication on the reader service; card commands carry the slot as their first data byte,
 * and a card event is the notification 50 slot 02 (absent) or 03 (present).
 */
class AbstractCard extends AbstractCardTerminal {

    private static final UUID SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID RESPONSE_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID COMMAND_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID STATUS_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    public static final UUID[] SERVICE_UUIDS = {SERVICE_UUID};

    private final AbstractCardTerminal[] terminals = new AbstractCardTerminal[2];
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private int packetLength;

    public AbstractCard(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
    }

    /**
     * @return the ICC view in slot 0 and the PICC view in slot 1.
     */
    public AbstractCardTerminal[] getTerminals() {
        return terminals;
    }

    /**
     * Opens the link when it is down and reads the card state of both slots.
     */
    @Override
    public synchronized void connect(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        if (getState() != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        commandCharacteristic = responseCharacteristic = statusCharacteristic = null;
        packetLength = 0;
        openGatt(timeout);
        discoverServices(timeout);
        List<BluetoothGattService> services = getServices();
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (SERVICE_UUID.equals(service.getUuid())) {
                    commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
                    responseCharacteristic = service.getCharacteristic(RESPONSE_UUID);
                    statusCharacteristic = service.getCharacteristic(STATUS_UUID);
                }
            }
        }
        if (commandCharacteristic == null || responseCharacteristic == null || statusCharacteristic == null) {
            throw new ServiceUnavailableException();
        }
        setNotification(responseCharacteristic, true, timeout);
        setNotification(statusCharacteristic, true, timeout);
        for (int slot = 0; slot < 2; slot++) {
            byte[] status = command(0x65, slot, null, 0, 0x14, timeout);
            setCardState(slot, status.length > 4 ? status[3] : 0);
        }
    }

    public void iccPowerOff(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        command(0x63, 0, null, 0, 0x13, timeout);
    }

    public byte[] iccPowerOn(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        return atr(command(0x62, 0, null, 0, 0x12, timeout));
    }

    /**
     * Sends the contact card's parameters for the selected protocol, as BluetoothCardReader does.
     */
    public void setProtocolParameters(ProtocolState session, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        TransmitCounters fd = session.getTransmitCounters();
        ReceiveCounters t1 = session.getReceiveCounters();
        int convention = session.isInverseConvention() ? 0x02 : 0x00;
        byte[] data;
        switch (session.getProtocol()) {
            case 1:
                data = new byte[]{0, (byte) (fd.getFi() << 4 | fd.getDi()), (byte) convention,
                        (byte) session.getGuardTime(), (byte) session.getWaitingInteger(), 0};
                break;
            case 2:
                int ifsc = t1.getIfsc();
                data = new byte[]{1, (byte) (fd.getFi() << 4 | fd.getDi()),
                        (byte) (0x10 | convention | t1.getEdc()), (byte) session.getGuardTime(),
                        (byte) (t1.getBwi() << 4 | t1.getCwi()), 0,
                        (byte) ((ifsc == 0 || ifsc == 0xFF) ? 0x20 : ifsc), 0};
                break;
            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }
        command(0x61, 0, data, data.length, 0x16, timeout);
    }

    public byte[] transmitIcc(byte[] command, int length, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        return data(command(0x6F, 0, command, length, 0x11, timeout));
    }

    public void piccPowerOff(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        command(0x63, 1, null, 0, 0x13, timeout);
    }

    /**
     * Powers the contactless card on by polling: mode, retries and the delay in ms between them.
     */
    public byte[] pollPicc(byte mode, byte retries, int delay, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        byte[] data = {mode, retries, (byte) delay, (byte) (delay >> 8)};
        return atr(command(0x62, 1, data, data.length, 0x12, timeout));
    }

    public byte[] transmitPicc(byte[] command, int length, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        return data(command(0x6F, 1, command, length, 0x11, timeout));
    }

    @Override
    public byte[] transmitControl(int controlCode, byte[] data, int length, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        if (controlCode != BluetoothTerminalManager.IOCTL_ESCAPE) {
            throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }
        return data(command(0x6B, -1, data, length, 0x15, timeout));
    }

    @Override
    public int getTerminalType() {
        return BluetoothTerminalManager.TERMINAL_TYPE_AMR220_C;
    }

    /* The link itself is no terminal: cards are reached through its two views. */

    @Override
    public byte[] powerOn(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        throw new UnsupportedOperationException("Use the ICC or PICC terminal");
    }

    @Override
    public int setProtocol(int protocol, long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        throw new UnsupportedOperationException("Use the ICC or PICC terminal");
    }

    @Override
    public byte[] transmit(byte[] dataIn, int length, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        throw new UnsupportedOperationException("Use the ICC or PICC terminal");
    }

    @Override
    public void onNotification(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        if (characteristic == statusCharacteristic) {
            if (value.length > 2 && value[0] == 0x50 && (value[1] == 0 || value[1] == 1)) {
                setCardState(value[1], value[2] == 0x02 ? 0x01 : value[2]);
            }
        } else if (characteristic == responseCharacteristic) {
            if (packetLength == 0) {
                if (value.length < 3) {
                    return;
                }
                // The length counts the data and the checksum after the three header bytes.
                packetLength = (value[1] & 0xFF | (value[2] & 0xFF) << 8) + 3;
                packet.reset();
            }
            packet.write(value, 0, value.length);
            if (packet.size() >= packetLength) {
                byte[] response = packet.toByteArray();
                packetLength = 0;
                int last = response.length - 1;
                if (response.length >= 4 && checksum(response, 0, last) == response[last]) {
                    enqueueReceived(response);
                }
            }
        }
    }

    /**
     * Slot status 01 makes the slot's view absent (1), 02 or 03 present (2 unless already higher),
     * anything else unknown (0); a crossing of present and absent wakes the view's waiters.
     */
    private void setCardState(int slot, int status) {
        AbstractCardTerminal view = terminals[slot];
        if (view == null) {
            return;
        }
        int previous;
        int current;
        synchronized (view.apduState) {
            previous = view.apduState.getCardState();
            if (status == 0x01) {
                view.apduState.setCardState(1);
            } else if (status == 0x02 || status == 0x03) {
                if (previous <= 1) {
                    view.apduState.setCardState(2);
                }
            } else {
                view.apduState.setCardState(0);
            }
            current = view.apduState.getCardState();
        }
        view.onCardPresenceChanged(previous, current);
    }

    /**
     * Sends one packet and returns the reply of responseType. Bit 7 of the reply type marks an
     * error, with its code in byte 3. A slot below 0 sends no slot byte.
     */
    private byte[] command(int type, int slot, byte[] data, int length, int responseType, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        if (getState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException();
        }
        int header = slot < 0 ? 3 : 4;
        byte[] packet = new byte[header + length + 1];
        int fieldLength = packet.length - 3;
        packet[0] = (byte) type;
        packet[1] = (byte) fieldLength;
        packet[2] = (byte) (fieldLength >> 8);
        if (slot >= 0) {
            packet[3] = (byte) slot;
        }
        if (length > 0) {
            System.arraycopy(data, 0, packet, header, length);
        }
        packet[packet.length - 1] = checksum(packet, 0, packet.length - 1);
        clearReceived();
        writeCharacteristic(commandCharacteristic, packet);
        while (true) {
            byte[] response = receive(timeout);
            if (response != null && (response[0] & 0x7F) == responseType) {
                if ((response[0] & 0x80) != 0) {
                    throw new ReaderCommandException(response.length > 4 ? response[3] & 0xFF : -1);
                }
                return response;
            }
        }
    }

    /* The reply's data: the packet without its three header bytes and the checksum. */
    private static byte[] data(byte[] response) {
        byte[] data = new byte[Math.max(response.length - 4, 0)];
        System.arraycopy(response, 3, data, 0, data.length);
        return data;
    }

    private static byte[] atr(byte[] response) throws CardResetFailedException {
        byte[] atr = data(response);
        if (atr.length == 0) {
            throw new CardResetFailedException();
        }
        return atr;
    }
}
