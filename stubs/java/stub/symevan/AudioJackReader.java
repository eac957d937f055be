// Stand-in device: an audio-jack card reader on Robolectric's audio shadows; it hears the power tone and commands played, and answers into the microphone.
package stub.symevan;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

/**
 * The reader is powered by a tone on its power side (0 left, 1 right) and hears commands on the other side: each
 * byte is 8 data slots (least significant first) and a parity slot, a slot being one positive pulse of 6 frames
 * for 1 or 9 frames for 0. It answers a command with what its firmware returns (spaced hex), coded as pulses: the
 * 2 ms cell code (a 0 is 4 pulses of 500 us, a 1 is 8 of 250 us) or, when fast, the high-speed code (a 0 is 2
 * pulses of 10/44100 s, a 1 is 4 of 4/44100 s). The microphone samples these pulses at the recorder's own rate.
 */
public class AudioJackReader {
	private static volatile AudioJackReader plugged;

	private final int powerSide;
	private final boolean fast;
	private final Function<String, String> firmware;
	private final String hello;
	private final LinkedList<double[]> out = new LinkedList<>();
	private double pos;
	private boolean wasPowered;
	final List<Track> tracks = new CopyOnWriteArrayList<>();
	/** Commands heard, rates the microphone was read at. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	public volatile int rate;
	public volatile long lastRead;

	/** hello, if not null, is sent each time the reader gets power. */
	public AudioJackReader(int powerSide, boolean fast, Function<String, String> firmware, String hello) {
		this.powerSide = powerSide;
		this.fast = fast;
		this.firmware = firmware;
		this.hello = hello;
		plugged = this;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				LockSupport.parkNanos(20_000_000L);
				int n = Math.min(size, record.getSampleRate() / 50);
				render(buf, off, n, record.getSampleRate());
				return n;
			}
		});
	}

	/** Side (0 left, 1 right) of the tone now playing, -1 for none or both. */
	public int toneSide() {
		for (Track t : tracks) {
			if (t.tone && t.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				return t.volume[0] > 0 && t.volume[1] == 0 ? 0 : t.volume[1] > 0 && t.volume[0] == 0 ? 1 : -1;
			}
		}
		return -1;
	}

	/** Frequency of the tone now playing, from its sign changes. */
	public double toneHz() {
		for (Track t : tracks) {
			if (t.tone && t.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				int changes = 0;
				for (int i = 2; i < t.wave.length; i += 2) {
					changes += (t.wave[i] >= 0) != (t.wave[i - 2] >= 0) ? 1 : 0;
				}
				return changes / 2.0 * t.track.getSampleRate() / (t.wave.length / 2);
			}
		}
		return 0;
	}

	private boolean powered() {
		for (Track t : tracks) {
			if (t.tone && t.volume[powerSide] > 0 && t.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				return true;
			}
		}
		return false;
	}

	/** Sends a frame carrying these bytes (spaced hex), as after a swipe or a card insertion. */
	public void send(String hex) {
		String[] t = hex.trim().split(" ");
		List<Integer> b = new ArrayList<>();
		int x1 = 0x03, x3 = 0x05, lrc = x1 * x3;
		b.add(0x25);
		if (fast) {
			b.add(t.length + 1);
		}
		b.add(x1);
		for (int i = 0; i < t.length; i++) {
			b.add(Integer.parseInt(t[i], 16) ^ lrc);
			if (i == 0) {
				b.add(x3);
			}
		}
		for (int i = 0; !fast && i < 8; i++) {
			b.add(lrc);
		}
		double zero = fast ? 10 / 44100.0 : 500e-6, one = fast ? 4 / 44100.0 : 250e-6;
		int cell = fast ? 2 : 4, level = 1;
		synchronized (out) {
			for (int i = 0; i < 7; i++, level = -level) {
				out.add(new double[] { zero, level });
			}
			for (int v : b) {
				for (int k = 0; k < 8; k++) {
					boolean bit = (v >> k & 1) == 1;
					for (int p = 0; p < (bit ? 2 * cell : cell); p++, level = -level) {
						out.add(new double[] { bit ? one : zero, level });
					}
				}
			}
			out.add(new double[] { 0.005, 0 });
		}
	}

	private void render(short[] buf, int off, int n, int sampleRate) {
		boolean power = powered();
		if (power && !wasPowered && hello != null) {
			send(hello);
		}
		wasPowered = power;
		synchronized (out) {
			for (int i = 0; i < n; i++, pos += 1.0 / sampleRate) {
				while (!out.isEmpty() && pos >= out.peek()[0] - 1e-9) {
					pos -= out.poll()[0];
				}
				buf[off + i] = (short) (out.isEmpty() ? 0 : out.peek()[1] * 20000);
			}
			if (out.isEmpty()) {
				pos = 0;
			}
		}
		rate = sampleRate;
		lastRead = System.currentTimeMillis();
	}

	private void hear(Track t, short[] data, int off, int size) {
		int side = 1 - powerSide;
		if (t.volume[side] == 0 || !powered()) {
			return;
		}
		for (int i = off + side; i < off + size; i += 2) {
			if (data[i] > 0) {
				t.high++;
				t.low = 0;
				continue;
			}
			if (t.high > 0) {
				t.slots.append(t.high < 8 ? '1' : '0');
				t.high = 0;
			}
			if (++t.low == 100 && t.slots.length() >= 27) {
				command(t.slots.toString());
			}
			if (t.low >= 100) {
				t.slots.setLength(0);
			}
		}
	}

	/** A frame is 00, the command, a sum byte and 00; a high-speed command is led by 00 00 00 02. */
	private void command(String slots) {
		int n = slots.length() / 9;
		int[] b = new int[n];
		for (int i = 0; i < n; i++) {
			int parity = 0;
			for (int k = 0; k < 8; k++) {
				if (slots.charAt(i * 9 + k) == '1') {
					b[i] |= 1 << k;
					parity ^= 1;
				}
			}
			if (slots.length() % 9 != 0 || slots.charAt(i * 9 + 8) != (parity == 1 ? '1' : '0')) {
				return;
			}
		}
		int from = n > 7 && b[1] == 0 && b[2] == 0 && b[3] == 0 && b[4] == 2 ? 5 : 1;
		StringBuilder cmd = new StringBuilder();
		for (int i = from; i < n - 2; i++) {
			cmd.append(String.format("%02x ", b[i]));
		}
		commands.add(cmd.toString().trim());
		String reply = firmware == null ? null : firmware.apply(cmd.toString().trim());
		if (reply != null) {
			send(reply);
		}
	}

	/** AudioTrack as the jack: records the volumes and what is written, in real time while playing. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		AudioTrack track;
		final float[] volume = { 1, 1 };
		short[] wave;
		boolean tone;
		int high, low;
		final StringBuilder slots = new StringBuilder();

		@Implementation
		protected void native_setVolume(float left, float right) {
			volume[0] = left;
			volume[1] = right;
		}

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			AudioJackReader reader = plugged;
			boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			if (wave == null && reader != null) {
				wave = java.util.Arrays.copyOfRange(data, off, off + size);
				tone = !playing;
				reader.tracks.add(this);
			}
			if (reader != null && playing) {
				reader.hear(this, data, off, size);
				LockSupport.parkNanos(size * 1_000_000_000L / track.getChannelCount() / track.getSampleRate());
			}
			return size;
		}
	}
}
