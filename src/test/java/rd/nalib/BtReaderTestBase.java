package rd.nalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;

import valrebex.DeviceInfo;
import valrebex.SimReader;

/** An app using NA with a simulated Bluetooth reader and card; the licence file it opens is refused. */
public abstract class BtReaderTestBase {
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    final SimReader sim = new SimReader();
    final Recorder rec = new Recorder();
    NA na;

    BluetoothDevice device(String address, String name) {
        BluetoothAdapter adapter = act.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    /** openLibNA with a licence file, which the licence check refuses. */
    void open() throws Exception {
        File licence = File.createTempFile("licence", ".txt");
        Files.writeString(licence.toPath(), "licence 0011223344556677");
        na = new NA(act);
        na.setListenerNA(rec);
        assertEquals(ExceptionNA.NA_INVALID_LICENSE, na.openLibNA(licence.getPath()));
        assertEquals("open -2", rec.next());
    }

    /** selectReaderNA for a reader (listed here unless NA is open): what onSelectReaderNA reports. */
    int select(DeviceInfo reader) throws Exception {
        if (na == null) {
            open();
            na.lib.deviceList.add(reader);
        }
        assertEquals(0, na.selectReaderNA(reader.getLabel()));
        return Integer.parseInt(rec.next().substring("select ".length()));
    }

    /** The reading calls of an app, once the reader is behind the licence check. */
    void readCard(String readerInfo) {
        assertEquals(0, na.connectCardNA());
        assertEquals(0, na.getNIDNumberNA());
        assertEquals(SimReader.CID, rec.values.get("number"));
        assertEquals(0, na.getNIDTextNA());
        assertTrue(((String) rec.values.get("text")).startsWith(SimReader.CID + "#Somchai Jaidee#"));
        assertEquals(0, na.getNIDPhotoNA());
        assertArrayEquals(Arrays.copyOfRange(sim.file, 379, 379 + 5120), (byte[]) rec.values.get("photo"));
        assertEquals(1, na.getCardStatusNA());
        String[] info = new String[1];
        assertEquals(0, na.getReaderInfoNA(info));
        assertEquals(readerInfo, info[0]);
        assertEquals(0, na.disconnectCardNA());
        assertEquals(0, na.deselectReaderNA());
    }

}
