package rd.nalib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import valrebex.DeviceInfo;
import valrebex.ReaderManager;
import valrebex.SimGatt;
import valrebex.SimReader;

/** Kind 3: a Bluetooth LE reader on a GATT write/notify pair, through BleReader and BleReaderApi. */
@RunWith(ProjectRunner.class)
public class BleReaderTest extends BtReaderTestBase {
    int selectBle() throws Exception {
        DeviceInfo info = new DeviceInfo(device("00:11:22:33:44:66", "EXAMPLE LE"), 3, act);
        SimGatt.ble(sim).attach(info.getDevice());
        int rc = select(info);
        ReaderManager.session.transport = ReaderManager.bleReader; // as connect does after a passing licence
        return rc;
    }

    @Test
    public void readsTheCardBehindTheLicenceCheck() throws Exception {
        assertEquals(-2, selectBle());
        // a short 9000 READ BINARY, a GET RESPONSE that warns (6281): the card version is not read
        sim.answers.put((byte) 0xB0, SimReader.hex("3030309000"));
        assertEquals(ExceptionNA.NA_UNKNOWN_CARD_VERSION, na.connectCardNA());
        sim.answers.put((byte) 0xC0, SimReader.hex("303030306281"));
        assertEquals(ExceptionNA.NA_UNKNOWN_CARD_VERSION, na.connectCardNA());
        readCard("SIM1 (0011223344556677)");
    }

    @Test
    public void noCardIsMinus16() throws Exception {
        sim.cardIn = false;
        selectBle();
        // BleReader reads the code from the reader's "err : ... err : code" message
        assertEquals(-16, na.connectCardNA());
        assertEquals(-16, na.getCardStatusNA());
    }
}
