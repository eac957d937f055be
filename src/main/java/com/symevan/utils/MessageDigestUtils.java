package com.symevan.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede/ECB/NoPadding) on hex strings; a 16-byte key is used as K1K2K1, a 24-byte key as K1K2K3.
 */
public class MessageDigestUtils {

	public static String encodeTripleDES(String dataHex, String keyHex) {
		return tripleDES(Cipher.ENCRYPT_MODE, dataHex, keyHex);
	}

	public static String decodeTripleDES(String dataHex, String keyHex) {
		return tripleDES(Cipher.DECRYPT_MODE, dataHex, keyHex);
	}

	private static String tripleDES(int mode, String dataHex, String keyHex) {
		byte[] key = StringUtils.convertHexToBytes(keyHex);
		if (key.length == 16) {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			key = k;
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return StringUtils.convertBytesToHex(cipher.doFinal(StringUtils.convertHexToBytes(dataHex)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
