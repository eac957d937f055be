/*
 * Drives a Bluetooth LE smart card reader over GATT. connect finds the device-info, battery and
 * secure services and turns on notifications. It then reads the firmware revision to pick
 * features, runs a challenge-response with the 16-byte key and derives a session key. Every reader
 * command is a packet from buildPacket sent by sendCommand, which encrypts it once authenticated
 * and waits for the matching reply type; replies arrive as notifications of up to 20 bytes that
 * onNotification reassembles through appendFragment, checks, decrypts and passes to
 * enqueueReceived. Status notifications update the card state in apduState, battery notifications
 * fill the cached level, and powerOn, setProtocol, transmit and transmitControl build ATR
 * retrieval, protocol selection and APDU exchange on top of sendCommand.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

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

/**
 * Card reader.
 */
final class BluetoothCardReader extends AbstractCardTerminal {

    /**
     * Block of data exchanged with the reader in a chained transfer.
     */
    public final class Frame {
        /**
         * For an outgoing frame, offset and length pick the slice of data to send; a returned
         * frame always starts at offset 0.
         */
        private byte[] data;
        private int offset;
        private int length;
        /**
         * Chain type, sent as the first payload byte: transmit uses 0 for a lone frame, 1 to open
         * a chain, 3 for middle parts, 2 for the last part and 0x10 to ask for more reply data.
         */
        private byte type;

        /**
         * Instances are made only inside this class, by transmit and exchangeFrame.
         */
        private Frame() {
        }
    }

    /**
     * The model, serial, firmware and manufacturer characteristics are looked up only in this
     * service, and connect requires only the firmware one.
     */
    private static final UUID deviceInfoServiceUuid = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    public BluetoothCardReader(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
        // Protocol mask 3 is what setProtocol checks requests against.
        apduState.setSupportedProtocols(3);
        apduState.setCardState(0);
        apduState.setDefaultClock(4800);
        apduState.setDefaultDataRate(12903);
        apduState.setMaxDataRate(600000);
    }

    private static final UUID modelNumberCharUuid = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID serialNumberCharUuid = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID firmwareRevisionCharUuid = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID manufacturerNameCharUuid = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID batteryServiceUuid = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID batteryCharUuid = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Holds the command, response and status characteristics; connect fails unless all three are
     * found.
     */
    private static final UUID secureServiceUuid = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Reply fragments arrive on this notify characteristic, stored as
     * secureResponseCharacteristic.
     */
    private static final UUID secureNotifyCharUuid = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Every command packet is written to this characteristic by sendCommand.
     */
    private static final UUID secureWriteCharUuid = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Card presence messages starting with 0x50 arrive on this characteristic.
     */
    private static final UUID secureStatusCharUuid = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Lists only the secure service, not the info or battery services.
     */
    public static final UUID[] serviceUuids = new UUID[]{secureServiceUuid};

    private BluetoothGattCharacteristic modelNumberCharacteristic;

    private BluetoothGattCharacteristic serialNumberCharacteristic;

    private BluetoothGattCharacteristic firmwareCharacteristic;

    private BluetoothGattCharacteristic manufacturerNameCharacteristic;

    private BluetoothGattCharacteristic batteryCharacteristic;

    private BluetoothGattCharacteristic secureCommandCharacteristic;

    private BluetoothGattCharacteristic secureResponseCharacteristic;

    private BluetoothGattCharacteristic secureStatusCharacteristic;

    /**
     * Collects the fragments of the reply being reassembled; cleared when a new reply's first
     * fragment arrives.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * Fragments still awaited for the current reply; 0 means the next fragment is taken as the
     * start of a new one.
     */
    private int expectedPackets;

    /**
     * Size the final fragment must have, from 1 to 20.
     */
    private int lastPacketLength;

    /**
     * Long-term 16-byte authentication key used by connect; setKey overwrites this array in place.
     */
    private byte[] key = new byte[16]; // placeholder

    /**
     * Derived by connect from the two challenge values; sendCommand encrypts with it and
     * onNotification decrypts with it.
     */
    private byte[] sessionKey = new byte[16];

    /**
     * Once true, sendCommand wraps commands in encrypted 0x72 packets and onNotification accepts
     * encrypted 0x22 replies; only connect clears it, when the link is down.
     */
    private boolean authenticated;

    /**
     * Stored unsigned, 0 to 255, and meaningful only while batteryKnown is true.
     */
    private int batteryLevel;

    private boolean batteryKnown;

    /**
     * Guards batteryLevel and batteryKnown, which notifications write and getBatteryStatus reads.
     */
    private final Object batteryLock = new Object();

    /**
     * Set from the firmware version; when true, setProtocol and powerOn send protocol parameters
     * to the reader.
     */
    private boolean protocolSwitchable;

    /**
     * Set from the firmware version; when true, transmit uses exchangeFrame chaining instead of
     * one 0x6F command.
     */
    private boolean chainedTransfer;

