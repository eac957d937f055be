/*
 * Drives a Bluetooth serial card reader through a Settings object, sending command APDUs as hex
 * strings and turning the hex replies back into ResponseAPDU objects or byte arrays. connect
 * stores the handler and Settings that later calls use. powerOn resets the card and sets
 * cardReady, which isConnected reports. selectFile and readBinary then exchange APDUs and share
 * retCode and responseData as the last status word and data. detectSubmodel derives a submodel
 * label from the device address and serial number.
 */
package valrebex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.symevan.Settings;
import com.symevan.spp.SppHandler;
import com.symevan.utils.StringUtils;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import rd.nalib.z;

public class SppBluetooth implements CardReader2
{
    public Settings settings;
    public SppHandler sppHandler;
    public BluetoothDevice device;
    public final byte reservedByte = 0;
    public String atrRead;
    public byte[] responseData;
    /**
     * Last status word seen; getResponseData and readBinary read it to decide whether data is
     * still pending.
     */
    public int retCode;
    public boolean cardReady;
    
    public SppBluetooth() {
        this.cardReady = false;
        this.atrRead = "";
        // sppHandler has not been assigned yet, so getInstance receives null; connect later
        // replaces both fields.
        this.settings = Settings.getInstance(this.sppHandler);
    }
    
    /**
     * Sends the command as hex and drops the first two hex characters, one byte, of the reply
     * before parsing the rest. If fewer than two bytes remain, the ResponseAPDU constructor throws
     * IllegalArgumentException.
     */
    public final ResponseAPDU transmit(final CommandAPDU commandAPDU) {
        final String dataWithAPDU = this.settings.getDataWithAPDU(ByteUtils.toHex(commandAPDU.getBytes()));
        final int length = dataWithAPDU.length();
        return new ResponseAPDU(ByteUtils.fromHex(dataWithAPDU.substring(2, length)));
    }
    
    /**
     * Subtracts the last two address bytes from computeCode's result and maps the difference: 48
     * gives an empty submodel and false, 49 to 56 give HM01 to HM08, and any other value gives
     * HM09. For example, 300 minus 16 and 197 leaves 87, giving HM09. Any exception, such as an
     * address shorter than six bytes, stores an empty submodel and returns false.
     */
    public final boolean detectSubmodel(final DeviceInfo deviceInfo) {
        try {
            // Removing the colons leaves the address as plain hex digits, six bytes for a standard
            // Bluetooth address.
            final String upperCase = deviceInfo.getBluetoothDevice().getAddress().replaceAll(":", "").toUpperCase();
            final byte[] addressBytes = ByteUtils.fromHex(upperCase);
            final int unsignedInt = Byte.toUnsignedInt(addressBytes[4]);
            final int unsignedInt2 = Byte.toUnsignedInt(addressBytes[5]);
            final int computeCode = this.computeCode(upperCase, this.settings.getSN().replaceAll(" ", ""));
            final int modelCode = computeCode - unsignedInt - unsignedInt2;
            String s;
            if (modelCode == 48) {
                s = "";
            }
            else if (modelCode == 49) {
                s = "HM01";
            }
            else if (modelCode == 50) {
                s = "HM02";
            }
            else if (modelCode == 51) {
                s = "HM03";
            }
            else if (modelCode == 52) {
                s = "HM04";
            }
            else if (modelCode == 53) {
                s = "HM05";
            }
            else if (modelCode == 54) {
                s = "HM06";
            }
            else if (modelCode == 55) {
                s = "HM07";
            }
            else if (modelCode == 56) {
                s = "HM08";
            }
            else {
                s = "HM09";
            }
            deviceInfo.setSubmodel(s);
            return s.length() > 0;
        }
        catch (Exception ex) {
            deviceInfo.setSubmodel("");
            return false;
        }
    }
    
    public int computeCode(final String str3, final String str4) {
        return z.a(str3, str4);
    }
    
    public BluetoothDevice getDevice() {
        return this.device;
    }
    
