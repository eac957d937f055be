package com.symevan.emv;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The host's answer to an online request: EMVConstants.ONLINE_* status, ARC (tag 8A, 4 hex), IAD (tag 91), script.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EMVResponse {
	private int status;
	private String ARC;
	private String IAD;
	private String script;
}
