package com.symevan.enums;

/**
 * Card events a Bluetooth reader reports: IC card in (36 3f, 34 3f) or out (37 3f), a magnetic swipe, a bad swipe.
 */
public enum CardDetected {
	INSERTED, REMOVED, SWIPED, MAGERR
}
