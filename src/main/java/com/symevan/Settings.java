/*
 * Builds the hex command frames for a card terminal reached through one SwipeHandler, covering key
 * loading, track and encryption modes, IC/RF card APDUs, PIN entry, EMV parameter tables and a
 * family of key-management commands. Most frames are space-separated hex bytes led by a length
 * byte, while the prefixLength-based key-management frames are unspaced. Methods named write*
 * mostly hand the frame to writeCipherCode without reading a reply, and the others send through
 * getDataWithCipherCode and parse or forward the reply string. The shared state is the handler and
 * the static instance returned by getInstance. Most public senders first call isDeviceReady, so
 * they do nothing when the handler is null or powered off.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.util.Log;

import com.symevan.ble.PinPadEvent;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVRevoc;
import com.symevan.helper.M1Helper;
import com.symevan.utils.EmptyUtils;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no session state beyond the handler, so every call builds its whole frame from its
 * arguments and the ProtocolCommands strings.
 */
public class Settings {
	/**
	 * 密钥明文传输
	 */
	public static int TYPE_PLAINTEXT = 1;
	/**
	 * 密钥3DES加密
	 */
	public static int TYPE_3DES = 2;
	/**
	 * 密钥DUKPT加密
	 */
	public static int TYPE_DUKPT = 3;
	/**
	 * 通过密钥注入工具注入并下载
	 */
	public static int TYPE_DUKPT_HSM = 4;

	/**
	 * track 1 only
	 */
	public static int TRACK_1 = 1;
	/**
	 * track 2 only
	 */
	public static int TRACK_2 = 2;
	/**
	 * track 1 & track 2
	 */
	public static int TRACK_BOTH = 3;

	/**
	 * IC slot
	 */
	public static int SLOT_IC = 0;
	/**
	 * RF FELICA/CPU card slot
	 */
	public static int SLOT_RF = 5;
	/**
	 * RF M1 card slot
	 */
	public static int SLOT_M1 = 6;
	/**
	 * RF FELICA/CPU card slot
	 */
	public static int SLOT_RF_B = 7;
	/**
	 * pin的输入类型,支持明文输入
	 */
	public static int PIN_TYPE_PLAIN_TEXT = 2;
	/**
	 * pin的输入类型,支持3DES
	 */
	public static int PIN_TYPE_3DES = 1;
	/**
	 * pin的输入类型,支持DUKPT
	 */
	public static int PIN_TYPE_DUKPT = 0;

	/**
	 * APDU transfer types read by buildApduCommand: types 1 to 3 send the command whole with its
	 * byte count, and types 4 to 7 split off the first byte and send it in the count's place; each
	 * type maps to its own pair of opcode bytes.
	 */
	public static int APDU_WP_RP = 1;
	public static int APDU_WP_R3DES = 2;
	public static int APDU_WP_RDUKPT = 3;
	public static int APDU_W3DES_R3DES = 4;
	public static int APDU_WDUKPT_RDUKPT = 5;
	public static int APDU_W3DES_RP = 6;
	public static int APDU_WDUKPT_RP = 7;

	/**
	 * 加密c-APDU指令的数据域,返回的r-APDU数据使用明文传送,即明文加密
	 */
	public static int EMV_DATA_ENCRYPT = 1;
	/**
	 * 软件读取模式
	 */
	public static int OTG_SOFTWARE_READ_MODE = 0;
	/**
	 * OTG键盘输出模式
	 */
	public static int OTG_KEYBOARD_OUTPUT_MODE = 1;
	/**
	 * C-APDU指令的数据域使用明文传送,r-APDU数据使用明文传送,即明文解密
	 */
	public static int EMV_DATA_DECRYPT = 2;
	/**
	 * Set by the first getInstance call and not replaced afterwards.
	 */
	private static Settings instance = null;
	/**
	 * Every frame goes out through this handler; when it is null, isDeviceReady returns false and
	 * the guarded methods send nothing.
	 */
	private SwipeHandler handler;
	/**
	 * 加密数据结束标识字符串
	 */
	private String endMarker = "3f49434550";

	/**
	 * Public, so callers may build extra instances beside the one getInstance shares.
	 */
	public Settings(SwipeHandler handler) {
		super();
		this.handler = handler;
	}

	/**
	 * Only the first call's handler is used; later calls return that same instance whatever
	 * handler they pass.
	 */
	public static Settings getInstance(SwipeHandler handler) {
		if (instance == null) {
			instance = new Settings(handler);
		}

		return instance;
	}

	/**
	 * Expects cmdData as spaced hex pairs such as "00 a4 04 00". For APDU_WP_RP with mode 0 this
	 * gives "08 07 03 00 04 00 a4 04 00": total length 08, opcode pair, mode byte, data byte count
	 * 04, data. An unknown type throws IllegalArgumentException before anything is sent.
	 */
	private String buildApduCommand(int type, int cmdDataLen, String cmdData) {
		// The first byte and its trailing space, e.g. "05" from "05 a1 b2"; a cmdData shorter than
		// three characters throws StringIndexOutOfBoundsException here.
		String cla = cmdData.substring(0, 3).trim();
		if (type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT) {
		} else {
			// For types 4 to 7 the first byte is cut from the data and later sent as cla, so "05
			// a1 b2" leaves "a1 b2" as the data.
			cmdData = cmdData.substring(3);
		}
		String encode = null;

		StringBuffer buffer = new StringBuffer();
		encode = encodeLength(cmdData);
		buffer.append(encode);
		if (type == APDU_WP_RP) {
			buffer.append(" 07 03 ");
		} else if (type == APDU_WP_R3DES) {
			buffer.append(" 07 08 ");
		} else if (type == APDU_WP_RDUKPT) {
			buffer.append(" 07 09 ");
		} else if (type == APDU_W3DES_R3DES) {
			buffer.append(" 07 04 ");
		} else if (type == APDU_WDUKPT_RDUKPT) {
			buffer.append(" 07 06 ");
		} else if (type == APDU_W3DES_RP) {
			buffer.append(" 07 10 ");
		} else if (type == APDU_WDUKPT_RP) {
			buffer.append(" 07 11 ");
		} else {
			throw new IllegalArgumentException("Type invalid!");
		}
		// length
		encode = getHexString(cmdDataLen);
		buffer.append(encode);

		buffer.append(" ");

		// Types 1 to 3 send the data's byte count here; types 4 to 7 send the split-off first byte
		// instead.
		if (type == APDU_WP_RP || type == APDU_WP_R3DES || type == APDU_WP_RDUKPT) {
			encode = getShortLengthHex(cmdData);
		} else {
			encode = cla;
		}
		buffer.append(encode);

		buffer.append(" ");
		buffer.append(cmdData.trim());
		return buffer.toString();
	}

	/**
	 * Counts bytes of spaced hex as (characters + 1) / 3, then adds 4 for the opcode pair, the
	 * mode byte and the count or cla byte. For "a1 b2": (5 + 1) / 3 = 2, plus 4 gives "06".
	 */
	private String encodeLength(String cmdData) {
		int length = cmdData.trim().length();
		length += 1;
		length = length / 3 + 4;
		StringBuffer buffer = new StringBuffer();
		// From 255 upward the length becomes ff followed by the excess, e.g. 264 gives "ff 09".
		if (length >= 0xFF) {
			buffer.append(getHexString(0xFF));
			buffer.append(" ");
			buffer.append(getHexString(length - 0xFF));
		} else {
			String lenStr = getHexString(length);
			buffer.append(lenStr);
		}
		return buffer.toString();
	}

	/**
	 * Same (characters + 1) / 3 byte count without the extra 4, capped at ff for 255 bytes or
	 * more.
	 */
	private String getShortLengthHex(String cmdData) {
		String lenHex;
		int length = cmdData.trim().length();
		length += 1;
		length = length / 3;
		if (length >= 0xFF) {
			lenHex = getHexString(0xFF);
		} else {
			lenHex = getHexString(length);
		}
		return lenHex;
	}

	/**
	 * Pads only one-digit results, so 10 gives "0a" and 255 gives "ff", but 256 gives three digits
	 * "100" and a negative value gives eight digits.
	 */
	public static String getHexString(int length) {
		String strLen = Integer.toHexString(length);
		if (strLen.length() == 1) {
			strLen = "0" + strLen;
		}
		return strLen;
	}

	/**
	 * Ready means a non-null handler that reports power on.
	 */
	private boolean isDeviceReady() {
		if ((handler != null) && (handler.isPowerOn())) {

		} else {
			return false;
		}
		return true;
	}

