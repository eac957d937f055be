/*
 * Drives a USB card reader through a UsbTransport, building ISO 7816 command APDUs to select
 * applications, read binary files in pages and send reader-level control commands. connect has to
 * run first, because it builds the transport in attach and opens it. getCardStatus, powerOn,
 * cancel and isConnected use connection without a null check. transmit sends over the data channel
 * and transmitRaw over the control channel. Card-level methods use transmit, while the device
 * queries and applet checks use transmitRaw. readBinaryChunk, readResponse and selectFile share
 * the status and response fields, so what readResponse does depends on the status word left by the
 * call before it.
 */
package valrebex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import javax.smartcardio.CommandAPDU;

/**
 * Card reader on a USB transport. status holds the last status word seen. response holds the data
 * of the last readBinaryChunk reply, which readResponse may hand back.
 */
public class UsbCardReader implements CardReader2 {
  /**
   * readResponse sets this to 65535 when no reply arrived, and attach resets it to 0. Later calls
   * decide what to do from whatever value the previous call left here.
   */
  public int status;
  public UsbDevice device = null;
  public UsbTransport connection;

  public byte[] response;

  /**
   * Builds a new transport for the device and clears status; connect calls this before opening the
   * transport.
   */
  public final void attach(UsbManager manager, UsbDevice device) {
    this.device = device;
    connection = new UsbTransport(manager, device);
    status = 0;
  }

  /**
   * Each pair of hex characters becomes one byte, high digit first, so "3F00" gives {0x3F, 0x00}.
   * An odd-length string throws when charAt(i + 1) runs past the end.
   */
  public final byte[] hexToBytes(String instring) {
    int stringlen = instring.length();
    byte[] pBytes = new byte[stringlen / 2];
    for (int i = 0; i < stringlen; i += 2)
      pBytes[i / 2] = (byte) ((Character.digit(instring.charAt(i), 16) << 4) + Character.digit(instring.charAt(i + 1), 16));
    return pBytes;
  }

  /**
   * Same as transmit but over the control channel. Returns null when the transport throws
   * ReaderException. A -4 result is rethrown as an Exception with message "-4".
   */
  public final ApduReply transmitRaw(CommandAPDU command) throws Exception {
    // recvLen is an out-parameter and only its element 0, the received byte count, is read. The
    // reply can hold at most 1024 bytes.
    int recvLen[] = new int[2];
    byte[] data = command.getBytes();
    int dataLen = data.length;
    byte[] recvBuffer = new byte[1024];
    try {
      int dataReceived = connection.transceiveControl(dataLen, data, recvLen, recvBuffer);
      // Only -4 becomes an exception. Any other return value still yields a reply built from the
      // first recvLen[0] bytes of the buffer.
      if (dataReceived == -4) {
        throw new Exception("-4");
      }
    } catch (ReaderException e) {
      e.printStackTrace();
      return null;
    }
    return new ApduReply(recvBuffer, recvLen[0]);
  }

  public final ApduReply transmit(CommandAPDU command) throws Exception {
    int recvLen[] = new int[2];
    byte[] data = command.getBytes();
    int dataLen = data.length;
    byte[] recvBuffer = new byte[1024];
    try {
      // Data-channel counterpart of transmitRaw, with identical handling of -4, ReaderException
      // and the reply length.
      int dataReceived = connection.transceive(dataLen, data, recvLen, recvBuffer);
      if (dataReceived == -4) {
        throw new Exception("-4");
      }
    } catch (ReaderException e) {
      e.printStackTrace();
      return null;
    }
    return new ApduReply(recvBuffer, recvLen[0]);
  }

  @Override
  public CardReader2.ConnectionType getType() {
    return CardReader2.ConnectionType.USB_DEVICE;
  }

  public UsbDevice getDevice() {
    return device;
  }

