package com.symevan.enums;

/**
 * Outcome of BleHandler.init.
 */
public enum BleInitStatus {
	SUCCESS, UNSUPPORTED, INITFAIL
}
