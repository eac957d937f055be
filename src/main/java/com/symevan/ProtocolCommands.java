/*
 * Holds the reader protocol's byte sequences as strings of two-digit hex tokens separated by
 * single spaces. That is the form AudioCommandPlayer.sendCommand splits and parses before encoding
 * a command into audio.
 */
package com.symevan;

/**
 * Protocol command constants
 */
public final class ProtocolCommands 
{
	/**
	 * These fields are public static but not final, so any code can reassign them at run time;
	 * only the five at the end of the class are constants.
	 */
	public static String encryptModeDukpt = "01 01";
	public static String encryptModeDukptHsm = "01 07";
	public static String encryptMode3des = "01 06";
	public static String encryptModePlaintext = "01 05";
	
	public static String writeDesKey = "11 02";
	public static String writeDukptKey = "1b 02";
	public static String writeSecondDukptKey = "1b 20";
	public static String writeSerialNumber = "11 06";
	public static String unlock = "0b 09";
	public static String unlockForever = "0b 0a";
	public static String lock = "01 02";
	public static String getSerialNumber = "01 03";
	public static String getVersion = "01 04";
	public static String getAllData = "02 07 05";
	/**
	 * sendCommand parses each token with Integer.parseInt in base 16, so letter case does not
	 * matter ("0A" and "0a" give the same byte).
	 */
	public static String getBattery = "02 07 0A";
	public static String trackMode1 = "02 08 01";
	public static String trackMode2 = "02 08 02";
	public static String trackModeBoth = "02 08 03";
	
	public static String getKsn = "03 07 07 00";
	public static String command20 = "03 07 00 00";
	public static String command21 = "03 07 01 00";
	public static String icEmv = "03 07 0b 00";
	public static String icRandom = "09 07 03 00 05 00 84 00 00 08";
	public static String detectCard = "03 07 02 00";
	public static String resetSlot = "03 07 00";
	public static String powerOffSlot = "03 07 01";
	
	public static String retryReplyFF = "ff 3f 00 00 00 00 00 00";
	public static String retryReply33 = "33 3f 00 00 00 00 00 00";
	public static String retryReply32 = "32 3f 00 00 00 00 00 00";
	public static String command30 = "02 bb 00";
	public static String command31 = "02 bb 01";
	public static String checkChipCard = "02 0c 01";
	public static String uncheckChipCard = "02 0b 00";
	public static String clearPinData = "02 03 00";
	public static String getPinData = "02 03 01";
	public static String getPinCount = "02 03 02";
	public static String pinOpen = "04 03 03";
	public static String pinClose = "02 03 04";
	public static String writePan = " 0e ";
	public static String tagGetVersion = "02 04 30";
	public static String tagGetPageData = "04 04 31";
	public static String tagSetPageData = "06 04 32";
	public static String tagGetCount = "02 04 33";
	public static String tagVerifyKey = "06 04 34";
	public static String tagKeyProtect = "04 04 35";
	public static String tagChangeKey = "06 04 36";
	/**
	 * A value with a trailing space still splits into only its listed tokens, because String.split
	 * drops trailing empty strings. A caller appending more bytes must keep the single-space
	 * separator between tokens.
	 */
	public static String writeTmk = "80 00 ";
	public static String signIn = "80 01 ";
	public static String getEncryptedPin = "80 02 ";
	public static String getMacBlock = "80 03 ";
	public static String icDetectOn = "02 0C 01";
	public static String icDetectOff = "02 0C 00";
	public static String cardInsertedReply = "36 3f";
	public static String cardRemovedReply = "37 3f";
	public static String cardInsertedReplyAlt = "34 3f";
	public static String getEncryptKsn = "02 70 00";
	
	/**
	 * Unlike every field above, these are final: they cannot be reassigned, and they are
	 * compile-time constants that are copied into the code that uses them.
	 */
	public static final String encryptByDukpt = "70 01";
	public static final String decryptByDukpt = "70 02";
	public static final String encryptByDes = "70 03";
	public static final String decryptByDes = "70 04";
	public static final String getEncryptMode = "02 70 05";
}
