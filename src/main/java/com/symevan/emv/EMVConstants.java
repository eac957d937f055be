package com.symevan.emv;

/**
 * Status and result codes shared by EMVHandler and the EMV kernel (libJNIEMV uses the same values).
 */
public class EMVConstants {
	public static final int STATUS_OK = 0;

	public static final int EMV_ERROR = -1;
	public static final int EMV_USER_CANCEL = -2;
	public static final int EMV_TIME_OUT = -3;
	public static final int EMV_RESELECT_APP = -4;
	public static final int EMV_DENIAL = -5;
	public static final int EMV_NOT_ACCEPT = -6;
	public static final int ICC_RSP_6985 = -7;
	public static final int EMV_RSP_ERR = -8;

	/** Cardholder verification the kernel asks for (status after transProcess). */
	public static final int EMV_CVM_ONLINE_PIN = 1;
	public static final int EMV_CVM_OFF_PLAIN_PIN = 2;
	public static final int EMV_CVM_OFF_ENCRYPT_PIN = 3;

	/** Cryptogram type actionAnalyse returns for an offline approval. */
	public static final int EMV_AC_TC = 1;

	/** Host result handed to onlineDataProcess. */
	public static final int ONLINE_APPROVE = 0;
	public static final int ONLINE_FAILED = 1;
	public static final int ONLINE_DENIAL = 2;
}
