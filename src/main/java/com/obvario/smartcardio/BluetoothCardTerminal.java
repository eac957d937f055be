/*
 * Drives a Bluetooth Low Energy smart card reader over GATT. connect finds the device information,
 * battery and reader services and turns on notifications. It then runs a mutual AES challenge with
 * the master key, which yields a session key. Each reader command is a 7-byte header message
 * wrapped in a frame with a length, a checksum and a trailing byte; once authenticated the message
 * is encrypted, and the frame is written to the command characteristic. Replies arrive as
 * notifications that onNotification reassembles, checks and queues for the inherited receive, or
 * turns into card presence and battery updates. powerOn, setProtocol, transmit and transmitControl
 * all go through sendCommand, so connect has to succeed first.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

class BluetoothCardTerminal extends AbstractCardTerminal {
    /**
     * Device Information and Battery service and characteristic UUIDs in the Bluetooth base UUID
     * form. connect matches discovered services against them and fills the characteristic fields
     * below.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SYSTEM_ID_UUID = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    private static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * Characteristic handles filled by connect from service discovery. They stay null when the
     * device lacks them. connect clears them on every fresh connection so stale handles from an
     * earlier GATT session are not reused.
     */
    private BluetoothGattCharacteristic systemIdCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    /**
     * Incremented after every command. sendCommand compares it with byte 4 of each reply to pair a
     * reply with its request; wraps silently as a byte.
     */
    private byte sequenceNumber;
    /**
     * Reassembly state for one notification frame, shared between onNotification and
     * assemblePacket; remainingPackets of 0 means the next packet must start a new frame.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    private int remainingPackets;
    private int lastPacketLength;
    /**
     * Filled by setKey in place; used only for the challenge exchange in connect. sessionKey is
     * derived there and used for every later message while authenticated is true.
     */
    private byte[] masterKey = new byte[16];
    private byte[] sessionKey = new byte[16];
    private boolean authenticated;
    /**
     * -1 means no level is known yet; written by battery notifications and by getBatteryLevel,
     * both under batteryLevelLock.
     */
    private int batteryLevel = -1;
    private final Object batteryLevelLock = new Object();
    /**
     * Set by connect from the firmware major version; selects the chained or single-block path in
     * transmit.
     */
    private boolean chainingSupported;
    private static final UUID READER_SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID RESPONSE_CHARACTERISTIC_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static final UUID[] SUPPORTED_SERVICE_UUIDS = {READER_SERVICE_UUID};
    /**
     * Public and non-final, so they can be changed before connect, which looks up the reader
     * service and its write and notify characteristics through these fields.
     */
    public UUID serviceUuid = READER_SERVICE_UUID;
    public UUID writeCharUuid = COMMAND_CHARACTERISTIC_UUID;
    public UUID notifyCharUuid = RESPONSE_CHARACTERISTIC_UUID;

    /**
     * Fills the shared apduState with the terminal's fixed capabilities. The supported protocol
     * mask of 2 is what setProtocol checks the caller's preferred protocols against.
     */
    public BluetoothCardTerminal(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
        apduState.setSupportedProtocols(2);
        apduState.setCardState(0);
        apduState.setDefaultClock(4000);
        apduState.setDefaultDataRate(10752);
        apduState.setMaxDataRate(129032);
    }

    /**
     * Collects the notification packets of one response frame into the response buffer.
     *
     * @return true when the frame is complete
     */
    private boolean assemblePacket(byte[] packet) {
        // A reply frame is 3 bytes of marker and length, the payload, then a checksum and a
        // trailing byte, split into notifications of at most 20 bytes. Example: a 30-byte payload
        // gives 35 frame bytes, so lastPacketLength = 15 and remainingPackets = 1 + 1 = 2. The
        // first packet leaves 1 outstanding, and the frame completes only when a 15-byte packet
        // follows.
        boolean complete = false;
        int remaining = this.remainingPackets;
        // Only a packet beginning with marker 5 and carrying both length bytes can start a frame;
        // any other packet while idle is dropped.
        if (remaining == 0) {
            if (packet.length > 2 && packet[0] == 5) {
                int frameLength = (((packet[1] & 0xff) << 8) | (packet[2] & 0xff)) + 3 + 2;
                this.lastPacketLength = frameLength % 20;
                // An exact multiple of 20 means the last packet is full. Example: 15 payload bytes
                // give 20 frame bytes, so the frame fits in one packet and completes at once.
                if (this.lastPacketLength == 0) {
                    this.lastPacketLength = 20;
                }
                this.remainingPackets = frameLength / 20;
                if (this.lastPacketLength != 20) {
                    this.remainingPackets++;
                }
                // A new start packet discards whatever a previous, unfinished frame left in the
                // buffer.
                this.responseBuffer.reset();
                try {
                    this.responseBuffer.write(packet);
                } catch (IOException e) {
                    // ignored
                }
                if (this.remainingPackets == 1) {
                    this.remainingPackets = 0;
                    complete = true;
                } else if (this.remainingPackets > 1) {
                    this.remainingPackets--;
                }
            }
        } else if (remaining == 1) {
            this.remainingPackets = 0;
            if (packet.length == this.lastPacketLength) {
                try {
                    this.responseBuffer.write(packet);
                } catch (IOException e) {
                    // ignored
                }
                complete = true;
            }
        } else if (remaining > 1) {
            // Middle packets must be exactly 20 bytes; anything else resets to the idle state and
            // the partial frame is abandoned.
            if (packet.length == 20) {
                this.remainingPackets = remaining - 1;
                try {
                    this.responseBuffer.write(packet);
                } catch (IOException e) {
                    // ignored
                }
            } else {
                this.remainingPackets = 0;
            }
        }
        return complete;
    }

    /**
     * Card power-off request; sendCommand requires a reply of type 0x81 (-127), and the reply body
     * is not used.
     */
    private void powerOffCard(long timeout) {
        byte sequence = this.sequenceNumber++;
        sendCommand(buildMessage((byte) 99, sequence, (byte) 0, null, 0, 0), (byte) -127, timeout);
    }

    /**
     * Sends one APDU block with its chaining type as the header parameter byte and expects reply
     * type 0x80 (-128). The returned buffer holds the reply data after the 7-byte header, with the
     * reply's parameter byte 5 as its chaining type.
     */
    private ApduBuffer transferBlock(ApduBuffer request, long timeout) {
        byte sequence = this.sequenceNumber++;
        byte[] response = sendCommand(buildMessage((byte) 111, sequence, ApduBuffer.getType(request),
                ApduBuffer.getData(request), ApduBuffer.getOffset(request), ApduBuffer.getLength(request)),
                (byte) -128, timeout);
        ApduBuffer result = new ApduBuffer();
        ApduBuffer.setLength(result, response.length - 7);
        ApduBuffer.setData(result, new byte[ApduBuffer.getLength(result)]);
        System.arraycopy(response, 7, ApduBuffer.getData(result), 0, ApduBuffer.getLength(result));
        ApduBuffer.setType(result, response[5]);
        return result;
    }

    /**
     * Passes raw data through to the reader as an escape command and returns the reply body after
     * the 7-byte header; the reply must have type 0x83 (-125).
     */
    private byte[] sendEscape(byte[] data, int length, long timeout) {
        byte sequence = this.sequenceNumber++;
        byte[] response = sendCommand(buildMessage((byte) 107, sequence, (byte) 0, data, 0, length), (byte) -125,
                timeout);
        byte[] payload = new byte[response.length - 7];
        System.arraycopy(response, 7, payload, 0, payload.length);
        return payload;
    }

    /**
     * Holds the single request and reply path for every reader command; the sequence number in
     * byte 4 of the message must already be set by the caller.
     */
    private byte[] sendCommand(byte[] message, byte expectedType, long timeout) {
        try {
            if (getState() != BluetoothProfile.STATE_CONNECTED) {
                throw new DeviceNotConnectedException();
            }
            if (this.commandCharacteristic == null || this.responseCharacteristic == null) {
                throw new ServiceUnavailableException();
            }
            byte[] payload = null;
            // After authentication the whole message is zero-padded and encrypted with the session
            // key. If encryption fails, payload stays null and the frame goes out with length 0.
            if (this.authenticated) {
                try {
                    payload = AesCbcUtil.encryptWithZeroPadding(this.sessionKey, message);
                } catch (GeneralSecurityException e) {
                    // the frame is sent without payload
                }
            } else {
                payload = message;
            }
            int length = 0;
            if (payload != null && payload.length > 0) {
                length = payload.length;
            }
            // Frame layout: marker 5, 16-bit big-endian payload length, payload, checksum over the
            // length bytes and payload, and a final byte 10. Example: a 16-byte payload gives a
            // 21-byte frame with the checksum at index 19.
            byte[] frame = new byte[5 + length];
            frame[0] = 5;
            frame[1] = (byte) ((length >> 8) & 255);
            frame[2] = (byte) (length & 255);
            if (payload != null && payload.length > 0) {
                System.arraycopy(payload, 0, frame, 3, payload.length);
            }
            frame[frame.length - 2] = AbstractCardTerminal.checksum(frame, 1, length + 2);
            frame[frame.length - 1] = 10;
            // Clearing before the write drops replies left from earlier commands, so receive only
            // sees replies to this one.
            clearReceived();
            writeCharacteristic(this.commandCharacteristic, frame);
            byte[] response = null;
            boolean received = false;
            int retries = 10;
            // Replies with another sequence number are skipped. The tenth mismatch throws, because
            // retries reaches 0 on it. A null from receive does not count against the limit and
            // just waits again.
            while (!received) {
                response = receive(timeout);
                if (response != null) {
                    if (response[4] != message[4]) {
                        if (--retries > 0) {
                            continue;
                        }
                        throw new ReaderOperationException(
                                "Invalid sequence number: " + response[4] + " (" + message[4] + ")");
                    }
                    received = true;
                }
            }
            // Type 81 is an error reply whose parameter byte carries the code passed to
            // ReaderResponseException.
            if (response[0] == 81) {
                throw new ReaderResponseException(response[5] & 255);
            }
            // Top two bits of the parameter byte equal to 01 also mark a failed command, reported
            // with code 1000.
            if ((((response[5] & 255) >> 6) & 3) == 1) {
                throw new ReaderResponseException(1000);
            }
            if (response[0] == expectedType) {
                return response;
            }
            throw new ReaderIoException("Unexpected message type: " + response[0] + " (" + expectedType + ")");
        } catch (Throwable thrown) {
            // Everything thrown, checked exceptions included, leaves unchanged through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the 7-byte header: type, 16-bit length, a zero byte, sequence, parameter, then a
     * checksum of bytes 0 to 5. When data is present, its own checksum is XORed in and the data
     * follows. onNotification validates replies with the same rule.
     */
    private static byte[] buildMessage(byte type, byte sequence, byte parameter, byte[] data, int offset,
            int length) {
        int messageLength = 7;
        // With null data or length 0 only the header is built. The length field is still written
        // from the length argument.
        if (data != null && length > 0) {
            messageLength = length + messageLength;
        }
        byte[] message = new byte[messageLength];
        message[0] = type;
        message[1] = (byte) ((length >> 8) & 255);
        message[2] = (byte) (length & 255);
        message[3] = 0;
        message[4] = sequence;
        message[5] = parameter;
        message[6] = AbstractCardTerminal.checksum(message, 0, 6);
        if (data != null && length > 0) {
            message[6] = (byte) (message[6] ^ AbstractCardTerminal.checksum(data, offset, length));
            System.arraycopy(data, offset, message, 7, length);
        }
        return message;
    }

    @Override
    public final void connect(long timeout) {
        try {
            // All per-connection state is rebuilt only from the disconnected state. Calling
            // connect while already connected skips discovery and just retries authentication if
            // it has not succeeded.
            if (getState() == BluetoothProfile.STATE_DISCONNECTED) {
                this.systemIdCharacteristic = null;
                this.modelNumberCharacteristic = null;
                this.serialNumberCharacteristic = null;
                this.firmwareRevisionCharacteristic = null;
                this.hardwareRevisionCharacteristic = null;
                this.softwareRevisionCharacteristic = null;
                this.manufacturerNameCharacteristic = null;
                this.batteryLevelCharacteristic = null;
                this.commandCharacteristic = null;
                this.responseCharacteristic = null;
                this.sequenceNumber = 0;
                this.responseBuffer.reset();
                this.remainingPackets = 0;
                this.lastPacketLength = 0;
                this.authenticated = false;
                this.batteryLevel = -1;
                this.chainingSupported = false;
                synchronized (this.apduState) {
                    this.apduState.setCardState(0);
                }
                openGatt(timeout);
                discoverServices(timeout);
                List<BluetoothGattService> services = getServices();
                if (services != null) {
                    for (BluetoothGattService service : services) {
                        UUID uuid = service.getUuid();
                        if (uuid != null) {
                            if (uuid.equals(DEVICE_INFORMATION_SERVICE_UUID)) {
                                this.systemIdCharacteristic = service.getCharacteristic(SYSTEM_ID_UUID);
                                this.modelNumberCharacteristic = service.getCharacteristic(MODEL_NUMBER_UUID);
                                this.serialNumberCharacteristic = service.getCharacteristic(SERIAL_NUMBER_UUID);
                                this.firmwareRevisionCharacteristic = service.getCharacteristic(FIRMWARE_REVISION_UUID);
                                this.hardwareRevisionCharacteristic = service.getCharacteristic(HARDWARE_REVISION_UUID);
                                this.softwareRevisionCharacteristic = service.getCharacteristic(SOFTWARE_REVISION_UUID);
                                this.manufacturerNameCharacteristic = service.getCharacteristic(MANUFACTURER_NAME_UUID);
                            } else if (uuid.equals(BATTERY_SERVICE_UUID)) {
                                this.batteryLevelCharacteristic = service.getCharacteristic(BATTERY_LEVEL_UUID);
                            } else if (uuid.equals(this.serviceUuid)) {
                                this.commandCharacteristic = service.getCharacteristic(this.writeCharUuid);
                                this.responseCharacteristic = service.getCharacteristic(this.notifyCharUuid);
                            }
                        }
                    }
                }
                // The firmware revision, battery level, command and response characteristics are
                // required; the other device information characteristics are optional and stay
                // null if missing.
                if (this.firmwareRevisionCharacteristic == null || this.batteryLevelCharacteristic == null
                        || this.commandCharacteristic == null || this.responseCharacteristic == null) {
                    throw new ServiceUnavailableException();
                }
                // Notifications must be on before any command is sent, because replies arrive only
                // through onNotification.
                setNotification(this.batteryLevelCharacteristic, true, timeout);
                setNotification(this.responseCharacteristic, true, timeout);
                readCharacteristic(this.firmwareRevisionCharacteristic, timeout);
                byte[] value = this.firmwareRevisionCharacteristic.getValue();
                String firmwareRevision = "";
                if (value != null && value.length > 0) {
                    try {
                        firmwareRevision = new String(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        firmwareRevision = "";
                    }
                }
                // Only the major firmware version is collected.
                int part = 0;
                int partCount = 1;
                String[] versionParts = new String[1];
                versionParts[0] = "";
                for (int index = 0; index < firmwareRevision.length(); index++) {
                    char c = firmwareRevision.charAt(index);
                    if (part < partCount) {
                        if (c == '.') {
                            part++;
                        } else if (c >= '0' && c <= '9') {
                            versionParts[part] = versionParts[part] + c;
                        }
                    }
                }
                int majorVersion = versionParts[0].isEmpty() ? 0 : Integer.parseInt(versionParts[0]);
                this.chainingSupported = true;
                if (majorVersion == 0 || majorVersion == 1 || majorVersion == 3) {
                    this.chainingSupported = false;
                }
            }
            // Challenge step one: escape command E0 00 00 45 00. The reply must be at least 21
            // bytes, start E1 and echo 45 00; its bytes 5 to 20 are decrypted with the master key
            // into readerRandom.
            if (!this.authenticated) {
                byte[] key = this.masterKey;
                // Sized 37 so the same array can later hold the 5-byte header plus the 32-byte
                // challenge.
                byte[] command = new byte[37];
                command[0] = (byte) -32;
                command[1] = 0;
                command[2] = 0;
                command[3] = 69;
                command[4] = 0;
                byte[] response = sendEscape(command, 5, timeout);
                if (response.length < 21 || (response[0] & 255) != 225 || (response[3] & 255) != 69
                        || (response[4] & 255) != 0) {
                    throw new AuthenticationException();
                }
                byte[] readerRandom = new byte[16];
                try {
                    AesCbcUtil.decryptBlocks(key, response, 5, 16, readerRandom, 0);
                } catch (GeneralSecurityException e) {
                    // ignored
                }
                // Step two: 16 fresh random host bytes followed by readerRandom are run through
                // decryptBlocks with the master key into command bytes 5 to 36, then sent under
                // header E0 00 00 46 00.
                byte[] hostRandom = new byte[16];
                new SecureRandom().nextBytes(hostRandom);
                byte[] challenge = new byte[32];
                System.arraycopy(hostRandom, 0, challenge, 0, 16);
                System.arraycopy(readerRandom, 0, challenge, 16, 16);
                try {
                    AesCbcUtil.decryptBlocks(key, challenge, 0, 32, command, 5);
                } catch (GeneralSecurityException e) {
                    // ignored
                }
                command[0] = (byte) -32;
                command[1] = 0;
                command[2] = 0;
                command[3] = 70;
                command[4] = 0;
                byte[] challengeResponse = sendEscape(command, 37, timeout);
                if (challengeResponse.length < 21 || (challengeResponse[0] & 255) != 225
                        || (challengeResponse[3] & 255) != 70 || (challengeResponse[4] & 255) != 0) {
                    throw new AuthenticationException();
                }
                // The reader must return the host random under the master key in bytes 5 to 20;
                // any mismatch fails authentication.
                byte[] decryptedRandom = new byte[16];
                try {
                    AesCbcUtil.decryptBlocks(key, challengeResponse, 5, 16, decryptedRandom, 0);
                } catch (GeneralSecurityException e) {
                    // ignored
                }
                if (!Arrays.equals(hostRandom, decryptedRandom)) {
                    throw new AuthenticationException();
                }
                // Session key is the first 8 bytes of readerRandom followed by the first 8 bytes
                // of hostRandom.
                System.arraycopy(readerRandom, 0, this.sessionKey, 0, 8);
                System.arraycopy(hostRandom, 0, this.sessionKey, 8, 8);
                // Set before the next command so that the slot status request already travels
                // encrypted with the new session key.
                this.authenticated = true;
                byte sequence = this.sequenceNumber++;
                int slotStatus = sendCommand(buildMessage((byte) 101, sequence, (byte) 0, null, 0, 0), (byte) -127,
                        timeout)[5] & 255;
                synchronized (this.apduState) {
                    // Maps the reported slot status into apduState. Status 0 or 1 raises state 0
                    // or 1 to 2, status 2 sets 1, and any other value sets 0.
                    if (slotStatus == 0 || slotStatus == 1) {
                        if (this.apduState.getCardState() <= 1) {
                            this.apduState.setCardState(2);
                        }
                    } else if (slotStatus == 2) {
                        this.apduState.setCardState(1);
                    } else {
                        this.apduState.setCardState(0);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final byte[] powerOn(long timeout) {
        try {
            // Clears the previous card session before the power cycle, so a failed reset does not
            // leave an old ATR in place.
            this.protocolSession.reset();
            // The card is powered off and given 10 ms before the power-on request, which replies
            // with type 0x80 and the ATR as its body.
            powerOffCard(timeout);
            Thread.sleep(10L);
            byte sequence = this.sequenceNumber++;
            byte[] response = sendCommand(buildMessage((byte) 98, sequence, (byte) 0, null, 0, 0), (byte) -128,
                    timeout);
            int length = response.length - 7;
            // An empty body means no ATR came back and is reported as a failed reset.
            if (length > 0) {
                byte[] atr = new byte[length];
                System.arraycopy(response, 7, atr, 0, length);
                this.protocolSession.setAtr(atr.clone());
                synchronized (this.apduState) {
                    // The ATR is parsed under the apduState lock, the same lock onNotification
                    // uses for card state changes.
                    this.protocolSession.parseAtr();
                }
                return atr;
            }
            throw new CardResetFailedException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int setProtocol(int preferredProtocols, long timeout) {
        try {
            // Preferred protocols must overlap the terminal mask set in the constructor, then the
            // card's mask from the parsed ATR. Bit 2 is tried before bit 1.
            if ((this.apduState.getSupportedProtocols() & preferredProtocols) == 0) {
                throw new ReaderSessionException("Preferred protocols does not match with the terminal");
            }
            if ((preferredProtocols & 2) != 0 && (this.protocolSession.getSupportedProtocols() & 2) != 0) {
                this.protocolSession.setProtocol(2);
            } else {
                if ((preferredProtocols & 1) == 0 || (this.protocolSession.getSupportedProtocols() & 1) == 0) {
                    throw new ReaderSessionException("Preferred protocols does not match with the card");
                }
                this.protocolSession.setProtocol(1);
            }
            synchronized (this.apduState) {
                // A successful protocol choice moves the card state to 6.
                this.apduState.setCardState(6);
            }
            return this.protocolSession.getProtocol();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final byte[] transmit(byte[] apdu, int length, long timeout) {
        // Chained mode splits the command into blocks of at most 256 bytes. Example with 600
        // bytes: 256 with type 1, 256 with type 3, then 88 with type 2. A command of 256 bytes or
        // less goes as one type 0 block.
        if (this.chainingSupported) {
            int blockLength;
            byte chain;
            if (length > 256) {
                blockLength = 256;
                chain = 1;
            } else {
                chain = 0;
                blockLength = length;
            }
            ApduBuffer apduBuffer = new ApduBuffer();
            ApduBuffer.setData(apduBuffer, apdu);
            ApduBuffer.setOffset(apduBuffer, 0);
            ApduBuffer.setLength(apduBuffer, blockLength);
            ApduBuffer.setType(apduBuffer, chain);
            // Only the reply to the final command block is kept; replies to earlier blocks are
            // overwritten.
            ApduBuffer response = transferBlock(apduBuffer, timeout);
            int remaining = length - blockLength;
            int sent = blockLength;
            while (remaining > 0) {
                if (remaining > 256) {
                    blockLength = 256;
                    chain = 3;
                } else {
                    chain = 2;
                    blockLength = remaining;
                }
                ApduBuffer.setOffset(apduBuffer, sent);
                ApduBuffer.setLength(apduBuffer, blockLength);
                ApduBuffer.setType(apduBuffer, chain);
                response = transferBlock(apduBuffer, timeout);
                remaining -= blockLength;
                sent += blockLength;
            }
            // The same buffer is reused as an empty type 16 block, which asks the reader for the
            // next part of the response.
            ApduBuffer.setData(apduBuffer, null);
            ApduBuffer.setOffset(apduBuffer, 0);
            ApduBuffer.setLength(apduBuffer, 0);
            ApduBuffer.setType(apduBuffer, (byte) 16);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            boolean done = false;
            while (!done) {
                if (ApduBuffer.getData(response) != null && ApduBuffer.getLength(response) > 0) {
                    try {
                        byteArrayOutputStream.write(ApduBuffer.getData(response));
                    } catch (IOException e) {
                        // ignored
                    }
                }
                byte type = ApduBuffer.getType(response);
                // Types 16, 1 and 3 mean more response data follows; any other type ends the loop
                // after its data has been appended.
                if (type != 16 && type != 1 && type != 3) {
                    done = true;
                    continue;
                }
                response = transferBlock(apduBuffer, timeout);
            }
            return byteArrayOutputStream.toByteArray();
        }
        // Without chaining the whole command goes in one block and the reply data is returned as
        // is.
        ApduBuffer apduBuffer = new ApduBuffer();
        ApduBuffer.setData(apduBuffer, apdu);
        ApduBuffer.setOffset(apduBuffer, 0);
        ApduBuffer.setLength(apduBuffer, length);
        ApduBuffer.setType(apduBuffer, (byte) 0);
        return ApduBuffer.getData(transferBlock(apduBuffer, timeout));
    }

    @Override
    public final byte[] transmitControl(int controlCode, byte[] command, int length, long timeout) {
        // Only the escape control code is supported; anything else is rejected before any data is
        // sent.
        switch (controlCode) {
            case BluetoothTerminalManager.IOCTL_ESCAPE:
                return sendEscape(command, length, timeout);
            default:
                throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }
    }

    @Override
    public final void setKey(byte[] key) {
        // null fills the master key with zero bytes. Otherwise exactly 16 bytes are copied into
        // the existing array. The new key is used only the next time connect authenticates.
        if (key == null) {
            System.arraycopy(new byte[16], 0, this.masterKey, 0, 16);
        } else {
            if (key.length != 16) {
                throw new IllegalArgumentException("Key length must be 16 bytes");
            }
            System.arraycopy(key, 0, this.masterKey, 0, key.length);
        }
    }

    @Override
    public int getTerminalType() {
        return BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1;
    }

    @Override
    public final synchronized int getBatteryLevel(long timeout) {
        try {
            initialize();
            int level;
            synchronized (this.batteryLevelLock) {
                level = this.batteryLevel;
            }
            // A level already delivered by a battery notification is returned without a GATT read.
            if (level < 0) {
                Exception cause;
                try {
                    readCharacteristic(this.batteryLevelCharacteristic, timeout);
                    byte[] value = this.batteryLevelCharacteristic.getValue();
                    if (value != null && value.length > 0) {
                        int newLevel = value[0] & 0xff;
                        synchronized (this.batteryLevelLock) {
                            // A notification that arrived during the read wins over the value just
                            // read.
                            if (this.batteryLevel < 0) {
                                this.batteryLevel = newLevel;
                            }
                            return this.batteryLevel;
                        }
                    }
                    throw new ReaderStateException("Response length is incorrect");
                } catch (AcsCardException e) {
                    cause = e;
                } catch (InterruptedException e) {
                    cause = e;
                } catch (TimeoutException e) {
                    cause = e;
                }
                // Read and state failures are wrapped in a CardException that keeps the original
                // cause.
                throw new CardException("getBatteryLevel() failed", cause);
            }
            return level;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final synchronized String getDeviceInfo(int type, long timeout) {
        try {
            initialize();
            String info = null;
            BluetoothGattCharacteristic characteristic = null;
            boolean isText = true;
            // Maps the requested info type to its characteristic. The system ID is binary and
            // comes back as hex text, every other type as UTF-8 text.
            switch (type) {
                case BluetoothTerminalManager.DEVICE_INFO_SYSTEM_ID:
                    characteristic = this.systemIdCharacteristic;
                    isText = false;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING:
                    characteristic = this.modelNumberCharacteristic;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING:
                    characteristic = this.serialNumberCharacteristic;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING:
                    characteristic = this.firmwareRevisionCharacteristic;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_HARDWARE_REVISION_STRING:
                    characteristic = this.hardwareRevisionCharacteristic;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_SOFTWARE_REVISION_STRING:
                    characteristic = this.softwareRevisionCharacteristic;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING:
                    characteristic = this.manufacturerNameCharacteristic;
                    break;
                default:
                    break;
            }
            // An unknown type, or a characteristic the device did not offer, yields null rather
            // than an error.
            if (characteristic == null) {
                return info;
            }
            try {
                readCharacteristic(characteristic, timeout);
                byte[] value = characteristic.getValue();
                // A read with an empty value gives an empty string, which keeps it distinct from
                // the null for an unavailable item.
                info = "";
                if (value != null && value.length > 0) {
                    if (isText) {
                        try {
                            info = new String(value, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            info = "";
                        }
                    } else {
                        info = HexUtil.toHexString(value);
                    }
                }
            } catch (AcsCardException | InterruptedException | TimeoutException e) {
                throw new CardException("getDeviceInfo() failed", e);
            }
            return info;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onNotification(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {
            // Battery notifications overwrite the cached level; the first byte is read as an
            // unsigned value from 0 to 255.
            if (characteristic == this.batteryLevelCharacteristic) {
                synchronized (this.batteryLevelLock) {
                    this.batteryLevel = value[0] & 0xff;
                }
            } else if (characteristic == this.responseCharacteristic && assemblePacket(value)) {
                byte[] frame = this.responseBuffer.toByteArray();
                byte[] message = null;
                // The frame checksum covers the two length bytes and the payload, matching what
                // sendCommand writes, and frames shorter than 6 bytes are ignored.
                if (frame != null && frame.length >= 6
                        && AbstractCardTerminal.checksum(frame, 1, frame.length - 3) == frame[frame.length - 2]) {
                    if (this.authenticated) {
                        // Encrypted payloads need at least one 16-byte block. The decrypted
                        // header's length field plus 7 gives the real message size, so the zero
                        // padding is cut off. Example: a message with 10 data bytes is 17 bytes,
                        // sent as 32, and trimmed back to 17.
                        int length = frame.length - 5;
                        if (length >= 16) {
                            byte[] decrypted = new byte[length];
                            try {
                                AesCbcUtil.decryptBlocks(this.sessionKey, frame, 3, length, decrypted, 0);
                            } catch (GeneralSecurityException e) {
                                // ignored
                            }
                            // Drop the padding behind the message.
                            int messageLength = (((decrypted[1] & 0xff) << 8) | (decrypted[2] & 0xff)) + 7;
                            if (messageLength < length) {
                                length = messageLength;
                            }
                            message = new byte[length];
                            System.arraycopy(decrypted, 0, message, 0, length);
                        }
                    } else {
                        int length = frame.length - 5;
                        message = new byte[length];
                        System.arraycopy(frame, 3, message, 0, length);
                    }
                    if (message != null) {
                        boolean valid = false;
                        // Messages shorter than the 7-byte header, or with a header checksum that
                        // fails the buildMessage rule, are dropped.
                        if (message.length >= 7) {
                            byte checksum = AbstractCardTerminal.checksum(message, 0, 6);
                            int dataLength = message.length - 7;
                            if (dataLength > 0) {
                                checksum ^= AbstractCardTerminal.checksum(message, 7, dataLength);
                            }
                            valid = checksum == message[6];
                        }
                        if (!valid) {
                            message = null;
                        }
                    }
                }
                if (message != null) {
                    byte messageType = message[0];
                    // Type 80 reports a slot change: value 2 sets card state 1, and value 3 raises
                    // state 0 or 1 to 2. Listeners get the old and new states, read under the same
                    // lock.
                    if (messageType == 80) {
                        int oldState;
                        int newState;
                        synchronized (this.apduState) {
                            oldState = this.apduState.getCardState();
                            byte slotChange = message[5];
                            if (slotChange == 2) {
                                this.apduState.setCardState(1);
                            } else if (slotChange == 3 && this.apduState.getCardState() <= 1) {
                                this.apduState.setCardState(2);
                            }
                            newState = this.apduState.getCardState();
                        }
                        onCardPresenceChanged(oldState, newState);
                    } else if (messageType != 82) {
                        enqueueReceived(message);
                    }
                }
            }
        }
    }

    @Override
    public final synchronized void disconnect() {
        getName();
        // Notifications are switched off first, each with a 5-second limit and any failure
        // ignored, so the base disconnect still runs.
        if (getState() == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic batteryCharacteristic = this.batteryLevelCharacteristic;
            if (batteryCharacteristic != null) {
                try {
                    setNotification(batteryCharacteristic, false, 5000L);
                } catch (AcsCardException e) {
                } catch (InterruptedException | TimeoutException e) {
                    // ignored
                }
            }
            BluetoothGattCharacteristic notifyCharacteristic = this.responseCharacteristic;
            if (notifyCharacteristic != null) {
                try {
                    setNotification(notifyCharacteristic, false, 5000L);
                } catch (AcsCardException e) {
                } catch (InterruptedException | TimeoutException e) {
                    // ignored
                }
            }
        }
        super.disconnect();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return type lets callers write throw sneakyThrow(...),
        // which satisfies the compiler's flow checks. The method itself never returns.
        throw (T) thrown;
    }

    /**
     * Mutable holder for one APDU block: a data array, an offset and a length for the slice sent,
     * and the chaining type sent in or read from the message header.
     */
    public static final class ApduBuffer {

        private byte[] data;
        private int offset;
        private int length;
        private byte type;

        private ApduBuffer() {
        }

        /**
         * The static accessors return the value they set and work only on the buffer passed in;
         * the outer class uses them to fill and read blocks for transferBlock and transmit.
         */
        static byte[] setData(ApduBuffer buffer, byte[] data) {
            buffer.data = data;
            return data;
        }

        static int setOffset(ApduBuffer buffer, int offset) {
            buffer.offset = offset;
            return offset;
        }

        static int setLength(ApduBuffer buffer, int length) {
            buffer.length = length;
            return length;
        }

        static byte setType(ApduBuffer buffer, byte type) {
            buffer.type = type;
            return type;
        }

        static byte[] getData(ApduBuffer buffer) {
            return buffer.data;
        }

        static int getLength(ApduBuffer buffer) {
            return buffer.length;
        }

        static byte getType(ApduBuffer buffer) {
            return buffer.type;
        }

        static int getOffset(ApduBuffer buffer) {
            return buffer.offset;
        }
    }

}
