package com.symevan;

import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.io.ByteArrayOutputStream;

/**
 * A card reader for the tests: takes host frames (02 length payload XOR), answers with reader frames (25 length
 * payload), keeps its keys, modes and name, and holds one IC card.
 */
public class ReaderStandIn {
	String desKey = "0123456789abcdeffedcba9876543210";
	String deviceKey = "1122334455667788";
	String mode = "31";
	String btName = "";
	String otg = "";
	boolean locked, cardIn = true;
	/** Set: the reader takes commands but answers none. */
	volatile boolean mute;
	/** The last command taken, set once it is handled. */
	volatile String last = "";
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	/** Host bytes in; the reply frames to the host frames completed so far (USB padding after a frame is dropped). */
	synchronized byte[] feed(byte[] b, int off, int len) {
		buf.write(b, off, len);
		byte[] f = buf.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int p = 0;
		while (p < f.length && f[p] != 2) p++;
		while (p + 3 <= f.length) {
			int l = f[p + 1] & 0xff, head = 2;
			if (l == 0xff) { l = 0xff + (f[p + 2] & 0xff); head = 3; }
			if (f.length < p + head + l + 1) break;
			int x = 0;
			for (int i = p + 1; i < p + head + l; i++) x ^= f[i];
			String c = StringUtils.convertBytesToHex(java.util.Arrays.copyOfRange(f, p + head, p + head + l));
			if (!mute) out.writeBytes(frame(x == f[p + head + l] ? answer(c) : "ff3f000000000000"));
			last = c;
			p += head + l + 1;
			while (p < f.length && f[p] != 2) p++;
		}
		buf.reset();
		buf.write(f, p, f.length - p);
		return out.size() == 0 ? null : out.toByteArray();
	}

	/** A reader frame around hex payload p: 25, the length (itself plus payload, ff xx from 255), payload. */
	static byte[] frame(String p) {
		int n = p.length() / 2 + 1;
		String len = n < 255 ? String.format("%02x", n) : String.format("ff%02x", n - 255);
		return StringUtils.convertHexToBytes("25" + len + p);
	}

	String answer(String c) {
		if (c.equals("04")) return StringUtils.convertStringToHex("V2.1");
		if (c.equals("03")) return StringUtils.convertStringToHex("SN20261217000042");
		if (c.equals("070a")) return "5a";
		if (c.equals("070700") || c.equals("7000")) return "ffff9876543210e00001";
		if (c.matches("0[5671]")) { mode = c.equals("05") ? "31" : c.equals("06") ? "32" : "33"; return "003f"; }
		if (c.equals("7005")) return mode + "3f";
		if (c.startsWith("02") && c.length() == 34) { desKey = c.substring(2); return "003f"; }
		if (c.startsWith("7003")) return MessageDigestUtils.encodeTripleDES(c.substring(4), desKey);
		if (c.startsWith("7004")) return MessageDigestUtils.decodeTripleDES(c.substring(4), desKey);
		if (c.startsWith("8003")) return mac(c.substring(8));
		if (c.startsWith("8000") || c.startsWith("8001") || c.startsWith("f0")) return "00";
		if (c.startsWith("91")) { btName = StringUtils.covertHexToASCII(c.substring(2)).trim(); return "00"; }
		if (c.startsWith("0f")) { otg = c.substring(2); return "00"; }
		if (c.equals("02")) { locked = true; return "003f"; }
		if (c.startsWith("09")) { locked = false; return "003f"; }
		if (c.startsWith("93") && c.length() == 18) return c.substring(2).equals(deviceKey) ? "00" : "01";
		if (c.startsWith("93")) {
			if (!c.substring(2, 18).equals(deviceKey)) return "01";
			deviceKey = c.substring(18);
			return "00";
		}
		if (c.matches("070[01]0[0567]")) return !cardIn ? "ff3f" : c.charAt(3) == '0' ? "3b6e00008031806673b0" : "003f";
		if (c.equals("070200")) return cardIn ? "003f" : "013f";
		if (c.startsWith("0703")) return apdu(c.substring(8));
		if (c.equals("07045a")) return "005a086228480000001234ff";
		if (c.equals("07045f24")) return "005f2403271231";
		if (c.equals("0430")) return "0004040201000f03";
		if (c.startsWith("0303")) return "00";
		if (c.equals("0301")) return "23ff0431323334";
		if (c.equals("0302")) return "0103";
		if (c.startsWith("8002")) return MessageDigestUtils.encodeTripleDES(pinBlock(c), desKey);
		return "00";
	}

	/** The card's files (READ BINARY 80 B0), e.g. a national ID card's. */
	public static byte[] card = new byte[0];

	/** An R-APDU as the reader frames it: the data length, the data, SW1 SW2. */
	private static String apdu(String a) {
		String data = "", sw = "9000";
		if (a.startsWith("00840000")) data = "0102030405060708";
		else if (a.startsWith("00a40400")) data = "84" + a.substring(8);
		else if (a.startsWith("80b0")) {
			int off = Integer.parseInt(a.substring(4, 8), 16), len = Integer.parseInt(a.substring(12, 14), 16);
			data = StringUtils.convertBytesToHex(java.util.Arrays.copyOfRange(card, off, off + len));
		} else sw = "6d00";
		return String.format("%02x", data.length() / 2) + data + sw;
	}

	/** Chained 3DES over the 8-byte blocks. */
	private String mac(String data) {
		String v = "0000000000000000";
		for (int i = 0; i < data.length(); i += 16) {
			byte[] a = StringUtils.convertHexToBytes(v), b = StringUtils.convertHexToBytes(data.substring(i, i + 16));
			for (int j = 0; j < 8; j++) a[j] ^= b[j];
			v = MessageDigestUtils.encodeTripleDES(StringUtils.convertBytesToHex(a), desKey);
		}
		return v;
	}

	/** ISO 9564 format 0 from the ASCII PAN digits and PIN in 80 02 ss <digits> 00. */
	private static String pinBlock(String c) {
		String digits = StringUtils.covertHexToASCII(c.substring(6, c.length() - 2));
		int start = Integer.parseInt(c.substring(4, 6), 16);
		String pin = digits.substring(start), pan = start == 0 ? "" : digits.substring(0, start);
		String p = String.format("0%x%s", pin.length(), pin) + "ffffffffffffff".substring(0, 14 - pin.length());
		String q = "0000" + ("000000000000" + pan).substring(pan.length());
		byte[] a = StringUtils.convertHexToBytes(p), b = StringUtils.convertHexToBytes(q);
		for (int j = 0; j < 8; j++) a[j] ^= b[j];
		return StringUtils.convertBytesToHex(a);
	}
}