  /**
   * Returns true only when opening the new transport gives a non-negative result; a
   * ReaderException from opening gives false.
   */
  public boolean connect(UsbManager usbManager, UsbDevice usbDevice) {
    try {
      attach(usbManager, usbDevice);
      return connection.open() >= 0;
    } catch (ReaderException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Unlike the other pass-throughs this checks for null, so it can be called before connect. It
   * leaves the device field set.
   */
  public void disconnect() {
    if (connection != null) {
      connection.disconnect();
    }
  }

  @Override
  public String getLibVersion() {
    return "";
  }

  @Override
  public String readString(DeviceInfo device) {
    // Both string queries return "" before the first attach instead of touching the transport.
    if (connection == null)
      return "";
    return connection.getInfo(device);
  }

  @Override
  public String readField(DeviceInfo device) {
    if (connection == null)
      return "";
    return connection.getLabel(device);
  }

  @Override
  public int getCardStatus() {
    // A ReaderException is reported as -1, which the transport's own status codes have to stay
    // distinct from.
    try {
      return connection.getStatus();
    } catch (ReaderException e) {
      e.printStackTrace();
      return -1;
    }
  }

  @Override
  public int selectFile(String aid) {
    byte[] data = hexToBytes(aid);
    // CLA 00, INS A4 (164), P1 04 form an ISO 7816 SELECT by application identifier, with the
    // hex-decoded AID as the data.
    CommandAPDU command = new CommandAPDU(0, 164, 4, 0, data);
    ApduReply result = null;
    try {
      result = transmit(command);
    } catch (Exception e) {
      // A "-4" failure is returned as -4. Any other exception leaves result null, so the method
      // returns 65535.
      if (e.getMessage().compareTo("-4") == 0)
        return -4;
    }
    if (result == null)
      return 65535;
    status = result.getStatusWord();
    // 0x61xx: the low byte tells how many response bytes are still waiting
    if ((status & 65280) == 24832) {
      int count = status & 255;
      // readResponse overwrites status with the GET RESPONSE reply, so the caller gets that
      // status, not the 0x61xx one. The fetched data is discarded.
      readResponse(count);
      return status;
    }
    return status;
  }

  /**
   * Sends CLA 80, INS B0 (READ BINARY) with the offset split into P1 (high byte) and P2 (low
   * byte), for example offset 300 gives P1 1 and P2 44. The two-byte body holds the file id and
   * the length. On any failure this returns 0 and leaves status and response unchanged.
   */
  public int readBinaryChunk(byte file, int offset, int dataLen) {
    byte[] buf = new byte[2];
    buf[0] = file;
    buf[1] = (byte) dataLen;
    CommandAPDU cmd = new CommandAPDU(128, 176, (byte) (offset >> 8), (byte) (offset & 255), buf);
    ApduReply res = null;
    try {
      res = transmit(cmd);
    } catch (Exception ignored) {
    }

    if (res == null)
      return 0;
    status = res.getStatusWord();
    response = res.getData();
    return status;
  }

  public byte[] readResponse(int count) {
    // A 0x90xx status means the previous chunk already brought its data, so the cached response is
    // returned without sending anything. Otherwise a GET RESPONSE (INS C0) asks for count bytes.
    // On failure status becomes 65535 and the old response comes back, which is null if no chunk
    // was ever read.
    if ((status & 65280) == 36864)
      return response;
    CommandAPDU cmd = new CommandAPDU(0, 192, 0, 0, count);
    ApduReply res = null;
    try {
      res = transmit(cmd);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (res == null) {
      status = 65535;
      return response;
    } else {
      status = res.getStatusWord();
      return res.getData();
    }
  }

  @Override
  public byte[] readBinary(int file, int offset, int length) {
    byte[] fileBytes;
    try {
      fileBytes = new byte[length];
      int byteOffset = 0;
      // the file is read in pages of at most 248 bytes
      int pages = length / 248;
      // For example, length 500 gives 2 full pages plus an overflow of 4, so 3 pages are read as
      // 248, 248 and 4. Length 0 reads nothing and returns an empty array.
      int overflow = length % 248;
      int chunkLength = overflow;
      if (overflow > 0)
        pages++;

      // The loop counts down so that the short overflow chunk is read last. The initial
      // chunkLength value is overwritten on every pass.
      for (int c = pages; c > 0; c--) {
        if (c == 1 && overflow > 0)
          chunkLength = overflow;
        else
          chunkLength = 248;
        int chunkStatus = readBinaryChunk((byte) file, offset, chunkLength);

        // Only 0x61xx and 0x90xx let the read continue; the 0 from a failed chunk ends it with
        // null.
        if ((chunkStatus & 65280) != 24832 && (chunkStatus & 65280) != 36864) {
          return null;
        }

        byte[] recv;
        if ((chunkStatus & 65280) == 36864) {
          // Under 0x90xx, readResponse returns the chunk's own data. A reply shorter than
          // chunkLength makes arraycopy throw, which the catch below turns into null.
          recv = readResponse(chunkLength);
          System.arraycopy(recv, 0, fileBytes, byteOffset, chunkLength);
          byteOffset += chunkLength;
          offset += chunkLength;
        } else {
          // Under 0x61xx, the announced byte count is fetched and must arrive in full with a
          // 0x90xx status. Both offsets advance by that count, which can differ from chunkLength.
          int length_left = chunkStatus & 255;
          recv = readResponse(length_left);
          if (recv.length < length_left || (status & 65280) != 36864) {
            return null;
          }
          System.arraycopy(recv, 0, fileBytes, byteOffset, length_left);
          byteOffset += length_left;
          offset += length_left;
        }
      }
    } catch (Exception e) {
      // Also catches a negative length at allocation and a null reply reaching arraycopy.
      return null;
    }

    return fileBytes;
  }

  @Override
  public byte[] readCardType() {
    // Reads the first 4 bytes of file 0, which fit in one short page.
    return readBinary(0, 0, 4);
  }

  public byte[] getSerialNumber() {
    // This vendor command (CLA FF, INS 00) with a one-byte body goes over the control channel. A
    // null reply throws at getStatusWord and is caught, so every failure returns null. Only a
    // 0x90xx status returns the data.
    byte[] serial_cmd = new byte[1];
    serial_cmd[0] = 0x2B;
    CommandAPDU cmd = new CommandAPDU(255, 0, 0, 0, serial_cmd);
    try {
      ApduReply res = transmitRaw(cmd);
      status = res.getStatusWord();

      return (status & 65280) != 0x9000 ? null : res.getData();

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public byte[] getDeviceId() {
    // Built the same way as getSerialNumber but with a different command byte. isInitialized reads
    // byte 1 of the result.
    byte[] command = new byte[1];
    command[0] = 0x22;
    CommandAPDU cmd = new CommandAPDU(255, 0, 0, 0, command);
    try {
      ApduReply res = transmitRaw(cmd);
      status = res.getStatusWord();

      return (status & 65280) != 0x9000 ? null : res.getData();

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public boolean verifyFirstApplet() {
    // Returns true only for a 0x90xx status. Any exception, including the one caused by a null
    // reply, gives false.
    byte[] command = new byte[5];
    command[0] = 0x24;
    command[1] = 0x00;
    command[2] = 0x03;
    command[3] = 0x00;
    command[4] = 0x00;
    CommandAPDU cmd = new CommandAPDU(255, 0, 0, 0, command);
    try {
      ApduReply res = transmitRaw(cmd);
      status = res.getStatusWord();

      return (status & 65280) == 0x9000;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  public boolean verifySecondApplet() {
    // Follows verifyFirstApplet exactly, with different command bytes.
    byte[] command = new byte[5];
    command[0] = 0x23;
    command[1] = 0x00;
    command[2] = 0x02;
    command[3] = 0x00;
    command[4] = 0x00;
    CommandAPDU cmd = new CommandAPDU(255, 0, 0, 0, command);
    try {
      ApduReply res = transmitRaw(cmd);
      status = res.getStatusWord();

      return (status & 65280) == 0x9000;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * A device id whose second byte is 0x02 counts as initialized without querying the applets.
   * Otherwise both applets must verify, and the second is checked only if the first passed. A
   * failed device id query counts as not initialized.
   */
  public boolean isInitialized()
  {
    byte[] deviceId = getDeviceId();
    if (deviceId == null)
      return false;
    if(deviceId[1] != 0x02)
    {
      return verifyFirstApplet() && verifySecondApplet();
    }
    else
    {
      return true;
    }
  }

  @Override
  public int powerOn() {
    try {
      // powerOn and powerOnAgain differ only in the argument passed to the transport's powerOn,
      // and both report a ReaderException as -1.
      return connection.powerOn(1);
    } catch (ReaderException e) {
      e.printStackTrace();
      return -1;
    }
  }

  @Override
  public int powerOnAgain() {
    try {
      return connection.powerOn(2);
    } catch (ReaderException e) {
      e.printStackTrace();
      return -1;
    }
  }

  @Override
  public void cancel() {
    connection.abort();
  }

  public String describe(DeviceInfo device) {
    String result = "";
    // For this one model string the label is the hex serial number followed by the device name in
    // parentheses, which costs a control-channel round trip. Any other model shows just the name.
    if (device.getModel().compareTo("PDA121RS") == 0) {
      result += ByteUtils.toHex(getSerialNumber());
      result += "(" + device.getName() + ")";
    } else {
      result += device.getName();
    }
    return result;
  }

  @Override
  public boolean isConnected() {
    return connection.isConnected();
  }

  @Override
  public void powerOff() {
    try {
      // A failure here is only logged, so callers cannot tell that power-off failed.
      connection.powerOff();
    } catch (ReaderException e) {
      e.printStackTrace();
    }
  }
}
