/*
 * Drives a card reader over USB with Android's host API. open picks an interface, records its bulk
 * and interrupt endpoints, claims it and reads the serial and product strings. After that, each
 * command is a 10-byte header plus payload, written by bulkWrite and answered through bulkRead.
 * Each header carries a rolling sequence byte from nextSequence. transceiveSynced and
 * transceiveRaw either keep reading until the reply's sequence catches up (opt 2) or send a framed
 * payload and gather the reply through receiveStatus or receiveResponse (opt 1). initialize powers
 * a slot on and parses the answer into state, which getState and transceiveChecked read, so it
 * must run after open and before them.
 */
package valrebex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.drarivia.reader.devicecontrol.Atr_t;
import com.drarivia.reader.devicecontrol.Catr;

import java.util.Arrays;
import java.util.HashMap;

/**
 * ติดต่อกับเครื่องอ่านบัตรผ่าน USB ด้วย bulk transfer
 */
public class UsbReader {

	public final UsbManager usbManager;
	public UsbDevice device;
	/**
	 * Null until open succeeds and again after close; a transfer on null throws inside bulkRead or
	 * bulkWrite, which turn the exception into -1.
	 */
	public UsbDeviceConnection connection = null;

	public final int version = 1;

	/**
	 * Set by initialize from the power-on reply; getState and transceiveChecked read it, so they
	 * depend on initialize having run.
	 */
	public Atr_t state;
	/**
	 * Next header sequence byte, kept in 0..255 by nextSequence; the plain-path read loops compare
	 * it with the reply's byte 6.
	 */
	public int sequence = 0;
	public UsbInterface usbInterface;
	/**
	 * Filled by open's endpoint scan of the chosen interface; a later match of the same kind
	 * overwrites an earlier one.
	 */
	public UsbEndpoint inEndpoint;
	public UsbEndpoint interruptEndpoint;
	public UsbEndpoint outEndpoint;

	/**
	 * Set by open from the device's string descriptors, or to a fixed placeholder text when a read
	 * fails.
	 */
	public String serialNumber = "";
	public String productName = "";
	/**
	 * Set to true only at the end of initialize; close does not clear it.
	 */
	public boolean initialized = false;

	public final HashMap<String, Object> attributes;

	public UsbReader(UsbManager usbManager, UsbDevice usbDevice) {
		this.usbManager = usbManager;
		this.device = usbDevice;
		this.attributes = new HashMap<>();
	}

	/**
	 * ส่งคำสั่ง 0x62 พร้อมหมายเลข slot แล้วอ่าน response ลงใน buffer
	 *
	 * @return 0 = สำเร็จ , 1001 = ให้ลอง slot อื่น , 612 / 65281 = ผิดพลาด
	 */
	public final int powerOn(int[] outLen, byte[] buffer, int slot) {
		int result;
		byte[] request;

		// Debug is cleared before every attempt and turned on again only for a successful reply
		// whose byte 1 is zero.
		FrameUtils.setDebug(false);
		request = new byte[10];

		request[0] = 0x62;
		request[1] = 0;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;
		request[5] = 0;
		// Byte 6 carries the sequence that the read loop matches, and byte 7 carries the slot
		// masked to one byte.
		request[6] = (byte) nextSequence();
		request[7] = (byte) (slot & 0xFF);
		request[8] = 0;
		request[9] = 0;

		// bulkRead overwrites this with the byte count actually received.
		outLen[0] = 64;

		// opt 2 takes the plain write-then-read path and skips replies whose sequence byte lags
		// behind this request's.
		result = transceiveSynced(request, 10, buffer, outLen, 2);
		if (result != 0)
			return result;

		// Fewer than 8 bytes means byte 7, the status byte, never arrived.
		if (outLen[0] < 8)
			return 65281;

		// Bit 0x40 of byte 7 flags an error. If bit 0x01 is also set and any of byte 8's low three
		// bits are set, 1001 asks the caller to try another slot. For example, byte7=0x41 with
		// byte8=0x02 gives 1001, while byte7=0x40 gives 612.
		if ((buffer[7] & 0x40) != 0) {
			if ((buffer[7] & 0x01) != 0 && (buffer[8] & 0x07) != 0)
				return 1001;
			return 612;
		}

		if (buffer[1] == 0)
			FrameUtils.setDebug(true);

		return 0;
	}

	/**
	 * <p>
	 *     ส่งคำสั่ง 0x63 แล้วคัดลอก response 10 ไบต์แรกลงใน {@code statusOut}
	 * </p>
	 * @param statusOut buffer ขนาดอย่างน้อย 10 ไบต์
	 * @return 0 = สำเร็จ , 612 = ผิดพลาด
	 */
	public final int powerOff(byte[] statusOut) {
		byte[] buffer, respBuffer;
		int[] outLen;
		int result;
		int err = 0;

		buffer = new byte[10];
		// The request array is reused as the reply array, so the read overwrites the sent frame.
		respBuffer = buffer;
		outLen = new int[2];

		buffer[0] = (byte)0x63;
		buffer[1] = 0;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte)nextSequence();
		buffer[7] = 0;
		buffer[8] = 0;
		buffer[9] = 0;

