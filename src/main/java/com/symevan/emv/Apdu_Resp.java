package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * The card's response APDU handed back to the EMV kernel: data, its length, SW1 SW2.
 */
@Getter
@Setter
public class Apdu_Resp {
	private byte[] DataOut;
	private short LenOut;
	private byte SWA;
	private byte SWB;
}
