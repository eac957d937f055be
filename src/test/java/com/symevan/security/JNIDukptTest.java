/*
 * Checks JNIDukpt's native encrypt and decrypt calls against a known PIN-block result and against
 * key(), a javax.crypto rebuild of the derivation. key() derives the initial key from the BDK and
 * the KSN, walks the 21-bit counter through the one-way key step, then applies a variant chosen by
 * mode. des() and xor() are its building blocks. Expected ciphertexts encrypt the zero-padded text
 * under that key, and decryption must return the text with the padding.
 */
package com.symevan.security;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import rd.nalib.ProjectRunner;

/** DUKPT through the native JNIDUKPT, checked against the X9.24-1 example and a derivation in javax.crypto. */
@RunWith(ProjectRunner.class)
public class JNIDukptTest {
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
	static final byte[] MASK = HEX.parseHex("C0C0C0C000000000C0C0C0C000000000");
	static final String[] VARIANT = {"00000000000000FF", "000000000000FF00", "00000000FF000000", "0000000000FF0000", "000000FF00000000"};

	static byte[] des(String alg, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
		// A 16-byte DESede key is extended to K1K2K1 by copying its first 8 bytes to the end. CBC
		// with a zero IV and no padding needs input in multiples of 8 bytes.
		byte[] k = alg.equals("DES") ? key : Arrays.copyOf(key, 24);
		if (k.length == 24) System.arraycopy(key, 0, k, 16, 8);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg), new IvParameterSpec(new byte[8]));
		return c.doFinal(data);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		// b repeats cyclically, so an 8-byte variant masks both halves of a 16-byte key.
		for (int i = 0; i < r.length; i++) r[i] ^= b[i % b.length];
		return r;
	}

	static byte[] key(String ksnHex, int mode) throws Exception {
		byte[] ksn = HEX.parseHex(ksnHex), base = Arrays.copyOf(ksn, 8);
		// Clears the counter bits held in byte 7; for the test KSN, E1 becomes E0.
		base[7] &= 0xE0;
		byte[] k = concat(des("DESede", HEX.parseHex(BDK), base), des("DESede", xor(HEX.parseHex(BDK), MASK), base));
		// The register is the right 8 bytes of the 10-byte KSN and the counter is their low 21
		// bits: 0x01280A for ...E1280A.
		long reg = ByteBuffer.wrap(ksn, 2, 8).getLong(), counter = reg & 0x1FFFFF;
		reg &= ~0x1FFFFFL;
		// Bits are taken highest first. Each set bit is added to the register and runs one key
		// step, so 0x01280A gives five steps (bits 16, 13, 11, 3 and 1).
		for (long bit = 1 << 20; bit > 0; bit >>= 1) {
			if ((counter & bit) == 0) continue;
			reg |= bit;
			byte[] rb = ByteBuffer.allocate(8).putLong(reg).array(), km = xor(k, MASK);
			k = concat(xor(des("DES", Arrays.copyOf(km, 8), xor(rb, Arrays.copyOfRange(km, 8, 16))), Arrays.copyOfRange(km, 8, 16)),
					xor(des("DES", Arrays.copyOf(k, 8), xor(rb, Arrays.copyOfRange(k, 8, 16))), Arrays.copyOfRange(k, 8, 16)));
		}
		k = xor(k, HEX.parseHex(VARIANT[mode]));
		// Modes 0 to 2 use the variant key as it is; modes 3 and 4 encrypt each of its halves
		// under the key itself.
		return mode < 3 ? k : concat(des("DESede", k, Arrays.copyOf(k, 8)), des("DESede", k, Arrays.copyOfRange(k, 8, 16)));
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void encryptsAndDecryptsWithTheDerivedKeys() throws Exception {
		// X9.24-1 example: PIN block of 1234 / 4012345678909 under the first transaction key
		assertEquals("1B9C1845EB993A7A", JNIDukpt.encrypt("041274EDCBA9876F", BDK, "FFFF9876543210E00001"));
		String ksn = "FFFF9876543210E1280A", text = "3B343031323334353637383930313233343D3235";
		// The text is 20 bytes, zero-padded to 24, which is why every decryption ends in 00000000.
		String padded = HEX.formatHex(des("DESede", key(ksn, 0), Arrays.copyOf(HEX.parseHex(text), 24)));
		assertEquals(padded, JNIDukpt.encrypt(text, BDK, ksn));
		for (int mode = JNIDukpt.MODE_0; mode <= JNIDukpt.MODE_4; mode++) {
			String enc = HEX.formatHex(des("DESede", key(ksn, mode), Arrays.copyOf(HEX.parseHex(text), 24)));
			assertEquals(enc, JNIDukpt.encryptData(text, BDK, ksn, mode));
			assertEquals(text + "00000000", JNIDukpt.decryptData(enc, BDK, ksn, mode));
		}
		String hsm = JNIDukpt.encryptHSM(text, BDK, ksn);
		assertEquals(JNIDukpt.encryptData(text, BDK, ksn, JNIDukpt.MODE_3), hsm);
		assertEquals(text + "00000000", JNIDukpt.decryptHSM(hsm, BDK, ksn));
		assertEquals(text + "00000000", JNIDukpt.decrypt(padded, BDK, ksn));
	}
}