		outLen[0] = 10;
		outLen[1] = 0;

		result = transceiveSynced(buffer, 10, respBuffer, outLen, 2);
		// This copy runs before the result is checked, so statusOut receives 10 bytes even on
		// failure. It must hold at least 10 bytes or arraycopy throws.
		System.arraycopy(respBuffer, 0, statusOut, 0, 10);

		if (result != 0)
			return 612;

		if (outLen[0] < 8)
			return 612;

		// Unlike powerOn, a set error bit always yields 612, without looking at byte 8.
		if ((respBuffer[7] & 0x40) != 0)
			err = 612;

		return err;
	}

	/**
	 * อ่านข้อมูลจาก bulk IN endpoint
	 *
	 * @param outLen ช่อง [0] รับจำนวนไบต์ที่อ่านได้
	 * @return 0 = สำเร็จ , -1 = เกิด exception
	 */
	public final int bulkRead(int[] outLen, byte[] wBuffer) {
		try {
			// Reads up to the whole buffer with a 3-second timeout, and the incoming outLen[0] is
			// replaced by the count. A negative count from a failed bulkTransfer is stored as is,
			// and callers catch it with their outLen[0] < 8 checks.
			outLen[0] = connection.bulkTransfer(inEndpoint, wBuffer, wBuffer.length, 3000);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * เขียนข้อมูลไปยัง bulk OUT endpoint
	 *
	 * @return 0 = สำเร็จ , -1 = ส่งไม่สำเร็จหรือเกิด exception
	 */
	public final int bulkWrite(int length, byte[] rBuffer) {
		try {
			// Only a negative count from bulkTransfer is a failure; a short positive write still
			// returns 0.
			return connection.bulkTransfer(outEndpoint, rBuffer, length, 3000) < 0 ? -1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the current value and then advances it, so 255 is handed out and the counter
	 * restarts at 0. The method is synchronized so that concurrent commands get distinct numbers.
	 */
	public synchronized int nextSequence() {
		int result = sequence;
		sequence++;
		if (sequence >= 256)
			sequence = 0;
		return result;
	}

	/**
	 * Sends a 0x6B frame with a 5-byte payload and returns the reply bytes from offset 10 on as
	 * characters, or an empty string on any failure.
	 */
	public String readDeviceName(){
		String deviceName = "";
		byte[] deviceNameData = new byte[1024];
		byte[] apduCommand = new byte[15];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r,index;
		char value;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x05;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0xE0;
		apduCommand[11] = 0x00;
		apduCommand[12] = 0x00;
		apduCommand[13] = 0x18;
		apduCommand[14] = 0x00;

		// response holds 74 bytes and bulkRead reads up to that length, so the text is at most 64
		// bytes.
		r = transceiveSynced(apduCommand, 15, response, outLen, 2);
		if (r != 0)
			return deviceName;

		if (outLen[0] < 8)
			return deviceName ;

		// Here bit 0x80 of byte 7 rejects the reply, unlike the 0x40 error bit that the power
		// commands check.
		if ((response[7] & 0x80) != 0)
			return deviceName;

		// At least 20 bytes are required, so a name shorter than 10 bytes comes back empty.
		if (outLen[0] < 20)
			return deviceName;

		outLen[0] -= 10;
		System.arraycopy(response, 10, deviceNameData, 0, outLen[0]);

		for (index = 0; index < outLen[0]; index++){
			// Each byte becomes one char. Bytes above 0x7F sign-extend into U+FF80..U+FFFF instead
			// of mapping to Latin-1.
			value = (char)deviceNameData[index];
			deviceName += value;
		}

		return deviceName;
	}

	/**
	 * Sends a 15-byte frame whose length byte is 2 and reads a length-prefixed name: byte 11 holds
	 * the count and the text starts at byte 12.
	 */
	public String readModelName(){
		String modelName = "";
		byte[] modelNameData = new byte[1024];
		byte[] apduCommand = new byte[15];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r,index;
		char value;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x02;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0x02;
		apduCommand[11] = 0x00;

		r = transceiveSynced(apduCommand, 15, response, outLen, 2);
		if (r != 0)
			return modelName;

		if (outLen[0] < 8)
			return modelName;

		if ((response[7] & 0x80) != 0)
			return modelName;

		if (outLen[0] < 20)
			return modelName;

		int nameLength = response[11];
		// The bound keeps the copy inside the 74-byte response, so 62 is the largest count
		// allowed. A count byte above 0x7F reads as negative and is refused.
		if (nameLength < 0 || nameLength > response.length - 12)
			return modelName;

		System.arraycopy(response, 12, modelNameData, 0, nameLength);

		for (index = 0; index < nameLength; index++){
			value = (char)modelNameData[index];
			modelName += value;
		}

		return modelName;
	}

	/**
	 * Returns the reply payload, minus its last two bytes, as uppercase hex with two digits per
	 * byte.
	 */
	public String readHexId(){
		String hexNumber = "";
		byte[] idData = new byte[1024];
		int[] buf = new int[2];
		byte[] apduCommand = new byte[14];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r,i,index;
		String hexString;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x04;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0x5A;
		apduCommand[11] = (byte)0xA5;
		apduCommand[12] = (byte)0x70;
		apduCommand[13] = (byte)0x31;

		r = transceiveSynced(apduCommand, 14, response, outLen, 2);
		if (r != 0)
			return hexNumber;

		if (outLen[0] < 8)
			return hexNumber;

		if ((response[7] & 0x80) != 0)
			return hexNumber;

		if (outLen[0] < 20)
			return hexNumber;

		outLen[0] -=10;
		// For example, 24 bytes received leaves 14 after the header, of which the first 12 are
		// copied, giving 24 hex digits.
		System.arraycopy(response, 10, idData, 0, outLen[0]-2);
		buf[0] = outLen[0] -2;

		for (i =0; i < buf[0]; i++){
			index = 0xff & idData[i];
			hexString = Integer.toHexString(index);
			// Pads single digits so that 0x0A renders as 0A rather than A.
			while (hexString.length() < 2)
				hexString = "0" + hexString;
			hexNumber += hexString;
		}

		hexNumber = hexNumber.toUpperCase();
		return hexNumber;
	}

	/**
	 * Same exchange and hex formatting as readHexId with different payload bytes; the trimmed
	 * length is kept in outLen[0].
	 */
	public String readHexSerial(){
		String hexNumber = "";
		byte[] hexNumberData = new byte[1024];
		byte[] apduCommand = new byte[14];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r,i,index;
		String hexString;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x04;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0xA5;
		apduCommand[11] = (byte)0x5A;
		apduCommand[12] = (byte)0x31;
		apduCommand[13] = (byte)0x31;

		r = transceiveSynced(apduCommand, 14, response, outLen, 2);
		if (r != 0)
			return hexNumber;

		if (outLen[0] < 8)
			return hexNumber;

		if ((response[7] & 0x80) != 0)
			return hexNumber;

		if (outLen[0] < 20)
			return hexNumber;

		outLen[0] -=10;
		System.arraycopy(response, 10, hexNumberData, 0, outLen[0]-2);
		outLen[0] -= 2;

		for (i =0; i < outLen[0]; i++){
			index = 0xff & hexNumberData[i];
			hexString = Integer.toHexString(index);
			while (hexString.length() < 2)
				hexString = "0" + hexString;
			hexNumber += hexString;
		}

		hexNumber = hexNumber.toUpperCase();
		return hexNumber;
	}

	/**
	 * Same frame layout as readHexId, but the whole payload after the header, last two bytes
	 * included, becomes characters, one per byte.
	 */
	public String readAsciiId(){
		String asciiNumber = "";
		byte[] asciiNumberData = new byte[1024];
		byte[] apduCommand = new byte[14];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r,index;
		char value;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x04;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0x5A;
		apduCommand[11] = (byte)0xA5;
		apduCommand[12] = (byte)0x31;
		apduCommand[13] = (byte)0x31;

		r = transceiveSynced(apduCommand, 14, response, outLen, 2);
		if (r != 0)
			return asciiNumber;

		if (outLen[0] < 8)
			return asciiNumber;

		if ((response[7] & 0x80) != 0)
			return asciiNumber;

		if (outLen[0] < 20)
			return asciiNumber;

		outLen[0] -=10;
		System.arraycopy(response, 10, asciiNumberData, 0, outLen[0]);

		for (index = 0; index < outLen[0]; index++){
			value = (char)asciiNumberData[index];
			asciiNumber += value;
		}

		return asciiNumber;
	}

	/**
	 * Passes the payload after the header to ByteUtils.decode and returns its result; every
	 * earlier failure returns an empty string.
	 */
	public String readDecodedData(){
		String decodedData = "";
		byte[] apduCommand = new byte[14];
		byte[] response = new byte[74];
		int[] outLen = new int[2];

		int r;

		apduCommand[0] = 0x6B;
		apduCommand[1] = 0x04;

		apduCommand[2] = 0;
		apduCommand[3] = 0;
		apduCommand[4] = 0;
		apduCommand[5] = 0;
		apduCommand[6] = (byte)nextSequence();
		apduCommand[7] = 0x00;
		apduCommand[8] = 0x00;
		apduCommand[9] = 0x00;

		apduCommand[10] = (byte)0xA5;
		apduCommand[11] = (byte)0x5A;
		apduCommand[12] = (byte)0x32;
		apduCommand[13] = (byte)0x31;

		r = transceiveSynced(apduCommand, 14, response, outLen, 2);
		if (r != 0)
			return decodedData;

		if (outLen[0] < 8)
			return decodedData;

		if ((response[7] & 0x80) != 0)
			return decodedData;

		if (outLen[0] < 20)
			return decodedData;

		outLen[0] -=10;
		// Sized exactly to the payload, so decode receives no trailing bytes from the 74-byte
		// response.
		byte[] epcCode = new byte[outLen[0]];
		System.arraycopy(response, 10, epcCode, 0, outLen[0]);

		decodedData = ByteUtils.decode(epcCode);
		return decodedData;
	}

	//UsbDescriptorString
	public String readDescriptorString() {

		// This local hides the field of the same name, so this method leaves the field unchanged.
		String serialNumber = "";

		byte[] buffer = new byte[256];
		byte[] rawDescriptors = connection.getRawDescriptors();
		if (rawDescriptors == null) {
			return serialNumber + "";
		}
		// wIndex is assembled little-endian from raw descriptor bytes 27 and 28.
		int SerialNumberStringIndex = rawDescriptors[27] + (rawDescriptors[28] << 8);

		// GET_DESCRIPTOR (6) ของ string descriptor (type 3)
		int readCode = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 6, (3 << 8) | rawDescriptors[16],
				SerialNumberStringIndex, buffer, 256, 2000);
		if (readCode < 2) {
			return serialNumber + "";
		}
		// Byte 1 of a string descriptor must be 3 (STRING); any other type returns an empty
		// string.
		if ((buffer[1] & 0xFF) != 3) {
			return "";
		}

		// Byte 0 is the descriptor's total length and UTF-16LE units follow a 2-byte header.
		// Taking every even byte keeps the low byte of each unit, so a length of 10 yields 4
		// chars.
		for (int i = 2; i < (buffer[0] & 0xFF); i += 2) {
			serialNumber += (char) buffer[i];
		}

		return serialNumber;

	}



	/**
	 * เมธอด สำหรับการ Close การเชื่อมต่อ USB Device
	 *
	 * @return 0 = Close สำเร็จ , -1 = ไม่มีการเชื่อมต่อ
	 */
	public int close() {
		// Releases the claimed interface before closing. With no connection open it returns -1 and
		// does nothing, so repeated calls are harmless.
		int result = -1;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
			result = 0;
		}
		return result;
	}

	/**
	 * เมธอด สำหรับการ Open การเชื่อมต่อ USB Device
	 *
	 * @return 0 = Open สำเร็จ , -1 = Open ไม่สำเร็จ
	 */
	public int open() {
		int result = -1;
		// Closing first lets open be called again on an open reader without keeping the previous
		// connection.
		close();
		usbInterface = null;
		// For this vendor/product pair the interface is chosen by name, which needs Lollipop or
		// later; on older API levels none is found and open returns -1. Any other device uses
		// interface 0.
		if (getProductId() == 0x43 && getVendorId() == 0x2B78){


			int interfaceCount = device.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					String interfaceName = device.getInterface(i).getName();
					// When several interface names contain CNT, the last one wins.
					if(interfaceName.contains("CNT")){
						usbInterface = device.getInterface(i);
					}
				}

			}
		}else{
			usbInterface = device.getInterface(0);
		}
		if (usbInterface == null) {
			return result;
		}

		int endpointCount = usbInterface.getEndpointCount();
		for (int i = 0; i < endpointCount; i++) {
			UsbEndpoint end = usbInterface.getEndpoint(i);
			int direction = end.getDirection();
			int type = end.getType();
			// Only bulk endpoints and interrupt IN endpoints are recorded; other endpoint types
			// are ignored.
			if (UsbConstants.USB_ENDPOINT_XFER_BULK == type) {
				if (direction == UsbConstants.USB_DIR_OUT) {
					outEndpoint = end;
				} else if (UsbConstants.USB_DIR_IN == direction) {
					inEndpoint = end;
				}
			} else if (UsbConstants.USB_ENDPOINT_XFER_INT == type) {
				if (UsbConstants.USB_DIR_IN == direction) {
					interruptEndpoint = end;
				}
			}
		}

		// Both bulk endpoints are required, because every command path writes to outEndpoint and
		// reads from inEndpoint.
		if (inEndpoint == null || outEndpoint == null) {
			return result;
		}

		this.connection = usbManager.openDevice(device);
		if (this.connection == null) {
			return result;
		}
		// Passing true lets Android detach a kernel driver that holds the interface.
		this.connection.claimInterface(usbInterface, true);

		byte[] buffer = new byte[256];
		// The raw descriptors start with the standard device descriptor, whose bytes 15 and 16 are
		// the iProduct and iSerialNumber string indexes used below.
		byte[] rawDescriptors = connection.getRawDescriptors();
		if (rawDescriptors == null) {
			return result;
		}
		// a string request's wIndex is a LANGID: the first one listed by string descriptor 0
		int langId = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 6, 0x300, 0, buffer, 256, 2000) >= 4 ? (buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8) : 0x0409;

		// string descriptor iSerialNumber
		int readCode = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 6, 0x300 | (rawDescriptors[16] & 0xFF),
				langId, buffer, 256, 2000);
		serialNumber = "";
		productName = "";
		// A transfer shorter than 2 bytes has no descriptor header, so the placeholder text is
		// used.
		if (readCode < 2) {
			serialNumber += "ไม่พบข้อมูล";
		} else {
			if ((buffer[1] & 0xFF) == 3) {
				// Keeps the low byte of each UTF-16 unit, as readDescriptorString does.
				for (int i = 2; i < (buffer[0] & 0xFF); i += 2) {
					serialNumber += (char) buffer[i];
				}
			} else {
				serialNumber = "ไม่พบข้อมูล";
			}
		}

		// string descriptor iProduct
		readCode = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, 6, 0x300 | (rawDescriptors[15] & 0xFF),
				langId, buffer, 256, 2000);
		if (readCode < 2) {
			productName += "ไม่พบข้อมูล";
		} else {
			if ((buffer[1] & 0xFF) == 3) {
				for (int i = 2; i < (buffer[0] & 0xFF); i += 2) {
					productName += (char) buffer[i];
				}
			} else {
				productName = "ไม่พบข้อมูล";
			}
		}

		// Descriptor read failures still return 0. Only a missing interface or endpoint, a failed
		// openDevice or null raw descriptors return -1.
		return 0;
	}

	/**
	 * คืนค่าสถานะจาก {@link Atr_t} ที่อ่านไว้
	 */
	public int getState() {
		return Catr.getProtocol(state);
	}

	/**
	 * Method สำหรับคืนค่าขอ USB VendorID
	 *
	 * @return VendorID , -1 = ไม่พบข้อมูล
	 */
	public int getVendorId() {
		// -1 cannot collide with a real id, because USB vendor and product ids are unsigned 16-bit
		// values.
		return (device == null) ? -1 : device.getVendorId();
	}

	/**
	 * Method สำหรับคืนค่าขอ USB ProductID
	 *
	 * @return ProductID , -1 = ไม่พบข้อมูล
	 */
	public int getProductId() {
		return (device == null) ? -1 : device.getProductId();
	}

	/**
	 * เมธอด สำหรับอ่านสถานะด้วยคำสั่ง 0x65
	 *
	 * @return 612 / 65281 = ผิดพลาด , 3 เมื่อบิต 0x02 ตั้งอยู่ , อื่น ๆ = 1
	 */
	public synchronized int getSlotStatus() {
		int cardStatus, result;
		byte[] request, response;
		int[] cmdResultLen;

		request = new byte[10];
		response = new byte[512];
		cmdResultLen = new int[2];

		cardStatus = 0;
		request[0] = 0x65;
		request[1] = 0;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;
		request[5] = 0;
		request[6] = (byte) nextSequence();
		request[7] = 0;
		request[8] = 0;
		request[9] = 0;

		result = transceiveSynced(request, 10, response, cmdResultLen, 2);
		// Only 612 stops here. If bulkRead throws, the -1 result falls through with
		// cmdResultLen[0] still 0, which gives 65281 at the next check.
		if (result == 612)
			return 612;

		if (cmdResultLen[0] < 8)
			return 65281;

		// Masking with 0x02 leaves only 0 or 2, giving 1 when the bit is clear and 3 when it is
		// set.
		switch (response[7] & 0x02) {
			case 0x00:
			case 0x01:
				cardStatus = 1;
				break;

			case 0x02:
				cardStatus = 3;
				break;

			default:
				cardStatus = 2;
				break;
		}

		return cardStatus;
	}

	/**
	 * เมธอด สำหรับอ่านข้อมูลเริ่มต้นจาก Reader แล้วนำมาสร้าง {@link Atr_t}
	 *
	 * @param authMode 1 = ทำขั้นตอน authentication สำหรับอุปกรณ์ที่ต้องใช้
	 * @return 0 = สำเร็จ , 612 = ผิดพลาด
	 */
	public int initialize(int authMode) {
		int bytesRead, resultCode;
		byte[] buffer;
		int[] outLen;
		int slotNumber = 0;

		buffer = new byte[256];
		outLen = new int[2];

		// Slot 0 is tried first, and each 1001 moves on in the order 3, 2, 1. slotNumber records
		// the last slot tried, for the power-on retry in the auth path.
		resultCode = powerOn(outLen, buffer, 0);
		if (resultCode == 1001) {
			resultCode = powerOn(outLen, buffer, 3);
			slotNumber = 3;
			if (resultCode == 1001) {
				resultCode = powerOn(outLen, buffer, 2);
				slotNumber = 2;
				if (resultCode == 1001) {
					resultCode = powerOn(outLen, buffer, 1);
					slotNumber = 1;
				}
			}
		}

		if (resultCode != 0)
			return 612;

		// The reply needs more than its 10-byte header, because the bytes from offset 10 on are
		// what Catr parses.
		if (outLen[0] <= 10)
			return 612;

		bytesRead = outLen[0] - 10;
		byte[] atr = new byte[bytesRead];

		System.arraycopy(buffer, 10, atr, 0, bytesRead);
		this.state = new Atr_t();

		Catr.analysis_atr(atr, bytesRead, this.state);

		byte[] param = Catr.getPpsParam(state);

		ReaderSettings.setTimeout(Catr.getIfsc(state));

		// Only this vendor/product pair with a first parameter byte other than 0x11 takes the auth
		// path. There, an authMode other than 1 means no parameters are set at all.
		if ((this.device.getVendorId() == 2414) && this.device.getProductId() == Integer.parseInt("503", 16)
				&& (param[0] != 0x11)) {
			if (authMode == 1) {

				byte[] authSeq = new byte[128];
				int[] respAuthSeqLen = new int[1];
				byte[] authBlock = new byte[4];
				authBlock[0] = (byte) 0xFF;
				authBlock[1] = (byte) (0x10 | Catr.getProtocol(state));
				authBlock[2] = param[0];
				authBlock[3] = 0;
				// Byte 3 is the XOR of bytes 0-2; for example 0xFF, 0x11, 0x96 gives 0x78.
				authBlock[3] = (byte) (authBlock[0] ^ authBlock[1] ^ authBlock[2]);

				// With opt 2, the reply lands in authSeq and its byte count in respAuthSeqLen[0].
				sendAuthBlock(authBlock, authSeq, respAuthSeqLen);
				byte[] authSeqResp = new byte[4];
				// The last four reply bytes are compared with the block sent. If fewer than four
				// arrived, authSeqResp stays zero-filled and cannot match, because authBlock[0] is
				// 0xFF.
				if (respAuthSeqLen[0] >= 4)
					System.arraycopy(authSeq, respAuthSeqLen[0] - 4, authSeqResp, 0, 4);
				// ถ้า Reader ไม่ตอบกลับ block เดิม ให้ reset แล้วส่งใหม่ด้วยค่า 0x11
				if (!Arrays.equals(authSeqResp, authBlock) && !Arrays.equals(authSeqResp, authBlock)) {
					// The reader is powered off and on again in the same slot before the block is
					// resent with 0x11. param is updated to match so that setParameters sends it.
					reset();
					powerOn(outLen, buffer, slotNumber);
					authBlock[2] = 0x11;
					authBlock[3] = (byte) (authBlock[0] ^ authBlock[1] ^ authBlock[2]);
					sendAuthBlock(authBlock, authSeq, respAuthSeqLen);
					param[0] = 0x11;
				}

				// If setParameters is rejected, it is retried once with 0x11 as the first byte.
				if (this.setParameters(param, param.length) == 612) {
					param[0] = 0x11;
					this.setParameters(param, param.length);
				}
			}

		} else {
			ReaderSettings.setTimeout(Catr.getIfsc(state));
			this.setParameters(param, param.length);
		}

		// Reached on every path past the power-on checks, even when setParameters failed.
		this.initialized = true;
		return 0;
	}

	/**
	 * Send Authentication sequence
	 */
	public int sendAuthBlock(byte[] authBlock, byte[] resp, int[] respLen) {
		// Wraps the four auth bytes in a 0x6F frame with length byte 4 and exchanges it on the
		// plain path.
		byte[] tmpBuf = new byte[14];

		tmpBuf[0] = 0x6F;
		tmpBuf[1] = 0x04;
		tmpBuf[2] = 0;
		tmpBuf[3] = 0;
		tmpBuf[4] = 0;
		tmpBuf[5] = 0;
		tmpBuf[6] = (byte) nextSequence();
		tmpBuf[7] = 0x00;
		tmpBuf[8] = 0x00;
		tmpBuf[9] = 0x00;
		tmpBuf[10] = authBlock[0];
		tmpBuf[11] = authBlock[1];
		tmpBuf[12] = authBlock[2];
		tmpBuf[13] = authBlock[3];

		return transceiveSynced(tmpBuf, 14, resp, respLen, 2);
	}

	/**
	 * Method สำหรับส่งข้อมูลด้วยคำสั่ง 0x61
	 *
	 * @return 0 = สำเร็จ , 612 = ผิดพลาด
	 */
	public int setParameters(byte[] aData, int dataLength) {
		int result = 0;
		byte[] lBuf;
		byte[] lRespBuf;
		int[] lOutLen;

		// The frame is the 10-byte header followed by aData; byte 1 holds the low 8 bits of
		// dataLength.
		lBuf = new byte[dataLength + 10];
		lOutLen = new int[2];

		lBuf[0] = 0x61;						// Command
		lBuf[1] = (byte) (dataLength); 		// Data Length
		lBuf[2] = 0;
		lBuf[3] = 0;
		lBuf[4] = 0;
		lBuf[5] = 0;						// Option
		lBuf[6] = (byte) nextSequence();	// Sequence
		lBuf[7] = 0x00;
		lBuf[8] = 0x00;
		lBuf[9] = 0x00;

		System.arraycopy(aData, 0, lBuf, 10, dataLength);
		// bulkRead overwrites this with the count received.
		lOutLen[0] = dataLength;

		lRespBuf = new byte[256];
		result = transceiveSynced(lBuf, dataLength + 10, lRespBuf, lOutLen, 2);

		// A transfer failure, a reply shorter than 8 bytes or error bit 0x40 each becomes 612.
		if (result != 0) {
			result = 612;
		} else if (lOutLen[0] < 8) {
			result = 612;
		} else if ((lRespBuf[7] & 0x40) != 0) {
			result = 612;
		}

		return result;
	}

	public int reset() {
		// Powers off with a scratch status buffer and clears debug; initialized and state are left
		// as they were.
		int result = powerOff(new byte[10]);
		FrameUtils.setDebug(false);
		return result;
	}

	/**
	 * ส่ง frame คำสั่ง 0x6B ไปยัง Device
	 *
	 * @return ผลจาก {@link #bulkWrite(int, byte[])} , 614 = ข้อมูลยาวเกินไป
	 */
	public int sendData(int dataLength, byte[] aData) {
		byte[] buf = new byte[dataLength + 10];
		buf[0] = 0x6B;
		// Length
		FrameUtils.writeLength(dataLength, buf, 1);
		buf[5] = 0x00;
		buf[6] = (byte) nextSequence();
		buf[7] = 0x00;
		buf[8] = 0x00;
		buf[9] = 0x00;
		// The limit is checked after the header is built; 614 returns without writing anything.
		if (dataLength > 65546)
			return 614;
		System.arraycopy(aData, 0, buf, 10, dataLength);
		// Returns bulkWrite's result, 0 or -1.
		return bulkWrite(buf.length, buf);
	}

	/**
	 * ส่ง frame คำสั่ง 0x6F ไปยัง Device
	 *
	 * @param seq ค่าที่เขียนลงไบต์ 8-9 ของ frame
	 * @return ผลจาก {@link #bulkWrite(int, byte[])} , 614 = ข้อมูลยาวเกินไป
	 */
	public int sendFrame(int dataLength, byte[] aData, short seq,
						 byte ECC) {
		byte[] buf = new byte[dataLength + 10];
		buf[0] = 0x6F;
		// Length
		FrameUtils.writeLength(dataLength, buf, 1);
		buf[5] = 0x00;
		buf[6] = (byte) nextSequence();
		buf[7] = 0;
		// seq is written little-endian into bytes 8-9, so 0x1234 becomes 0x34 then 0x12.
		buf[8] = (byte) (seq & 0xFF);
		buf[9] = (byte) ((seq >> 8) & 0xFF);
		if (dataLength > 65546)
			return 614;
		System.arraycopy(aData, 0, buf, 10, dataLength);
		return bulkWrite(buf.length, buf);
	}

	/**
	 * ทำการ Receive Data จาก devices
	 */

	public int receiveResponse(int[] respLength, byte[] aData, byte opt) {


		int resultCode = 0;
		boolean readLoop;
		int[] outLen;

		outLen = new int[2];
		readLoop = true;

		while (readLoop) {
			// bulkRead does not use this value: it always reads up to aData's full length and
			// overwrites outLen[0].
			outLen[0] = respLength.length;
			bulkRead(outLen, aData);

			// A short read, or a failed one with a negative count, ends with 612.
			if (outLen[0] < 8) {
				return 612;
			}
			// Only frames with neither bit 0x40 nor 0x80 set in byte 7 record their payload
			// length; for example, 30 bytes read gives 20.
			if ((aData[7] & 0xC0) == 0) {
				respLength[0] = outLen[0] - 10;
				respLength[1] = 0;
			}

			// With the error bit set, byte 8 decides the result. 0xEF and 0xF0 become a 2-byte
			// payload (100,1 or 100,0) and succeed, 0xFD gives 699, and anything else gives 612.
			if ((aData[7] & 0x40) != 0) {
				switch (aData[8]) {
					case (byte) 0xEF:
						if (respLength[0] < 2) {
							return 612;
						}

						aData[0] = 100;
						aData[1] = 1;
						respLength[0] = 2;
						return 0;
					case (byte) 0xF0:
						if (respLength[0] < 2) {
							return 612;
						}

						aData[0] = 100;
						aData[1] = 0;
						respLength[0] = 2;
						return 0;
					case (byte) 0xFD:
						return 699;
					default:
						return 612;
				}

			}

			// อ่านต่อเมื่อบิต 0x80 ยังตั้งอยู่
			readLoop = (aData[7] & 0x80) != 0;
		}

		// After the last frame, the bytes read minus the 10-byte header must equal the length
		// field in bytes 1-4. On a mismatch 612 is returned, but the payload is still shifted.
		if ((outLen[0] - 10) != FrameUtils.readLength(aData, 1)) {
			resultCode = 612;
		}

		if (opt != 0) {
			byte status = aData[9];
		}
		// Moves the payload to the start of aData in place; arraycopy handles the overlapping
		// ranges.
		System.arraycopy(aData, 10, aData, 0, respLength[0]);

		return resultCode;
	}

	/**
	 * รับ response ของ frame ที่ส่งด้วย {@link #sendFrame(int, byte[], short, byte)}
	 */
	public int receiveStatus(int[] respLength, byte[] aData, byte opt) {
		// Same loop, error-byte handling and length check as receiveResponse; transceiveSynced
		// uses it after sendFrame.
		int resultCode = 0;
		boolean readLoop;
		int[] outLen;
		outLen = new int[2];
		readLoop = true;
		while (readLoop) {
			outLen[0] = respLength.length;
			bulkRead(outLen, aData);

			if (outLen[0] < 8) {
				return 612;
			}
			if ((aData[7] & 0xC0) == 0) {
				respLength[0] = outLen[0] - 10;
				respLength[1] = 0;
			}

			if ((aData[7] & 0x40) != 0) {
				switch (aData[8]) {
					case (byte) 0xEF:
						if (respLength[0] < 2) {
							return 612;
						}

						aData[0] = 100;
						aData[1] = 1;
						respLength[0] = 2;
						return 0;
					case (byte) 0xF0:
						if (respLength[0] < 2) {
							return 612;
						}

						aData[0] = 100;
						aData[1] = 0;
						respLength[0] = 2;
						return 0;
					case (byte) 0xFD:
						return 699;
					default:
						return 612;
				}

			}

			// อ่านต่อเมื่อบิต 0x80 ยังตั้งอยู่
			readLoop = (aData[7] & 0x80) != 0;
		}

		if ((outLen[0] - 10) != FrameUtils.readLength(aData, 1)) {
			resultCode = 612;
		}

		if (opt != 0) {
			byte status = aData[9];
		}
		System.arraycopy(aData, 10, aData, 0, respLength[0]);

		return resultCode;

	}

	/**
	 * ส่งคำสั่งผ่าน {@link #transceiveRaw(byte[], int, byte[], int[], int)} ด้วย opt = 1
	 */
	public synchronized int transceive(int dataLength, byte[] aData, int[] aRespLength, byte[] aRespData) {
		// opt 1 selects the framed path: sendData wraps aData in a 0x6B header and receiveResponse
		// strips the header from the reply.
		return transceiveRaw(aData, dataLength, aRespData, aRespLength, 1);
	}

	/**
	 * ส่งคำสั่งเมื่อสถานะเป็น 0
	 *
	 * @return ผลการส่ง , -4 เมื่อสถานะเป็น 1 , 1 เมื่อสถานะอื่น
	 */
	public synchronized int transceiveChecked(int dataLength, byte[] aData, int[] aRespLength, byte[] aRespData) {
		int result;
		// This local hides the field; getState derives it from the state set by initialize.
		int state = getState();
		if (state == 0) {
			// Goes through transceiveSynced's framed path, so aData gets sendFrame's 0x6F header
			// instead of transceive's 0x6B.
			result = transceiveSynced(aData, dataLength, aRespData, aRespLength, 1);
		} else if (state == 1) {
			result = -4;
		} else {
			result = 1;
		}
		return result;
	}

	public synchronized int transceiveRaw(byte[] aData, int dataLength, byte[] aRespData, int[] aRespLength, int opt) {
		int result = 0;
		// opt 1 frames aData and gathers the reply through a 512-byte scratch buffer; any other
		// opt writes aData as given and reads straight into aRespData.
		if (opt == 1) {
			byte[] buff = new byte[512];
			result = sendData(dataLength, aData);
			if (result != 0)
				return result;
			result = receiveResponse(aRespLength, buff, (byte) 0x00);
			if (result != 0)
				return result;
			// A zero-length payload is reported as -1 even though the exchange itself succeeded.
			if (aRespLength[0] <= 0)
				return -1;
			System.arraycopy(buff, 0, aRespData, 0, aRespLength[0]);
			return result;
		}

		if (bulkWrite(dataLength, aData) != 0) {
			result = 612;
		} else {
			result = bulkRead(aRespLength, aRespData);
			// Reads again while the reply's sequence byte trails the request's, using a signed
			// byte difference so the comparison survives wraparound. For example, request 2
			// against a stale reply 255 gives 3 and reads again; equal bytes or an empty read stop
			// the loop.
			while ((byte) (aData[6] - aRespData[6]) > 0 && aRespLength[0] > 0) {
				result = bulkRead(aRespLength, aRespData);
			}
		}
		return result;
	}

	public synchronized int transceiveSynced(byte[] aData, int dataLength, byte[] aRespData, int[] aRespLength, int opt) {
		int result = 0;
		// Same as transceiveRaw, except that opt 1 sends with sendFrame and seq 0 and reads with
		// receiveStatus. The command methods here pass opt 2; only transceiveChecked passes 1.
		if (opt == 1) {

			byte[] buff = new byte[512];
			result = sendFrame(dataLength, aData, (short) 0, (byte) 0);
			if (result != 0)
				return result;
			result = receiveStatus(aRespLength, buff, (byte) 0x00);
			if (result != 0)
				return result;
			if (aRespLength[0] <= 0)
				return -1;
			System.arraycopy(buff, 0, aRespData, 0, aRespLength[0]);
			return result;
		}
		// dataLength counts the whole frame, header included, for example 10 for powerOn.
		if (bulkWrite(dataLength, aData) != 0) {
			result = 612;
		} else {
			result = bulkRead(aRespLength, aRespData);
			while ((byte) (aData[6] - aRespData[6]) > 0 && aRespLength[0] > 0) {
				result = bulkRead(aRespLength, aRespData);
			}
		}
		return result;
	}
}
