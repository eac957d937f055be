package com.symevan;

/**
 * Protocol command constants
 */
public final class ProtocolCommands 
{
	/**
	 * These fields are not final, so code can reassign them at runtime, and callers always read
	 * the current value.
	 */
	public static String command01 = "01 01";
	public static String command02 = "01 07";
	public static String command03 = "01 06";
	public static String command04 = "01 05";
	
	public static String command05 = "11 02";
	public static String command06 = "1b 02";
	public static String command07 = "1b 20";
	public static String command08 = "11 06";
	public static String command09 = "0b 09";
	public static String command10 = "0b 0a";
	public static String command11 = "01 02";
	public static String command12 = "01 03";
	public static String command13 = "01 04";
	public static String command14 = "02 07 05";
	public static String command15 = "02 07 0A";
	public static String command16 = "02 08 01";
	public static String command17 = "02 08 02";
	public static String command18 = "02 08 03";
	
	public static String command19 = "03 07 07 00";
	public static String command20 = "03 07 00 00";
	public static String command21 = "03 07 01 00";
	public static String command22 = "03 07 0b 00";
	public static String command23 = "09 07 03 00 05 00 84 00 00 08";
	public static String command24 = "03 07 02 00";
	public static String command25 = "03 07 00";
	public static String command26 = "03 07 01";
	
	public static String retryReplyFF = "ff 3f 00 00 00 00 00 00";
	public static String retryReply33 = "33 3f 00 00 00 00 00 00";
	public static String retryReply32 = "32 3f 00 00 00 00 00 00";
	public static String command30 = "02 bb 00";
	public static String command31 = "02 bb 01";
	public static String command32 = "02 0c 01";
	public static String command33 = "02 0b 00";
	public static String command34 = "02 03 00";
	public static String command35 = "02 03 01";
	public static String command36 = "02 03 02";
	public static String command37 = "04 03 03";
	public static String command38 = "02 03 04";
	public static String command39 = " 0e ";
	public static String command40 = "02 04 30";
	public static String command41 = "04 04 31";
	public static String command42 = "06 04 32";
	public static String command43 = "02 04 33";
	public static String command44 = "06 04 34";
	public static String command45 = "04 04 35";
	public static String command46 = "06 04 36";
	/**
	 * The trailing space adds no byte when split, because String.split drops trailing empty
	 * strings.
	 */
	public static String command47 = "80 00 ";
	public static String command48 = "80 01 ";
	public static String command49 = "80 02 ";
	public static String command50 = "80 03 ";
	public static String command51 = "02 0C 01";
	public static String command52 = "02 0C 00";
	public static String cardInsertedReply = "36 3f";
	public static String cardRemovedReply = "37 3f";
	public static String cardInsertedReplyAlt = "34 3f";
	public static String command56 = "02 70 00";
	
	/**
	 * These five are final compile-time constants, so their values are copied into calling classes
	 * at compile time. Changing one needs those callers rebuilt.
	 */
	public static final String command57 = "70 01";
	public static final String command58 = "70 02";
	public static final String command59 = "70 03";
	public static final String command60 = "70 04";
	public static final String command61 = "02 70 05";
}
