package com.symevan.emv;

import lombok.Getter;
import lombok.Setter;

/**
 * A revoked issuer certificate: CA key index, RID (5 bytes hex), certificate serial number (3 bytes hex).
 */
@Getter
@Setter
public class EMVRevoc {
	private byte UCIndex;
	private String UCRID;
	private String UCCertSn;
}
