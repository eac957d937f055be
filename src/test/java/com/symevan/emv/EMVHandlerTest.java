/*
 * Drives EMVHandler end to end against an in-memory reader: reader() parses each frame the handler
 * sends, passes APDUs in 0703 frames to card(), and acknowledges configuration frames. The
 * listener built in run() records every prompt in asked and answers PINs from pins. run() must
 * call kernelInit, then icReset, then process. Each test then checks the handler's getters, Field
 * 55 or the recorded frames.
 */
package com.symevan.emv;

import static com.symevan.SimReader.HEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.symevan.Settings;
import com.symevan.SimReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import rd.nalib.ProjectRunner;

/** EMV transaction and configuration through EMVHandler over an SPP reader, the JNIEMV kernel and a test card. */
@RunWith(ProjectRunner.class)
public class EMVHandlerTest {
	/**
	 * MOD is 176 bytes, so a CAPK load splits it into two 070601 chunks; CREDIT and DEBIT are the
	 * only AIDs card() selects, and RID with key index 92 matches the card's 8F record.
	 */
	static final String CREDIT = "a0000000031010", DEBIT = "a0000000032010", RID = "A000000003", MOD = "c5".repeat(176);
	final List<String> asked = new ArrayList<>();
	IntFunction<String> pins = t -> "1234";
	int modLen;
	SimReader reader;
	EMVHandler h;

	/**
	 * Builds a TLV item whose one-byte length counts bytes, not hex characters; for example,
	 * tlv("5f34","01") gives "5f340101".
	 */
	static String tlv(String tag, String v) {
		return tag + String.format("%02x", v.length() / 2) + v;
	}

	static String sha1(String hex) throws Exception {
		return HEX.formatHex(MessageDigest.getInstance("SHA-1").digest(HEX.parseHex(hex)));
	}

	/** the card: two applications, records with PAN, track 2 and CVM list, PIN 1234, cryptograms as asked */
	static String card(String c) {
		String p1 = c.substring(4, 6);
		switch (c.substring(2, 4)) {
		case "a4":
			String aid = c.substring(10, 10 + 2 * Integer.parseInt(c.substring(8, 10), 16));
			if (!aid.equals(CREDIT) && !aid.equals(DEBIT)) return "6a82";
			boolean credit = aid.equals(CREDIT);
			// The FCI gives DEBIT priority 01 and CREDIT 02, which is why the listener sees DEBIT
			// first and why answering index 0 selects DEBIT.
			return tlv("6f", tlv("84", aid) + tlv("a5", tlv("50", HEX.formatHex((credit ? "CREDIT" : "DEBIT").getBytes()))
					+ tlv("87", credit ? "02" : "01") + tlv("9f38", "9f02069a03"))) + "9000";
		// GET PROCESSING OPTIONS answers in format 1 with AIP 1C00 and an AFL naming SFI 1,
		// records 1 to 2, which matches the two records READ RECORD serves.
		case "a8": return tlv("80", "1c0008010200") + "9000";
		// Record 1 carries track 2 padded with F, the PAN and PAN sequence 01; the other record
		// carries the CDOLs, the CVM list and CA key index 92, which must match the CAPK key ID.
		case "b2": return (p1.equals("01") ? tlv("70", tlv("57", "4761739001010010d30122011143804400000f")
				+ tlv("5a", "4761739001010010") + tlv("5f24", "301231") + tlv("5f34", "01"))
				: tlv("70", tlv("8c", "9f02069f03069f1a0295055f2a029a039c019f3704") + tlv("8d", "8a029f3704")
				+ tlv("8e", "0000000000000000410342031f03") + tlv("8f", "92"))) + "9000";
		case "ca": return "9f1701039000";
		case "20": return c.equals("0020008008241234ffffffffff") ? "9000" : "63c2";
		// GENERATE AC echoes P1 as the cryptogram information, so the card grants whatever type
		// the terminal asks for; the second request after approval yields 40, seen as 9F270140 in
		// Field 55.
		case "ae": return tlv("80", p1 + "0001" + "1122334455667788" + "06010a03a00000") + "9000";
		default: return "9000";
		}
	}

