package com.symevan;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** An RFCOMM socket with a ReaderStandIn on the far side: a connect starts the reader on the socket's streams. */
@Implements(BluetoothSocket.class)
public class SppReaderSocket extends ShadowBluetoothSocket {
	public static ReaderStandIn reader = new ReaderStandIn();
	/** The last connected reader's stream to the host, for frames it sends unasked. */
	public static OutputStream toHost;
	/** The last connected reader's stream from the host; closing it breaks the link for the host's writes. */
	public static InputStream fromHost;

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		OutputStream out = getInputStreamFeeder();
		InputStream in = getOutputStreamSink();
		toHost = out;
		fromHost = in;
		Thread t = new Thread(() -> {
			byte[] b = new byte[256];
			try {
				while (true) {
					// polled: a blocked read of a pipe wakes only once a second
					if (in.available() == 0) { Thread.sleep(2); continue; }
					int n = in.read(b);
					byte[] reply = reader.feed(b, 0, n);
					if (reply != null) send(reply);
				}
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void send(byte[] frame) throws IOException {
		synchronized (toHost) {
			toHost.write(frame);
			toHost.flush();
		}
	}
}
