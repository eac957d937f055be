package com.symevan.emv;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A command APDU the EMV kernel asks to send: CLA INS P1 P2, Lc, data, Le.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Apdu_Send {
	private byte[] command;
	private short LC;
	private byte[] dataIn;
	private short LE;
}