	/** the reader: APDUs to the card, configuration acknowledged, ATR on reset, transaction counter 12345, no KSN */
	String reader(String f) {
		String c = f.substring(2);
		if (c.startsWith("0703")) {
			// The APDU follows four header bytes. The reply is prefixed with its length minus the
			// two-byte status word, so 9f1701039000 (6 bytes) gets 04 and a bare 63c2 gets 00.
			String r = card(c.substring(8));
			return String.format("%02x", r.length() / 2 - 2) + r;
		}
		if (c.startsWith("070600")) modLen = Integer.parseInt(c.substring(26, 28), 16);
		// Chunk n covers 90 bytes of the modulus. With 176 bytes, chunk 0 (90 < 176) answers 013f
		// and chunk 1 (180 ≥ 176) answers 003f, so exactly two chunk frames are sent.
		if (c.startsWith("070601")) return (Integer.parseInt(c.substring(6, 8), 16) + 1) * 90 < modLen ? "013f" : "003f";
		if (c.startsWith("070000")) return "3b6e00008031";
		if (c.startsWith("070d")) return "383930000000";
		if (c.equals("7000")) return null;
		return "003f";
	}

	EMVCapk capk(String sum) {
		EMVCapk k = new EMVCapk();
		k.setRID(RID);
		k.setKeyID((byte) 0x92);
		k.setModul(MOD);
		k.setExponent("03");
		k.setExpDate("301231");
		k.setCheckSum(sum);
		return k;
	}

	EMVApp app(String aid) {
		EMVApp a = new EMVApp();
		a.setAppName(HEX.formatHex("VISA".getBytes()));
		a.setAID(aid);
		a.setSelFlag((byte) 1);
		a.setTACDenial("0000000000");
		a.setTACOnline("8000000000");
		a.setTACDefault("8000000000");
		a.setAcquierId("000000123456");
		a.setDDOL("9f370400");
		a.setVersion("0096");
		return a;
	}

	static EMVRevoc revoc() {
		EMVRevoc r = new EMVRevoc();
		r.setUCIndex((byte) 0x92);
		r.setUCRID(RID);
		r.setUCCertSn("000001");
		return r;
	}

	EMVParam param(EMVCapk k) {
		EMVParam p = new EMVParam();
		p.setMerchName(HEX.formatHex("SHOP".getBytes()));
		p.setMerchCateCode("5411");
		p.setMerchId("0".repeat(30));
		p.setTermId("3132333435363738");
		p.setTerminalType((byte) 0x22);
		p.setCapability("e0f8c8");
		p.setExCapability("6000f0a001");
		p.setCountryCode("0156");
		p.setTransCurrCode("0156");
		p.setTransCurrExp((byte) 2);
		p.setTermIFDSn("3132333435363738");
		p.setAuthAmnt(1000);
		p.setTransDate("261217");
		p.setTransTime("201500");
		p.addApp(app(CREDIT));
		p.addApp(app(DEBIT));
		p.addCapk(k);
		p.addRecov(revoc());
		return p;
	}

	/** connects, loads the kernel, resets the card and runs process() with a listener answering from the test */
	int run(EMVCapk k, EMVResponse rsp) throws Exception {
		reader = new SimReader(this::reader);
		h = reader.handler;
		h.addEMVListener(new EMVListener() {
			public int onSelectApp(List<String> apps) {
				// Each app arrives as a JSON string, and the regex keeps only the appLabel value;
				// returning 0 picks the first app offered, DEBIT.
				apps.forEach(a -> asked.add(a.replaceAll(".*appLabel\":\"(\\w+).*", "$1")));
				return 0;
			}

			public boolean onReadData() {
				return true;
			}

			public String onReadPin(int type, int tries) {
				asked.add("pin " + type + "/" + tries);
				return pins.apply(type);
			}

			public EMVResponse onSubmitData() {
				return rsp;
			}

			public void onConfirmData() {
				asked.add("confirm");
			}

			public void onReversalData() {
				asked.add("reversal");
			}
		});
		h.kernelInit(param(k));
		assertNotNull(h.icReset());
		return h.process();
	}

