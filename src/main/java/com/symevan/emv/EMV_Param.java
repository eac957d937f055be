package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * Terminal data handed to the EMV kernel (tags 9F4E, 9F15, 9F16, 9F1C, 9F35, 9F33, 9F40, 5F36, 9F1A, 5F2A, 9C, 9F1E).
 */
@Getter
@Setter
public class EMV_Param {
	private String merchName;
	private String merchCateCode;
	private String merchId;
	private String termId;
	private byte terminalType;
	private String capability;
	private String exCapability;
	private byte transCurrExp;
	private String countryCode;
	private String transCurrCode;
	private byte transType;
	private String termIFDSn;
}
