/*
 * Runs BleHandler against a simulated BLE reader through a custom GATT shadow. ReaderGatt passes
 * every characteristic write to the static reader.feed and returns any reply as 20-byte
 * notifications on the notify characteristic; the test also calls notifyHost directly to push
 * unsolicited frames. The test connects, queries settings through Settings, pushes an encrypted
 * swipe, a card event, a PIN pad frame and a plaintext swipe, and checks the parsed track fields,
 * the listener's event order and the log. Last, it disconnects and checks the final event and
 * state. reader and notify are static, so the shadow can reach them.
 */
package com.symevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;
import com.symevan.ble.PinPadEvent;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import rd.nalib.ProjectRunner;

/** A BLE reader: GATT connection, framed commands over write/notify, card events and an encrypted swipe. */
@RunWith(ProjectRunner.class)
@Config(shadows = BleReaderTest.ReaderGatt.class)
public class BleReaderTest {
	/**
	 * Static because Robolectric creates the shadow itself and it cannot reach instance fields of
	 * the test.
	 */
	static final ReaderStandIn reader = new ReaderStandIn();
	/**
	 * Set by the test before connecting; notifyHost writes each reply chunk into it.
	 */
	static BluetoothGattCharacteristic notify;

	/** The reader behind the GATT link: each write goes to it, its replies come back as 20-byte notifications. */
	@Implements(BluetoothGatt.class)
	public static class ReaderGatt extends ShadowBluetoothGatt {
		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
			// Keeps the shadow's normal write result and side effects, then passes the written
			// bytes to the reader.
			boolean r = super.writeCharacteristic(c);
			// A null reply means the reader has nothing to send back.
			byte[] reply = reader.feed(c.getValue(), 0, c.getValue().length);
			if (reply != null) notifyHost(reply);
			return r;
		}

		void notifyHost(byte[] reply) {
			for (int i = 0; i < reply.length; i += 20) {
				notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
				// Each chunk is a separate change event, so the handler must join the chunks into
				// one frame.
				getGattCallback().onCharacteristicChanged(null, notify);
			}
		}
	}

	@Test
	public void connectsSendsCommandsAndReadsEncryptedSwipe() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		// The BLE system feature is declared before init, which the test expects to return
		// SUCCESS.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDevice device = ctx.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:CC:DD");
		// Callbacks may arrive on other threads, so the event list is a copy-on-write list.
		List<String> events = new CopyOnWriteArrayList<>();
		BleHandler ble = new BleHandler(ctx);
		// The device is connected directly, so no scan is started.
		ble.setAutoScan(false);
		ble.addBleListener(new BleListener() {
			public boolean onFindReader(BluetoothDevice d, int rssi) { return false; }
			public void onParseData(String s) { }
			public void onDisconnect() { events.add("disconnected"); }
			public void onConnected() { events.add("connected"); }
			public void onStartedDiscovery() { }
			public void onFinishedDiscovery() { }
			public void onCardDetected(CardDetected c) { events.add(c.name()); }
			public void onPinPad(PinPadEvent e) { events.add("pin " + PinPadEvent.getValue()); }
		});
		assertEquals(BleInitStatus.SUCCESS, ble.init());

		BluetoothGattService service = new BluetoothGattService(UUID.fromString("11112233-4455-6677-8899-aabbccddeeff"), 0);
		// The write (ffe1) and notify (ffe2) characteristics that the handler is expected to find.
		// The notify characteristic gets a 2902 descriptor so notifications can be enabled.
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);

		ble.connect(device);
		// connect creates the GATT. Services and notification permission are attached to it before
		// the connection change is simulated, so discovery finds them.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Polls for up to 250 × 20 ms = 5 s.
		for (int i = 0; i < 250 && !ble.isConnected(); i++) Thread.sleep(20);
		assertEquals(List.of("connected"), events);

		// Settings queries are answered through the write and reader.feed path.
		Settings settings = new Settings(ble);
		assertEquals("V2.1", settings.getVersion());
		assertEquals(Settings.TYPE_PLAINTEXT, settings.getEncryptMode());

		String tracks = "%B6228480000001234^DOE/JOHN^2712101?;6228480000001234=27121010000?";
		String plain = StringUtils.convertStringToHex(tracks);
		// Pads the hex to a multiple of 16 characters (8-byte DES blocks): the 66 track characters
		// give 132 hex digits, 132 % 16 = 4, and substring(4) adds 12 zeros, for 144.
		plain += "0000000000000000".substring(plain.length() % 16);
		// The handler is expected to decrypt the swipe with the same key, since the parsed fields
		// below are checked against the plaintext.
		String enc = MessageDigestUtils.encodeTripleDES(plain, "010031ff553faa78010031ff553faa78");
		// The shadow instance behind this GATT, used to push frames the reader sends on its own.
		ReaderGatt readerGatt = Shadow.extract(gatt);
		readerGatt.notifyHost(ReaderStandIn.frame(enc + StringUtils.convertStringToHex("?MAGD")));
		assertEquals("6228480000001234", ble.getMagPan());
		assertEquals("6228480000001234=27121010000", ble.getTrack2Data());
		// The expiry is the first four digits after the second '^' of track 1.
		assertEquals("2712", ble.getMagExpDate());
		readerGatt.notifyHost(ReaderStandIn.frame("363f"));
		readerGatt.notifyHost(ReaderStandIn.frame("23fe23"));
		// The swipe adds SWIPED, and the two short frames add INSERTED and a PIN pad event in that
		// order.
		assertEquals(List.of("connected", "SWIPED", "INSERTED", "pin 23fe23"), events);
		String pan = "6228480000005678";
		// A plaintext swipe ends with the hex of "?MAGP" instead of ciphertext followed by
		// "?MAGD".
		readerGatt.notifyHost(ReaderStandIn.frame(StringUtils.convertStringToHex("%B" + pan + "^DOE/JANE^2801101?;" + pan + "=28011010000??MAGP")));
		assertEquals(pan, ble.getMagPan());
		// The card number must not appear in hex in any logged message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) // a plaintext swipe leaves no card number in the log
			assertFalse(item.msg, item.msg.contains(StringUtils.convertStringToHex(pan)));

		// cancelConnect alone is not checked. Only after the simulated disconnect must the last
		// event be "disconnected" and isConnected be false.
		ble.cancelConnect();
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("disconnected", events.get(events.size() - 1));
		assertFalse(ble.isConnected());
	}
}
