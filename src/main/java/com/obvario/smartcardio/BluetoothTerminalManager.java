/*
 * Scans for BLE card readers of one chosen type, turns each matching device into
 * AbstractCardTerminal objects kept in a shared list, and forwards per-terminal requests to those
 * objects. startScan picks service UUIDs by type, stops any earlier scan, then starts either a
 * legacy unfiltered scan before API 21 or a filtered BluetoothLeScanner scan; both paths end in
 * notifyScanResult. notifyScanResult reuses terminals already listed for a device or creates new
 * ones, and reports each one through the callback. A ReentrantLock, its Condition and the changed
 * flag let waitForChange block until code using the static helpers sets the flag and signals.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Manager for ACS Bluetooth reader.
 */
public class BluetoothTerminalManager {

    /**
     * startScan and notifyScanResult switch on these values, and
     * each terminal's getTerminalType() returns one of them.
     */
    public static final int TERMINAL_TYPE_ACR3901U_S1 = 0;
    public static final int TERMINAL_TYPE_ACR1255U_J1 = 1;
    public static final int TERMINAL_TYPE_AMR220_C = 2;
    /**
     * startScan and notifyScanResult each have a case for all four values, and any other value is
     * rejected by startScan.
     */
    public static final int TERMINAL_TYPE_ACR1255U_J1_V2 = 3;

    /* Reader related constants. */
    public static final int IOCTL_ESCAPE = 3500;

    /* Battery status. */
    public static final int BATTERY_STATUS_NOT_SUPPORTED = 0;
    public static final int BATTERY_STATUS_NONE = 1;
    public static final int BATTERY_STATUS_LOW = 2;
    public static final int BATTERY_STATUS_FULL = 3;
    public static final int BATTERY_STATUS_USB_PLUGGED = 4;

    /* Device info types. */
    public static final int DEVICE_INFO_SYSTEM_ID = 0x2A23;
    public static final int DEVICE_INFO_MODEL_NUMBER_STRING = 0x2A24;
    public static final int DEVICE_INFO_SERIAL_NUMBER_STRING = 0x2A25;
    public static final int DEVICE_INFO_FIRMWARE_REVISION_STRING = 0x2A26;
    public static final int DEVICE_INFO_HARDWARE_REVISION_STRING = 0x2A27;
    public static final int DEVICE_INFO_SOFTWARE_REVISION_STRING = 0x2A28;
    public static final int DEVICE_INFO_MANUFACTURER_NAME_STRING = 0x2A29;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * notifyScanResult reads and adds under synchronized(terminals). getTerminals returns this
     * same list object, not a copy.
     */
    private final ArrayList<AbstractCardTerminal> terminals =
            new ArrayList<AbstractCardTerminal>();
    /**
     * This flag is set only after a scan has started, and stopScan acts only while it is true.
     */
    private boolean scanning;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changeCondition = lock.newCondition();
    /**
     * waitForChange reads and clears this flag under lock. setChanged writes it without taking the
     * lock.
     */
    private boolean changed;
    /**
     * This is an anonymous TerminalEventAdapter with no overrides, handed out by getListener.
     */
    private final AbstractCardTerminal.TerminalEventAdapter listener =
            new AbstractCardTerminal.TerminalEventAdapter() {};

