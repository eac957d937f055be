/*
 * Adapts a classic Bluetooth RFCOMM link to the CardReader2 interface. connect opens a socket on
 * the Serial Port Profile UUID and wraps its streams in a ClassicReaderApi. It fills the fields
 * only after every step succeeds, and all other calls rely on those fields. Card commands are
 * built as APDUs and sent through sendCommand, and the status and response fields carry the last
 * status word and chunk data between readBinaryChunk, getResponse, selectFile and readBinary.
 * closeStreams releases the socket and its streams.
 */
package valrebex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.smartcardio.CommandAPDU;

public class SppHelper implements CardReader2
{
    /**
     * The standard Serial Port Profile UUID, which connect uses to reach the reader's RFCOMM
     * service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothDevice device;
    /**
     * Last status word. readBinaryChunk, selectFile and getResponse write it, and getResponse
     * checks it before deciding whether to send GET RESPONSE.
     */
    public int status;
    /**
     * Chunk data kept from the last readBinaryChunk reply for getResponse to hand back.
     */
    public byte[] response;

    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public ClassicReaderApi reader;

    /**
     * Each two hex characters become one byte, high nibble first, so "3F00" yields {0x3F, 0x00}.
     * An odd-length string makes charAt(i+1) throw.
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
     * The status word arrives in swBuff[0] and up to 256 response bytes in respBuff. A
     * ReaderException becomes null, meaning no reply to every caller.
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
        return ConnectionType.BT_DEVICE;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    public boolean connect(BluetoothDevice device)
    {
        BluetoothSocket socket = null;
        InputStream in;
        OutputStream out;
        try {
            // An insecure RFCOMM socket does not require an authenticated or encrypted link.
            socket =  device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            // connect blocks until the link is up or throws.
            socket.connect();
        } catch (IOException ex) {
            try {
                socket.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
            ex.printStackTrace();
            return false;
        }

        try {
            in = socket.getInputStream();
        } catch (IOException ex1) {
            try {
                socket.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
            ex1.printStackTrace();
            return false;
        }

        try {
            out = socket.getOutputStream();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        // All fields are set together only after both streams exist, so a half-made connection
        // never reaches them, and status is reset to 0.
        ClassicReaderApi reader = new ClassicReaderApi(in, out);
        this.socket = socket;
        this.inputStream = in;
        this.outputStream = out;
        this.device = device;
        this.reader = reader;
        this.status = 0;
        return true;
    }

    public void disconnect()
    {
        // Does nothing if connect never succeeded, because reader is then null.
        if (reader != null)
            reader.closeConnection();
    }

    @Override
    public String readString(DeviceInfo info)
    {
        byte[] data = new byte[128];
        int[] hl = new int[1];
        reader.readData(data, hl);
        // The zero write needs the reported length below 128, or it throws.
        data[hl[0]] = 0;
        String some;
        // Both branches copy the first 16 bytes, so the string is always 16 bytes decoded with the
        // platform default charset, whatever length was reported.
        if (hl[0] == 16)
        {
            byte[] testdata = new byte[hl[0]];
            System.arraycopy(data, 0, testdata, 0, hl[0]);
            some = new String(testdata);
        }
        else
        {
            byte[] testdata = new byte[16];
            System.arraycopy(data, 0, testdata, 0, 16);
            some = new String(testdata);
        }
        return some;
    }

    @Override
    public String getLibVersion()
    {
        // This connection reports no library version, so callers always get an empty string.
        return "";
    }

    @Override
    public String readField(DeviceInfo info) {
        // Returns an empty string when connect never succeeded.
        String ret = "";
        if (reader == null)
            return ret;
        ret = reader.readString(info);
        return ret;
    }

    @Override
    public int getCardStatus() {
        try {
            // A ReaderException is reported as -1.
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
        // ISO 7816 SELECT by name: CLA 0x00, INS 0xA4, P1 0x04, P2 0x00, with the AID as data. A
        // missing reply gives 0xFFFF.
        CommandAPDU command = new CommandAPDU(0x0, 0xA4, 0x04, 0x00, buff);
        ApduReply reply = sendCommand(command);
        if (reply == null)
            return 0xFFFF;
        status = reply.getStatusWordCopy();
        if ((status & 0xFF00) != 0x6100)
            return status;
        // 0x61xx: more response data is waiting, fetch it
        int lr = status & 0xFF;
        // getResponse replaces status with its own status word, which is returned, and the fetched
        // data is dropped.
        getResponse(lr);
        return status;
    }

    /**
     * Sends CLA 0x80, INS 0xB0 with the address split over P1 (high) and P2 (low); addr 0x0123
     * gives P1 0x01 and P2 0x23. The body is the file byte plus the length as a byte, so l above
     * 255 wraps. Returns 0 on no reply; otherwise status and response are kept for getResponse.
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
        // 36864 equals 0x9000. Any 0x90xx status means the chunk data already arrived, so response
        // is returned without another command. Otherwise GET RESPONSE asks for l bytes, and a
        // missing reply sets status to 0xFFFF and returns the older response.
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
        byte[] r = new byte[l];
        // l = 248 gives count 1 and last 0, so a single 248-byte chunk. l = 250 gives count 2 with
        // chunks of 248 and 2.
        int count = l / 248;
        int read = 0;
        int last = l % 248;
        if (last > 0)
            ++count;
        // read in chunks of at most 248 bytes
        while (count-- > 0)
        {
            int m;
            // Only the final pass, where the post-decrement has brought count to 0, uses the
            // remainder.
            if (count == 0 && last > 0)
                m = last;
            else
                m = 248;
            int result = readBinaryChunk((byte)file, addr, m);
            int sw = result & 0xFF00;
            // Statuses other than 0x61xx and 0x9000 stop the read, which then ends in null below.
            if ((sw != 0x6100) && (sw != 0x9000))
                break;
            if (sw == 0x9000)
            {
                // The data came with the chunk reply, and a short result means null for the whole
                // read.
                byte[] data = getResponse(m);
                if (data.length < m)
                    return null;
                System.arraycopy(data, 0, r, read, m);
                read += m;
                addr += m;
            }
            else
            {
                // The low byte of a 0x61xx status says how many bytes wait. They are fetched, the
                // GET RESPONSE status must be 0x90xx, and addr and read move on by that count.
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
        // A normal finish leaves count at -1 because the final loop test still decrements. A count
        // of 0 or more means a break happened.
        if (count >= 0)
            return null;
        return r;
    }

    @Override
    public byte[] readCardType()
    {
        // The card type is the first 4 bytes at address 0.
        return readBinary(0, 0, 4);
    }

    @Override
    public int powerOn()
    {
        try {
            // A ReaderException gives -1.
            return reader.powerOn();
        } catch (ReaderException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int powerOnAgain() {
        // Powering on again is the same call as the first power on.
        return powerOn();
    }

    @Override
    public boolean isConnected()
    {
        // Requires connect to have succeeded, since reader is used directly.
        return reader.isReady();
    }

    @Override
    public void cancel()
    {
        // Passes the request to the reader.
        reader.cancelOperation();
    }

    public String getVersionInfo(DeviceInfo info) {
        byte[] verData = new byte[128];
        int[] hl = new int[1];
        // A nonzero result gives an empty string. Otherwise the first two bytes print as unpadded
        // lowercase hex, so 0x01 and 0x0A give "1.a".
        int r = reader.readVersion(verData, hl);
        if (r != 0)
            return "";
        return Integer.toHexString(verData[0] & 0xff) + "." + Integer.toHexString(verData[1] & 0xff);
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
        // Input, output and socket are closed in turn, only when non-null, with close errors
        // ignored. Nulling each field makes repeat calls do nothing.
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
