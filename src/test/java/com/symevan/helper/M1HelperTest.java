/*
 * Simulates a MIFARE Classic 1K card inside the reader callback and checks M1Helper's commands,
 * sent through Settings, against it. reader() keeps 64 blocks of 16 bytes and the sector last
 * authenticated. A key check sets or clears that sector, and any other command whose block lies
 * outside it is refused with 013f.
 */
package com.symevan.helper;

import static com.symevan.SimReader.HEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symevan.Settings;
import com.symevan.SimReader;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import rd.nalib.ProjectRunner;

/** M1Helper's commands through Settings to an SPP reader holding a MIFARE Classic 1K card. */
@RunWith(ProjectRunner.class)
public class M1HelperTest {
	final byte[][] blocks = new byte[64][];
	int sector = -1;

	/** key check (04 01), block read/write (04 02/03), value write/read/change (04 04/05/06), raw read 30 (20) */
	String reader(String f) {
		byte[] c = HEX.parseHex(f);
		// Value changes (04 06) carry an increment flag at byte 3 and the block number at byte 4;
		// every other command has the block number at byte 3.
		int b = c[c[2] == 6 ? 4 : 3] & 0xFF;
		if (c[2] == 1) {
			byte[] t = blocks[c[4] * 4 + 3];
			// Key A (0A) is compared with trailer bytes 0 to 5 and key B with bytes 10 to 15; a
			// failed check drops authentication.
			sector = Arrays.equals(c, 5, 11, t, c[3] == 0x0a ? 0 : 10, c[3] == 0x0a ? 6 : 16) ? c[4] : -1;
			return sector < 0 ? "013f" : "003f";
		}
		if (b / 4 != sector) return "013f";
		if (c[1] == 0x20 || c[2] == 2) return HEX.formatHex(blocks[b]);
		if (c[2] == 5) return HEX.formatHex(blocks[b], 0, 4);
		if (c[2] == 3) blocks[b] = Arrays.copyOfRange(c, 4, 20);
		else {
			// A value write stores d, and a change adds d to or subtracts it from the stored
			// value; for example, 0x1234 − 0x34 = 0x1200.
			int d = le(c, c[2] == 4 ? 4 : 5), v = c[2] == 4 ? d : le(blocks[b], 0) + (c[3] == 1 ? d : -d);
			byte[] n = blocks[b] = new byte[16];
			// Builds the value-block layout: value, inverted value, value, then address, inverted,
			// address, inverted; block 5 ends in 05 fa 05 fa.
			for (int i = 0; i < 4; i++) {
				n[i] = n[i + 8] = (byte) (v >> 8 * i);
				n[i + 4] = (byte) ~n[i];
			}
			n[12] = n[14] = (byte) b;
			n[13] = n[15] = (byte) ~b;
		}
		return "003f";
	}

	static int le(byte[] a, int o) {
		return (a[o] & 0xFF) | (a[o + 1] & 0xFF) << 8 | (a[o + 2] & 0xFF) << 16 | (a[o + 3] & 0xFF) << 24;
	}

	@Test
	public void checksKeysReadsWritesAndChangesValues() throws Exception {
		for (int i = 0; i < 64; i++) blocks[i] = HEX.parseHex(i % 4 == 3 ? "ffffffffffffff078069ffffffffffff" : "00".repeat(16));
		Settings s = new Settings(new SimReader(this::reader).handler);
		// Block 4 is read before any key check, so it is refused.
		assertEquals("01 3f", s.getDataWithCipherCode(M1Helper.getReadBlockCommand(4)));
		assertEquals("01 3f", s.getDataWithCipherCode(M1Helper.getCheckPWDCommand(1, M1Helper.PWD_TYPE_0A, "a0a1a2a3a4a5")));
		assertEquals("00 3f", s.getDataWithCipherCode(M1Helper.getCheckPWDCommand(1, M1Helper.PWD_TYPE_0B, "ffffffffffff")));
		assertTrue(M1Helper.writeBlock(s, 4, "00112233"));
		assertEquals("00 11 22 33", M1Helper.readBlock(s, 4));
		s.getDataWithCipherCode(M1Helper.getWriteAmountCommand(5, 0x1234));
		s.getDataWithCipherCode(M1Helper.getWriteAmountCommand(5, false, 0x34));
		assertEquals("00 12 00 00", s.getDataWithCipherCode(M1Helper.getReadAmountCommand(5)));
		assertEquals("00 12 00 00 ff ed ff ff 00 12 00 00 05 fa 05 fa", s.getDataWithM1CipherCode("3005", M1Helper._PLAINTEXT));
	}
}