	static EMVResponse approval() {
		EMVResponse r = new EMVResponse();
		r.setStatus(EMVConstants.ONLINE_APPROVE);
		r.setARC("3030");
		r.setIAD("11223344556677883030");
		r.setScript(tlv("72", tlv("9f18", "00000001") + tlv("86", "8424000000")));
		return r;
	}

	@Test
	public void runsAnOnlineTransactionWithOfflinePin() throws Exception {
		assertEquals(EMVConstants.STATUS_OK, run(capk(sha1(RID + "92" + MOD + "03")), approval()));
		assertEquals("Txn Online Approved!", h.getMessage());
		assertEquals(List.of("DEBIT", "CREDIT", "pin " + EMVConstants.EMV_CVM_OFF_PLAIN_PIN + "/3", "confirm"), asked);
		assertEquals(DEBIT, h.getTLVData(0x84));
		assertEquals("4761739001010010", h.getIcPan());
		// Track 2 comes back without its trailing F pad, and PAN sequence 01 comes back as 001.
		assertEquals("4761739001010010d30122011143804400000", h.getICTrack2Data());
		assertEquals("001", h.getIcSeq());
		assertEquals("2000000001", h.getTLVData(0xDF31));
		String f55 = h.getField55();
		assertTrue(f55, f55.startsWith("9f26081122334455667788" + "9f270140" + "9f100706010a03a00000"));
		assertTrue(f55, f55.contains("95058000000000") && f55.contains("9f3403410302") && f55.contains("9f41022345"));
		h.icOff();
		assertTrue(reader.frames.contains("03070100"));
	}

	@Test
	public void loadsTheConfigurationIntoReaderAndKernel() throws Exception {
		EMVCapk k = capk("11".repeat(20));
		assertEquals(EMVConstants.EMV_ERROR, run(k, approval()));
		assertEquals("Add CAPK Fail, Trans Terminated!", h.getMessage());
		k.setCheckSum(h.getCapkCheckSum(k));
		assertEquals(sha1(RID + "92" + MOD + "03"), k.getCheckSum());
		Settings s = h.settings;
		reader.frames.clear();
		assertTrue(s.loadEMVAid(app(DEBIT), 0) && s.loadEMVCapk(k, 0) && s.loadEMVRevoc(revoc(), 0) && s.loadEMVParam(param(k)));
		// The frames are sent in this order: AID, CAPK header, two modulus chunks for 176 bytes,
		// revocation entry, then parameters.
		assertEquals(List.of("070500", "070600", "070601", "070601", "070700", "070800"),
				reader.frames.stream().map(f -> f.substring(2, 8)).toList());
		assertTrue(reader.frames.get(1).contains(RID.toLowerCase() + "92") && reader.frames.get(4).contains("92000001"));
	}

	@Test
	public void bypassedOfflinePinCancelAndMissingKsn() throws Exception {
		pins = t -> t == EMVConstants.EMV_CVM_ONLINE_PIN ? "1234" : null;
		assertEquals(EMVConstants.STATUS_OK, run(capk("00".repeat(20)), approval()));
		assertEquals(List.of("DEBIT", "CREDIT", "pin " + EMVConstants.EMV_CVM_OFF_PLAIN_PIN + "/3",
				"pin " + EMVConstants.EMV_CVM_ONLINE_PIN + "/2", "confirm"), asked);
		// Compared with the first test's 8000000000, byte three gains 0C, the TVR bits set when
		// PIN entry is bypassed and an online PIN is entered.
		assertEquals("80000c0000", h.getTLVData(0x95));
		pins = t -> {
			// cancel runs on another thread. Spinning until cancelFlag is set makes sure the flag
			// is up before the PIN is returned, so process stops with EMV_USER_CANCEL.
			new Thread(h::cancel).start();
			while (!h.cancelFlag) Thread.onSpinWait();
			return "1234";
		};
		h.kernelInit(param(capk("00".repeat(20))));
		assertEquals(EMVConstants.EMV_USER_CANCEL, h.process());
		assertEquals("Trans Terminated!", h.getMessage());
		// With encryption on, process asks the reader for a KSN; the 7000 query gets null, so
		// process returns EMV_ERROR.
		h.setEncrypt(true);
		h.setTimeout(1);
		assertEquals(EMVConstants.EMV_ERROR, h.process());
	}
}
