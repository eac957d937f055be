package com.symevan.utils;

import java.security.SecureRandom;

/**
 * Random hex strings from SecureRandom.
 */
public class RandomUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateHexString(int digits) {
		StringBuilder sb = new StringBuilder(digits);
		for (int i = 0; i < digits; i++) {
			sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
		}
		return sb.toString();
	}
}
