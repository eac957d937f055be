/*
 * Plays a USB reader through a shadowed UsbDeviceConnection. Host writes on the OUT endpoint pass
 * through the shared ReaderStandIn, whose reply frames queue in toHost, and reads on the IN
 * endpoint drain that queue up to the requested length. send adds frames the reader sends unasked
 * to the same queue, so events and replies share one byte stream under the toHost lock. attach
 * builds the device and registers it with permission granted. One test checks that a failed open
 * releases and closes, and the other runs a full connect, command, card events and detach.
 */
package com.symevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.symevan.usb.USBConstants;
import com.symevan.usb.UsbHandler;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import rd.nalib.ProjectRunner;

/** A USB OTG reader (0801:0005): connect, a command over 8-byte interrupt transfers, IC card events, detach. */
@RunWith(ProjectRunner.class)
@Config(shadows = UsbReaderTest.ReaderConnection.class)
public class UsbReaderTest {
	static final ReaderStandIn reader = new ReaderStandIn();
	/** Reader bytes the host has not read yet. */
	static final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

	@Implements(UsbDeviceConnection.class)
	public static class ReaderConnection extends ShadowUsbDeviceConnection {
		/**
		 * Tests reset these counters before they count.
		 */
		static int closed, released;

		@Implementation
		protected void close() { closed++; }

		@Implementation
		protected boolean releaseInterface(UsbInterface i) { released++; return super.releaseInterface(i); }

		@Implementation
		protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
			synchronized (toHost) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					byte[] reply = reader.feed(buffer, 0, length);
					if (reply != null) toHost.writeBytes(reply);
					return length;
				}
				byte[] b = toHost.toByteArray();
				int n = Math.min(length, b.length);
				System.arraycopy(b, 0, buffer, 0, n);
				toHost.reset();
				toHost.write(b, n, b.length - n);
				return n;
			}
		}
	}

	private static void send(String payload) {
		synchronized (toHost) {
			toHost.writeBytes(ReaderStandIn.frame(payload));
		}
	}

	/** The reader (0801:0005) with interface 0's two endpoints of the given transfer type, attached and permitted. */
	private static UsbDevice attach(Application ctx, int type) {
		UsbInterface intf = new UsbInterface(0, 0, "reader", 3, 0, 0);
		// 0x01 is the OUT endpoint and 0x81 the IN endpoint (bit 0x80 set), each with an 8-byte
		// maximum packet.
		intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, type, 8, 1), new UsbEndpoint(0x81, type, 8, 1)});
		UsbConfiguration config = new UsbConfiguration(1, "", 0, 100);
		config.setInterfaces(new Parcelable[]{intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0801, 0x0005, 0, 0, 0, "Maker", "Reader", "1.0",
				new UsbConfiguration[]{config}, "R1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "R1"; }
				});
		shadowOf(ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	public void anOpenThatFailsReleasesTheInterfaceAndClosesTheConnection() {
		Application ctx = RuntimeEnvironment.getApplication();
		// Bulk endpoints instead of interrupt endpoints: the open succeeds, then the handler
		// refuses the device and must release the interface and close the connection once each.
		attach(ctx, UsbConstants.USB_ENDPOINT_XFER_BULK); // no interrupt endpoints: refused after the open
		UsbHandler handler = new UsbHandler(ctx);
		ReaderConnection.closed = ReaderConnection.released = 0;
		assertEquals(USBConstants.USB_STATUS_ERR, handler.connect());
		assertEquals(1, ReaderConnection.released);
		assertEquals(1, ReaderConnection.closed);
		handler.onDestroy();
	}

	@Test
	public void connectsAnswersAndReportsCardsAndDetach() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		UsbDevice device = attach(ctx, UsbConstants.USB_ENDPOINT_XFER_INT);

		List<String> events = new CopyOnWriteArrayList<>();
		UsbHandler handler = new UsbHandler(ctx);
		handler.addSwipeListener(new SwipeListener() {
			public void onDisconnected(SwipeEvent e) { events.add("disconnected"); }
			public void onConnected(SwipeEvent e) { events.add("connected"); }
			public void onStarted(SwipeEvent e) { events.add("started " + (e.getType() == SwipeEvent.TYPE_STARTED)); }
			public void onStopped(SwipeEvent e) { events.add("stopped " + (e.getType() == SwipeEvent.TYPE_STOPPED)); }
			public void onReadData(SwipeEvent e) { }
			public void onParseData(SwipeEvent e) { }
			public void onICDetected(SwipeEvent e) { events.add(e.getType() == SwipeEvent.TYPE_IC_INSERTED ? "in" : "out"); }
		});
		assertEquals(USBConstants.USB_STATUS_OK, handler.connect());
		// A second connect reports that the device is already connected.
		assertEquals(USBConstants.USB_HAS_CONNECTED, handler.connect());
		Settings settings = new Settings(handler);
		send("363f"); // the first message after connect, met by a command: an event, not the reply
		assertEquals("V2.1", settings.getVersion());
		assertEquals("3b 6e 00 00 80 31 80 66 73 b0", settings.icReset());
		// Waits for connected, started and in before sending the removal frame.
		for (int i = 0; i < 250 && events.size() < 3; i++) Thread.sleep(20);
		send("373f");
		for (int i = 0; i < 250 && events.size() < 4; i++) Thread.sleep(20);
		assertEquals(List.of("connected", "started true", "in", "out"), events);

		// The detach broadcast is delivered when the main looper idles and must raise stopped then
		// disconnected, after which commands return null.
		ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("stopped true", "disconnected"), events.subList(4, 6));
		assertNull(settings.getVersion());
		handler.onDestroy();
	}
}
