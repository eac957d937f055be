package com.symevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SerialReader;
import com.symevan.spp.SppHandler;
import com.symevan.spp.SppListener;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rd.nalib.ProjectRunner;

/** Reader commands through Settings over SPP, against a reader played on the RFCOMM socket's streams. */
@RunWith(ProjectRunner.class)
@Config(shadows = SppReaderSocket.class)
public class SppReaderTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Replaces the static reader that the socket shadow feeds, so each test starts from the
	 * default keys, mode and card state; this initialiser runs before setUp and before any connect
	 * starts the reader thread.
	 */
	private final ReaderStandIn reader = SppReaderSocket.reader = new ReaderStandIn();
	private BluetoothDevice device;
	private SppHandler handler;
	private Settings settings;

	/**
	 * Logs each callback as a short string in arrival order; onParseData logs nothing, so raw data
	 * never shows up in the exact list comparisons.
	 */
	private final SppListener listener = new SppListener() {
		public boolean onFindReader(BluetoothDevice d) { events.add("found " + d.getName()); return true; }
		public void onDisconnect() { events.add("disconnected"); }
		public void onConnected() { events.add("connected"); }
		public void onStartedDiscovery() { events.add("discovery"); }
		public void onFinishedDiscovery() { events.add("discovered"); }
		public void onParseData(String data) { }
		public void onCardDetected(CardDetected e) { events.add(e.name()); }
		public void onPinPad(PinPadEvent e) { events.add(e.name()); }
	};

	@Before
	public void setUp() {
		BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
		adapter.enable();
		device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		// This name is what onFindReader logs as "found <name>".
		shadowOf(device).setName("MPOS-R1");
		handler = new SppHandler(ctx);
		handler.addSppListener(listener);
		settings = new Settings(handler);
	}

	/**
	 * Asserts that connect returns true, then waits up to 250 × 20 ms for isConnected without
	 * asserting it, so a link that never comes up fails at the next step instead.
	 */
	private void connect() throws Exception {
		assertTrue(handler.connect(device));
		for (int i = 0; i < 250 && !handler.isConnected(); i++) Thread.sleep(20);
	}

	/**
	 * Needs a prior connect, because SppReaderSocket.toHost is only set when a socket connects.
	 */
	private static void send(byte[] frame) throws Exception {
		SppReaderSocket.send(frame);
	}

	/** Waits until the reader has taken a command starting with body (the pipe passes writes on within 1 s). */
	private void sent(String body) throws InterruptedException {
		for (int i = 0; i < 250 && !reader.last.startsWith(body); i++) Thread.sleep(20);
		assertEquals(body, reader.last.substring(0, Math.min(body.length(), reader.last.length())));
	}

	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 250 && !events.contains(event); i++) Thread.sleep(20);
		// The failure message prints the whole event list.
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	@Test
	public void discoversPairsConnectsAndDisconnects() throws Exception {
		BTReceiver receiver = new BTReceiver(ctx, "1234");
		receiver.addSppListener(listener);
		receiver.registerReceiver();
		receiver.start();
		ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ctx.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// The broadcasts reach the receiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		connect();
		// No "discovered" is expected because no discovery-finished broadcast was sent.
		assertEquals(List.of("discovery", "found MPOS-R1", "connected"), events);
		// A frame the reader sends unasked, which the handler reports as INSERTED.
		send(ReaderStandIn.frame("363f"));
		await("INSERTED");
		handler.close();
		receiver.unregisterReceiver();
		assertEquals("disconnected", events.get(events.size() - 1));
		// Once the handler is closed there is no link, so a command returns null.
		assertNull(settings.getVersion());
	}

	@Test
	public void aWriteOnABrokenLinkClosesIt() throws Exception {
		connect();
		// With the reader's input closed, the host's next write fails, and writeVersion must then
		// mark the handler disconnected and call onDisconnect.
		SppReaderSocket.fromHost.close(); // the reader's end is gone
		settings.writeVersion();
		assertFalse(handler.isConnected());
		await("disconnected");
	}

	@Test
	public void readsInformationAndChangesSettings() throws Exception {
		connect();
		assertEquals("V2.1", settings.getVersion());
		assertEquals("53 4e 32 30 32 36 31 32 31 37 30 30 30 30 34 32", settings.getSN());
		assertEquals("5a", settings.getBattery());
		assertEquals("ff ff 98 76 54 32 10 e0 00 01", settings.getKSN());
		assertTrue(settings.writeMode(Settings.TYPE_DUKPT));
		sent("01");
		assertEquals(Settings.TYPE_DUKPT, settings.getEncryptMode());
		assertTrue(settings.writeReadMode(Settings.TRACK_BOTH));
		sent("0803");
		assertTrue(settings.writeBtName("Desk-7"));
		assertEquals("Desk-7", reader.btName);
		// The longer name is refused, and the reader keeps "Desk-7".
		assertFalse(settings.writeBtName("a name of seventeen"));
		settings.setOtgKeyboardMode(Settings.OTG_KEYBOARD_OUTPUT_MODE);
		sent("0f01");
		settings.writeLock();
		sent("02");
		assertTrue(reader.locked);
		settings.writeUnlock("31 32 33 34 35 36 37 38 39 30");
		sent("09");
		assertFalse(reader.locked);
	}

	@Test
	public void loadsKeysAndRunsCryptoCommands() throws Exception {
		connect();
		String key = "00112233445566778899aabbccddeeff";
		settings.writeDESKey(key.replaceAll("..", "$0 "));
		sent("02" + key);
		assertEquals(key, reader.desKey);
		String data = "0102030405060708090a";
		// Ten data bytes are padded with zero bytes to sixteen, two 8-byte blocks, so the expected
		// value is 3DES over data plus 12 zero hex digits, and decrypting gives back the padded
		// form.
		String enc = settings.encryptByDes(data).replace(" ", "");
		assertEquals(MessageDigestUtils.encodeTripleDES(data + "000000000000", key), enc);
		assertEquals(data + "000000000000", settings.decryptByDes(enc).replace(" ", ""));
		assertEquals(16, settings.getMacBlock("31323334353637383930").replace(" ", "").length());
		assertTrue(settings.writeTMK("00112233445566778899aabbccddeeff"));
		assertTrue(settings.writeSignIn("00112233445566778899".repeat(4)));
		assertTrue(settings.verifySymevanKey("1122334455667788"));
		assertTrue(settings.changeSymevanKey("1122334455667788", "8877665544332211"));
		assertFalse(settings.verifySymevanKey("1122334455667788"));
		Map<String, Object> r = settings.ktcCrossCertification("ab".repeat(320));
		assertEquals("000000", r.get(ResultCodes.code));
		assertEquals("f000", reader.last.substring(0, 4));
		assertEquals("100001", settings.ktcCrossCertification("ab").get(ResultCodes.code));
		assertEquals("000000", settings.ktcSave1kRawKek("00".repeat(253)).get(ResultCodes.code));
		assertEquals("f00e012c", settings.ktcRead1kRawFutureKey(300).get(ResultCodes.data) == null ? null : reader.last);
		reader.mute = true;
		handler.setTimeout(1);
		assertFalse(settings.writeSignIn("00112233445566778899".repeat(4))); // no reply: refused
	}

	@Test
	public void readsSwipesAndIcCards() throws Exception {
		connect();
		// Three tracks with their start and end sentinels, then "?MAGP" after them in the frame.
		String tracks = "%B6228480000001234^DOE/JOHN^2712101?;6228480000001234=27121010000?;996228480000001234=1?";
		send(ReaderStandIn.frame(StringUtils.convertStringToHex(tracks + "?MAGP")));
		await("SWIPED");
		assertEquals("6228480000001234", handler.getMagPan());
		// The getters drop each track's leading sentinel and trailing '?'.
		assertEquals("B6228480000001234^DOE/JOHN^2712101", handler.getTrack1Data());
		assertEquals("6228480000001234=27121010000", handler.getTrack2Data());
		assertEquals("996228480000001234=1", handler.getTrack3Data());
		// "2712" follows '=' in track 2 and the second '^' in track 1.
		assertEquals("2712", handler.getMagExpDate());
		events.clear();
		String plain = StringUtils.convertStringToHex("%B6228480000005678^DOE/JANE^2801101?;6228480000005678=28011010000?");
		// Pads with zeros to whole 8-byte blocks: 66 characters give 132 hex digits, 132 % 16 = 4,
		// so 12 zeros are added, making 144. A length that is already a multiple gets a full 16
		// zeros.
		plain += "0000000000000000".substring(plain.length() % 16);
		// Only the tracks are encrypted and "?MAGD" follows in clear; the PAN check shows the
		// handler decrypted with a matching key.
		send(ReaderStandIn.frame(MessageDigestUtils.encodeTripleDES(plain, "010031ff553faa78010031ff553faa78") + StringUtils.convertStringToHex("?MAGD")));
		await("SWIPED");
		assertEquals("6228480000005678", handler.getMagPan());
		assertTrue(settings.writeDetectCard());
		assertEquals("3b 6e 00 00 80 31 80 66 73 b0", settings.reset(Settings.SLOT_IC));
		assertEquals("0801020304050607089000", settings.getDataWithAPDU(Settings.SLOT_IC, "00 84 00 00 08"));
		assertEquals("078405a0000003339000", settings.getDataWithAPDU(Settings.SLOT_RF, "00 a4 04 00 05 a0 00 00 03 33"));
		assertEquals("6228480000001234", settings.readICCardNum());
		assertEquals("271231", settings.readICExpdate());
		assertEquals("00 3f", settings.off(Settings.SLOT_IC));
		assertEquals("00 04 04 02 01 00 0f 03", settings.TagGetVersion());
		reader.cardIn = false;
		assertFalse(settings.writeDetectCard());
	}

	@Test
	public void runsThePinPad() throws Exception {
		connect();
		assertEquals("00", settings.pinOpen(Settings.PIN_TYPE_3DES));
		assertEquals("03030100", reader.last);
		assertEquals("1234", settings.getPinData());
		assertEquals(3, settings.getPinCount());
		assertNotNull(settings.getEncryptedPIN("6228480000001234", "123456"));
		// The PIN start index 0c (12) follows 80 02, then the ASCII of the PAN's rightmost 12
		// digits excluding the last (622848000000123 → 848000000123), the PIN, and 00.
		assertEquals("80020c" + StringUtils.convertStringToHex("848000000123123456") + "00", reader.last);
		assertNotNull(settings.bluetoothPinOpen(new String("03 03 00 01")));
		assertEquals("030001", reader.last);
		assertNotNull(settings.blePinOpen("6228480000001234"));
		assertEquals("0300010c" + StringUtils.convertStringToHex("848000000123"), reader.last);
		assertNotNull(settings.setAmount(1250));
		// 000004e2 is 1250 in hex; the 12 digits before it are only checked for being digits.
		assertTrue(reader.last, reader.last.matches("070500\\d{12}000004e2"));
		// Three frames sent unasked, logged as KEY, CANCEL and ENTER in that order; the last
		// carries the 8-byte PIN block the handler stores.
		send(ReaderStandIn.frame("233123"));
		send(ReaderStandIn.frame("23fe23"));
		send(ReaderStandIn.frame("0102030405060708" + StringUtils.convertStringToHex("?PINK")));
		await("ENTER");
		assertEquals(List.of("connected", "KEY", "CANCEL", "ENTER"), events);
		assertEquals("0102030405060708", handler.getPINBlock());
		assertEquals("00", settings.pinClose());
	}

	@Test
	public void stopWhileBytesAreTakenEndsTheReaderQuietly() throws Exception {
		CountDownLatch reading = new CountDownLatch(1), stopped = new CountDownLatch(1);
		Thread[] worker = new Thread[1];
		Throwable[] died = new Throwable[1];
		SerialReader r = new SerialReader(handler, new InputStream() {
			public int read() { return -1; }
			public int read(byte[] b) {
				worker[0] = Thread.currentThread();
				worker[0].setUncaughtExceptionHandler((t, e) -> died[0] = e);
				reading.countDown();
				// An interrupt ends the stream with -1.
				try { stopped.await(); } catch (InterruptedException e) { return -1; }
				b[0] = 0x25; b[1] = 0x03; b[2] = 0x36; // bytes that came in as the link closed
				return 3;
			}
		});
		r.start();
		reading.await();
		r.stop();
		stopped.countDown();
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
		assertNull(died[0]);
	}
}
