package com.symevan.usb;

/**
 * Results of UsbHandler.connect and its device setup; USB_STATUS_OK is success.
 */
public class USBConstants {
	public static final int USB_STATUS_OK = 0;
	public static final int USB_STATUS_ERR = -1;
	public static final int USB_HAS_CONNECTED = -2;
	public static final int USB_GET_SERVICE_FAIL = -3;
	public static final int USB_NO_USB_DEVICE = -4;
	public static final int USB_NOT_FIND_DEVICE = -5;
	public static final int USB_NO_PERMISSION = -6;
	public static final int USB_DEVICE_OPENERR = -7;
	public static final int USB_OPEN_INTERERR = -8;
	public static final int USB_NO_ENDPOINT = -9;
	public static final int USB_DEVICE_DISCONN = -10;
	public static final int USB_POINT_NULL = -11;
}