    /**
     * Returns true when the fragment completes a reply in responseBuffer. Bytes 1 and 2 of the
     * first fragment give a little-endian length counting data and checksum, so the packet is that
     * plus 3 header bytes, split into 20-byte notifications. Example: field 40 gives 43 bytes in
     * three fragments of 20, 20 and 3; field 37 gives 40 bytes in two full fragments. A fragment
     * of the wrong size sets the count to 0 and the reply is dropped without returning true.
     */
    private boolean appendFragment(byte[] fragment) {
        boolean complete = false;

        if (expectedPackets == 0) {
            // Start of a new response.
            if (fragment.length > 2) {
                int dataLength = (fragment[1] & 0xFF | (fragment[2] & 0xFF) << 8) + 3;
                // A remainder of 0 means the last fragment is full, so 20 is used and no extra
                // fragment is counted.
                lastPacketLength = dataLength % 20;
                if (lastPacketLength == 0) {
                    lastPacketLength = 20;
                }
                expectedPackets = dataLength / 20;
                if (lastPacketLength != 20) {
                    expectedPackets++;
                }


                // ByteArrayOutputStream.write does not raise IOException in practice, so the empty
                // catches do not run.
                responseBuffer.reset();
                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }
                // The first fragment counts as one of the expected ones, so a reply that fits in
                // one notification completes here.
                if (expectedPackets == 1) {
                    expectedPackets = 0;
                    complete = true;
                } else if (expectedPackets > 1) {
                    expectedPackets--;
                }
            }
        } else if (expectedPackets == 1) {
            // The count drops to 0 whatever the size, so a final fragment of the wrong size ends
            // the reply unfinished and the next fragment starts a new one.
            expectedPackets = 0;
            if (fragment.length == lastPacketLength) {
                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }
                complete = true;
            }
        } else if (expectedPackets > 1) {
            // keep receiving.
            if (fragment.length == 20) {
                expectedPackets--;
                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }
            } else {
                // A middle fragment that is not 20 bytes abandons the reply; the partial buffer is
                // cleared when the next reply starts.
                expectedPackets = 0;
            }
        }

        return complete;
    }

    /**
     * Sends one chain frame as a 0x67 command whose data is the type byte followed by the frame's
     * slice, and waits for a 0x17 reply. The reply's byte 3 is the returned type and the bytes
     * from 4 up to the checksum are its data; a 10-byte reply gives the type at index 3 and five
     * data bytes at 4 to 8. A reply with no data gives an empty array, and type 0 when it has no
     * byte 3.
     */
    private BluetoothCardReader.Frame exchangeFrame(BluetoothCardReader.Frame frame, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {

        byte[] response;
        int frameDataLength = frame.length;

        // One extra byte at the front for the type; a zero-length frame sends only the type.
        byte[] data = new byte[frameDataLength + 1];
        data[0] = frame.type;
        if (frame.data != null && frame.length > 0) {
            System.arraycopy(frame.data, frame.offset, data, 1, frame.length);
        }

        byte[] command = buildPacket((byte) 0x67, data, data.length);
        response = sendCommand(command, (byte) 0x17, timeout);

        Frame returnFrame = new Frame();

        if (response.length > 4) {
            returnFrame.type = response[3];
        }

        // Five bytes are not data: three header bytes, the type and the trailing checksum.
        returnFrame.length = response.length - 5;
        if (returnFrame.length < 0) {
            returnFrame.length = 0;
        }

        returnFrame.data = new byte[returnFrame.length];

        if (returnFrame.length > 0) {
            System.arraycopy(response, 4, returnFrame.data, 0, returnFrame.length);
        }

        return returnFrame;
    }

    // Sends the parameters of the selected protocol to the reader.
    private void selectProtocol(long timeout) throws AcsCardException, InterruptedException, TimeoutException {

        // The block depends on the protocol set in protocolSession: 6 bytes for protocol 1, 8 for
        // protocol 2; any other value, including 0, throws before anything is sent. Values are
        // cast to byte, so only their low 8 bits reach the reader.
        byte[] data;
        TransmitCounters transmitCounters = protocolSession.getTransmitCounters();

        switch (protocolSession.getProtocol()) {
            case 1:
                data = new byte[6];
                // Byte 0 tells the reader which layout follows: 0 here, 1 for protocol 2.
                data[0] = 0;
                // Fi goes in the high nibble, Di in the low nibble.
                data[1] = (byte) (transmitCounters.getFi() << 4 | transmitCounters.getDi());

                // Bit 0x02 flags inverse convention.
                data[2] = (byte) (protocolSession.isInverseConvention() ? 0x02 : 0x00);

                data[3] = (byte) protocolSession.getGuardTime();

                data[4] = (byte) protocolSession.getWaitingInteger();

                data[5] = 0;
                break;

            case 2:
                data = new byte[8];
                ReceiveCounters receiveCounters = protocolSession.getReceiveCounters();
                int ifsc = receiveCounters.getIfsc();
                data[0] = 1;
                data[1] = (byte) (transmitCounters.getFi() << 4 | transmitCounters.getDi());

                // Protocol 2 always sets bit 0x10 here besides the convention bit, and the EDC
                // value is OR-ed into the low bits.
                data[2] = (byte) (protocolSession.isInverseConvention()
                        ? 0x10 | 0x02 : 0x10 | 0x00);
                data[2] |= receiveCounters.getEdc();

                data[3] = (byte) protocolSession.getGuardTime();

                // BWI in the high nibble and CWI in the low nibble, as with Fi and Di.
                data[4] = (byte) (receiveCounters.getBwi() << 4 | receiveCounters.getCwi());

                data[5] = 0;

                // An IFSC of 0 or 0xFF is sent as 0x20.
                data[6] = (byte) ((ifsc == 0 || ifsc == 0xFF) ? 0x20 : ifsc);

                data[7] = 0;
                break;

            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }

        // The 0x16 reply carries no data used here; an error flag in it still throws
        // ReaderCommandException from sendCommand.
        byte[] command = buildPacket((byte) 0x61, data, data.length);
        sendCommand(command, (byte) 0x16, timeout);
    }

    /**
     * Sends one command and returns the first reply whose type, with the error bit masked off,
     * equals responseType. The reply is the whole packet with header and checksum, so callers cut
     * out bytes 3 up to the last byte. It throws if the link is down or the secure characteristics
     * were not found, and ReaderCommandException when the matching reply has its error bit set.
     */
    private byte[] sendCommand(byte[] command, byte responseType, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        if (getState() != BluetoothGatt.STATE_CONNECTED) {
            throw new DeviceNotConnectedException();
        }

        if (secureCommandCharacteristic == null || secureResponseCharacteristic == null) {
            throw new ServiceUnavailableException();
        }

        byte[] response = null;
        int otherRepliesLeft = 10;
        boolean completed = false;
        long adjustableTimeout = timeout;

        // After authentication the whole command, header and checksum included, is encrypted and
        // sent as the data of a new 0x72 packet.
        if (authenticated) {
            // Encrypt the command with the session key.
            byte[] encryptedDataBlock = null;
            try {
                encryptedDataBlock = AesCbcUtil.encryptWithZeroPadding(sessionKey, command);
            } catch (GeneralSecurityException e) {
                throw new ReaderIoException("Command encryption failed");
            }

            int msgLength = encryptedDataBlock == null ? 0 : encryptedDataBlock.length;
            command = buildPacket((byte) 0x72, encryptedDataBlock, msgLength);
        }

        // Queued replies are discarded before writing, so a late reply to an earlier command
        // cannot be taken for this one.
        clearReceived();
        writeCharacteristic(secureCommandCharacteristic, command);

        while (!completed) {
            response = receive(adjustableTimeout);

            if (response != null) {
                // Bit 7 of byte 0 is the error flag; the other seven bits give the message type.
                byte responseMessageType = (byte) (response[0] & 0x7F);

                if (responseMessageType == responseType) {
                    // We've find out the required response message, terminate the loop.
                    final boolean isError = (response[0] & 0x80) != 0;

                    if (isError) {
                        int errorCode = -1;
                        if (response.length > 4) {
                            errorCode = response[3] & 0xFF;
                        }
                        throw new ReaderCommandException(errorCode);
                    }

                    completed = true;
                    adjustableTimeout = timeout;
                } else if (responseMessageType == (byte) 0x18 && response.length > 5) {
                    // The reader asks for a longer wait.
                    long receivingTicks = response[4] & 0xFF;
                    // The wait is multiplied by the byte at index 4: a 2000 ms timeout and a value
                    // of 3 give 6000 ms, kept until a later reply sets it again. A value of 0
                    // keeps the plain timeout.
                    if (receivingTicks > 0) {
                        adjustableTimeout = timeout * receivingTicks;
                    } else {
                        adjustableTimeout = timeout;
                    }

                } else {
                    // Up to ten replies of other types are skipped; the tenth throws. A null from
                    // receive does not count toward this limit.
                    if (--otherRepliesLeft <= 0) {
                        throw new ReaderIoException("Unexpected message type: " +
                                responseMessageType + " (" + responseType + ")");
                    }
                    adjustableTimeout = timeout;
                }
            } else {
                // A null from receive loops again with the normal timeout.
                adjustableTimeout = timeout;
            }
        }

        return response;
    }

    /**
     * The length field is 1 + dataLength, counting the data and the checksum, stored little-endian
     * in bytes 1 and 2. Example: two data bytes give length 3 and the 6-byte packet cmd, 03, 00,
     * d0, d1, checksum; null data or a non-positive dataLength gives the 4-byte packet cmd, 01,
     * 00, checksum. dataLength bytes are taken from the start of data, so it must not exceed
     * data.length.
     */
    private static byte[] buildPacket(byte command, byte[] data, int dataLength) {
        int length;
        if (data == null || dataLength <= 0) {
            length = 1;
        } else {
            length = 1 + dataLength;
        }

        // Command byte, two length bytes, the data and a trailing checksum.
        int packetLength = length + 3;
        byte[] packet = new byte[packetLength];
        packet[0] = command;
        packet[1] = (byte) (length & 0xFF);
        packet[2] = (byte) ((length >> 8) & 0xFF);

        if (data != null && dataLength > 0) {
            System.arraycopy(data, 0, packet, 3, dataLength);
        }

        int lastIndex = packet.length - 1;
        // The checksum covers every byte before it, command byte included, and isValidPacket
        // recomputes it the same way.
        packet[lastIndex] = checksum(packet, 0, lastIndex);

        return packet;
    }

    /**
     * Four bytes is the smallest packet buildPacket makes; the last byte must equal the checksum
     * of all bytes before it.
     */
    private static boolean isValidPacket(byte[] packet) {
        boolean ret;

        if (packet == null) {
            ret = false;
        } else if (packet.length < 4) {
            ret = false;
        } else {
            int checksumIndex = packet.length - 1;
            byte checksum = checksum(packet, 0, checksumIndex);
            ret = checksum == packet[checksumIndex];
        }

        return ret;
    }

    /**
     * GATT setup runs only when the link is down, and authentication runs whenever the reader is
     * not yet authenticated, so a call on a live, authenticated link does nothing. The order
     * matters: services, then notifications, then the firmware read, then commands, since every
     * reply arrives as a notification.
     */
    @Override
    public void connect(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        // Cached characteristics, reassembly state, authentication and feature flags are all
        // cleared so nothing from an earlier link carries over.
        if (getState() == BluetoothGatt.STATE_DISCONNECTED) {
            modelNumberCharacteristic = null;
            serialNumberCharacteristic = null;
            firmwareCharacteristic = null;
            manufacturerNameCharacteristic = null;
            batteryCharacteristic = null;
            secureCommandCharacteristic = null;
            secureResponseCharacteristic = null;
            secureStatusCharacteristic = null;
            responseBuffer.reset();
            expectedPackets = 0;
            lastPacketLength = 0;
            authenticated = false;
            batteryLevel = 0;
            batteryKnown = false;

            protocolSwitchable = false;
            chainedTransfer = false;

            // Card state is written under the apduState lock, as in powerOn, setProtocol and
            // onNotification.
            synchronized (apduState) {
                apduState.setCardState(0);
            }

            openGatt(timeout);
            discoverServices(timeout);

            // Services and characteristics are matched by exact UUID; other services are skipped,
            // and a missing characteristic leaves its field null.
            List<BluetoothGattService> services = getServices();
            if (services != null) {
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    if (uuid != null) {
                        if (uuid.equals(deviceInfoServiceUuid)) {
                            modelNumberCharacteristic = service.getCharacteristic(modelNumberCharUuid);
                            serialNumberCharacteristic = service.getCharacteristic(serialNumberCharUuid);
                            firmwareCharacteristic = service.getCharacteristic(firmwareRevisionCharUuid);
                            manufacturerNameCharacteristic = service.getCharacteristic(manufacturerNameCharUuid);
                        } else if (uuid.equals(batteryServiceUuid)) {
                            batteryCharacteristic = service.getCharacteristic(batteryCharUuid);
                        } else if (uuid.equals(secureServiceUuid)) {
                            secureCommandCharacteristic = service.getCharacteristic(secureWriteCharUuid);
                            secureResponseCharacteristic = service.getCharacteristic(secureNotifyCharUuid);
                            secureStatusCharacteristic = service.getCharacteristic(secureStatusCharUuid);
                        }
                    }
                }
            }

            // The main-service characteristics other than firmware may be missing; getDeviceInfo
            // then returns null for them.
            if (firmwareCharacteristic == null ||
                    batteryCharacteristic == null ||
                    secureCommandCharacteristic == null ||
                    secureResponseCharacteristic == null||
                    secureStatusCharacteristic == null) {
                throw new ServiceUnavailableException();
            }

            // Response notifications must be on before any command is sent, since sendCommand only
            // sees replies through them.
            setNotification(batteryCharacteristic, true, timeout);
            setNotification(secureResponseCharacteristic, true, timeout);
            setNotification(secureStatusCharacteristic, true, timeout);


            readCharacteristic(firmwareCharacteristic, timeout);
            final byte[] value = firmwareCharacteristic.getValue();
            String fwVersion = "";
            if (value != null && value.length > 0) {
                try {
                    fwVersion = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 should always be supported, it shouldn't go here.
                }
            }

            int v = 0;
            final String[] ver = {"", ""};

            // Digits before the first dot form the major number and digits between the first and
            // second dots the minor; other characters are skipped and everything after the second
            // dot is ignored. Example: "V2.1a" gives 2 and 1, and "3.05.7" gives 3 and 5.
            for (int i = 0; i < fwVersion.length(); i++) {
                final char c = fwVersion.charAt(i);

                if (v < ver.length) {
                    if (c == '.') {
                        v++;
                    } else if (c >= '0' && c <= '9') {
                        ver[v] += c;
                    }
                }
            }

            // A part without digits (no dot leaves ver[1] empty) counts as 0.
            int major = ver[0].isEmpty() ? 0 : Integer.parseInt(ver[0]);
            int minor = ver[1].isEmpty() ? 0 : Integer.parseInt(ver[1]);


            protocolSwitchable = false;
            chainedTransfer = false;

            // 0 gives neither feature; 1.12 and up gives switching, 1.20 and up both; 2.2 and up
            // switching, 2.10 and up both; 3.2 and up chaining only, 3.10 and up both; 6.0 and up
            // switching, 6.1 and up both; majors 4, 5 and above 6 get both. Example: 1.15 enables
            // switching but leaves transmit on single 0x6F packets.
            switch (major) {
                case 0:
                    chainedTransfer = protocolSwitchable = false;
                    break;

                case 1:
                    if (minor >= 20) {
                        protocolSwitchable = true;
                        chainedTransfer = true;
                    } else if (minor >= 12) {
                        protocolSwitchable = true;
                    }
                    break;

                case 2:
                    if (minor >= 10) {
                        protocolSwitchable = true;
                        chainedTransfer = true;
                    } else if (minor >= 2) {
                        protocolSwitchable = true;
                    }
                    break;

                case 3:
                    if (minor >= 10) {
                        protocolSwitchable = true;
                        chainedTransfer = true;
                    } else if (minor >= 2) {
                        chainedTransfer = true;
                    }
                    break;

                case 6:
                    if (minor >= 1) {
                        protocolSwitchable = true;
                        chainedTransfer = true;
                    } else if (minor >= 0) {
                        protocolSwitchable = true;
                    }
                    break;

                default:
                    protocolSwitchable = true;
                    chainedTransfer = true;
                    break;
            }
        }

        // The reader sends a 16-byte value encrypted with the long-term key; this side answers
        // with its own random value and the reader's, processed with the key, and the reader must
        // return the random value encrypted. The session key takes the first 8 bytes of each
        // side's value.
        if (!authenticated) {
            final byte[] key = this.key;
            // Encrypted payloads start after the 3-byte header.
            final byte block1_off = 3;


            final byte[] authenticateCmd = buildPacket((byte) 0x70, null, 0);
            final byte[] block1_rsp = sendCommand(authenticateCmd, (byte) 0x20, timeout);

            // At least 20 bytes: 3 header bytes, one 16-byte block and the checksum.
            if (block1_rsp.length < 20) {
                throw new AuthenticationException();
            }

            final byte[] block1_decrypted = new byte[16];
            try {
                AesCbcUtil.decryptBlocks(key, block1_rsp, block1_off, 16, block1_decrypted, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }

            final SecureRandom rand = new SecureRandom();
            final byte[] random = new byte[16];
            rand.nextBytes(random);

            // This side's random value comes first and the reader's decrypted value second; both
            // 16-byte blocks go through decryptBlocks with the key before being sent.
            final int block2_len = 32;
            final byte[] block2 = new byte[32];
            final byte[] block2_decrypted = new byte[32];

            System.arraycopy(random, 0, block2, 0, 16);
            System.arraycopy(block1_decrypted, 0, block2, 16, 16);

            try {
                AesCbcUtil.decryptBlocks(key, block2, 0, 32, block2_decrypted, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }

            // 113 and 33 are 0x71 and 0x21, pairing with the 0x70 command and 0x20 reply above.
            final byte[] verifyCmd = buildPacket((byte) 113, block2_decrypted, block2_len);
            final byte[] block3_rsp = sendCommand(verifyCmd, (byte) 33, timeout);

            if (block3_rsp.length < 20) {
                throw new AuthenticationException();
            }

            final byte[] block3_decrypted = new byte[16];
            try {
                AesCbcUtil.decryptBlocks(key, block3_rsp, block1_off, 16, block3_decrypted, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }

            // The reader shows it holds the same key by returning this side's random value.
            if (!Arrays.equals(random, block3_decrypted)) {
                throw new AuthenticationException();
            }

            // Authentication successfully.
            System.arraycopy(block1_decrypted, 0, sessionKey, 0 , 8);
            System.arraycopy(random, 0 , sessionKey, 8, 8);


            // Set before the status command, so that command is the first to go through
            // sendCommand's encryption.
            authenticated = true;

            // Get the slot status of the reader and update the APDU state in accordance.
            final byte[] status = sendCommand(buildPacket((byte) 0x65, null, 0), (byte) 0x14, timeout);

            int slotStatusFlags = 0;
            // Byte 3 holds the slot status flags; a reply with no data byte counts as 0.
            if (status.length > 4) {
                slotStatusFlags = status[3] & 0xFF;
            }

            synchronized (apduState) {
                // Slot status 0x01 gives state 1, and 0x02 or 0x03 give state 2 unless the
                // state is already above 1. Anything else gives 0.
                switch (slotStatusFlags) {
                    case 0x01:
                        apduState.setCardState(1);
                        break;

                    case 0x02:
                    case 0x03:
                        if (apduState.getCardState() <= 1) {
                            apduState.setCardState(2);
                        }
                        break;

                    default:
                        apduState.setCardState(0);
                        break;
                }
            }

        }
    }

    /**
     * Resets protocolSession, sends 0x63 then 0x62 and returns the ATR, which is the 0x12 reply
     * without its 3 header bytes and checksum: a 15-byte reply gives an 11-byte ATR. A reply with
     * no ATR bytes throws CardResetFailedException.
     */
    @Override
    public byte[] powerOn(long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        byte[] response;
        int atrLength;

        // Reset protocol settings to default values
        protocolSession.reset();


        final byte[] disableAutoParamReq = buildPacket((byte) 99, null, 0);
        sendCommand(disableAutoParamReq, (byte) 0x13, timeout);

        Thread.sleep(10L);

        final byte[] getAtrReq = buildPacket((byte) 0x62, null, 0);
        response = sendCommand(getAtrReq, (byte) 0x12, timeout);

        atrLength = response.length - 4;

        if (atrLength > 0) {
            final byte[] atr = new byte[atrLength];
            System.arraycopy(response, 3, atr, 0, atrLength);
            // protocolSession gets a copy, so a caller changing the returned array does not affect
            // parsing.
            protocolSession.setAtr(atr.clone());

            synchronized (apduState) {
                // Parsing and the reselect run under the apduState lock, so a status notification
                // cannot change the card state between the check and selectProtocol.
                protocolSession.parseAtr();

                // State 6 is set by setProtocol, so a protocol already chosen is sent again
                // after the reset.
                if (protocolSwitchable &&
                    apduState.getCardState() == 6) {
                    selectProtocol(timeout);
                }
            }

            return atr;
        } else {
            throw new CardResetFailedException();
        }
    }

    /**
     * Narrows the requested mask to one protocol, 2 if both the request and the card allow it,
     * else 1, and returns the protocol now set in protocolSession. On a switchable reader a failed
     * selection leaves it 0 instead of throwing. Example: request 3 with a card supporting only 1
     * selects 1.
     */
    @Override
    public int setProtocol(int protocols, long timeout) throws AcsCardException, InterruptedException, TimeoutException {
        int ret;

        // Requested protocols must share a bit with the supported mask, set to 3 in the
        // constructor. Bit 2 is preferred over bit 1 when the card supports both.
        if ((apduState.getSupportedProtocols() & protocols) == 0) {
            throw new ReaderSessionException("Preferred protocols does not match with the terminal");
        } else {

            if ((protocols & 2) != 0 &&
                    (protocolSession.getSupportedProtocols() & 2) != 0) {
                protocols = 2;
            } else if ((protocols & 1) != 0 &&
                    (protocolSession.getSupportedProtocols() & 1) != 0) {
                protocols = 1;
            } else {
                throw new ReaderSessionException("Preferred protocols does not match with the card");
            }

            if (protocolSwitchable) {
                // 3: select the protocol (again), 1: selected, 2: failed.
                int result = 3;
                TransmitCounters transmitCounters = protocolSession.getTransmitCounters();

                // The loop runs at most twice: once, and again after a reset when the retry flag
                // was set.
                while (result == 3) {
                    if ((protocols & 2) != 0) {
                        protocolSession.setProtocol(2);
                    } else {
                        protocolSession.setProtocol(1);
                    }

                    try {
                        selectProtocol(timeout);
                        result = 1;
                    } catch (AcsCardException e) {
                        result = 2;
                    } catch (TimeoutException e) {
                        result = 2;
                    }

                    if (result == 1) {
                        // Initiate parameters' values from Transmit Counters.
                        protocolSession.setCurrentDi(transmitCounters.getDi());
                        protocolSession.setCurrentFi(transmitCounters.getFi());
                        break;
                    }

                    // On failure the card is reset and selection retried only if the retry-on-failure
                    // flag is set. It is cleared first, so a second failure with the flag still zero
                    // ends the loop.
                    if (transmitCounters.getRetryOnFailure() == 0) {
                        break;
                    }
                    transmitCounters.setRetryOnFailure(0);

                    try {
                        // A failed reset ends the loop with result 2, and the protocol is then
                        // cleared to 0.
                        reset();
                        result = 3;
                    } catch (AcsCardException e) {
                        result = 2;
                    } catch (TimeoutException e) {
                        result = 2;
                    }
                }

                if (result == 1) {
                    synchronized (apduState) {
                        apduState.setCardState(6);
                    }
                } else {
                    protocolSession.setProtocol(0);
                }
            } else {
                // Readers without switching only record the choice; nothing is sent to the reader.
                protocolSession.setProtocol(protocols);
                synchronized (apduState) {
                    apduState.setCardState(6);
                }
            }

            ret = protocolSession.getProtocol();
        }

        return ret;
    }

    /**
     * Chained mode sends the command in frames of up to 261 bytes and gathers reply frames until
     * one comes with a type other than 0x10, 1 or 3; otherwise one 0x6F packet is sent and the
     * 0x11 reply is returned without header and checksum. Example: 600 bytes go as 261 (type 1),
     * 261 (type 3) at offset 261, then 78 (type 2) at offset 522.
     */
    @Override
    public byte[] transmit(byte[] command, int commandLength, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        byte[] response;
        int responseLength;

        if (chainedTransfer) {
            int length;
            int totalLength;
            int chain;

            // Phase 1: Sending the instruction(s)
            if (commandLength > 261) {
                length = 261;
                chain = 1;
            } else {
                length = commandLength;
                chain = 0;
            }
            totalLength = length;
            // One Frame is reused for every outgoing frame; only offset, length and type change.
            Frame frameIn = new Frame();
            Frame frameOut;

            frameIn.data = command;
            frameIn.offset = 0;
            frameIn.length = length;
            frameIn.type = (byte) chain;

            // Each send returns a frame; only the one after the last command frame starts the
            // reply phase.
            frameOut = exchangeFrame(frameIn, timeout);

            // For the intermediate frames
            for (int i = commandLength - length; i > 0; i -= length) {
                // commandLength counts the command bytes sent, not a reply size. Zero
                // sends one empty type-0 frame.
                if (i > 261) {
                    length = 261;
                    chain = 3;
                } else {
                    length = i;
                    chain = 2;
                }
                // The offset is the count of bytes already sent, so each slice follows the
                // previous one in command.
                frameIn.offset = totalLength;
                frameIn.length = length;
                frameIn.type = (byte) chain;

                frameOut = exchangeFrame(frameIn, timeout);

                totalLength += length;
            }

            // Phase 2: Receiving response(s)
            frameIn.data = null;
            frameIn.offset = 0;
            frameIn.length = 0;
            frameIn.type = (byte) 0x10;

            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            while (true) {
                if (frameOut.data != null && frameOut.length > 0) {
                    try {
                        bao.write(frameOut.data);
                    } catch (IOException ioException) {
                    }
                }

                int type = frameOut.type;
                // Types 0x10, 1 and 3 mean more reply data follows; any other type ends the reply
                // after its data is kept.
                if (type == 0x10 || type == 1 || type == 3) {
                    frameOut = exchangeFrame(frameIn, timeout);
                } else {
                    break;
                }
            }

            // The chained path returns here; the trimming below applies only to the single-packet
            // path.
            return bao.toByteArray();
        } else {
            final byte[] data = buildPacket((byte) 0x6F, command, commandLength);
            response = sendCommand(data, (byte) 0x11, timeout);
        }

        // Bytes 3 up to the checksum are the response APDU; a reply of 4 bytes or fewer gives an
        // empty array.
        responseLength = response.length - 4;
        final byte[] rapdu;
        if (responseLength < 0) {
            responseLength = 0;
        }
        rapdu = new byte[responseLength];
        if (responseLength > 0) {
            System.arraycopy(response, 3, rapdu, 0, responseLength);
        }

        return rapdu;
    }

    /**
     * Only the escape code is handled: the data goes as a 0x6B packet and the 0x15 reply comes
     * back without its 3 header bytes and checksum. Other codes throw IllegalArgumentException.
     */
    @Override
    public byte[] transmitControl(int controlCode, byte[] transmitData, int transmitLength, long timeout)
            throws AcsCardException, InterruptedException, TimeoutException {
        byte[] response;
        int length;

        if (controlCode == BluetoothTerminalManager.IOCTL_ESCAPE) {

            // transmitLength is the number of transmitData bytes sent. Only code 3500 is accepted.
            response = sendCommand(buildPacket((byte) 0x6B, transmitData, transmitLength),
                    (byte) 0x15, timeout);
            length = response.length - 4;
            byte[] output;
            if (length < 0) {
                length = 0;
            }
            output = new byte[length];
            if (length > 0) {
                System.arraycopy(response, 3, output, 0, length);
            }
            return output;
        }

        throw new IllegalArgumentException("Invalid control code: " + controlCode);
    }

    /**
     * A 16-byte key is copied into the existing array, so the next authentication in connect uses
     * it; null fills the key with 0xFF and any other length throws. The session key of a link
     * already authenticated does not change.
     */
    @Override
    public void setKey(byte[] key) {
        if (key == null) {
            Arrays.fill(this.key, (byte) 0xFF);
        } else if (key.length == 16) {
            System.arraycopy(key, 0, this.key, 0, key.length);
        } else {
            throw new IllegalArgumentException("Key length must be " + 16 + " bytes");
        }
    }

    @Override
    public int getTerminalType() {
        return BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1;
    }

    /**
     * Uses the level cached from notifications, reading the characteristic only when none is
     * known, and maps it: 0 none, 254 full, 255 USB plugged, any other level low. Read failures
     * become CardException; an empty value throws ReaderStateException.
     */
    @Override
    public synchronized int getBatteryStatus(long timeout) throws CardException {

        int level;
        boolean known;

        initialize();

        // Copied under batteryLock because onNotification writes these fields without holding this
        // object's monitor.
        synchronized (batteryLock) {
            level = batteryLevel;
            known = batteryKnown;
        }

        if (!known) {
            try {
                readCharacteristic(batteryCharacteristic, timeout);
                final byte[] value = batteryCharacteristic.getValue();
                if (value != null && value.length > 0) {
                    level = value[0] & 0xFF;

                    synchronized (batteryLock) {
                        // A notification that arrived during the read wins over the value just
                        // read.
                        if (!batteryKnown) {
                            batteryLevel = level;
                            batteryKnown = true;
                        } else {
                            level = batteryLevel;
                        }
                    }
                } else {
                    throw new ReaderStateException("Response length is incorrect");
                }
            } catch (AcsCardException | InterruptedException | TimeoutException e) {
                throw new CardException("getBatteryStatus() failed", e);
            }
        }

        int ret;

        switch (level) {
            case 0:
                ret = BluetoothTerminalManager.BATTERY_STATUS_NONE;
                break;

            case 254:
                ret = BluetoothTerminalManager.BATTERY_STATUS_FULL;
                break;

            case 255:
                ret = BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED;
                break;

            default:
                ret = BluetoothTerminalManager.BATTERY_STATUS_LOW;
                break;
        }

        return ret;
    }

    /**
     * Reads the characteristic for the tag and decodes it as UTF-8. An unknown tag or a
     * characteristic the reader does not offer gives null, while an empty value gives an empty
     * string; read failures become CardException.
     */
    @Override
    public synchronized String getDeviceInfo(int tag, long timeout) throws CardException {
        initialize();

        BluetoothGattCharacteristic characteristic = null;
        String value = null;

        try {
            switch (tag) {
                case BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING:
                    characteristic = modelNumberCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING:
                    characteristic = serialNumberCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING:
                    characteristic = firmwareCharacteristic;
                    break;

                case BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING:
                    characteristic = manufacturerNameCharacteristic;
                    break;

                default:
                    break;
            }

            if (characteristic != null) {
                readCharacteristic(characteristic, timeout);

                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    try {
                        value = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 should always be supported, it shouldn't go here.
                    }
                }

                if (value == null) {
                    value = "";
                }

            }
        } catch (AcsCardException | InterruptedException | TimeoutException e) {
            throw new CardException("getDeviceInfo() failed", e);
        }

        return value;
    }

    /**
     * Dispatches by characteristic identity: battery updates the cached level, response fragments
     * are reassembled, checked and decrypted before being queued, and status messages update the
     * card state. Empty values are ignored.
     */
    @Override
    public void onNotification(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value == null || value.length <= 0) {
            return;
        }

        if (characteristic == batteryCharacteristic) {
            // Battery level changed
            synchronized (batteryLock) {
                // Stored unsigned so that levels 254 and 255 match the cases in getBatteryStatus.
                this.batteryLevel = value[0] & 0xFF;
                batteryKnown = true;
            }
        } else if (characteristic == secureResponseCharacteristic) {
            // Secure response received
            boolean isComplete = appendFragment(value);

            byte[] response = null;
            if (isComplete) {
                response = responseBuffer.toByteArray();
                // Packets with a bad checksum are dropped, and sendCommand keeps waiting.
                if (!isValidPacket(response)) {
                    response = null;
                } else if (response[0] == 0x22) {
                    if (authenticated) {
                        final byte[] encrypted = response;
                        // The ciphertext lies between the 3-byte header and the checksum.
                        final int encryptedDataLength = response.length - 3 - 1;
                        final byte[] decrypted;
                        final int dataBlockLength;
                        response = null;

                        if (encryptedDataLength < 16) {
                            // Less than one block, do nothing.
                        } else {
                            decrypted = new byte[encryptedDataLength];
                            try {
                                AesCbcUtil.decryptBlocks(sessionKey, encrypted, 3, encryptedDataLength, decrypted, 0);

                                // Extract only the data block.
                                dataBlockLength = (decrypted[1] & 0xFF | (decrypted[2] & 0xFF) << 8)  + 3;
                                // The inner packet's own length field plus 3 gives its true size,
                                // which drops the padding that filled the last block. Example: 32
                                // decrypted bytes with field 5 keep the first 8. The size is
                                // capped at the decrypted length if the field is larger.
                                response = new byte[dataBlockLength < encryptedDataLength ? dataBlockLength : encryptedDataLength];
                                System.arraycopy(decrypted, 0, response, 0, response.length);
                            } catch (GeneralSecurityException e) {
                            }
                        }

                        // The inner packet must carry its own valid checksum; a failed decryption
                        // or a ciphertext shorter than one block leaves response null, which fails
                        // this check too.
                        if (!isValidPacket(response)) {
                            response = null;
                        }
                    } else {
                        response = null;
                    }
                }
            }

            if (response != null) {
                // The command message is received.
                enqueueReceived(response);
            }
        } else if (characteristic == secureStatusCharacteristic) {
            // Secure status changed
            if (value.length > 1 && value[0] == 0x50) {
                // Only messages starting with 0x50 and holding a second byte are handled; that
                // byte is the flag.
                final byte statusFlag = value[1];
                final int oldState;
                final int newState;

                // The state is read and written under the apduState lock shared with connect,
                // powerOn and setProtocol.
                synchronized (apduState) {
                    oldState = apduState.getCardState();

                    // Status 0x02 gives state 1 and 0x03 gives state 2 unless the state is
                    // already above 1. Other flags leave it unchanged.
                    switch (statusFlag) {
                        case 0x02:
                            apduState.setCardState(1);
                            break;

                        case 0x03:
                            if (apduState.getCardState() <= 1) {
                                apduState.setCardState(2);
                            }
                            break;

                        default:
                            break;
                    }

                    newState = apduState.getCardState();
                }

                // Called outside the lock and even when the state did not change.
                onCardPresenceChanged(oldState, newState);
            }
        }
    }

    /**
     * Turns off the three notifications when still connected, each with a 5000 ms timeout and
     * every error ignored, so super.disconnect always runs. Authentication and cached state are
     * not cleared here; connect clears them when it finds the link disconnected.
     */
    @Override
    public synchronized void disconnect() {
        getName();

        if (getState() == BluetoothGatt.STATE_CONNECTED) {
            if (batteryCharacteristic != null) {
                try {
                    setNotification(batteryCharacteristic, false, 5000);
                } catch (AcsCardException e) {
                } catch (InterruptedException | TimeoutException e) {
                }
            }

            if (secureResponseCharacteristic != null) {
                try {
                    setNotification(secureResponseCharacteristic, false, 5000);
                } catch (AcsCardException e) {
                } catch (InterruptedException | TimeoutException e) {
                }
            }

            if (secureStatusCharacteristic != null) {
                try {
                    setNotification(secureStatusCharacteristic, false, 5000);
                } catch (AcsCardException e) {
                } catch (InterruptedException | TimeoutException e) {
                }
            }
        }

        super.disconnect();
    }
}
