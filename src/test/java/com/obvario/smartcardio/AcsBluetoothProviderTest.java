package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import rd.nalib.ProjectRunner;

@RunWith(ProjectRunner.class)
public class AcsBluetoothProviderTest {

    @Test
    public void providerListsTerminalsByCardState() throws Exception {
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        SimReader sim = new SimReader(SimReader.adapter(), 1, 1, SimReader.KEY);
        List<CardTerminal> found = sim.scan(manager);
        manager.setMasterKey(found.get(0), SimReader.KEY);
        CardTerminals terminals = TerminalFactory.getInstance("Bluetooth", manager, new AcsBluetooth()).terminals();
        assertEquals(found, terminals.list());
        assertEquals(found, terminals.list(CardTerminals.State.CARD_PRESENT));

        SimReader.later(() -> sim.card(0, false));
        assertTrue(terminals.waitForChange(10000));
        assertEquals(found, terminals.list(CardTerminals.State.CARD_REMOVAL));
        assertEquals(found, terminals.list(CardTerminals.State.CARD_ABSENT));

        SimReader.later(() -> sim.card(0, true));
        assertTrue(terminals.waitForChange(10000));
        assertEquals(found, terminals.list(CardTerminals.State.CARD_INSERTION));
        assertEquals(Collections.emptyList(), terminals.list(CardTerminals.State.CARD_REMOVAL));
    }
}
