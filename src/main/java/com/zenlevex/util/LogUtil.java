package com.zenlevex.util;

public class LogUtil {
	
	private static final String TAG = "ZENLEVEX";
	private static final boolean DEBUG = false;
	/**
	 * Calls have no effect: the body writes nothing, whatever loginfo holds.
	 */
	public static void e(String loginfo) {
	}

}
