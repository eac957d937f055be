/*
 * Carries the CCID exchange of ClassicReaderApi over a Bluetooth LE link. The constructor builds a
 * GattLink, which connects, finds the service and enables notifications, then hands its two
 * streams to the superclass. Writes to the output stream go out in 20-byte parts, each waiting for
 * its write callback on a semaphore. Each notification is queued and drained by the input stream.
 * The device-specific reads and the card power call are adapted to what BleReader expects.
 */
package valrebex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zenlevex.readerScheme.FTException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE card reader: the CCID exchange of ClassicReaderApi over a GATT pair. Messages are
 * written to WRITE_UUID in parts of 20 bytes; replies arrive as notifications of NOTIFY_UUID. The
 * reader's own UUIDs are not in the tree: 16-bit UUIDs under the Bluetooth base UUID stand in.
 */
public class BleReaderApi extends ClassicReaderApi
{
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** SCARD_E_NO_SMARTCARD, the code BleReader maps to -16. */
    static final int NO_CARD = 0x8010000C;
    /**
     * Bounds each wait: the connect-and-discover wait, each notification poll and each write
     * confirmation.
     */
    static final int TIMEOUT_SECONDS = 5;

    private final GattLink link;

    /**
     * Blocks until the link is ready or the timeout passes; a timeout throws, which
     * BleReader.connect turns into false.
     */
    public BleReaderApi(BluetoothDevice device, Context context) throws Exception {
        this(new GattLink(device, context));
    }

    private BleReaderApi(GattLink link) {
        // The superclass reads and writes only through these streams, so every command it builds
        // travels over GATT.
        super(link.in, link.out);
        this.link = link;
    }

    @Override
    public int powerOn() throws ReaderException {
        // A -16 result from the superclass becomes a ReaderException carrying NO_CARD; every other
        // result is reported as 0.
        if (super.powerOn() == -16)
            throw error("powerOn", "no card", NO_CARD);
        return 0;
    }

    /** The firmware version as "major.minor". */
    public String readLibVersion() throws FTException {
        byte[] v = new byte[64];
        int[] n = new int[1];
        // Needs a zero result and at least two bytes.
        if (readVersion(v, n) != 0 || n[0] < 2)
            throw new FTException("readLibVersion err : no version");
        // The mask keeps bytes above 127 positive: 0x02 and 0xC8 give "2.200".
        return (v[0] & 0xff) + "." + (v[1] & 0xff);
    }

    public String readFirmwareName() {
        return readString(null);
    }

    public String readSerial() {
        byte[] b = new byte[128];
        int[] n = new int[1];
        readData(b, n);
        return ByteUtil.toAscii(b, n[0]);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void closeConnection() {
        // Ends the superclass exchange before the GATT connection is closed.
        super.closeConnection();
        link.gatt.close();
    }

    @SuppressLint("MissingPermission")
    private static final class GattLink extends BluetoothGattCallback {
        /**
         * Holds each notification value whole, in arrival order.
         */
        final LinkedBlockingQueue<byte[]> notes = new LinkedBlockingQueue<>();
        /**
         * Counted down only once the service, both characteristics and notification are in place;
         * any missing piece leaves the constructor to time out.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        /**
         * One permit per write callback, so only one 20-byte part is in flight at a time.
         */
        final Semaphore written = new Semaphore(0);
        volatile BluetoothGatt gatt;
        volatile BluetoothGattCharacteristic writeChar;

        final InputStream in = new InputStream() {
            private byte[] part = new byte[0];
            private int pos;

            @Override
            public int read() throws IOException {
                while (pos >= part.length) {
                    try {
                        part = notes.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        part = null;
                    }
                    // Resetting part to empty makes the next read poll the queue again rather than
                    // fail on null.
                    if (part == null) {
                        part = new byte[0];
                        throw new IOException("no reply");
                    }
                    pos = 0;
                }
                return part[pos++] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                b[off] = (byte) read();
                // Copies only what is left of the current notification without waiting for more:
                // with 20 bytes queued and len 64, it returns 20.
                int n = Math.min(len - 1, part.length - pos);
                System.arraycopy(part, pos, b, off + 1, n);
                pos += n;
                return n + 1;
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A 45-byte message goes out as parts of 20, 20 and 5 bytes.
                for (int i = off; i < off + len; i += 20) {
                    writeChar.setValue(Arrays.copyOfRange(b, i, Math.min(i + 20, off + len)));
                    boolean done;
                    try {
                        // If the write request is refused, the short-circuit skips the wait and
                        // the write fails at once.
                        done = gatt.writeCharacteristic(writeChar) && written.tryAcquire(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        done = false;
                    }
                    if (!done)
                        throw new IOException("write failed");
                }
            }
        };

        GattLink(BluetoothDevice device, Context context) throws IOException, InterruptedException {
            gatt = device.connectGatt(context, false, this);
            if (!ready.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                gatt.close();
                throw new IOException("reader not ready");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The callback's handle replaces the one returned by connectGatt; a disconnect before
            // services are found leaves ready unset.
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED)
                g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null)
                return;
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            writeChar = service.getCharacteristic(WRITE_UUID);
            if (writeChar == null || notify == null || !g.setCharacteristicNotification(notify, true))
                return;
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            // The descriptor write is only requested here; ready is counted down without waiting
            // for its result.
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            notes.offer(c.getValue());
        }
    }
}
