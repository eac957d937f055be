package com.symevan;

import java.util.EventObject;

/**
 * Event handed to a SwipeListener: its type and the text or data it carries.
 */
public class SwipeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_STARTED = 1;
	public static final int TYPE_STOPPED = 2;
	public static final int TYPE_CONNECTED = 3;
	public static final int TYPE_DISCONNECTED = 4;
	public static final int TYPE_READDATA = 5;
	public static final int TYPE_PARSEDATA = 6;
	public static final int TYPE_IC_INSERTED = 7;
	public static final int TYPE_IC_REMOVED = 8;

	private final int type;
	private final String value;

	public SwipeEvent(Object source, int type, String value) {
		super(source);
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
