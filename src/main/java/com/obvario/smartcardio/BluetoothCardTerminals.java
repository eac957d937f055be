package com.obvario.smartcardio;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The terminals a BluetoothTerminalManager has found by scanning. Insertions and removals are
 * those between the last two calls of waitForChange.
 */
final class BluetoothCardTerminals extends CardTerminals {

    private final BluetoothTerminalManager manager;

    public BluetoothCardTerminals(BluetoothTerminalManager manager) {
        this.manager = manager;
    }

    @Override
    public List<CardTerminal> list(State state) throws CardException {
        if (state == null) {
            throw new NullPointerException();
        }
        List<CardTerminal> result = new ArrayList<CardTerminal>();
        List<AbstractCardTerminal> terminals = manager.getTerminals();
        synchronized (terminals) {
            for (AbstractCardTerminal terminal : terminals) {
                boolean match;
                switch (state) {
                    case CARD_PRESENT:
                        match = terminal.isCardPresent();
                        break;
                    case CARD_ABSENT:
                        match = !terminal.isCardPresent();
                        break;
                    case CARD_INSERTION:
                        match = terminal.cardInserted();
                        break;
                    case CARD_REMOVAL:
                        match = terminal.cardRemoved();
                        break;
                    default:
                        match = true;
                        break;
                }
                if (match) {
                    result.add(terminal);
                }
            }
        }
        return result;
    }

    @Override
    public boolean waitForChange(long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }
        boolean changed = manager.waitForChange(timeout);
        List<AbstractCardTerminal> terminals = manager.getTerminals();
        synchronized (terminals) {
            for (AbstractCardTerminal terminal : terminals) {
                terminal.updateState();
            }
        }
        return changed;
    }
}
