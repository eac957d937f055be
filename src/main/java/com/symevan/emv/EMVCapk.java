package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * A certification authority public key: RID (5 bytes hex), index, exponent, modulus, expiry, SHA-1 check sum (hex).
 */
@Getter
@Setter
public class EMVCapk {
	private String RID;
	private byte keyID;
	private String exponent;
	private String modul;
	private String expDate;
	private String checkSum;
}
