/*
 * Adapts a BleReaderApi connection to the CardReader2 interface by turning smart-card operations
 * into APDUs. connect must run first, because every other reader call goes through the reader
 * field it sets. selectFile and readBinary build commands and send them through sendCommand. The
 * status and response fields keep the last status word and chunk data, so getResponse can either
 * hand back data already received or send a GET RESPONSE. Power, status and version calls are
 * forwarded to the reader, and its exceptions become numeric codes or empty strings.
 */
package valrebex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zenlevex.readerScheme.FTException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import javax.smartcardio.CommandAPDU;

public class BleReader implements CardReader2
{
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothDevice device;
    /**
     * Status word of the most recent command. readBinaryChunk, selectFile and getResponse write
     * it, and getResponse reads it to decide whether a GET RESPONSE is needed.
     */
    public int status;
    /**
     * Data from the last readBinaryChunk reply. getResponse returns it when the status is already
     * 0x90xx, or when its own GET RESPONSE gets no reply.
     */
    public byte[] response;

    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public BleReaderApi reader;

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "A0FF" gives {0xA0, 0xFF}.
     * The string needs an even number of characters, or charAt(i+1) runs past the end.
     */
    public final byte[] hexToBytes(String hexCode)
    {
        int length = hexCode.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexCode.charAt(i), 16) << 4)
                    + Character.digit(hexCode.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Sends the encoded APDU with a 256-byte response buffer and takes the status word from the
     * first slot of swBuff. A ReaderException is printed and becomes null, which callers treat as
     * no reply.
     */
    public final ApduReply sendCommand(CommandAPDU command)
    {
        byte[] data = command.getBytes();
        byte[] respBuff = new byte[256];
        int[] swBuff = new int[2];
        try {
            reader.transceive(data.length, data, swBuff, respBuff);
        } catch (ReaderException e) {
            e.printStackTrace();
            return null;
        }
        return new ApduReply(respBuff, swBuff[0]);
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.BTLE_DEVICE;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * device and reader are replaced only once the BleReaderApi constructor returns. Any exception
     * leaves the previous ones in place and gives false, while success also resets status to 0.
     */
    public boolean connect(BluetoothDevice device, Context context)
    {
        try {
            BleReaderApi rdr = new BleReaderApi(device, context);
            this.device = device;
            this.reader = rdr;
            this.status = 0;
            return true;
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return false;
        }
    }

    public void disconnect()
    {
        // Does nothing when connect never succeeded, since reader is then null.
        if (reader != null)
            reader.closeConnection();
    }

    @Override
    public String readString(DeviceInfo info)
    {
        // hl[0] receives the length the reader reports, and only that many bytes of the 128-byte
        // buffer are converted to ASCII.
        byte[] data = new byte[128];
        int[] hl = new int[1];
        reader.readData(data, hl);
        return ByteUtil.toAscii(data, hl[0]);
    }

    @Override
    public String getLibVersion()
    {
        String ret = "";
        // Any FTException is dropped, so an empty string means the version could not be read.
        try {
            ret = reader.readLibVersion();
        } catch (FTException e) {
        }
        return ret;
    }

    @Override
    public String readField(DeviceInfo info) {
        String ret = "";
        if (reader == null)
            return ret;
        ret = reader.readString(info);
        return ret;
    }

    @Override
    public int getCardStatus() {
        try {
            // A ReaderException is reported to the caller as -1.
            return reader.readCardStatus();
        } catch (ReaderException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int selectFile(String aid)
    {
        byte[] buff = hexToBytes(aid);
        // ISO 7816 SELECT by name: CLA 0x00, INS 0xA4, P1 0x04, P2 0x00, with the AID bytes as
        // data. A missing reply gives 0xFFFF.
        CommandAPDU command = new CommandAPDU(0x0, 0xA4, 0x04, 0x00, buff);
        ApduReply reply = sendCommand(command);
        if (reply == null)
            return 0xFFFF;
        status = reply.getStatusWordCopy();
        if ((status & 0xFF00) != 0x6100)
            return status;
        // 0x61xx: more response data is waiting, fetch it
        int lr = status & 0xFF;
        // getResponse overwrites status with the GET RESPONSE status word, so that is the value
        // returned, and the fetched bytes are not kept.
        getResponse(lr);
        return status;
    }

    /**
     * Sends CLA 0x80, INS 0xB0, with the address high byte in P1 and low byte in P2, and the file
     * and length bytes as data. 0 on no reply fails readBinary's status test, because it is
     * neither 0x61xx nor 0x9000.
     */
    public int readBinaryChunk(byte file, int addr, int l)
    {
        byte[] buff = new byte[2];
        buff[0] = file;
        buff[1] = (byte) l;
        CommandAPDU command = new CommandAPDU(0x80, 0xB0, (byte)(addr >> 8), (byte)(addr & 0x00FF), buff);
        ApduReply reply = sendCommand(command);
        if (reply == null)
            return 0;
        status = reply.getStatusWordCopy();
        response = reply.getData();
        return status;
    }

    public byte[] getResponse(int l)
    {
        // 36864 is 0x9000. On any 0x90xx status the chunk data is already at hand and returned as
        // is. Otherwise GET RESPONSE (INS 0xC0) asks for l bytes, and with no reply status becomes
        // 0xFFFF and the older response is returned.
        if ((status & 0xff00) == 36864)
            return response;
        ApduReply reply = sendCommand(new CommandAPDU(0, 0xC0, 0x00, 0x00, l));
        if (reply == null) {
            status = 0xFFFF;
            return response;
        }
        status = reply.getStatusWordCopy();
        return reply.getData();
    }

    @Override
    public byte[] readBinary(int file, int addr, int l)
    {
        Date start = new Date();
        byte[] r = new byte[l];
        // With l = 500, count is 2 and last is 4, then count becomes 3. That gives chunks of 248,
        // 248 and 4, and the final pass sees count 0 and uses last.
        int count = l / 248;
        int read = 0;
        int last = l % 248;
        if (last > 0)
            ++count;
        // read in chunks of at most 248 bytes
        while (count-- > 0)
        {
            int m;
            if (count == 0 && last > 0)
                m = last;
            else
                m = 248;
            int result = readBinaryChunk((byte)file, addr, m);
            int sw = result & 0xFF00;
            // Any status other than 0x61xx or 0x9000 ends the loop early, leaving count at 0 or
            // more.
            if ((sw != 0x6100) && (sw != 0x9000))
                break;
            if (sw == 0x9000)
            {
                // On 0x9000 the data came with the chunk reply, and fewer than m bytes makes the
                // whole read fail.
                byte[] data = getResponse(m);
                if (data.length < m)
                    return null;
                System.arraycopy(data, 0, r, read, m);
                read += m;
                addr += m;
            }
            else
            {
                // On 0x61xx the low byte gives the number of waiting bytes. The follow-up GET
                // RESPONSE must itself end in 0x90xx, and read and addr advance by that number
                // while count still drops by one.
                int available = result & 0x00FF;
                byte[] data = getResponse(available);
                if(data.length < available || (status & 0xFF00) != 0x9000){
                    return null;
                }
                System.arraycopy(data, 0, r, read, available);
                read += available;
                addr += available;
            }
        }
        // Completing every chunk leaves count at -1, since the last loop test decrements it from
        // 0. A break leaves it at 0 or more, and that case returns null.
        if (count >= 0)
            return null;
        return r;
    }

    @Override
    public byte[] readCardType()
    {
        // The card type is the first four bytes at address 0 of file 0, or null if that read
        // fails.
        return readBinary(0, 0, 4);
    }

    @Override
    public int powerOn()
    {
        try {
            return reader.powerOn();
        } catch (ReaderException e) {
            e.printStackTrace();
            String s = e.getMessage();
            // The message is split on "err :" and the third piece, stripped of "]" and surrounding
            // spaces, is taken as the code. The message needs at least two such markers, or the
            // index throws.
            String lastStr = s.split("err :")[2];
            lastStr = lastStr.replace("]", "").trim();
            int code = -1;

            // Only this exact code maps to -16, and every other failure gives -1.
            if (lastStr.compareTo("-2146435060") == 0) {
                code = -16;
            }
            return code;
        }
    }

    @Override
    public int powerOnAgain() {
        return powerOn();
    }

    @Override
    public boolean isConnected()
    {
        return reader.isReady();
    }

    @Override
    public void cancel()
    {
    }

    public String getVersionInfo(DeviceInfo info) {
        String some;
        // The result is the firmware name followed by the serial in parentheses, so name "X" and
        // serial "0123" give "X (0123)". The serial needs at least four characters, or the
        // substring calls throw.
        String readFirmwareName = reader.readFirmwareName();
        String hexSn = reader.readSerial();
        String year = hexSn.substring(hexSn.length() - 2);
        String year2 = hexSn.substring(hexSn.length() - 4, hexSn.length() - 2);
        String psamCode = hexSn.substring(0, hexSn.length() - 4);
        some = readFirmwareName + " (" + hexSn + ")";
        return some;
    }

    @Override
    public void powerOff()
    {
        try {
            reader.powerOff();
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    public void closeStreams()
    {
        // Input, output and socket are closed in that order, each only if non-null. Close errors
        // are ignored and each field is nulled, so a second call does nothing.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {}
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {}
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
        }
    }
}