    /**
     * If the handler is already connected, this stores the device and returns true at once without
     * checking the serial number.
     */
    public boolean connect(final BluetoothDevice bluetoothDevice, final SppHandler spphandler, final Settings settings) {
        this.sppHandler = spphandler;
        this.settings = settings;
        if (spphandler.isConnected()) {
            this.device = bluetoothDevice;
            return true;
        }
        // After a successful handler connect the thread sleeps 500 ms before getSN is read; a
        // failed connect skips the wait but still falls through to the serial-number check.
        if (this.sppHandler.connect(bluetoothDevice)) {
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // A null serial number counts as failure and leaves device unchanged.
        if (this.settings.getSN() == null) {
            Log.i("ggggg","f");
            return false;
        } else {
            this.device = bluetoothDevice;
            Log.i("ggggg","t");
            return true;
        }
    }
    
    @Override
    public CardReader2.ConnectionType getType() {
        return CardReader2.ConnectionType.ZCS_DEVICE;
    }
    
    @Override
    public void powerOff() {
        // icOff is skipped only when the stored ATR equals this exact string; either way the ATR
        // is cleared and cardReady reset.
        if (!"68 00 00 00 73 c8 40 12 00 90 00".equals(this.atrRead)) {
            this.settings.icOff();
        }
        this.atrRead = "";
        this.cardReady = false;
    }
    
    /**
     * Tries icReset at most twice. It accepts only a non-null ATR that starts with "3b" and is not
     * "ff 3f", and returns 0 or -1. A plain -1 leaves cardReady as it was; only an exception clears
     * it.
     */
    @Override
    public int powerOn() {
        try {
            this.atrRead = this.settings.icReset();
            if (this.atrRead != null && !this.atrRead.equals("ff 3f") && this.atrRead.startsWith("3b")) {
                this.cardReady = true;
                return 0;
            }
            this.atrRead = this.settings.icReset();
            if (this.atrRead == null) {
                return -1;
            }
            if (this.atrRead.equals("ff 3f")) {
                return -1;
            }
            if (!this.atrRead.startsWith("3b")) {
                return -1;
            }
            this.cardReady = true;
            return 0;
        }
        catch (Exception ex) {
            this.cardReady = false;
            return -1;
        }
    }
    
    @Override
    public int powerOnAgain() {
        return this.powerOn();
    }

    @Override
    public void cancel() {

    }

    /**
     * Returns the 4 data bytes (card version) without the length byte and status word, or null
     * unless the hex ends with "9000".
     */
    @Override
    public byte[] readCardType() {
        final byte[] cardType = new byte[4];
        final String dataWithAPDU = this.settings.getDataWithAPDU(ByteUtils.toHex(ApduCommands.READ_CARD_TYPE));
        final byte[] reply = ByteUtils.fromHex(dataWithAPDU);
        if (dataWithAPDU.endsWith("9000")) {
            // Skips the first reply byte and copies at most 4 bytes. A 7-byte reply (1 + 4 + 2
            // status) fills the array, while a 5-byte reply copies 2 and leaves two trailing
            // zeros.
            System.arraycopy(reply, 1, cardType, 0, Math.min(cardType.length, reply.length - 3));
            return cardType;
        }
        return null;
    }
    
    /**
     * Sends SELECT by name (CLA 0, INS 0xA4, P1 4) with the AID hex as data; a transmit exception
     * returns 65535. Any status other than 61xx, 9000 included, resets the card, sends the SELECT
     * once more and returns that status. On 61xx, getResponseData fetches the pending bytes and
     * the status it stores is returned.
     */
    @Override
    public int selectFile(final String aid) {
        final byte[] aidBytes = StringUtils.convertHexToBytes(aid);
        final CommandAPDU commandAPDU = new CommandAPDU(0, 164, 4, 0, aidBytes);
        ResponseAPDU response;
        int sw1sw2;
        try {
            response = this.transmit(commandAPDU);
        }
        catch (Exception ex) {
            return 65535;
        }
        sw1sw2 = this.retCode = response.getSW();
        if ((sw1sw2 & 0xFF00) != 0x6100) {
            this.settings.icReset();
            try {
                response = this.transmit(commandAPDU);
            }
            catch (Exception ex2) {
                return 65535;
            }
            sw1sw2 = (this.retCode = response.getSW());
            return sw1sw2;
        }
        this.getResponseData(sw1sw2 & 0xFF);
        return this.retCode;
    }
    
    /**
     * Sends CLA 0x80, INS 0xB0 with the offset split into P1 (high byte) and P2 (low byte) and a
     * body of sfi and length; a length of 248 goes out as 0xF8. The status and data are kept in
     * retCode and responseData for getResponseData.
     */
    public int readBinaryChunk(final byte sfi, final int offset, final int length) {
        final byte[] data = new byte[2];
        data[0] = sfi;
        data[1] = (byte)length;
        final ResponseAPDU response = this.transmit(new CommandAPDU(128, 176, (byte)(offset >> 8), (byte)(offset & 0xFF), data));
        if (response == null) {
            return 0;
        }
        this.retCode = response.getSW();
        this.responseData = response.getData();
        return this.retCode;
    }
    
    /**
     * When SW1 of retCode is 0x90, the cached responseData is returned without sending anything;
     * otherwise GET RESPONSE (INS 0xC0) asks for n bytes. A failed exchange sets retCode to 65535
     * and returns the old responseData, while success returns the new data but leaves responseData
     * unchanged.
     */
    public byte[] getResponseData(final int n) {
        if ((this.retCode & 0xFF00) == 0x9000) {
            return this.responseData;
        }
        ResponseAPDU response = null;
        try {
            response = this.transmit(new CommandAPDU(0, 192, 0, 0, n));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            this.retCode = 65535;
            return this.responseData;
        }
        this.retCode = response.getSW();
        return response.getData();
    }
    
    /**
     * Reads len bytes in chunks of at most 248. For example, 600 is read as 248, 248 and 104. A
     * len of 0 returns an empty array. A bad status, a short or failed 61xx reply or any exception
     * returns null.
     */
    @Override
    public byte[] readBinary(final int sfi, int startAddr, final int len) {
        byte[] array;
        int n;
        try {
            array = new byte[len];
            int offset = 0;
            n = len / 248;
            final int remainder = len % 248;
            int chunkLength = 248;
            if (remainder > 0) {
                ++n;
            }
            while (n-- > 0) {
                // the last chunk only holds the remainder, if there is one
                if (n == 0 && remainder > 0) {
                    chunkLength = remainder;
                }
                final int chunkStatus = this.readBinaryChunk((byte)sfi, startAddr, chunkLength);
                final int sw1 = chunkStatus & 0xFF00;
                if (sw1 != 0x6100 && sw1 != 0x9000) {
                    // Any other status ends the loop early, so n stays at 0 or above and the check
                    // below returns null.
                    break;
                }
                if (sw1 == 0x9000) {
                    // Copies a full chunkLength from the cached responseData; a shorter reply
                    // throws and so yields null.
                    System.arraycopy(this.getResponseData(chunkLength), 0, array, offset, chunkLength);
                    offset += chunkLength;
                    startAddr += chunkLength;
                }
                else {
                    // On 61xx, SW2 gives the pending byte count, and that count, not chunkLength,
                    // advances the offset.
                    final int available = chunkStatus & 0xFF;
                    final byte[] responseData = this.getResponseData(available);
                    if (responseData.length < available || (this.retCode & 0xFF00) != 0x9000) {
                        return null;
                    }
                    System.arraycopy(responseData, 0, array, offset, available);
                    offset += available;
                    startAddr += available;
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
        // n ends at -1 only when every chunk was read
        if (n >= 0) {
            return null;
        }
        return array;
    }
    
    @Override
    public boolean isConnected() {
        return this.cardReady;
    }
    
    public String getVersion(final DeviceInfo deviceInfo) {
        String s = this.settings.getVersion();
        // The version ends at the first '\0': "ABC\0xyz" becomes "ABC".
        if (s.indexOf(0) != -1) {
            s = s.substring(0, s.indexOf(0));
        }
        // Both replacements ignore case.
        return s.replaceAll("(?i)imixpay", "iMP").replaceAll("(?i)bmixpay", "bMP");
    }
    
    @Override
    public String readString(final DeviceInfo deviceInfo) {
        final String sn = this.settings.getSN();
        return (sn == null) ? "" : sn;
    }
    
    @Override
    public String getLibVersion() {
        return null;
    }
    
    @Override
    public String readField(final DeviceInfo deviceInfo) {
        // Runs detectSubmodel only for what it stores in deviceInfo and always returns an empty
        // string.
        this.detectSubmodel(deviceInfo);
        return "";
    }
    
    @Override
    public int getCardStatus() {
        if (this.settings.writeDetectCard()) {
            return 1;
        }
        return 3;
    }
    
    @SuppressLint({ "MissingPermission" })
    public void disconnect() {
        // Closes the handler and clears cardReady; the stored device is kept.
        Log.i("ggggg","Deattach = "+getDevice().getName());
        this.sppHandler.close();
        this.cardReady = false;
    }
    
    public void release() {
    }


}
