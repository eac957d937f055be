package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * Transaction data handed to the EMV kernel: amounts (9F02, 9F03), date yyMMdd (9A), time HHmmss (9F21).
 */
@Getter
@Setter
public class EMV_TransData {
	private int authAmnt;
	private int otherAmnt;
	private String transDate;
	private String transTime;
}
