/*
 * Drives a USB card reader through a pair of interrupt endpoints and turns its traffic into
 * SwipeListener callbacks. The constructor registers a broadcast receiver that tracks attach and
 * detach events, updates the connected flag and, when autoConn is set, calls connect(). connect()
 * finds the device by vendor and product id, opens it, claims interface 0 and starts a UsbReader
 * thread on the IN endpoint. Outgoing commands are framed by writeCipherCode and sent in 8-byte
 * packets. Replies come back through onParseData into lastData, which getDataWithCipherCode polls.
 */
package com.symevan.usb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.symevan.ProtocolCommands;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class UsbHandler extends EMVHandler {
	private static String TAG = UsbHandler.class.getSimpleName();

	/**
	 * Stays 0 while no connection is open. openDevice sets it to 1 only after both endpoints are
	 * found, and close resets it to 0. The detach handler reads it to decide whether a stop event
	 * is due.
	 */
	private int openState = 0;
	private List<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private UsbDevice usbDevice = null;
	private boolean connected = false;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection usbConnection = null;
	private UsbEndpoint epOut = null;
	private UsbEndpoint epIn = null;
	private UsbReader reader = null;
	/**
	 * Written by the reader thread through onParseData and polled by getDataWithCipherCode on the
	 * caller's thread, hence volatile. It is cleared to null before each command so an earlier
	 * reply is not taken as the new one.
	 */
	private volatile String lastData = null;

	/**
	 * Counts extra attempts after the first, so the default of 2 lets getDataWithCipherCode send
	 * up to 3 times.
	 */
	private int retryCount = 2;
	/**
	 * In milliseconds, and used twice: as the per-attempt polling limit in getDataWithCipherCode
	 * and as the bulkTransfer timeout for each outgoing packet.
	 */
	private int timeout = 3000;
	private UsbManager usbManager = null;
	private UsbDeviceReceiver receiver = null;
	private Context context = null;
	private boolean autoConn = false;

	public UsbHandler(Context context) {
		super(context);
		this.context = context;
		// onDestroy undoes this registration through unregisterReceiver.
		initReceiver();
	}

	public class UsbDeviceReceiver extends BroadcastReceiver {
		@SuppressLint("InlinedApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action:" + action);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// A stop event is raised only if the device had been opened. The disconnect
				// notification that follows closes the connection either way.
				if (UsbHandler.this.openState > 0) {
					UsbHandler.this.onStopped();
				}
				UsbHandler.this.notifyDisconnected();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// A repeated attach while already marked connected is ignored, so listeners get
				// one connected event and connect() is not called again.
				if (UsbHandler.this.connected) {
					return;
				} else {
					UsbHandler.this.notifyConnected();
					if (UsbHandler.this.isAutoConn()) {
						UsbHandler.this.connect();
					}
				}
			}
		}
	}

	public void initReceiver() {
		receiver = new UsbDeviceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		context.registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiver() {
		// Unregistering a receiver that is not registered throws, so a second call is logged
		// instead of propagated.
		try {
			context.unregisterReceiver(receiver);
			super.unregisterReceiver();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	private void notifyDisconnected() {
		connected = false;
		for (SwipeListener l : listeners) {
			l.onDisconnected(new SwipeEvent(this,
					SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
		}
		// The flag is cleared and listeners are told before close() releases the USB handles.
		this.close();
	}

	private void notifyConnected() {
		// This guard stops repeated attach broadcasts or connect calls from sending duplicate
		// connected events.
		if (connected) {
			return;
		}
		connected = true;
		for (SwipeListener l : listeners) {
			l.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED,
					"Device is connected!"));
		}
	}

	@Override
	public void addSwipeListener(SwipeListener l) {
		listeners.add(l);
	}

	@Override
	public void removeSwipeListener(SwipeListener l) {
		listeners.remove(l);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public boolean isAutoConn() {
		return autoConn;
	}

	public void setAutoConn(boolean autoConn) {
		this.autoConn = autoConn;
	}

	@Override
	public boolean isPowerOn() {
		// Power state is not queried from the device; it mirrors the connected flag.
		return isConnected();
	}

	@Override
	public void onParseData(String data) {
		if (data != null) {
			// Card insert and remove notices go to onICDetected and never touch lastData. Anything
			// else is treated as a command reply.
			if (data.startsWith(ProtocolCommands.cardInsertedReply)
					|| data.startsWith(ProtocolCommands.cardRemovedReply)) {
				SwipeEvent event = null;
				if (data.startsWith(ProtocolCommands.cardInsertedReply)) {
					event = new SwipeEvent(this, SwipeEvent.TYPE_IC_INSERTED,
							data);
				} else {
					event = new SwipeEvent(this, SwipeEvent.TYPE_IC_REMOVED,
							data);
				}
				try {
					// This sleep runs on the reader thread, so no further frames are handled for
					// 200 ms before listeners hear of the card event.
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}
				for (SwipeListener l : listeners) {
					l.onICDetected(event);
				}
			} else {
				lastData = data;
				for (SwipeListener l : listeners) {
					l.onParseData(new SwipeEvent(this,
							SwipeEvent.TYPE_PARSEDATA, data));
				}
			}
		} else {
			// A null reply is still stored and forwarded, which leaves a waiting
			// getDataWithCipherCode polling.
			lastData = data;
			for (SwipeListener l : listeners) {
				l.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA,
						data));
			}
		}
	}

	public void onStarted() {
		for (SwipeListener l : listeners) {
			l.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_STARTED,
					"Device is started!"));
		}
	}

	public void onStopped() {
		for (SwipeListener l : listeners) {
			l.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_STOPPED,
					"Device is stopped!"));
		}
	}

	@SuppressLint("InlinedApi")
	synchronized public int connect() {
		int nRet = USBConstants.USB_STATUS_OK;
		UsbDevice usbDeviceFind = null;
		if (usbDevice != null) {
			Log.d(TAG, "usb device has been connected");
			return USBConstants.USB_HAS_CONNECTED;
		}
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			Log.d(TAG, "get usb service failure");
			return USBConstants.USB_GET_SERVICE_FAIL;
		}
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = devices.values().iterator();
		if (devices.size() < 1) {
			Log.d(TAG, "do not find any usb device");
			return USBConstants.USB_NO_USB_DEVICE;
		}
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			// The decimal ids here equal the hex pair in the log text. If several devices match,
			// the last one enumerated wins.
			if ((device.getVendorId() == 2049) && (device.getProductId() == 5)) {
				usbDeviceFind = device;
				Log.d(TAG, "find vendor=0x0801, productId=0x0005");
			} else {
				Log.d(TAG,
						String.format("VendorId:%d,ProductId:%d",
								device.getVendorId(), device.getProductId()));
			}
		}
		if (usbDeviceFind == null) {
			Log.d(TAG, "not find vendor=0x0801, productId=0x0005");
			return USBConstants.USB_NOT_FIND_DEVICE;
		}
		// device is find
		usbDevice = usbDeviceFind;
		// Listeners hear connected before the open, so they get that event even when openDevice
		// then fails and close() drops the device.
		this.notifyConnected();
		if (openState < 1) {
			nRet = openDevice();
			if (nRet != USBConstants.USB_STATUS_OK) {
				this.close();
				return USBConstants.USB_STATUS_ERR;
			}
		}
		return nRet;
	}

	@Override
	public void writeCipherCode(String cipherCode) {
		// Does nothing when the device is not connected or the endpoints are missing, so a waiting
		// getDataWithCipherCode just times out.
		if (this.isConnected()) {
			if (epOut != null && usbConnection != null) {
				cipherCode = cipherCode.replaceAll(" ", "");
				int crc = 0;
				int len = cipherCode.length();
				// The input is hex text with each two-character pair taken as one byte, and the
				// checksum is the XOR of all bytes. Example: "0A 0B" gives 0A^0B = 01, and the
				// frame becomes "02" + "0A0B" + "01" = "020A0B01".
				for (int i = 0; i < len; i += 2) {
					if (i == 0)
						crc = Integer.parseInt(cipherCode.substring(i, i + 2),
								16);
					else
						crc = crc
								^ Integer.parseInt(
										cipherCode.substring(i, i + 2), 16);
				}
				String crcString = Integer.toHexString(crc);
				// toHexString drops leading zeros, so a one-digit checksum is padded to keep the
				// frame a whole number of bytes.
				if (crcString.length() != 1) {
					cipherCode = "02" + cipherCode + crcString;
				} else {
					cipherCode = "02" + cipherCode + "0" + crcString;
				}
				this.sendHex(cipherCode);
			}
		}
	}

	@Override
	public String getDataWithCipherCode(String cipherCode) {
		// Makes retryCount + 1 attempts. Each one clears lastData, sends the command, then polls
		// every 100 ms until a reply appears or timeout ms have passed. Example: the defaults give
		// 3 attempts of up to 3000 ms each.
		int times = retryCount + 1;
		String data = null;
		while (times > 0) {
			int total = 0;
			if (!isConnected()) {
				Log.d(TAG, "device is not conntect!");
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

			}
			lastData = null;
			writeCipherCode(cipherCode);
			// The send blocks until its transfers finish, so a fast reply may already be in
			// lastData here.
			data = lastData;
			while (data == null && total < timeout) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				data = lastData;
				total += 100;
			}
			// A reply equal to retryReplyFF, retryReply33 or retryReply32 causes another attempt.
			if (data != null
					&& !data.equalsIgnoreCase(ProtocolCommands.retryReplyFF)
					&& !data.equalsIgnoreCase(ProtocolCommands.retryReply33)
					&& !data.equalsIgnoreCase(ProtocolCommands.retryReply32)) {
				data = lastData;
				break;
			}
			times--;
		}
		// lastData is re-read here, so when every attempt is used up the result is the last retry
		// reply or null.
		data = lastData;
		return data;
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver();
		this.close();
	}

	/**
	 * Every step checks for null first, so repeated calls do no harm. The reader is only told to
	 * stop, and its thread exits at its next loop check.
	 */
	synchronized public void close() {
		// Also after an open that failed part way, so the connection and interface are not held.
		if (usbConnection != null) {
			if (usbInterface != null)
				usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
			openState = 0;
		}
		if (usbDevice != null) {
			usbDevice = null;
		}
		if (reader != null) {
			reader.stop();
		}
	}

	private int openDevice() {
		int intf_cnt;
		// Needs notifyConnected to have run and usbManager to be set, which connect does first.
		if (this.isConnected()) {
			Log.d(TAG, "open usb device...");
			try {
				// Permission is checked here but not requested, so without it the open ends with
				// USB_NO_PERMISSION.
				if (!usbManager.hasPermission(usbDevice)) {
					Log.d(TAG, "usb no permission");
					return USBConstants.USB_NO_PERMISSION;

				}
				usbConnection = usbManager.openDevice(usbDevice);
				if (usbConnection == null) {
					Log.d(TAG, "usbManager.openDevice error");
					return USBConstants.USB_DEVICE_OPENERR;
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			intf_cnt = usbDevice.getInterfaceCount();
			Log.d(TAG, "usbManager.openDevice ,Interface Count=" + intf_cnt);
			usbInterface = usbDevice.getInterface(0);
			if (usbInterface == null) {
				Log.d(TAG, "getInterface(0) error");
				return USBConstants.USB_OPEN_INTERERR;
			}
			// Claiming with force set to true detaches any kernel driver bound to the interface.
			usbConnection.claimInterface(usbInterface, true);
			int endpCnt = usbInterface.getEndpointCount();
			if (endpCnt < 1) {
				Log.d(TAG, "getEndpointCount() < 1");
				return USBConstants.USB_NO_ENDPOINT;
			}
			// Only interrupt endpoints are taken, and if several share a direction the last one
			// found is kept.
			for (int i = 0; i < endpCnt; i++) {
				UsbEndpoint endp = usbInterface.getEndpoint(i);
				if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
						&& endp.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = endp;
					Log.d(TAG, "get EndPoint epOut");
				}
				if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
						&& endp.getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = endp;
					Log.d(TAG, "get EndPoint epIn");
				}
			}
		} else {
			Log.d(TAG, "pls insert usb device");
			return USBConstants.USB_DEVICE_DISCONN;
		}
		if (epIn == null || epOut == null) {
			Log.d(TAG, "epIn or epOut is null");
			return USBConstants.USB_POINT_NULL;
		}
		// openState and the started event are set only once both endpoints exist. The reader
		// thread then reads epIn over the same connection used for sending.
		openState = 1;
		this.onStarted();
		reader = new UsbReader(this, epIn, usbConnection);
		reader.start();
		return USBConstants.USB_STATUS_OK;
	}

	/**
	 * Pads the hex to a multiple of 16 characters (8 bytes) with "00" pairs and sends each 8-byte
	 * slice as its own transfer. Example: "020A0B01" has 8 characters, gets four "00" pairs and
	 * goes out as one packet. A failed transfer is logged and the remaining slices are still sent.
	 */
	private void sendHex(String data) {
		StringBuffer sb = new StringBuffer(data);
		if (sb.length() % 16 != 0) {
			int len = 16 - sb.length() % 16;
			for (int i = 0; i < len / 2; i++) {
				sb.append("00");
			}
		}
		byte[] buffer = StringUtils.convertHexToBytes(sb.toString());
		byte[] pack = new byte[8];
		int cnt, i;
		int counter = buffer.length / pack.length;
		for (i = 0; i < counter; i++) {
			System.arraycopy(buffer, i * pack.length, pack, 0, pack.length);
			cnt = usbConnection.bulkTransfer(epOut, pack, pack.length, timeout);
			if (cnt < 0) {
				Log.d(TAG, "cmd send error,cnt =" + cnt + ",i=" + i);
			}
		}
	}
}
