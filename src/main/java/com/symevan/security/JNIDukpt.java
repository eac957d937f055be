/*
 * Declares static native string transforms that take text, a bdk and a ksn and are implemented in
 * the native library JNIDUKPT, which the static initializer loads when the class is first
 * initialized. The MODE_0 to MODE_4 constants are int values for the mode argument of the Data
 * variants.
 */
package com.symevan.security;

public final class JNIDukpt {
	public static final int MODE_0 = 0;

	public static final int MODE_1 = 1;

	public static final int MODE_2 = 2;

	public static final int MODE_3 = 3;

	public static final int MODE_4 = 4;

	static {
		try {
			System.loadLibrary("JNIDUKPT");
		} catch (Exception e) {
		}
	}

	/**
	 * Each method is static synchronized, so every native call from any thread locks on the class
	 * and runs one at a time.
	 */
	public static synchronized native String encrypt(String text, String bdk, String ksn);

	public static synchronized native String decrypt(String text, String bdk, String ksn);

	public static synchronized native String encryptHSM(String text, String bdk, String ksn);

	public static synchronized native String decryptHSM(String text, String bdk, String ksn);

	public static synchronized native String encryptData(String text, String bdk, String ksn, int mode);

	public static synchronized native String decryptData(String text, String bdk, String ksn, int mode);
}
