package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import com.symevan.utils.AudioUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import rd.nalib.ProjectRunner;
import stub.symevan.AudioJackReader;
import stub.symevan.EnvApiServer;

/** The reader is the audio-jack stand-in: powered from the right channel, it hears commands on the left. */
@RunWith(ProjectRunner.class)
@Config(shadows = AudioJackReader.Track.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SwipeHandlerTest {
	/**
	 * Replies come back with eight zero bytes appended, so expected values end with ZEROS.
	 */
	static final String VERSION = "54 45 53 54 20 56 31 2e 30", ZEROS = " 00 00 00 00 00 00 00 00";
	static EnvApiServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> events = Collections.synchronizedList(new ArrayList<>());
	AudioJackReader reader;
	SwipeHandler handler;
	Runnable whenStarted = () -> {};

	@BeforeClass
	public static void startServer() throws Exception {
		server = new EnvApiServer();
		// These properties point the environment API at the local server.
		System.setProperty("symevan.envhost", "127.0.0.1");
		System.setProperty("symevan.envport", "" + server.port());
	}

	@After
	public void destroy() {
		if (handler != null) {
			handler.onDestroy();
		}
	}

	void plug(int state) {
		broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	SwipeHandler plugIn(boolean fast, String hello) {
		// The reader answers only "01 04": "ff 3f" first and VERSION on every later ask, so the
		// first version request needs a retry. Other commands get null, meaning no answer.
		List<String> answers = new ArrayList<>(List.of("ff 3f", VERSION));
		reader = new AudioJackReader(1, fast, c -> !c.equals("01 04") ? null
				: answers.size() > 1 ? answers.remove(0) : answers.get(0), hello);
		handler = new SwipeHandler(app);
		handler.addSwipeListener(new SwipeListener() {
			public void onDisconnected(SwipeEvent e) { events.add("disconnected"); }
			public void onConnected(SwipeEvent e) { events.add("connected"); }
			// Runs inside the start callback, so a test can hold the handler there.
			public void onStarted(SwipeEvent e) { events.add("started " + e.getType()); whenStarted.run(); }
			public void onStopped(SwipeEvent e) { events.add("stopped " + e.getType()); }
			public void onReadData(SwipeEvent e) { events.add("read " + e.getValue()); }
			public void onParseData(SwipeEvent e) { events.add("parse " + e.getValue()); }
			public void onICDetected(SwipeEvent e) { events.add("ic " + e.getType() + " " + e.getValue()); }
		});
		plug(1);
		return handler;
	}

	/**
	 * Up to 300 × 20 ms, about 6 s.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void powerPlaysToneOnOneChannelAndRecordsUntilOff() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Powering on raises the music volume from 3 to the maximum; the audio-becoming-noisy
		// broadcast puts it back to 3.
		plugIn(true, null).powerOn(10000, AudioUtils.CHANNEL_RIGHT, (short) -32768, (short) 32767, 44100);
		assertEquals(List.of("connected", "stopped " + SwipeEvent.TYPE_STOPPED, "started " + SwipeEvent.TYPE_STARTED), events);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		await(() -> reader.toneSide() == 1 && reader.rate == 44100);
		assertEquals(10000, reader.toneHz(), 100);
		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The default environment moves the tone to side 0 at 8000 Hz and records at 8000.
		handler.powerOnWithDefaultEnvironment();
		await(() -> reader.toneSide() == 0 && reader.rate == 8000);
		assertEquals(8000, reader.toneHz(), 100);
		handler.powerOff();
		assertFalse(handler.isPowerOn());
		long off = System.currentTimeMillis();
		Thread.sleep(100);
		// 100 ms after powerOff there is no tone, and no recording read has happened since.
		assertTrue(reader.toneSide() == -1 && reader.lastRead <= off);

		handler.onDestroy();
		handler = null;
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		plug(0);
		// After onDestroy an unplug raises no disconnected event.
		assertFalse(events.contains("disconnected"));
	}

	@Test
	public void commandsGoOutAsSoundAndRepliesComeBackWithRetry() {
		plugIn(true, null).powerOn(10000, AudioUtils.CHANNEL_RIGHT, (short) -32768, (short) 32767, 44100);
		assertEquals(VERSION + ZEROS, handler.getDataWithCipherCode("01 04"));
		// The reader logs two sends: the "ff 3f" answer made the handler retry.
		assertEquals(List.of("01 04", "01 04"), reader.commands);
		handler.setTimeout(1);
		handler.setRetryCount(0);
		// With timeout 1 and no retries, an unanswered command is sent once and returns null.
		assertEquals(null, handler.getDataWithCipherCode("03 07 00 00"));
		assertEquals("TEST V1.0", new Settings(handler).getVersion().trim());
		assertEquals(List.of("01 04", "01 04", "03 07 00 00", "01 04"), reader.commands);
		handler.onDestroy();
		handler = new SwipeHandler(app);
		// A new handler starts with the 44100 rate used by the earlier power-on.
		assertEquals(44100, handler.getSampleRate());
	}

	@Test
	public void longCommandsFitTheTwelveSlotWaveforms() {
		plugIn(false, null).powerOn(8000, AudioUtils.CHANNEL_RIGHT, (short) -32768, (short) 32767, 8000);
		// 128 bytes in the 12-slot encoding: each byte's leading high slot carries extra flat-top samples.
		String command = "7f" + " 5a".repeat(0x7f);
		// Restored in finally even if a write throws; the test passes if neither write throws.
		handler.setNewVersion(false);
		try {
			handler.writeCipherCode(command); // mixed waveform
			ShadowBuild.setManufacturer("htc");
			handler.writeCipherCode(command); // sine waveform
		} finally {
			handler.setNewVersion(true);
		}
	}

	@Test
	public void powerOffFromAnotherThreadCancelsTheProbe() throws Exception {
		Thread main = Thread.currentThread();
		CountDownLatch started = new CountDownLatch(1);
		// The first probe start waits, holding the handler, until this thread blocks in powerOff().
		whenStarted = () -> {
			started.countDown();
			while (main.getState() != Thread.State.BLOCKED || !Arrays.toString(main.getStackTrace()).contains("powerOff")) {
				Thread.onSpinWait();
			}
		};
		plugIn(false, null);
		Thread probe = new Thread(handler::powerOn);
		probe.start();
		assertTrue(started.await(30, TimeUnit.SECONDS));
		handler.powerOff();
		probe.join();
		// Exactly one start event shows that powerOff cancelled the probe.
		assertEquals(1, events.stream().filter(e -> e.startsWith("started")).count());
		assertFalse(handler.isPowerOn());
	}

	@Test
	public void swipeAndCardEventsReachListeners() throws Exception {
		plugIn(false, null).powerOn(8000, AudioUtils.CHANNEL_RIGHT, (short) -32768, (short) 32767, 8000);
		await(() -> reader.toneSide() == 1);
		// Frames from the reader: "36 3f" is reported as inserted, "37 3f" as removed, and other
		// data as parse events.
		reader.send("36 3f");
		await(() -> events.contains("ic " + SwipeEvent.TYPE_IC_INSERTED + " 36 3f" + ZEROS));
		reader.send("37 3f");
		await(() -> events.contains("ic " + SwipeEvent.TYPE_IC_REMOVED + " 37 3f" + ZEROS));
		reader.send("42 34 33 30 30");
		await(() -> events.contains("parse 42 34 33 30 30" + ZEROS));
		assertTrue(events.contains("read 00100101"));
	}

	@Test
	public void calibrationKeepsTheSettingsTheReaderAnswers() throws Exception {
		plugIn(false, "00 3f");
		// With upload off, calibration results are not sent to the server.
		handler.setUpload(false);
		// Calibration against a reader that greets with "00 3f" keeps the right channel and an
		// 8000 Hz rate and marks the reader writable.
		assertTrue(handler.testDevice());
		assertEquals(AudioUtils.CHANNEL_RIGHT, handler.getPowerChannel());
		assertEquals(8000, handler.getSampleRate());
		assertTrue(handler.isWritable());
		handler.onDestroy();
		SharedPreferences prefs = app.getSharedPreferences("symevan", 0);
		// The power channel is saved in the "symevan" preferences and read back on the next
		// plug-in.
		assertEquals(AudioUtils.CHANNEL_RIGHT, prefs.getInt("powerchannel", 0));

		plugIn(false, "00 3f").powerOn();
		assertFalse(handler.getbeans().isReadonly());
		await(() -> reader.toneSide() == 1);
		assertTrue(handler.quickTest());
		handler.clearEnvironment();
		// clearEnvironment sets the saved "readable" flag to false.
		assertFalse(prefs.getBoolean("readable", true));
	}

	@Test
	public void calibrationResultsAreUploaded() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		// The build's manufacturer and model show up in the uploaded query.
		ShadowBuild.setModel("SM-G530H");
		server.requests.clear();
		plugIn(false, null);
		assertTrue(handler.test());
		assertEquals(1, server.requests.size());
		String request = server.requests.get(0), left = "" + AudioUtils.CHANNEL_LEFT;
		assertTrue(request.startsWith("GET /symevan/common/envapi.jsp?type=senv&mobileId"));
		assertTrue(request.contains("&model=SM-G530H&manufacturer=samsung&"));
		// "%2C" is an encoded comma; the result list ends in the settings that test() settled on:
		// left channel and a 22050 Hz rate.
		assertTrue(request.endsWith("%2C10000%2C" + left + "%2C0%2C-32768%2C22050%2C1&powerFreq=10000&powerChannel=" + left
				+ "&defaultSignal=0&otherSignal=-32768&sampleRate=22050"));
	}
}
