package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * An EMV application (AID) the terminal supports; hex strings, limits in minor units.
 */
@Getter
@Setter
public class EMVApp {
	private String appName;
	private String AID;
	private byte selFlag;
	private byte priority;
	private byte targetPer;
	private byte maxTargetPer;
	private byte floorLimitCheck;
	private int floorLimit;
	private int threshold;
	private String TACDenial;
	private String TACOnline;
	private String TACDefault;
	private String acquierId;
	private String DDOL;
	private String version;
}
