package com.symevan.enums;

/**
 * PIN pad events of an SPP reader: exit (23 fb 23), cancel (23 fe 23), too many digits (23 fd 23), a key (23 xx 23),
 * PIN entered (?PINK).
 */
public enum PinPadEvent {
	EXIT, CANCEL, MAX, KEY, ENTER
}
