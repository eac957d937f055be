/*
 * Holds PIN type code strings and one shared value; constructing any instance overwrites the
 * static value that getValue returns.
 */
package com.symevan.ble;

public class PinPadEvent {

	public static String PIN_TYPE_PLAIN = "03 03 00 00";
	public static String PIN_TYPE_3DES  = "03 03 00 01";
	public static String PIN_TYPE_DUKPT = "03 03 00 03";
	
	private static String _value;

	public PinPadEvent(String readChar) {
		_value = readChar;
	}

	public static String getValue() {
		return _value;
	}
}
