/*
 * Checks two protocol rules of BluetoothTerminalManager through SimReader: the Set Parameters data
 * derived from a card's ATR, and the splitting of a long command into chained frames. The connect
 * helper scans a simulated reader, sets the shared test key and opens the card. The test compares
 * what the reader recorded (parameters, apdus, commands) with what the host is expected to send.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import rd.nalib.ProjectRunner;

@RunWith(ProjectRunner.class)
public class BluetoothProtocolRulesTest {

    private final BluetoothAdapter adapter = SimReader.adapter();
    private final BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());

    /**
     * The key has to be set before connect, because connecting authenticates with it. The slot
     * picks among the terminals one reader reports; type 2 reports two.
     */
    private Card connect(SimReader sim, int slot, String protocol) throws Exception {
        CardTerminal terminal = sim.scan(manager).get(slot);
        manager.setMasterKey(terminal, SimReader.KEY);
        return terminal.connect(protocol);
    }

    @Test
    public void setParametersFollowTheAtr() throws Exception {
        // Inverse convention, TA1 Fi 9 Di 6, TC1 N 2, T=1 with IFSC FE, BWI 4, CWI 5 and CRC.
        SimReader reader = new SimReader(adapter, 0, 0, SimReader.KEY);
        reader.atr = new byte[]{0x3F, (byte) 0xD0, (byte) 0x96, 0x02, (byte) 0x81, 0x71, (byte) 0xFE, 0x45, 0x01, 0x7F};
        connect(reader, 0, "*");
        // The reader stores the data of the last Set Parameters command (0x61), so it can be
        // compared byte for byte.
        assertArrayEquals(new byte[]{1, (byte) 0x96, 0x13, 2, 0x45, 0, (byte) 0xFE, 0}, reader.parameters);

        // No interface bytes: T=0 at Fi 1 Di 1 with the default WI 10.
        SimReader dual = new SimReader(adapter, 2, 2, SimReader.KEY);
        // A type 2 reader; slot 0 is its first terminal.
        dual.atr = new byte[]{0x3B, 0x00};
        assertEquals("T=0", connect(dual, 0, "*").getProtocol());
        assertArrayEquals(new byte[]{0, 0x11, 0, 0, 10, 0}, dual.parameters);
    }

    @Test
    public void longCommandsAreChained() throws Exception {
        // 300 data bytes force an extended-length APDU that no single frame carries.
        CommandAPDU command = new CommandAPDU(0, 0xD6, 0, 0, new byte[300]);
        for (int type = 0; type < 2; type++) {
            // Type 0 and type 1 chain the same command in different ways.
            SimReader sim = new SimReader(adapter, type, type, SimReader.KEY);
            Card card = connect(sim, 0, "T=1");
            assertEquals(0x9000, card.getBasicChannel().transmit(command).getSW());
            List<byte[]> apdus = sim.apdus;
            // The card sees the command only after the reader has joined every chained part, so
            // the last APDU must equal the whole command.
            assertArrayEquals(command.getBytes(), apdus.get(apdus.size() - 1));
            // Type 0 chains with 0x67 frames. Type 1 chains inside XfrBlock (0x6F) through its
            // param byte, so 0x67 never appears there.
            assertEquals(type == 0, sim.commands.contains(0x67)); /* BluetoothCardReader frames: 261 + 46 bytes */
        }
    }
}
