package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.symevan.spp.SppHandler;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test reader at the far end of an SppHandler's RFCOMM socket: takes frames 02 payload XOR, hands each payload
 * (compact hex) to the test's reader logic and sends its answer back as 25 length payload.
 */
public class SimReader extends Thread {
	public static final HexFormat HEX = HexFormat.of();
	public final List<String> frames = new CopyOnWriteArrayList<>();
	public final SppHandler handler;
	private final UnaryOperator<String> logic;
	private InputStream fromApp;
	private OutputStream toApp;

	public SimReader(UnaryOperator<String> logic) throws Exception {
		this.logic = logic;
		Context ctx = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
		adapter.enable();
		handler = new SppHandler(ctx);
		handler.setBlueTooth(true);
		handler.connect(adapter.getRemoteDevice("00:11:22:33:44:55"));
		Field f = SppHandler.class.getDeclaredField("socket");
		f.setAccessible(true);
		ShadowBluetoothSocket ss = Shadow.extract(f.get(handler));
		fromApp = ss.getOutputStreamSink();
		toApp = ss.getInputStreamFeeder();
		setDaemon(true);
		start();
		while (!handler.isConnected()) Thread.sleep(20);
	}

	/** the pipe wakes a blocked reader only on flush or after a second, so wait for bytes here */
	private int next() throws Exception {
		while (fromApp.available() == 0) Thread.sleep(2);
		return fromApp.read();
	}

	@Override
	public void run() {
		while (true) {
			try {
				if (next() != 2) continue;
				byte[] p = new byte[next() + 1];
				p[0] = (byte) (p.length - 1);
				for (int i = 1; i < p.length; i++) p[i] = (byte) next();
				int xor = next();
				for (byte b : p) xor ^= b & 0xFF;
				String payload = HEX.formatHex(p), answer = xor == 0 ? logic.apply(payload) : null;
				frames.add(payload);
				if (answer == null) continue;
				byte[] a = HEX.parseHex(answer);
				toApp.write(new byte[] {0x25, (byte) (a.length + 1)});
				toApp.write(a);
				toApp.flush();
			} catch (Exception e) {
				return;
			}
		}
	}
}
