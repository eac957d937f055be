package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import rd.nalib.ProjectRunner;

@RunWith(ProjectRunner.class)
public class BluetoothCardAccessTest {

    @Test
    public void cardSessionOnEveryTerminalType() throws Exception {
        BluetoothAdapter adapter = SimReader.adapter();
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        for (int type = 0; type < 4; type++) {
            SimReader sim = new SimReader(adapter, type, type, SimReader.KEY);
            List<CardTerminal> terminals = sim.scan(manager);
            assertEquals(type == 2 ? 2 : 1, terminals.size());
            for (int slot = 0; slot < terminals.size(); slot++) {
                CardTerminal terminal = terminals.get(slot);
                manager.setMasterKey(terminal, SimReader.KEY);
                session(terminal, sim, slot, type == 0 || type == 2 && slot == 0);
            }
        }
    }

    private static void session(CardTerminal terminal, SimReader sim, int slot, boolean t0) throws Exception {
        assertTrue(terminal.isCardPresent());
        Card card = terminal.connect(t0 ? "T=0" : "*");
        assertSame(card, terminal.connect(t0 ? "T=0" : "*"));
        assertEquals(t0 ? "T=0" : "T=1", card.getProtocol());
        assertArrayEquals(SimReader.ATR, card.getATR().getBytes());

        // SELECT answers 61 04: GET RESPONSE fetches the data; on T=0 GET DATA's 6C 02 resends it with Le 2.
        CardChannel basic = card.getBasicChannel();
        assertArrayEquals(SimReader.FCI, basic.transmit(new CommandAPDU(0, 0xA4, 4, 0, new byte[]{1, 2})).getData());
        assertEquals((byte) 0xC0, last(sim.apdus)[1]);
        if (t0) {
            assertArrayEquals(new byte[]{0x12, 0x34}, basic.transmit(new CommandAPDU(0, 0xCA, 0, 0, 1)).getData());
        }

        CardChannel channel = card.openLogicalChannel();
        assertEquals(1, channel.getChannelNumber());
        assertEquals(0x9000, channel.transmit(new CommandAPDU(0, 0xB0, 0, 0, 2)).getSW());
        assertEquals(1, last(sim.apdus)[0]);
        channel.close();
        assertArrayEquals(new byte[]{1, 0x70, (byte) 0x80, 1}, last(sim.apdus));

        card.beginExclusive();
        assertArrayEquals(new byte[]{1, 2, 3}, card.transmitControlCommand(3500, new byte[]{1, 2, 3}));
        card.endExclusive();
        int powerOns = Collections.frequency(sim.commands, 0x62);
        card.disconnect(true);
        assertEquals(powerOns + 1, Collections.frequency(sim.commands, 0x62));

        sim.card(slot, false);
        assertFalse(terminal.isCardPresent());
        assertTrue(terminal.waitForCardAbsent(100));
        SimReader.later(() -> sim.card(slot, true));
        assertTrue(terminal.waitForCardPresent(10000));

        // A card put in after the waiter's first look but before its wait still ends the wait.
        sim.card(slot, false);
        Field field = AbstractCardTerminal.class.getDeclaredField("cardLock");
        field.setAccessible(true);
        ReentrantLock cardLock = (ReentrantLock) field.get(terminal);
        Thread waiter = Thread.currentThread();
        CountDownLatch held = new CountDownLatch(1);
        Thread inserter = new Thread(() -> {
            cardLock.lock();
            try {
                held.countDown();
                while (!cardLock.hasQueuedThread(waiter)) {
                    Thread.yield();
                }
                sim.card(slot, true);
            } finally {
                cardLock.unlock();
            }
        });
        inserter.start();
        held.await();
        assertTrue(terminal.waitForCardPresent(2000));
        inserter.join();
    }

    private static byte[] last(List<byte[]> apdus) {
        return apdus.get(apdus.size() - 1);
    }
}