	/**
	 * mac must be even-length hex. The frame is plainText, mac and the first 8 hex digits of
	 * encodeTripleDES applied to the zero block and mac, spaced into bytes after 20 and writeTmk.
	 * A reply starting with 00 counts as success.
	 */
	private boolean verifyMac(String plainText, String mac) {
		if (!isDeviceReady())
			return false;
		if ((mac == null) || (mac.length() % 2 != 0)) {
			return false;
		}
		String cmd;
		String response;
		boolean result;
		try {
			StringBuffer buffer = new StringBuffer(plainText);
			String encryptedResult = MessageDigestUtils.encodeTripleDES("0000000000000000", mac);
			buffer.append(mac);
			String end = encryptedResult.substring(0, 8);
			buffer.append(end);
			cmd = buffer.toString();
			// Inserts a space after every two hex digits and trims the final one, turning "a1b2c3"
			// into "a1 b2 c3".
			cmd = cmd.replaceAll("..", "$0 ").trim();
			cmd = "20 " + ProtocolCommands.writeTmk + cmd;
			response = handler.getDataWithCipherCode(cmd);
			if (response.startsWith("00"))
				result = true;
			else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return result;
	}

	/**
	 * mac block 为8的倍数
	 * 
	 * @param data
	 * @return
	 */
	private String computeXorMac(String data) {
		// Returns the handler's reply to the MAC command, or null when the device is not ready.
		if (!isDeviceReady())
			return null;
		StringBuffer buffer = new StringBuffer(data);
		// Pads with "00" pairs up to a whole 8-byte block (16 hex digits); a string already a
		// multiple of 16 is left alone.
		if (buffer.length() % 16 != 0) {
			int normLen = 16 - buffer.length() % 16;
			for (int i = 0; i < normLen / 2; i++) {
				buffer.append("00");
			}
		}
		byte[] dataBytes = StringUtils.convertHexToBytes(buffer.toString());
		// XORs every later 8-byte block into the first block, so "0102030405060708" with
		// "1112131415161718" yields "1010101010101010".
		int xorCount = dataBytes.length / 8;
		for (int i = 1; i < xorCount; i++) {
			for (int j = 0; j < 8; j++) {
				dataBytes[j] = (byte) (dataBytes[j] ^ (dataBytes[j + i * 8]));
			}
		}
		byte[] macByte = new byte[8];
		System.arraycopy(dataBytes, 0, macByte, 0, 8);
		String mac = StringUtils.convertBytesToHex(macByte);
		mac = mac.replaceAll("..", "$0 ").trim();
		// The frame carries the 8 folded bytes with a fixed data length of 00 08.
		String cmd = "0c " + ProtocolCommands.getMacBlock + "00 08 " + mac;
		return handler.getDataWithCipherCode(cmd);
	}

	private boolean isOkResponse(String response) {

		// Only a reply starting with "6f 6b 3f 00 00 00" counts as OK; null, the three listed
		// prefixes and every other reply give false.
		if (response == null || response.startsWith("32 3f 00 00 00") || response.startsWith("33 3f 00 00 00")
				|| response.startsWith("ff 3f 00 00 00"))
			return false;
		if (response.startsWith("6f 6b 3f 00 00 00"))
			return true;
		return false;

	}

	private String decryptResponse(String response) {
		// Takes the reply as unspaced hex and splits it into two-digit tokens.
		String[] dataHex = ((response.replaceAll("..", "$0 ")).split(" "));

		// The first byte gives the payload length, and the loop reads 1 + length + 2 bytes, so a
		// shorter reply throws ArrayIndexOutOfBoundsException.
		int retLen = Integer.parseInt(dataHex[0], 16);
		int[] changeHex = new int[1 + retLen + 2];

		for (int i = 0; i < 1 + retLen + 2; i++) {
			changeHex[i] = Integer.parseInt(dataHex[i], 16);
		}

		int sourceChar = 0;
		int retChar = changeHex[0];
		// 响应数据的异或掩码
		int[] xorMask = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		// 每个字节与掩码及前一个原始字节异或
		for (int retPos = 0; retPos < 1 + retLen + 1; retPos++) {
			sourceChar = retChar ^ xorMask[(retPos % 8)];
			retChar = changeHex[(retPos + 1)];
			changeHex[(retPos + 1)] = retChar ^ sourceChar;
		}

		int i = 0;
		while (i <= 1 + retLen + 1) {
			dataHex[i] = Integer.toHexString(changeHex[i]);
			i++;
		}

		// Integer.toHexString drops leading zeros, so single digits are padded back to two; bytes
		// past the decoded range are kept as they came.
		for (i = 0; i < dataHex.length; i++) {
			if (dataHex[i].length() != 2) {
				dataHex[i] = "0" + dataHex[i];
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int m = 0; m < dataHex.length; m++) {
			sb.append(dataHex[m]);
		}

		return sb.toString();
	}

	/**
	 * Prepends zeros up to length characters; a longer s is returned unchanged.
	 */
	private String padLeft(String s, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length - s.length(); i++) {
			sb.append("0");
		}
		return sb.append(s).toString();

	}

	/**
	 * Like getHexString: values above 255 produce more than two digits, which the two-character
	 * checks in loadEMVAid use to reject them.
	 */
	private String toHexPair(int i) {
		return i > 0xf ? Integer.toHexString(i) : "0" + Integer.toHexString(i);
	}

	/**
	 * Returns null when the conversion throws.
	 */
	private String byteToHex(byte b) {
		String hex = null;
		try {
			hex = StringUtils.convertBytesToHex(new byte[] { b });
		} catch (Exception e) {

		}
		return hex;
	}

	/**
	 * Left-pads to eight characters, keeps longer input unchanged and returns null for null input.
	 */
	private String padTo8(String s) {
		if (null != s) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8 - s.length(); i++) {
				sb.append("0");
			}
			return sb.append(s).toString();
		}
		return null;

	}

	/**
	 * Leaves a trailing space, e.g. "0a0b" becomes "0a 0b ".
	 */
	private String spaceBytes(String s) {
		return s.replaceAll("(.{2})", "$1 ");
	}

	/**
	 * Prefixes hex s with its byte length. Under 255 bytes this is one byte. From 255 to 510 it is
	 * ff plus the excess, e.g. 300 gives ff2d. Above 510 it is 00 then the high and low bytes,
	 * e.g. 600 gives 000258.
	 */
	private String prefixLength(String s) {
		int len = s.length() / 2;
		if (len < 0xff) {
			return new StringBuilder().append(this.toHexByte(len)).append(s).toString();
		} else if (len <= 510) {
			return "ff" + toHexByte((len - 0xff)) + s;
		} else if (len > 510) {
			return "00" + toHexByte((len / 256)) + toHexByte((len % 256)) + s;
		}
		return null;

	}

	/**
	 * Same padding rule as getHexString, used by prefixLength and the two-byte length fields.
	 */
	private String toHexByte(int i) {
		String s = Integer.toHexString(i);
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * 请求版本号
	 * 
	 * @return
	 */
	public boolean writeVersion() {
		// Like the other write* senders, true means only that the device was ready and the frame
		// was handed over; the device's reply is not read here.
		if (!isDeviceReady())
			return false;
		handler.writeCipherCode(ProtocolCommands.getVersion);
		return true;
	}

	/**
	 * 获取版本号
	 * 
	 * @return
	 */
	public String getVersion() {
		if (!isDeviceReady())
			return null;
		// Reads the version synchronously and turns each space-separated hex byte into one
		// character, so "31 2e 30" becomes "1.0"; a non-hex token throws NumberFormatException.
		String response = handler.getDataWithCipherCode(ProtocolCommands.getVersion);
		if (response == null)
			return response;
		String[] datas = response.split(" ");
		StringBuffer buffer = new StringBuffer();
		for (String data : datas) {
			buffer.append((char) Integer.parseInt(data, 16));
		}
		return buffer.toString();
	}

	/**
	 * 请求终端SN号（16字节）
	 * 
	 * @return
	 */
	public boolean writeGetSN() {
		if (!isDeviceReady())
			return false;
		handler.writeCipherCode(ProtocolCommands.getSerialNumber);
		return true;
	}

	/*********************************************************************
	 * 标签卡相关接口
	 ***************************************************************/

	public String TagGetVersion() {
		// The Tag* methods return the raw reply, or null when the device is not ready.
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagGetVersion);
	}

	public String TagGetPageData(String pageNumber, String pageCount) {
		if (!isDeviceReady())
			return null;
		// pageNumber and pageCount are appended directly after the command text, with no separator
		// added.
		return handler.getDataWithCipherCode(ProtocolCommands.tagGetPageData + pageNumber + pageCount);
	}

	public String TagSetPageData(String pageData) {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagSetPageData + pageData);
	}

	public String TagGetCount() {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagGetCount);
	}

	public String TagVerifyKey(String keyType) {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagVerifyKey + keyType);
	}

	public String TagKeyProtect(String keyType, String controlByte) {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagKeyProtect + keyType + controlByte);
	}

	public String TagChangeKey(String keyType) {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.tagChangeKey + keyType);
	}

	/**
	 * 主密钥加密（断电无效）
	 * 
	 * @param type
	 *            1:明文,2:3DES加密,3:DUKPT加密,4:HSM(DUKPT)加密
	 * @return
	 */
	public boolean writeMode(int type) {
		if (!isDeviceReady())
			return false;

		// Any value outside TYPE_PLAINTEXT to TYPE_DUKPT_HSM returns false without sending.
		if (type == TYPE_PLAINTEXT) {
			handler.writeCipherCode(ProtocolCommands.encryptModePlaintext);
		} else if (type == TYPE_3DES) {
			handler.writeCipherCode(ProtocolCommands.encryptMode3des);
		} else if (type == TYPE_DUKPT) {
			handler.writeCipherCode(ProtocolCommands.encryptModeDukpt);
		} else if (type == TYPE_DUKPT_HSM) {
			handler.writeCipherCode(ProtocolCommands.encryptModeDukptHsm);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 磁道读写模式设置
	 * 
	 * @param trackType
	 *            1:轨道1,2:轨道2,3:轨道1+2
	 * @return
	 */
	public boolean writeReadMode(int trackType) {
		if (!isDeviceReady())
			return false;

		// Values other than TRACK_1, TRACK_2 and TRACK_BOTH return false without sending.
		if (trackType == TRACK_1) {
			handler.writeCipherCode(ProtocolCommands.trackMode1);
		} else if (trackType == TRACK_2) {
			handler.writeCipherCode(ProtocolCommands.trackMode2);
		} else if (trackType == TRACK_BOTH) {
			handler.writeCipherCode(ProtocolCommands.trackModeBoth);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 输入密钥明文，转化成密文
	 * 
	 * @param key
	 * @return
	 */
	public boolean writeDESKey(String key) {
		if (!isDeviceReady())
			return false;

		// The key is trimmed and joined with one space; a null key throws NullPointerException.
		String cmd = ProtocolCommands.writeDesKey + " " + key.trim();
		handler.writeCipherCode(cmd);
		return true;
	}

	/**
	 * 写DUKPT密钥
	 * 
	 * @param KSN
	 *            20 digits
	 * @param key
	 *            64 digits
	 * @return
	 */
	public boolean writeDUKPTKey(String KSN, String key) {
		if (!isDeviceReady())
			return false;

		// KSN and key are each trimmed and separated from the command by single spaces.
		String cmd = ProtocolCommands.writeDukptKey + " " + KSN.trim() + " " + key.trim();
		handler.writeCipherCode(cmd);
		return true;
	}

	/**
	 * 再装KSN到IPEK
	 * 
	 * @param KSN
	 *            20 digits
	 * @param key
	 *            64 digits
	 * @return
	 */
	public boolean writeSecondDUKPTKey(String KSN, String key) {
		if (!isDeviceReady())
			return false;

		String cmd = ProtocolCommands.writeSecondDukptKey + " " + KSN.trim() + " " + key.trim();
		handler.writeCipherCode(cmd);
		return true;
	}

	public boolean writeLock() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.lock);
		return true;
	}

	/**
	 * unlock the device
	 * 
	 * @param pwd
	 * @return
	 */
	public boolean writeUnlock(String pwd) {
		if (!isDeviceReady())
			return false;

		// The password is appended after a space as given, with no length or format check.
		handler.writeCipherCode(ProtocolCommands.unlock + " " + pwd);
		return true;
	}

	/**
	 * 永久解锁
	 * 
	 * @param pwd
	 * @return
	 */
	public boolean writeForeverUnlock(String pwd) {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.unlockForever + " " + pwd);
		return true;
	}

	/**
	 * 写SN 16字节ASCII格式<br>
	 * 
	 * @param sn
	 *            16位字节
	 * @return
	 */
	public boolean writeSN(String sn) {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.writeSerialNumber + " " + sn);
		return true;
	}

	/**
	 * Expects sn as hex digits and returns 16 spaced bytes: 13 SN bytes, one XOR check byte and
	 * two zero bytes. Overlong input is cut to 26 digits and short input is padded with f.
	 */
	public String formatSN(String sn) {
		int length = sn.length();
		StringBuffer finalBuffer = new StringBuffer(32);
		// SN长度固定为13字节，逐字节异或生成校验位
		final int snLength = 26;
		if (length > snLength) {
			sn = sn.substring(0, snLength);
		}
		finalBuffer.append(sn);
		// After truncation this is negative, so no padding is added.
		length = snLength - length;
		while (length > 0) {
			finalBuffer.append("f");
			length--;
		}
		int xor = 0;
		// XORs the 13 bytes in order; for "01" padded with 24 f digits the twelve ff bytes cancel
		// out, leaving check byte 01.
		for (int i = 0; i < snLength; i += 2) {
			if (i == 0) {
				xor = Integer.parseInt(finalBuffer.substring(i, i + 2), 16);
			} else {
				xor = xor ^ Integer.parseInt(finalBuffer.substring(i, i + 2), 16);
			}
		}
		// Appends a literal "0" so a check value under 16 still takes two digits.
		if (xor < 16)
			finalBuffer.append(0);
		finalBuffer.append(Integer.toHexString(xor));
		finalBuffer.append("0000");
		return finalBuffer.toString().replaceAll("..", "$0 ");
	}

	/**
	 * 所有按键和磁卡信息信息
	 * 
	 * @return
	 */
	public boolean writeGetData() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.getAllData);
		return true;
	}

	public boolean writeGetBattery() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.getBattery);
		return true;
	}

	public boolean writeGetKSN() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.getKsn);
		return true;
	}

	public boolean writeReset(int slot) {
		if (!isDeviceReady())
			return false;

		// The slot goes out as two hex digits after a space, e.g. SLOT_RF gives "05".
		handler.writeCipherCode(ProtocolCommands.resetSlot + " " + getHexString(slot));
		return true;
	}

	public boolean writeOff(int slot) {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.powerOffSlot + " " + getHexString(slot));
		return true;
	}

	public boolean writeICReset() {
		if (!isDeviceReady())
			return false;

		return writeReset(Settings.SLOT_IC);
	}

	public boolean writeICRandom() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.icRandom);
		return true;
	}

	public boolean writeICEMV() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.icEmv);
		return true;
	}

	public boolean writeICOff() {
		if (!isDeviceReady())
			return false;

		return this.writeOff(SLOT_IC);
	}

	public boolean writeAPDU(String cmd) {
		// Sends as APDU_WP_RP with mode 0.
		return writeAPDU(0, cmd);
	}

	public boolean writeAPDU(int enOrDecrypt, String cmd) {
		return writeAPDU(APDU_WP_RP, enOrDecrypt, cmd);
	}

	/**
	 * 向IC/RF卡发送APDU指令（ASCII16进制格式 ）
	 * 
	 * @param type
	 *            1：C-APDU明文传输 <br>
	 *            2：C-APDU指令的数据域为3DES加密 <br>
	 *            3：C-APDU指令的数据域为DUKPT加密 <br>
	 *            4：C-APDU&R-APDU 3DES 加密 <br>
	 *            5：C-APDU&R-APDU DUKPT 加密 <br>
	 *            6: C-APDU 3DES加密,R-APDU 明文加密 <br>
	 *            7: C-APDU DUKPT加密,R-APDU 明文加密<br>
	 * @param encryOrDecryMod
	 *            1:加密c-APDU指令的数据域,r-APDU 数据使用明文传输,明文加密<br>
	 *            2:C-APDU 指令的数据域使用明文传送,r-APDU 数据使用明文传送，明文解密
	 * @param cmd
	 * @return
	 */
	public boolean writeAPDU(int type, int encryOrDecryMod, String cmd) {
		if (!isDeviceReady())
			return false;

		// The mode value goes into buildApduCommand's length parameter, so it becomes the byte
		// after the opcode pair.
		String cmdData = buildApduCommand(type, encryOrDecryMod, cmd);
		handler.writeCipherCode(cmdData);
		return true;
	}

	public String getSN() {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.getSerialNumber);
	}

	public String getBattery() {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.getBattery);
	}

	public String getKSN() {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.getKsn);
	}

	public String reset(int slot) {
		if (!isDeviceReady())
			return null;
		// Unlike writeReset, waits for and returns the device's reply.
		return getDataWithCipherCode(ProtocolCommands.resetSlot + " " + this.getHexString(slot));
	}

	public String off(int slot) {
		if (!isDeviceReady())
			return null;
		return getDataWithCipherCode(ProtocolCommands.powerOffSlot + " " + this.getHexString(slot));
	}

	public String icReset() {
		if (!isDeviceReady())
			return null;
		return reset(Settings.SLOT_IC);
	}

	public String icRandom() {
		if (!isDeviceReady())
			return null;
		return getDataWithCipherCode(ProtocolCommands.icRandom);
	}

	public String icEMV() {
		if (!isDeviceReady())
			return null;
		return getDataWithCipherCode(ProtocolCommands.icEmv);
	}

	public String icOff() {
		if (!isDeviceReady())
			return null;
		return off(Settings.SLOT_IC);
	}

	/**
	 * Both short overloads fall through to APDU_WP_RP, the first with mode 0.
	 */
	public String getDataWithAPDU(String cmd) {
		return getDataWithAPDU(0, cmd);
	}

	public String getDataWithAPDU(int enOrDecrypt, String cmd) {
		return getDataWithAPDU(APDU_WP_RP, enOrDecrypt, cmd);
	}

	public String getDataWithAPDU(int type, int encryOrDecryMod, String cmd) {
		if (!isDeviceReady())
			return null;
		// Returns the reply with spaces removed, or null when the device is not ready or nothing
		// comes back.
		String response = handler.getDataWithCipherCode(buildApduCommand(type, encryOrDecryMod, cmd));
		if (response == null)
			return response;
		response = response.replaceAll(" ", "");
		// Only replies ending with endMarker are decoded by decryptResponse; any other reply is
		// returned as unspaced hex without change.
		if (response.endsWith(endMarker)) {
			response = decryptResponse(response).trim();
			// Keeps the text before the first occurrence of endMarker.
			String temp[] = response.split(endMarker);
			response = temp[0];
		}
		Log.i("SerialReader", "Apdu resp : " + response);
		return response;
	}

	/**
	 * Sends straight through the handler with no readiness check and no framing added.
	 */
	public String getDataWithCipherCode(String cmd) {
		return handler.getDataWithCipherCode(cmd);
	}

	/**
	 * cmd must be unspaced hex, since its byte count is the character count halved. Plaintext mode
	 * prefixes 20, so "0102" becomes "03 20 01 02 ". An encryptMode other than the two M1Helper
	 * values returns null without sending.
	 */
	public String getDataWithM1CipherCode(String cmd, String encryptMode) {
		StringBuffer buffer = new StringBuffer();
		if (encryptMode.equals(M1Helper._PLAINTEXT)) {
			String temp = "20";
			temp += cmd.trim();
			if (temp.length() / 2 > 15) {
				buffer.append(Integer.toHexString(temp.length() / 2) + " ");
			} else {
				buffer.append("0" + Integer.toHexString(temp.length() / 2) + " ");
			}
			buffer.append(temp.replaceAll("(.{2})", "$1 "));
			cmd = buffer.toString();
		} else if (encryptMode.equals(M1Helper._DUKPT)) {
			String temp = "21";
			temp += cmd.trim();
			// Same byte count as the plaintext branch, written with a format pattern instead of
			// manual padding.
			buffer.append(String.format("%02x ", temp.length() / 2));
			buffer.append(temp.replaceAll("(.{2})", "$1 "));
			cmd = buffer.toString();
		} else {
			return null;
		}
		return handler.getDataWithCipherCode(cmd);
	}

	/**
	 * 打开pin
	 * 
	 * @param type
	 * @return
	 * @throws IllegalArgumentException
	 *             type参数错误抛出非法参数异常
	 */
	public String pinOpen(int type) {
		String result;
		// Sends the chosen type as one byte followed by 00, e.g. PIN_TYPE_DUKPT gives "00 00"; any
		// other type throws IllegalArgumentException before sending.
		if (type == PIN_TYPE_PLAIN_TEXT || type == PIN_TYPE_3DES || type == PIN_TYPE_DUKPT) {
			result = getDataWithCipherCode(
					ProtocolCommands.pinOpen + " " + getHexString(type) + " " + getHexString(0));
		} else {
			throw new IllegalArgumentException(
					"Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
		}
		return result;
	}

	/**
	 * pin enter mode for bluetooth Pin pad
	 * 
	 * @param type
	 *            {@link com.symevan.ble.PinPadEvent#PIN_TYPE_3DES} or
	 *            {@link com.symevan.ble.PinPadEvent#PIN_TYPE_DUKPT} or
	 *            {@link com.symevan.ble.PinPadEvent#PIN_TYPE_PLAIN}
	 * @return
	 * @throws IllegalArgumentException
	 */
	public String bluetoothPinOpen(String type) {

		String result;
		// The type string itself is sent as the whole command.
		if (PinPadEvent.PIN_TYPE_3DES.equals(type) || PinPadEvent.PIN_TYPE_DUKPT.equals(type)
				|| PinPadEvent.PIN_TYPE_PLAIN.equals(type)) {
			result = getDataWithCipherCode(type);
		} else {
			throw new IllegalArgumentException(
					"Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
		}
		return result;

	}

	/**
	 * 关闭pin
	 * 
	 * @return
	 */
	public String pinClose() {
		return getDataWithCipherCode(ProtocolCommands.pinClose);
	}

	public String clearPinData() {
		return getDataWithCipherCode(ProtocolCommands.clearPinData);
	}

	public String getPinData() {
		// A valid reply starts "23 ff", holds a byte count as its third token and then that many
		// bytes, each turned into one character: "23 ff 02 31 32" gives "12".
		String response = getDataWithCipherCode(ProtocolCommands.getPinData);
		if (response == null)
			return null;
		if (!response.startsWith("23 ff"))
			return null;
		String dataArray[] = response.split(" ");
		int length;
		try {
			// A non-numeric count token, or a reply too short to have one, gives null.
			length = Integer.parseInt(dataArray[2], 16);
		} catch (Exception e) {
			return null;
		}
		if (length <= 0)
			return null;
		StringBuffer buffer = new StringBuffer();
		// A reply with fewer bytes than its count announces throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		for (int i = 0; i < length; i++) {
			buffer.append((char) Integer.parseInt(dataArray[i + 3], 16));
		}

		return buffer.toString();
	}

	/**
	 * Returns the second token of a reply starting "01 " as a hex count, so 0 comes back both for
	 * a zero count and for any missing or unexpected reply.
	 */
	public int getPinCount() {
		String response = getDataWithCipherCode(ProtocolCommands.getPinCount);
		if (response == null)
			return 0;
		if (!response.startsWith("01 "))
			return 0;
		String dataArray[] = response.split(" ");
		int count;
		try {
			count = Integer.parseInt(dataArray[1], 16);
		} catch (Exception e) {
			return 0;
		}
		return count;
	}

	/**
	 * 写入PAN
	 * 
	 * @param pan
	 * @return
	 */
	public boolean writePAN(String pan) {
		if (!isDeviceReady())
			return false;

		// The length byte counts the space-separated tokens of pan plus one, so "12 34 56" gives
		// "04"; it is joined to the command text with no separator.
		String length = pan.trim();
		String temp[] = length.split(" ");
		length = getHexString(temp.length + 1);
		handler.writeCipherCode(length + ProtocolCommands.writePan + pan);
		return true;
	}

	/**
	 * 对PIN BLOCK进行加密<br>
	 * 
	 * @param pan
	 * @param pin
	 * @return
	 */
	public String getEncryptedPIN(String pan, String pin) {
		if (!isDeviceReady())
			return null;

		int startPos;
		int length;
		String dataStr = "";
		// A PAN that is null or shorter than 13 characters sends start 00 and no PAN digits, so
		// with PIN "1234" the length byte is 3 + 1 + 4 = 8.
		if (pan == null || pan.length() < 13) {
			startPos = 0;
			length = 3;
			dataStr = "";
		} else {
			startPos = 12;
			length = 15;
			// Takes the 12 digits before the final one: for "1234567890123456" this is
			// "456789012345", with start 0c; with PIN "1234" the length byte is 15 + 1 + 4 = 20,
			// sent as "14".
			dataStr = pan.substring(pan.length() - 13, pan.length() - 1);
		}
		// The length byte counts 80 02, the start, the PAN digits, the PIN and the closing 00. The
		// PAN digits and PIN follow as ASCII hex, then 00.
		String command = getHexString(length + 1 + pin.length()) + " " + ProtocolCommands.getEncryptedPin + getHexString(startPos) + " ";

		dataStr += pin;
		dataStr = StringUtils.convertStringToHex(dataStr);
		command += dataStr.replaceAll("..", "$0 ") + "00";// 请求pin
		return handler.getDataWithCipherCode(command);
	}

	/**
	 * 密码验证，六字节密码
	 * 
	 * @param key
	 * @return
	 */
	public boolean writeSignIn(String key) {
		if (!isDeviceReady())
			return false;
		if ((key == null) || (key.length() % 2 != 0)) {
			return false;
		}
		String cmd;
		String response;

		// key must be even-length hex; it is spaced into bytes after 2a and signIn.
		cmd = key.replaceAll("..", "$0 ");
		cmd = "2a " + ProtocolCommands.signIn + cmd.trim();
		response = handler.getDataWithCipherCode(cmd);
		// Success requires a reply starting with "00"; null or any other reply gives false.
		if (response != null && response.startsWith("00"))
			return true;
		return false;
	}

	public boolean writeICDetect(boolean isOpen) {
		if (!isDeviceReady())
			return false;
		String cmdStr = null;
		// Sends the detection on or off command and judges the reply only by isOkResponse.
		if (isOpen) {
			cmdStr = ProtocolCommands.icDetectOn;
		} else {
			cmdStr = ProtocolCommands.icDetectOff;
		}
		String response = handler.getDataWithCipherCode(cmdStr);
		return isOkResponse(response);
	}

	/**
	 * 计算MAC Block，默认初始值为 0000 0000 0000 0000
	 * 
	 * @param blockData
	 * @return
	 */
	public String getMacBlock(String blockData) {
		// Uses the 16-digit zero string, which takes the path in getMacBlock that sends the padded
		// data unchanged.
		return getMacBlock("0000000000000000", blockData);
	}

	/**
	 * 计算MAC Block，初始值为16进制格式
	 * 
	 * @param iv
	 * @param blockData
	 * @return
	 */
	public String getMacBlock(String iv, String blockData) {
		if (!isDeviceReady()) {
			return null;
		}
		// The IV length must be a multiple of 16 hex digits, but only its first 8 bytes are XORed
		// into the data.
		if (iv.length() % 16 != 0)
			return null;
		StringBuffer buffer = new StringBuffer(blockData);
		// Pads with "00" pairs to a whole 8-byte block, so "11223344" becomes "1122334400000000".
		if (buffer.length() % 16 != 0) {
			int normLen = 16 - buffer.length() % 16;
			for (int i = 0; i < normLen / 2; i++) {
				buffer.append("00");
			}
		}
		// 异或前8个字节
		StringBuffer buffer2 = new StringBuffer();
		// Any IV other than the default string is XORed into the first data block, and the
		// remaining padded blocks follow unchanged.
		if (!iv.equals("0000000000000000")) {
			byte[] macResult = StringUtils.convertHexToBytes(iv);
			byte[] dataBytes = StringUtils.convertHexToBytes(buffer.substring(0, 16));
			byte[] macByte = new byte[8];
			for (int j = 0; j < 8; j++) {
				macByte[j] = (byte) (macResult[j] ^ dataBytes[j]);
			}
			String xor = StringUtils.convertBytesToHex(macByte);
			buffer2.append(xor);
			if (buffer.toString().length() > 16) {
				buffer2.append(buffer.substring(16));
			}
		} else {
			buffer2.append(buffer.toString());
		}
		String cmd;
		// The data byte count goes out as a high and low byte, and the leading length adds 4 for
		// the command bytes and those two bytes: 8 data bytes give "0c", "00" and "08".
		int total_len = buffer.toString().length() / 2 + 4;
		int high_len = buffer.toString().length() / 2 / 256;
		int low_len = buffer.toString().length() / 2 % 256;
		cmd = getHexString(total_len) + " " + ProtocolCommands.getMacBlock + getHexString(high_len) + " "
				+ getHexString(low_len) + " " + buffer2.toString().replaceAll("..", "$0 ").trim();
		return handler.getDataWithCipherCode(cmd);
	}

	/**
	 * 主密钥注入
	 * 
	 * @param secret
	 * @return
	 */
	public boolean writeTMK(String secret) {
		if (!isDeviceReady())
			return false;
		if ((secret == null) || (secret.length() % 2 != 0)) {
			return false;
		}
		String cmd;
		String response;
		boolean result;
		try {
			// secret must be even-length hex; it is spaced into bytes after 12 and writeTmk.
			cmd = secret.replaceAll("..", "$0 ").trim();
			cmd = "12 " + ProtocolCommands.writeTmk + cmd;
			response = handler.getDataWithCipherCode(cmd);
			// A null or non-00 reply is logged under the writeTMK tag and gives false.
			if ((response == null) || (!response.startsWith("00"))) {
				result = false;
				Log.d("writeTMK", response + "");
			} else {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return result;
	}

	public boolean writeDetectCard() {
		if (!isDeviceReady())
			return false;
		String response = handler.getDataWithCipherCode(ProtocolCommands.detectCard);
		// Only the exact reply "00 3f" counts as a detected card.
		if ("00 3f".equals(response))
			return true;
		return false;
	}

	public boolean writeCheckChipCard() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.checkChipCard);
		return true;
	}

	public boolean writeUnCheckChipCard() {
		if (!isDeviceReady())
			return false;

		handler.writeCipherCode(ProtocolCommands.uncheckChipCard);
		return true;
	}

	// 蓝牙PIN
	public String blePinOpen(String panString) {

		// A PAN under 13 characters returns null without sending; a null PAN throws
		// NullPointerException.
		if (panString.length() < 13) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		// Takes the 12 digits before the final one, as getEncryptedPIN does.
		String dataStr = panString.substring(panString.length() - 13, panString.length() - 1);
		// The leading byte counts the 4 bytes 03 00 01 plus the digit count, then the 12 digits,
		// giving 16, sent as "10".
		buffer.append(getHexString(dataStr.length() + 4)).append(" ");
		buffer.append("03 00 01 ").append(getHexString(dataStr.length()));
		dataStr = StringUtils.convertStringToHex(dataStr);
		buffer.append(dataStr.replaceAll("..", "$0 ").trim());

		return getDataWithCipherCode(buffer.toString());
	}

	public String blePinClose() {
		// Reads the PIN data with the same command that getPinData sends, but returns the raw
		// reply.
		return getDataWithCipherCode(ProtocolCommands.getPinData);
	}

	public String setAmount(int amount) {

		// Uses local time; the yyMMdd and HHmmss digits are sent two decimal digits per byte.
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss", Locale.getDefault());
		String date = format.format(new Date());
		String[] t = date.split(" ");
		String dateStr = t[0];
		String timeStr = t[1];
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("0D ");
		stringBuffer.append("07 05 00 ");
		stringBuffer.append(dateStr.replaceAll("..", "$0 "));
		stringBuffer.append(timeStr.replaceAll("..", "$0 "));
		// The amount is sent as a 4-byte hex number, so 1500 becomes "00 00 05 dc"; with 3 command
		// bytes and 6 date and time bytes this fills the 13 bytes announced by 0D.
		String hexString = Integer.toHexString(amount);

		StringBuilder stringBuilder = new StringBuilder();
		int i = 8 - hexString.length();
		for (int j = 0; j < i; j++) {
			stringBuilder.append("0");
		}
		stringBuilder.append(hexString);
		stringBuffer.append(stringBuilder.toString().replaceAll("..", "$0 "));

		String cmd = stringBuffer.toString().trim();
		String data = getDataWithCipherCode(cmd);
		if (data != null) {
			if (data.startsWith("00")) {

			}
		}
		return data;
	}

	public void setOtgKeyboardMode(int mode) {
		if (!isDeviceReady())
			return;
		// Any mode other than the two OTG constants is ignored without sending.
		if (mode == OTG_SOFTWARE_READ_MODE) {
			handler.writeCipherCode("02 0f 00");
		} else if (mode == OTG_KEYBOARD_OUTPUT_MODE) {
			handler.writeCipherCode("02 0f 01");
		}
	}

	/**
	 * Load an application's configuration parameter
	 * 
	 * @param appInfo
	 * @param index
	 *            The index of AID list in API queue, default [0-49];
	 * @return true -- success , false -- fail
	 */
	// ##############EMV本地化接口自定义加载AID######################
	public boolean loadEMVAid(EMVApp appInfo, int index) {

		if (!isDeviceReady())
			return false;

		if (appInfo == null) {
			return false;
		}
		// Rejects indexes outside 0 to 49 before reading any field.
		if (index < 0 || index > 49)
			return false;

		String appName = appInfo.getAppName();
		String AID = appInfo.getAID();
		// toHexPair yields two digits only for 0 to 255, so the length checks below reject values
		// above that and negative ones.
		String SelFlag = this.toHexPair(appInfo.getSelFlag());
		String Priority = this.toHexPair(appInfo.getPriority());
		String TargetPer = this.toHexPair(appInfo.getTargetPer());
		String MaxTargetPer = this.toHexPair(appInfo.getMaxTargetPer());
		String FloorLimitCheck = this.toHexPair(appInfo.getFloorLimitCheck());
		// Floor limit and threshold become 4-byte fields: 5000 turns into "1388" and then
		// "00001388"; more than 8 hex digits is rejected below.
		String FloorLimit = this.padTo8(this.toHexPair(appInfo.getFloorLimit()));
		String Threshold = this.padTo8(this.toHexPair(appInfo.getThreshold()));
		String TACDenial = appInfo.getTACDenial();
		String TACOnline = appInfo.getTACOnline();
		String TACDefault = appInfo.getTACDefault();
		String AcquierId = appInfo.getAcquierId();
		String DDOL = appInfo.getDDOL();
		String Version = appInfo.getVersion();

		// app-name
		if (appName == null) {
			return false;
		}
		// AID
		if (AID == null) {
			return false;
		}
		// Part selection
		if (SelFlag == null || SelFlag.length() != 2)
			return false;
		// Priority
		if (Priority == null || Priority.length() != 2)
			return false;
		// Target Percentage
		if (TargetPer == null || TargetPer.length() != 2)
			return false;
		// Max Target Percentage
		if (MaxTargetPer == null || MaxTargetPer.length() != 2)
			return false;
		// Floor Limit Checking Flag
		if (FloorLimitCheck == null || FloorLimitCheck.length() != 2)
			return false;
		// Floor Limit
		if (this.toHexPair(appInfo.getFloorLimit()) == null || this.toHexPair(appInfo.getFloorLimit()).length() > 8)
			return false;
		// Threshold
		if (this.toHexPair(appInfo.getThreshold()) == null || this.toHexPair(appInfo.getThreshold()).length() > 8)
			return false;
		// TAC Denial
		if (TACDenial == null || TACDenial.length() / 2 > 6)
			return false;
		// TACs are left-padded to 6 bytes, e.g. "d84004f800" becomes "00d84004f800".
		TACDenial = this.padLeft(TACDenial, 12);
		// TAC Online
		if (TACOnline == null || TACOnline.length() / 2 > 6)
			return false;
		TACOnline = this.padLeft(TACOnline, 12);
		// TAC Default
		if (TACDefault == null || TACDefault.length() / 2 > 6)
			return false;
		TACDefault = this.padLeft(TACDefault, 12);
		// Acquierer Id
		if (AcquierId == null || AcquierId.length() != 12)
			return false;
		// DDOL
		if (DDOL == null || DDOL.length() != 8)
			return false;
		// Version
		if (Version == null || Version.length() > 6)
			return false;
		Version = this.padLeft(Version, 6);

		// appName, AID and DDOL must be even-length hex, because each is sent after a length byte
		// equal to its character count halved.
		String cmd = "070500" + this.toHexPair(index) + this.toHexPair(appName.length() / 2) + appName
				+ this.toHexPair(AID.length() / 2) + AID + "29" + this.toHexPair(AID.length() / 2) + SelFlag + Priority
				+ "00" + TargetPer + MaxTargetPer + FloorLimitCheck
				+ "0000" + FloorLimit + Threshold + TACDenial + TACOnline + TACDefault + AcquierId
				+ this.toHexPair(DDOL.length() / 2) + DDOL + "00" + "03" +
				Version;
		// Prefixes the whole frame's byte count as one byte before spacing it for the handler.
		cmd = this.toHexPair(cmd.length() / 2) + cmd;
		String res = handler.getDataWithCipherCode(this.spaceBytes(cmd));
		// Success requires the unspaced reply to start with "003f".
		if (res != null && res.replace(" ", "").startsWith("003f")) {
			return true;
		}
		return false;
	}

	/**
	 * 根据需求自定义加载CAPK
	 * 
	 * @param pubKey
	 * @param index
	 *            The index of CAPK list in API queue, default [0~29]
	 * @return
	 * @see EMVCapk
	 */
	public boolean loadEMVCapk(EMVCapk pubKey, int index) {

		if (!isDeviceReady())
			return false;

		// Rejects indexes outside 0 to 29 before reading the key.
		if (index < 0 || index > 29)
			return false;
		if (pubKey == null) {
			return false;
		}
		String RID = pubKey.getRID();
		// The key ID is masked to one byte before formatting, so negative IDs still give two
		// digits.
		String KeyID = this.toHexPair(pubKey.getKeyID() & 0xFF);
		String Exponent = pubKey.getExponent();// 存在为3或65537的情况，存入后长度不为6
		String Modul = pubKey.getModul();
		String ExpDate = pubKey.getExpDate();
		String CheckSum = pubKey.getCheckSum();

		if (RID == null || RID.length() != 10)
			return false;
		if (KeyID == null || KeyID.length() != 2)
			return false;
		if (Exponent == null || Exponent.length() >= 7)
			return false;
		// Left-pads to 3 bytes, e.g. "03" becomes "000003".
		Exponent = this.padLeft(Exponent, 6);
		if (Modul == null || Modul.length() % 2 != 0)
			return false;
		if (ExpDate == null || ExpDate.length() != 6)
			return false;
		if (CheckSum == null || CheckSum.length() / 2 != 20)
			return false;

		String res, cmd;
		String capkIndex = toHexPair(index);
		// 保存capk头信息
		cmd = "070600" + capkIndex + "09" + pubKey.getRID() + this.toHexPair(pubKey.getKeyID() & 0xFF) + "0000"
				+ this.toHexPair(pubKey.getModul().length() / 2) + "1b"
				+ "03"
				+ Exponent + pubKey.getExpDate() + pubKey.getCheckSum();
		res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(cmd.length() / 2) + cmd));
		if (res == null || !res.replace(" ", "").startsWith("003f"))
			return false;

		// The modulus goes out after the header in chunks of at most 90 bytes (180 hex digits);
		// every chunk but the last must be answered with "013f" and the last with "003f". A
		// modulus longer than 540 hex digits returns false after the header has already been sent.
		int total_len = Modul.length();
		// Odd lengths were rejected above, so this branch covers moduli of up to 90 bytes sent in
		// one chunk.
		if (total_len < 181) {
			cmd = "07060100" + this.toHexPair(total_len / 2) + Modul;
			res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(cmd.length() / 2) + cmd));
			if (null == res) {
				return false;
			} else {
				if (res.replace(" ", "").startsWith("003f")) {
					return true;
				} else {
					return false;
				}
			}

		} else if (total_len > 180 && total_len < 361) {

			// A 128-byte modulus (256 digits) goes out as 90 bytes, then 38 bytes, with chunk
			// numbers 00 and 01.
			String modul1 = Modul.substring(0, 180);
			String modul2 = Modul.substring(180);

			// part1 模的前90个 byte
			String ModulPart1 = "07060100" + this.toHexPair(90) + modul1;
			// part2 模余下的 byte
			String ModulPart2 = "07060101" + this.toHexPair(modul2.length() / 2) + modul2;
			res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(ModulPart1.length() / 2) + ModulPart1));
			if (res == null)
				return false;
			// If the first chunk is not answered with "013f", the second is not sent and false is
			// returned at the end.
			if (res.replace(" ", "").startsWith("013f")) {
				res = handler
						.getDataWithCipherCode(this.spaceBytes(this.toHexPair(ModulPart2.length() / 2) + ModulPart2));
				if (res != null && res.replace(" ", "").startsWith("003f"))
					return true;
			}

		} else if (total_len > 360 && total_len < 541) {

			// A 248-byte modulus (496 digits) splits into 90, 90 and 68 bytes with chunk numbers
			// 00, 01 and 02.
			String modul1 = Modul.substring(0, 180);
			String modul2 = Modul.substring(180, 360);
			String modul3 = Modul.substring(360);

			// part1 模的前90个 byte
			String ModulPart1 = "07060100" + this.toHexPair(90) + modul1;
			res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(ModulPart1.length() / 2) + ModulPart1));
			if (res == null || !res.replace(" ", "").startsWith("013f"))
				return false;
			res = null;

			// part2 模的第二段90个 byte
			ModulPart1 = "07060101" + this.toHexPair(90) + modul2;
			res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(ModulPart1.length() / 2) + ModulPart1));
			if (res == null || !res.replace(" ", "").startsWith("013f"))
				return false;
			res = null;

			// part3 模余下的 byte
			ModulPart1 = "07060102" + this.toHexPair(modul3.length() / 2) + modul3;
			res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(ModulPart1.length() / 2) + ModulPart1));
			if (res == null || !res.replace(" ", "").startsWith("003f"))
				return false;
			return true;
		}

		return false;
	}

	/**
	 * 根据需求自定义加载撤销列表数据
	 * 
	 * @param revocList
	 * @param index
	 *            The index of Revocation list in API queue, default [0~29]
	 * @return
	 * @see EMVRevoc
	 */
	public boolean loadEMVRevoc(EMVRevoc revocList, int index) {
		if (!isDeviceReady())
			return false;

		if (revocList == null) {
			return false;
		}

		if (index < 0 || index > 29) {
			return false;
		}

		// The index is masked to one byte so the two-digit check passes for any int.
		String usIndex = this.toHexPair(revocList.getUCIndex() & 0xFF);
		String capkIndex = this.toHexPair(index);
		String ruid = revocList.getUCRID();
		String uccerNo = revocList.getUCCertSn();

		if (usIndex == null || usIndex.length() != 2)
			return false;
		if (ruid == null || ruid.length() != 10)
			return false;
		if (uccerNo == null || uccerNo.length() != 6)
			return false;

		String cmd, res;

		// Indexes 16 to 29 pass the earlier range check but reach here and return false without
		// sending.
		if (index >= 0 && index <= 15) {
			cmd = "070700" + capkIndex + "09" + ruid + usIndex + uccerNo;
			res = this.toHexPair(cmd.length() / 2) + cmd;
			res = this.spaceBytes(res);
			res = handler.getDataWithCipherCode(res);

			if (res == null || !res.replace(" ", "").startsWith("003f"))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * 根据需求自定义加载EMV公共数据
	 * 
	 * @param paramInfo
	 * @return
	 * @see EMVParam
	 */
	public boolean loadEMVParam(EMVParam paramInfo) {

		if (!isDeviceReady())
			return false;

		if (paramInfo == null) {
			return false;
		}

		String MerchName = paramInfo.getMerchName();
		String MerchCateCode = paramInfo.getMerchCateCode();
		String MerchId = paramInfo.getMerchId();
		String TermId = paramInfo.getTermId();
		// TerminalType, TransType and TransCurrExp are ints turned into two hex digits, and the
		// checks below reject values that do not fit in one byte.
		String TerminalType = this.toHexPair(paramInfo.getTerminalType());
		String Capability = paramInfo.getCapability();
		String ExCapability = paramInfo.getExCapability();
		String CountryCode = paramInfo.getCountryCode();
		String TransCurrCode = paramInfo.getTransCurrCode();
		String TransType = this.toHexPair(paramInfo.getTransType());
		String TransCurrExp = this.toHexPair(paramInfo.getTransCurrExp());
		String TermIFDSn = paramInfo.getTermIFDSn();


		if (MerchName == null) {
			return false;
		}
		if (MerchCateCode == null || MerchCateCode.length() != 4)
			return false;
		if (MerchId == null || MerchId.length() != 30)
			return false;
		if (TermId == null || TermId.length() != 16)
			return false;
		// TerminalType--1byte--[2]
		if (Capability == null || Capability.length() != 6)
			return false;
		if (ExCapability == null || ExCapability.length() != 10)
			return false;

		if (CountryCode == null || CountryCode.length() != 4)
			return false;
		if (TransCurrCode == null || TransCurrCode.length() != 4)
			return false;
		if (TerminalType == null || TerminalType.length() != 2) // 1Byte
			return false;
		if (TransCurrExp == null || TransCurrExp.length() != 2) // 1Byte
			return false;
		// Since TransType is at least two hex digits, only "00", "01" and "09" are found in this
		// string.
		if (TransType == null || !"01,00,09".contains(TransType)) { // 1Byte
			return false;
		}
		if (TermIFDSn == null || TermIFDSn.length() != 16)
			return false;

		// MerchName must be even-length hex for its length byte to match; the fixed-length fields
		// sum to a constant size, e.g. MerchId is 15 bytes, TermId and TermIFDSn 8 bytes each.
		String cmd = "070800" + this.toHexPair(MerchName.length() / 2) + MerchName + "35" + MerchCateCode + MerchId
				+ TermId + TerminalType + Capability + ExCapability + TransCurrExp + CountryCode + TransCurrCode
				+ TransType + "0101" + TermIFDSn + "000100";

		String res = handler.getDataWithCipherCode(this.spaceBytes(this.toHexPair(cmd.length() / 2) + cmd));

		// Unlike the other EMV loaders, success only needs "003f" somewhere in the unspaced reply,
		// not at its start.
		if (res != null && res.replace(" ", "").contains("003f")) {
			return true;
		}

		return false;
	}

	/**
	 * @Title icnewEMV
	 * @Description 执行一次EMV流程,待执行完EMV流程后取回相应信息
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean icnewEMV() {
		if (!isDeviceReady())
			return false;

		Date date = new Date();
		SimpleDateFormat mdateFormat = new SimpleDateFormat("yyMMdd");
		String Date = mdateFormat.format(date);
		SimpleDateFormat mtimeFormat = new SimpleDateFormat("HHmmss");
		String Time = mtimeFormat.format(date);
		// Slot byte 00, 3 date bytes, 3 time bytes and 4 trailing bytes after 0700 make 13 bytes,
		// so the prefix is "0d".
		String cmd = "0700" + this.toHexPair(Settings.SLOT_IC) + Date + Time + "00000100";
		cmd = this.toHexPair(cmd.length() / 2) + cmd;
		cmd = this.spaceBytes(cmd);
		String res = handler.getDataWithCipherCode(cmd);
		if (res != null && res.replace(" ", "").startsWith("003f")) {
			return true;
		}
		return false;

	}

	/**
	 * 获取IC PAN
	 * 
	 * @return
	 */
	public String readICCardNum() {

		// Returns "" when there is no reply or no "5a" appears in it.
		String cmd = "03 07 04 5A";
		String res = handler.getDataWithCipherCode(cmd);
		if (res == null || !res.contains("5a"))
			return "";
		res = res.replace(" ", "");
		// Reads the third byte of the unspaced reply as the value length and the value right after
		// it; a reply shorter than that throws StringIndexOutOfBoundsException.
		int tagLen = Integer.valueOf(res.substring(4, 6), 16);
		String answerNum = res.substring(6, 6 + tagLen * 2);
		// Removes every f digit from the value, not only trailing ones.
		if (answerNum.contains("f"))
			answerNum = answerNum.replace("f", "");
		return answerNum;
	}

	/**
	 * 获取IC 有效期
	 * 
	 * @return
	 */
	public String readICExpdate() {
		String cmd = "04 07 04 5F 24";
		String res = handler.getDataWithCipherCode(cmd);
		if (res == null)
			return "";
		String expdate = "";
		if (res.replace(" ", "").contains("5f24")) {
			// Here the length is the fourth byte and the value follows; the hex value is returned
			// as is.
			int tagLen = Integer.valueOf(res.replace(" ", "").substring(6, 8), 16);
			expdate = res.replace(" ", "").substring(8, 8 + tagLen * 2);
		}
		return expdate;
	}

	/**
	 * 获取IC 卡片持有人名称
	 * 
	 * @return
	 */
	public String readICCardHolder() {
		String cmd = "04 07 04 5F 20";
		String res = handler.getDataWithCipherCode(cmd);
		if (res == null)
			return "";
		String cardholder = "";
		if (res.replace(" ", "").contains("5f20")) {
			// The holder name comes back as hex digits, not converted to text.
			int tagLen = Integer.valueOf(res.replace(" ", "").substring(6, 8), 16);
			cardholder = res.replace(" ", "").substring(8, 8 + tagLen * 2);
		}
		return cardholder;
	}

	/**
	 * 获取IC 数据
	 * 
	 * @param arr
	 * @return
	 */
	public String readICCardByTags(String[] arr) {
		if (arr.length == 0)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			builder.append(arr[i]);
		}
		String cmd = null, data = "";
		// The length byte adds 2 for "07 04" to the tag bytes, so tags "9f26" and "9f27" give "06
		// 07 04 9f 26 9f 27 ".
		cmd = this.toHexPair((builder.toString().length()) / 2 + 2) + " 07 04 "
				+ this.spaceBytes(builder.toString());
		String res = handler.getDataWithCipherCode(cmd);
		if (res != null) {
			res = res.replace(" ", "");
			// The reply's first byte is the data length, and that many bytes come back as unspaced
			// hex; null replies give "".
			int datalen = Integer.valueOf(res.substring(0, 2), 16);
			data = res.substring(2, 2 + datalen * 2);
		}
		return data;
	}

	/********************************************* 特殊接口 *****************************************************/
	/**
	 * 交叉证书，签名数据为320字节的十六进制数据
	 * @return
	 */
	public Map<String,Object> ktcCrossCertification(String phoneCert){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		// The ktc* methods return a map with code "100001" for bad input, "999999" on failure with
		// the raw reply as message, and "000000" on success.
		if (EmptyUtils.isBlank(phoneCert)||phoneCert.length()!=640){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter,need 320 bytes");
			return jsonObject;
		}
		String cmd = "f000";
		// 640 hex digits plus f000 make 322 bytes, so prefixLength emits "ff43" before the
		// unspaced data.
		String data=handler.getDataWithCipherCode(this.prefixLength(cmd+phoneCert));
		if (EmptyUtils.isBlank(data)||!data.startsWith("00")){
			jsonObject.put(ResultCodes.code, "999999");
			jsonObject.put(ResultCodes.message, data);
		}else {
			jsonObject.put(ResultCodes.code, "000000");
			jsonObject.put(ResultCodes.message, "execute successful");
		}
		return jsonObject;
	}

	/**
	 * 发送随机数的加密数据
	 * @param cmd
	 * @param RandomNumber
	 * @return
	 */
	public Map<String,Object> ktcEncryptTransmitRandomNo(String cmd,String RandomNumber){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(cmd)||cmd.length()!=4){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [cmd],need 2 bytes");
			return jsonObject;
		}
		if (EmptyUtils.isBlank(RandomNumber)||RandomNumber.length()!=32){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [randomNo],need 16 bytes");
			return jsonObject;
		}
		String cmds = "f001";
		// 2 + 2 + 16 bytes give the length byte "14"; on success the reply is returned without
		// spaces under data.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmds+cmd+RandomNumber));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code, "999999");
			jsonObject.put(ResultCodes.message, res);
		}else{
			jsonObject.put(ResultCodes.code, "000000");
			jsonObject.put(ResultCodes.message, "execute successful");
			jsonObject.put(ResultCodes.data, res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	public Map<String,Object> ktcKeyVerification(String randomNo,String key,String mac){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(key)||key.length()!=128){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [key],need 64 bytes");
			return jsonObject;
		}
		if (EmptyUtils.isBlank(randomNo)||randomNo.length()!=32){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [randomNo],need 16 bytes");
			return jsonObject;
		}
		if (EmptyUtils.isBlank(mac)||mac.length()!=16){
			jsonObject.put(ResultCodes.code, "100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [mac],need 8 bytes");
			return jsonObject;
		}
		String cmdk = "f002";
		// 2 + 16 + 64 + 8 bytes give "5a"; here any reply except one starting "ff 3f" counts as
		// success.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmdk+randomNo+key+mac));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code, "999999");
			jsonObject.put(ResultCodes.message, res);
		}else {
			jsonObject.put(ResultCodes.code, "000000");
			jsonObject.put(ResultCodes.message, "execute successful");
			jsonObject.put(ResultCodes.data, res.replaceAll(" ", ""));
		}
		return jsonObject;
	}


	/**
	 * 上报初始密钥
	 * @param KSN
	 * @param IPEK
	 * @return
	 */
	public Map<String,Object> ktcLoadInitKey(String KSN,String IPEK){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(KSN)||KSN.length()!=20){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [ksn],need 10 bytes");
			return jsonObject;
		}
		if (EmptyUtils.isBlank(IPEK)||IPEK.length()!=32){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [ipek],need 16 bytes");
			return jsonObject;
		}
		String cmd="f003";
		// 2 + 10 + 16 bytes give the length byte "1c".
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+KSN+IPEK));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 上报加密敏感信息
	 *
	 * @param transDate
	 * @param trackData
	 * @return
	 */
	public Map<String,Object> ktcEncryptCardInfo(String transDate,String trackData){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(transDate)||transDate.length()!=8){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [transDate],need 8 characters,like DDhhmmss");
			return jsonObject;
		}
		if (EmptyUtils.isBlank(trackData)||trackData.length()!=40){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [trackData],need 40 characters");
			return jsonObject;
		}
		String cmd = "f004";
		// Date and track are sent as the hex of their characters, not as given.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+StringUtils.convertStringToHex(transDate)+StringUtils.convertStringToHex(trackData)));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 判断密钥是否预警
	 *
	 * @param currentDate 当前时间
	 * @return
	 */
	public Map<String,Object> ktcCheckRenewKey(String currentDate){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(currentDate)||currentDate.length()!=14){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [currentDate],need 14 characters,like YYYYMMDDhhmmss");
			return jsonObject;
		}
		String cmd="f005";
		// The date digits are appended as they are, unlike ktcEncryptCardInfo, so 14 digits count
		// as 7 bytes.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+currentDate));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,"Warning");
		}else if (EmptyUtils.isBlank(res)||res.startsWith("ef 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,"Expiration");
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 检查密钥完整性
	 */
	public Map<String,Object> ktcCheckKeyIntegrity(){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		// Already framed with its length byte 02, so prefixLength is not used.
		String cmd="02f006";
		String res=handler.getDataWithCipherCode(cmd);
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 存储1k原始应用哈希值
	 *
	 * @param hashData
	 * @return
	 */
	public Map<String,Object> ktcSave1kRawAppHash(String hashData){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(hashData)||hashData.length()!=256){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [hashDate],need 128 bytes");
			return jsonObject;
		}
		String cmd="f007";
		// 2 + 128 bytes give the length byte "82".
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+hashData));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 读取1K原始应用哈希值
	 *
	 * @return
	 */
	public Map<String,Object> ktcRead1kRawAppHash(){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		String cmd="02f008";
		String res=handler.getDataWithCipherCode(cmd);
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 批量计算文件的hash值
	 * @param hashData
	 * @return
	 */
	public Map<String,Object> ktcMakeFileHash(String hashData){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(hashData)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [data],can not be null");
			return jsonObject;
		}
		String cmd="f009";
		// Any non-blank data is accepted; prefixLength switches to its ff or 00 forms once the
		// frame reaches 255 bytes.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+hashData));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 获取公钥版本号
	 *
	 * @return
	 */
	public Map<String,Object> ktcGetPublicKeyVersion(){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		String cmd="f00a";
		// With no data, prefixLength gives "02f00a".
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 存储原始公钥
	 * @param data
	 * @return
	 */
	public Map<String,Object> ktcSave1kRawPublicKey(String data){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(data)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [publicKey],can not be null");
			return jsonObject;
		}
		String cmd="f00b";
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+data));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 读取原始公钥
	 * @return
	 */
	public Map<String,Object> ktcRead1kRawPublicKey(){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		String cmd = "f00c";
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 存储未来密钥
	 *
	 * @param data
	 * @return
	 */
	public Map<String,Object> ktcSave1kRawFutureKey(String data){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(data)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [futureKey],can not be null");
			return jsonObject;
		}
		String cmd="f00d";
		// The inner two-byte field holds data's character count, high byte first, e.g. 600
		// characters give "02" "58".
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+this.toHexByte(data.length()/256)+this.toHexByte(data.length()%256)+data));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 读取未来密钥
	 *
	 * @return
	 */
	public Map<String,Object> ktcRead1kRawFutureKey(int data){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isEmpty(data)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [length],can not be null");
			return jsonObject;
		}
		String cmd="f00e";
		// The requested length goes out as two bytes, so 300 gives "01" "2c".
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+this.toHexByte(data/256)+this.toHexByte(data%256)));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 存储密钥加密密钥
	 *
	 * @param data
	 * @return
	 */
	public Map<String,Object> ktcSave1kRawKek(String data){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(data)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [kek],can not be null");
			return jsonObject;
		}
		String cmd="f00f";
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+data));
		if (EmptyUtils.isBlank(res)||!res.startsWith("00")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
		}
		return jsonObject;
	}

	/**
	 * 读取密钥加密密钥
	 *
	 * @return
	 */
	public Map<String,Object> ktcRead1kRawKek(){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		String cmd="f010";
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 哈希运算
	 *
	 * @param data
	 * @return
	 */
	public Map<String,Object> ktcSHA256Encrpyt(String data){
		Map<String,Object> jsonObject=new HashMap<String,Object>();
		if (EmptyUtils.isBlank(data)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [data],can not be null");
			return jsonObject;
		}
		String cmd="f011";
		// Same inner character-count field as ktcSave1kRawFutureKey.
		String res=handler.getDataWithCipherCode(this.prefixLength(cmd+this.toHexByte(data.length()/256)+this.toHexByte(data.length()%256)+data));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**
	 * 发送调试指令
	 *
	 * @param cmd
	 * @return
	 */
	public Map<String,Object> ktcDebug(String cmd){
		Map<String,Object> jsonObject=new HashMap<>();
		if (EmptyUtils.isBlank(cmd)){
			jsonObject.put(ResultCodes.code,"100001");
			jsonObject.put(ResultCodes.message,"invalid parameter [data],can not be null");
			return jsonObject;
		}
		// Uses the single byte 90 in place of an f0xx command pair.
		String res=handler.getDataWithCipherCode(this.prefixLength("90"+cmd));
		if (EmptyUtils.isBlank(res)||res.startsWith("ff 3f")){
			jsonObject.put(ResultCodes.code,"999999");
			jsonObject.put(ResultCodes.message,res);
		}else {
			jsonObject.put(ResultCodes.code,"000000");
			jsonObject.put(ResultCodes.message,"execute successful");
			jsonObject.put(ResultCodes.data,res.replaceAll(" ", ""));
		}
		return jsonObject;
	}

	/**************************************************************************/
	/**
	 * @Title writeBtName
	 * @Description 设置蓝牙名称
	 * @param name
	 */
	public boolean writeBtName(String name) {
		if (!isDeviceReady())
			return false;
		if (name.length() > 16 || name.length() < 1) {
			return false;
		}
		String btName;
		String cmd;
		String response;
		boolean result;
		// Names of 1 to 16 characters are accepted; a null name throws NullPointerException.
		int nameLength = 16 - name.length();
		btName = StringUtils.convertStringToHex(name);
		if (nameLength > 0) {
			for (int i = 0; i < nameLength; i++) {
				btName += "00";
			}
		}
		// Fixed length 11 (17) covers the 91 byte plus the name padded with 00 bytes to 16, so
		// "abc" gets 13 zero bytes.
		cmd = "11 91 " + btName.replaceAll("..", "$0 ").trim();
		response = getDataWithCipherCode(cmd);
		if (null == response) {
			result = false;
		} else if (response.startsWith("00")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * @Description 校验私有Mac密钥
	 */
	public boolean verifySymevanKey(String key) {
		if (!isDeviceReady())
			return false;
		boolean result;
		if ((key == null) || (key.length() == 0)) {
			return false;
		}
		String cmd;
		String response;
		// Any non-empty key is accepted and spaced into bytes; success needs a reply starting
		// "00".
		cmd = "0993 " + key.replaceAll("..", "$0 ").trim();
		response = getDataWithCipherCode(cmd);
		if ((response == null) || (!response.startsWith("00"))) {
			result = false;
		} else {
			result = true;
		}
		return result;

	}

	/**
	 * @Description 更改校验密钥
	 */
	public boolean changeSymevanKey(String oldKey, String newKey) {
		if (!isDeviceReady())
			return false;
		boolean result;
		if (oldKey == null || newKey == null || oldKey.length() == 0 || newKey.length() == 0) {
			return false;
		}
		String cmd;
		String response;
		// Both keys are joined before spacing, so each must be even-length hex for the byte pairs
		// to line up; the 11 length byte is fixed.
		cmd = "1193" + oldKey + newKey;
		response = getDataWithCipherCode(cmd.replaceAll("..", "$0 ").trim());
		if ((response == null) || (!response.startsWith("00"))) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 获取加密数据的KSN
	 * 
	 * @return
	 */
	public String getEncryptKSN() {
		if (!isDeviceReady())
			return null;
		return handler.getDataWithCipherCode(ProtocolCommands.getEncryptKsn);
	}

	/**
	 * DUKPT加密数据
	 * 
	 * @param hexData
	 *            8byte-256byte,8byte对齐，不足时后边自动补0
	 * @return
	 */
	public String encryptByDukpyt(String hexData) {
		if (hexData == null) {
			return null;
		}
		if (!isDeviceReady())
			return null;
		// Pads with '0' digits to a whole 8 bytes, so "1234" becomes "1234000000000000".
		int zeroLength = hexData.length() % 16;
		if (zeroLength != 0) {
			zeroLength = 16 - zeroLength;
			StringBuilder stringBuilder = new StringBuilder(zeroLength);
			for (int i = 0; i < zeroLength; i++) {
				stringBuilder.append("0");
			}
			hexData = hexData.concat(stringBuilder.toString());
		}
		String cmd = ProtocolCommands.encryptByDukpt + hexData;
		// The byte count covers the command prefix and the padded data; above 256 bytes null is
		// returned without sending.
		int length = cmd.length() / 2;
		if (length > 256) {
			return null;
		}
		return handler.getDataWithCipherCode(getHexString(length) + cmd);
	}

	/**
	 * DUKPT解密数据
	 * 
	 * @param hexData
	 *            8byte-256byte,8byte对齐，不足时后边自动补0
	 * @return
	 */
	public String decryptByDukpyt(String hexData) {
		if (hexData == null) {
			return null;
		}
		if (!isDeviceReady())
			return null;
		// Same padding and 256-byte limit as encryptByDukpyt.
		int zeroLength = hexData.length() % 16;
		if (zeroLength != 0) {
			zeroLength = 16 - zeroLength;
			StringBuilder stringBuilder = new StringBuilder(zeroLength);
			for (int i = 0; i < zeroLength; i++) {
				stringBuilder.append("0");
			}
			hexData = hexData.concat(stringBuilder.toString());
		}
		String cmd = ProtocolCommands.decryptByDukpt + hexData;
		int length = cmd.length() / 2;
		if (length > 256) {
			return null;
		}
		return handler.getDataWithCipherCode(getHexString(length) + cmd);
	}

	/**
	 * 3DES加密数据
	 * 
	 * @param hexData
	 *            8byte-256byte,8byte对齐，不足时后边自动补0
	 * @return
	 */
	public String encryptByDes(String hexData) {
		if (hexData == null) {
			return null;
		}
		if (!isDeviceReady())
			return null;
		// Same padding and 256-byte limit as encryptByDukpyt.
		int zeroLength = hexData.length() % 16;
		if (zeroLength != 0) {
			zeroLength = 16 - zeroLength;
			StringBuilder stringBuilder = new StringBuilder(zeroLength);
			for (int i = 0; i < zeroLength; i++) {
				stringBuilder.append("0");
			}
			hexData = hexData.concat(stringBuilder.toString());
		}
		String cmd = ProtocolCommands.encryptByDes + hexData;
		int length = cmd.length() / 2;
		if (length > 256) {
			return null;
		}
		return handler.getDataWithCipherCode(getHexString(length) + cmd);
	}

	/**
	 * 3DES解密数据
	 * 
	 * @param hexData
	 *            8byte-256byte,8byte对齐，不足时后边自动补0
	 * @return
	 */
	public String decryptByDes(String hexData) {
		if (hexData == null) {
			return null;
		}
		if (!isDeviceReady())
			return null;
		// Same padding and 256-byte limit as encryptByDukpyt.
		int zeroLength = hexData.length() % 16;
		if (zeroLength != 0) {
			zeroLength = 16 - zeroLength;
			StringBuilder stringBuilder = new StringBuilder(zeroLength);
			for (int i = 0; i < zeroLength; i++) {
				stringBuilder.append("0");
			}
			hexData = hexData.concat(stringBuilder.toString());
		}
		String cmd = ProtocolCommands.decryptByDes + hexData;
		int length = cmd.length() / 2;
		if (length > 256) {
			return null;
		}
		return handler.getDataWithCipherCode(getHexString(length) + cmd);
	}

	/**
	 * 查询当前主密钥加密模式
	 * 
	 * @return
	 */
	public int getEncryptMode() {
		if (!isDeviceReady())
			return 0;
		int result = 0;
		String response = handler.getDataWithCipherCode(ProtocolCommands.getEncryptMode);
		if (response != null) {
			// Only the exact replies "31 3f", "32 3f" and "33 3f" map to modes 1 to 3; anything
			// else, a null reply or an unready device gives 0, and TYPE_DUKPT_HSM is never
			// returned.
			if (response.equals("31 3f")) {
				result = TYPE_PLAINTEXT;
			} else if (response.equals("32 3f")) {
				result = TYPE_3DES;
			} else if (response.equals("33 3f")) {
				result = TYPE_DUKPT;
			}
		}
		return result;
	}

}
