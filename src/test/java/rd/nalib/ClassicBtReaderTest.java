package rd.nalib;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.concurrent.FutureTask;

import valrebex.DeviceInfo;
import valrebex.ReaderManager;
import valrebex.SimReader;

/** Kind 2: a classic Bluetooth reader on RFCOMM, through ReaderManager and SppHelper. */
@RunWith(ProjectRunner.class)
public class ClassicBtReaderTest extends BtReaderTestBase {
    @Test
    public void readsTheCardBehindTheLicenceCheck() throws Exception {
        Thread reader = new Thread(() -> {
            BluetoothSocket socket;
            while ((socket = ReaderManager.bluetoothHelper.socket) == null)
                Thread.yield();
            ShadowBluetoothSocket s = Shadow.extract(socket);
            sim.serve(s.getOutputStreamSink(), s.getInputStreamFeeder());
        });
        reader.setDaemon(true);
        reader.start();
        DeviceInfo info = new DeviceInfo(device("00:11:22:33:44:55", "SATAN 01"), 2, act);
        open();
        na.lib.deviceList.add(info);
        // one app thread uses the socket throughout: its Piped streams break once a thread that used them ends
        FutureTask<Void> app = new FutureTask<>(() -> {
            assertEquals(-2, na.selectReaderNA(info.getLabel()));
            // the retry asked the licence server, which is not reachable
            assertEquals("-15", ReaderManager.currentReader.getResult());
            ReaderManager.session.transport = ReaderManager.bluetoothHelper; // as connect does after a passing licence
            // a GET RESPONSE that warns (6281), a short 9000 READ BINARY: the card version is not read
            sim.answers.put((byte) 0xC0, SimReader.hex("303030306281"));
            assertEquals(ExceptionNA.NA_UNKNOWN_CARD_VERSION, na.connectCardNA());
            sim.answers.put((byte) 0xB0, SimReader.hex("3030309000"));
            assertEquals(ExceptionNA.NA_UNKNOWN_CARD_VERSION, na.connectCardNA());
            readCard("91.a");
            assertEquals(null, ReaderManager.session.transport); // a later refused select reads no card
            return null;
        });
        new Thread(app).start();
        app.get();
    }
}
