package com.symevan;

/**
 * Keys of the result maps the ktc* security commands return ("000000" ok, "100001" bad parameter, "999999" device error).
 */
public class ResultCodes {
	public static final String code = "code";
	public static final String message = "message";
	public static final String data = "data";
}
