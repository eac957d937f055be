package valrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import rd.nalib.ProjectRunner;

/** The CCID / T=1 stack under ClassicReaderApi, over piped streams to a simulated reader and card. */
@RunWith(ProjectRunner.class)
public class CcidT1StackTest {
    final SimReader sim = new SimReader();

    ClassicReaderApi open() throws Exception {
        PipedInputStream appIn = new PipedInputStream(4096), simIn = new PipedInputStream(4096);
        PipedOutputStream appOut = new PipedOutputStream(simIn);
        sim.serve(simIn, new PipedOutputStream(appIn));
        return new ClassicReaderApi(appIn, appOut);
    }

    @Test
    public void t1CardTakesParametersFromItsAtrAndChainsAndRepeatsBlocks() throws Exception {
        ClassicReaderApi api = open();
        assertEquals(0, api.powerOn());
        // TA1 16 offers D=32: the slower 11 stays; IFSC is TA3 (08), not TA2 (81)
        assertArrayEquals(SimReader.hex("11100045000800"), sim.params);
        byte[] r = new byte[300];
        int[] n = new int[1];
        sim.nakNext = true; // the 13-byte SELECT goes as 8 + 5; the card asks for the first block again
        api.transceive(13, SimReader.hex("00A4040008A000000054480001"), n, r);
        assertEquals("9000", String.format("%02X%02X", r[0], r[1]));
        api.transceive(7, SimReader.hex("80B0000402000D"), n, r);
        api.transceive(5, SimReader.hex("00C000000D"), n, r);
        assertEquals(SimReader.CID + "\u0090\u0000", new String(r, 0, n[0], "ISO-8859-1"));
        sim.cardIn = false; // the card is pulled: the exchange fails, not an empty success
        assertThrows(ReaderException.class, () -> api.transceive(5, SimReader.hex("00C000000D"), n, r));
    }

    @Test
    public void noCardGivesMinus16AndStatus3() throws Exception {
        sim.cardIn = false;
        ClassicReaderApi api = open();
        assertEquals(-16, api.powerOn());
        assertEquals(3, api.readCardStatus());
    }
}