    /**
     * Creates an instance of the manager.
     *
     * @param context The Android <code>Context</code>.
     */
    public BluetoothTerminalManager(final Context context) {
        // The constructor fails early if the context is null, the BluetoothManager is missing or
        // the adapter is missing. As a result, later methods use bluetoothAdapter without checking
        // it.
        if (context != null) {
            this.context = context;

        } else {
            throw new IllegalArgumentException("Context must not be null");
        }

        BluetoothManager bluetoothManager;
        bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                throw new NullPointerException(
                        "BluetoothAdapter not available");
            }

        } else {
            throw new NullPointerException("BluetoothManager not available");
        }
    }

    /* Returns the lock guarding the change flag. */
    public static Lock getLock(BluetoothTerminalManager manager) {
        // waitForChange awaits under this lock. Condition.signal requires the caller to hold it,
        // so a notifier locks, calls setChanged, signals getChangeCondition, then unlocks.
        return manager.lock;
    }

    /* Marks that a change has occurred. */
    public static void setChanged(BluetoothTerminalManager manager) {
        // This only sets the flag. A waiter wakes once getChangeCondition is signalled, and
        // waitForChange clears the flag when it starts.
        manager.changed = true;
    }

    /* Returns the condition signalled on a change. */
    public static Condition getChangeCondition(
            BluetoothTerminalManager manager) {
        return manager.changeCondition;
    }

    /**
     * Starts scanning for terminals.
     *
     * @param type     Terminal type.
     * @param callback Callback to be called when a terminal has been discovered.
     */
    public synchronized void startScan(int type,
                                       final TerminalScanCallback callback) {
        UUID[] serviceUuids = null;
        switch (type) {
            case TERMINAL_TYPE_ACR3901U_S1:
                serviceUuids = BluetoothCardReader.serviceUuids;
                break;

            case TERMINAL_TYPE_ACR1255U_J1:
                serviceUuids = BluetoothCardTerminal.SUPPORTED_SERVICE_UUIDS;
                break;

            case TERMINAL_TYPE_AMR220_C:
                serviceUuids = AbstractCard.SERVICE_UUIDS;
                break;

            case TERMINAL_TYPE_ACR1255U_J1_V2:
                serviceUuids = Acr1255V2Terminal.SCAN_UUIDS;
                break;
        }

        // The type is checked before the callback, so a bad type with a null callback reports the
        // type error.
        if (serviceUuids != null) {
            if (callback != null) {
                // Any scan this manager already runs is ended first, so only one callback stays
                // registered. synchronized stops start and stop from interleaving.
                stopScan();

                // These finals are captured by the anonymous callbacks below.
                final int terminalType = type;
                final UUID[] supportedServiceUuids = serviceUuids;

                // The legacy startLeScan is called without UUIDs, so every advertisement arrives
                // here and its raw data is parsed for service UUIDs.
                if (Build.VERSION.SDK_INT < 21) {
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {

                        public final void onLeScan(BluetoothDevice device,
                                int rssi, byte[] advData) {
                            // An empty UUID array is skipped because supportedServiceUuids[0] is
                            // read below.
                            if ((supportedServiceUuids.length > 0)
                                    && (device != null) && (advData != null)) {
                                ArrayList<UUID> uuids = new ArrayList<UUID>();
                                int length;
                                byte type;
                                int offset;

                                // Little-endian order is used because advertisement fields store
                                // UUIDs low byte first.
                                ByteBuffer buf = ByteBuffer.wrap(advData)
                                        .order(ByteOrder.LITTLE_ENDIAN);
                                // Each AD structure is a length byte, a type byte, then length-1
                                // data bytes. More than two bytes must remain to hold a header and
                                // data.
                                while (buf.remaining() > 2) {
                                    length = buf.get() & 0xFF;
                                    // A zero length ends the parse, because no further structures
                                    // follow.
                                    if (length == 0) {
                                        break;
                                    }

                                    type = buf.get();
                                    switch (type) {
                                        case 0x02: // Partial list of 16-bit
                                            // UUIDs.
                                        case 0x03: // Complete list of 16-bit
                                            // UUIDs.
                                            while ((buf.remaining() >= 2)
                                                    && (length >= 2)) {
                                                // getShort returns a signed short, and %08x on a
                                                // Short adds 2^16 to negatives. For example, bytes
                                                // F0 FF give -16 signed, which prints as
                                                // 0000fff0-0000-1000-8000-00805f9b34fb.
                                                uuids.add(UUID
                                                        .fromString(String
                                                                .format(
                                                                        "%08x-0000-1000-8000-00805f9b34fb",
                                                                        buf.getShort())));
                                                length -= 2;
                                            }
                                            break;

                                        case 0x06: // Partial list of 128-bit
                                            // UUIDs.
                                        case 0x07: // Complete list of 128-bit
                                            // UUIDs.
                                            while ((buf.remaining() >= 16)
                                                    && (length >= 16)) {
                                                // Because the 128-bit value is sent least
                                                // significant byte first, the first little-endian
                                                // long is the low half and the second is the high
                                                // half.
                                                long lsb = buf.getLong();
                                                long msb = buf.getLong();
                                                uuids.add(new UUID(msb, lsb));
                                                length -= 16;
                                            }
                                            break;

                                        default:
                                            // The type byte was already read, so the position
                                            // advances by length-1 past this structure's data. An
                                            // offset beyond the limit leaves the position
                                            // unchanged.
                                            offset = buf.position()
                                                    + length - 1;
                                            if (offset <= buf.limit()) {
                                                buf.position(offset);
                                            }
                                            break;
                                    }
                                }

                                // Only the first supported UUID is matched. Each matching
                                // advertisement calls notifyScanResult again, which reuses
                                // terminals already made for the device.
                                if (uuids.indexOf(supportedServiceUuids[0]) >= 0) {
                                    notifyScanResult(callback, terminalType,
                                            device);
                                }
                            }
                        }
                    };
                    bluetoothAdapter.startLeScan(leScanCallback);
                    scanning = true;

                } else {
                    BluetoothLeScanner bluetoothLeScanner;
                    bluetoothLeScanner = bluetoothAdapter
                            .getBluetoothLeScanner();
                    // If the adapter returns no scanner, nothing starts, scanning stays false and
                    // startScan returns normally.
                    if (bluetoothLeScanner != null) {
                        /* Prepare the scan filters. */
                        ArrayList<ScanFilter> scanFilters;
                        // There is one filter per UUID, and the platform reports a device that
                        // matches any filter in the list.
                        scanFilters = new ArrayList<ScanFilter>(supportedServiceUuids.length);

                        ScanSettings scanSettings;
                        // Low-power mode trades slower discovery for less radio use.
                        scanSettings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                .build();

                        ScanFilter scanFilter;
                        for (UUID uuid : supportedServiceUuids) {
                            scanFilter = new ScanFilter.Builder()
                                    .setServiceUuid(new ParcelUuid(uuid))
                                    .build();
                            scanFilters.add(scanFilter);
                        }

                        /* Start the scan. */
                        scanCallback = new ScanCallback() {

                            @Override
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            public void onScanResult(int callbackType, ScanResult result) {
                                BluetoothDevice device;
                                device = result.getDevice();

                                // The platform has already applied the UUID filters, so no
                                // advertisement parsing happens on this path.
                                if (device != null) {
                                    notifyScanResult(callback, terminalType,
                                            device);
                                }
                            }
                        };
                        bluetoothLeScanner.startScan(scanFilters,
                                scanSettings, scanCallback);
                        scanning = true;
                    }
                }

            } else {
                throw new IllegalArgumentException("Callback must not be null");
            }

        } else {
            throw new IllegalArgumentException("Invalid terminal type: "
                    + type);
        }
    }

    /**
     * Stops scanning for terminals.
     */
    public synchronized void stopScan() {
        if (scanning) {
            // Each branch stops with the same callback object its start path registered. On API
            // 21+ a null scanner leaves scanCallback set, but scanning is still cleared below.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                leScanCallback = null;

            } else {
                BluetoothLeScanner bluetoothLeScanner;
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    scanCallback = null;
                }
            }

            scanning = false;
        }
    }

    /**
     * This and the per-terminal methods below accept only AbstractCardTerminal instances and throw
     * IllegalArgumentException for null or other CardTerminal types. Otherwise they forward the
     * call to the terminal.
     */
    public TerminalTimeouts getTimeouts(final CardTerminal terminal) {
        TerminalTimeouts timeouts = null;

        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                timeouts = ((AbstractCardTerminal) terminal).getTimeouts();

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return timeouts;
    }

    /**
     * masterKey is passed to setKey with no check here.
     */
    public void setMasterKey(
            final CardTerminal terminal, final byte[] masterKey) {
        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                ((AbstractCardTerminal) terminal).setKey(masterKey);

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }
    }

    public int getTerminalType(final CardTerminal terminal) {
        // The 0 default is never returned, because every path either assigns the terminal's type
        // or throws.
        int type = 0;

        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                type = ((AbstractCardTerminal) terminal).getTerminalType();

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return type;
    }

    /**
     * timeout is passed on unchanged, and any CardException from the terminal propagates to the
     * caller.
     */
    public int getBatteryStatus(
            final CardTerminal terminal, final long timeout) throws CardException {
        int batteryStatus = 0;

        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                batteryStatus = ((AbstractCardTerminal) terminal)
                        .getBatteryStatus(timeout);

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return batteryStatus;
    }

    public int getBatteryLevel(
            final CardTerminal terminal, final long timeout) throws CardException {
        int batteryLevel = 0;

        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                batteryLevel = ((AbstractCardTerminal) terminal)
                        .getBatteryLevel(timeout);

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return batteryLevel;
    }

    public String getDeviceInfo(final CardTerminal terminal,
                                final int type, final long timeout) throws CardException {
        String deviceInfo = null;
        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                deviceInfo = ((AbstractCardTerminal) terminal)
                        .getDeviceInfo(type, timeout);

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return deviceInfo;
    }

    /**
     * The terminal stays in the terminals list, so a later scan hit for the same device reuses it.
     */
    public void disconnect(final CardTerminal terminal) {
        if (terminal != null) {
            if (terminal instanceof AbstractCardTerminal) {
                ((AbstractCardTerminal) terminal).disconnect();

            } else {
                throw new IllegalArgumentException(
                        "Terminal must be an instance of Bluetooth" +
                                " terminal");
            }

        } else {
            throw new IllegalArgumentException("Terminal must not be null");
        }
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Callers receive the live list, so they see terminals as notifyScanResult adds them.
     */
    public final List<AbstractCardTerminal> getTerminals() {
        return terminals;
    }

    public final AbstractCardTerminal.TerminalEventAdapter getListener() {
        return listener;
    }

    /**
     * Matches are collected under the list lock, and the callback is invoked after the lock is
     * released. Known devices get their existing terminals again rather than new ones.
     */
    private void notifyScanResult(
            TerminalScanCallback callback,
            int terminalType,
            BluetoothDevice device) {
        ArrayList<AbstractCardTerminal> matchingTerminals = new ArrayList<AbstractCardTerminal>();

        /* Get matching terminals. */
        synchronized (terminals) {
            for (AbstractCardTerminal terminal : terminals) {
                if (terminal.getDevice().equals(device)) {
                    matchingTerminals.add(terminal);
                }
            }
        }

        /* Check matching terminals. */
        if (matchingTerminals.size() > 0) {
            for (AbstractCardTerminal terminal : matchingTerminals) {
                callback.onScan(terminal);
            }

        } else {
            device.getName();

            /* Create new terminals. */
            ArrayList<AbstractCardTerminal> newTerminals =
                    new ArrayList<AbstractCardTerminal>();
            AbstractCardTerminal terminal;
            // No default case is needed, because startScan only passes the four known types.
            switch (terminalType) {
                case TERMINAL_TYPE_ACR3901U_S1:
                    terminal = new BluetoothCardReader(this, device);
                    newTerminals.add(terminal);
                    break;

                case TERMINAL_TYPE_ACR1255U_J1:
                    terminal = new BluetoothCardTerminal(this, device);
                    newTerminals.add(terminal);
                    break;

                case TERMINAL_TYPE_AMR220_C:
                    // One device yields an IccCard and a PiccCard that share one AbstractCard.
                    // They are stored in slots 0 and 1 of the card's own array, so that array
                    // needs at least two slots.
                    AbstractCard card = new AbstractCard(this, device);
                    AbstractCardTerminal[] embeddedTerminals;
                    embeddedTerminals = card.getTerminals();
                    embeddedTerminals[0] = new IccCard(card);
                    embeddedTerminals[1] = new PiccCard(card);
                    newTerminals.add(embeddedTerminals[0]);
                    newTerminals.add(embeddedTerminals[1]);
                    break;

                case TERMINAL_TYPE_ACR1255U_J1_V2:
                    terminal = new Acr1255V2Terminal(this, device);
                    newTerminals.add(terminal);
                    break;
            }

            /* Add new terminals. */
            for (AbstractCardTerminal newTerminal : newTerminals) {
                // Each terminal is added before its callback runs, so the callback already finds
                // it through getTerminals.
                synchronized (terminals) {
                    terminals.add(newTerminal);
                }

                callback.onScan(newTerminal);
            }
        }
    }

    /**
     * changed is cleared first, so only changes set after this call count. Timeout 0 waits without
     * limit, and a negative timeout returns false at once. Otherwise each await gets the full
     * timeout afresh; for example, 500 with no signal breaks after about 500 ms and returns false.
     */
    public final boolean waitForChange(final long timeout)
            throws CardException {
        boolean result;

        lock.lock();
        try {
            changed = false;

            while (!changed) {
                if (timeout == 0) {
                    changeCondition.await();

                } else {
                    boolean signalled = changeCondition.await(
                            timeout, TimeUnit.MILLISECONDS);

                    if (!signalled) {
                        break;
                    }
                }
            }

            result = changed;

        } catch (InterruptedException e) {
            throw new CardException("waitForChange() failed", e);

        } finally {
            // The lock is released on every path, including the InterruptedException path.
            lock.unlock();
        }

        return result;
    }

    /**
     * The callback is invoked once per terminal for every matching advertisement, for new and
     * already known terminals alike.
     */
    public interface TerminalScanCallback {

        void onScan(CardTerminal terminal);
    }
}
