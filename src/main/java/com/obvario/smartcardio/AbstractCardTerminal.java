/*
 * Presents a Bluetooth LE smart card reader as a javax.smartcardio CardTerminal by turning each
 * asynchronous GATT operation into a blocking call. Each blocking call clears its completion flag,
 * records the pending object, starts the operation and waits on its own Condition until the shared
 * gattCallback sets the flag and status and signals. Incoming reader data is queued by
 * enqueueReceived and taken by receive. Card presence comes from apduState's card state, where
 * values above 1 mean present. updateState and onCardPresenceChanged use that state to report
 * insertions and removals and to wake waitForState. Subclasses implement the reader protocol in
 * connect(long), powerOn, setProtocol, transmit and transmitControl, and the synchronized public
 * wrappers call these with timeouts from TerminalTimeouts.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * Represents a smart card reader device.
 *
 */
abstract class AbstractCardTerminal extends CardTerminal
{
    /* BLE connection parameters */
    private final BluetoothTerminalManager manager;
    /**
     * Reader device: openGatt calls connectGatt on it, and getName and toString report its name.
     */
    private final BluetoothDevice device;
    /**
     * Set only by openGatt and cleared by closeGatt. discoverServices, readCharacteristic and
     * writeCharacteristic use it without a null check, so they need a successful openGatt first.
     */
    private BluetoothGatt gatt;
    /**
     * Written by the GATT callback thread and by closeGatt, and read without a lock by getState
     * and setNotification, so volatile makes each write visible to other threads.
     */
    private volatile int connectionState;
    
    /* Connection object */
    private BluetoothCard connection; // Only used and modified in synchronized methods

    /* Card state and protocol information */
    public final ApduState apduState = new ApduState();
    /**
     * Shares apduState, so protocol selection and card-state checks work on the same state object.
     */
    public ProtocolState protocolSession = new ProtocolState(apduState);

    /* Time out values */
    private TerminalTimeouts timeouts = new TerminalTimeouts();

    /* Connected and disconnected lock, condition and flag */
    private ReentrantLock connectLock = new ReentrantLock();
    /**
     * Guarded by connectLock. onConnectionStateChange sets connectCompleted when the link reports
     * STATE_CONNECTED.
     */
    private Condition connectCondition = connectLock.newCondition();
    private boolean connectCompleted;   
    /**
     * Guarded by disconnectLock. Only closeGatt waits on it, and the callback signals it on
     * STATE_DISCONNECTED.
     */
    private ReentrantLock disconnectLock = new ReentrantLock();
    private Condition disconnectCondition = disconnectLock.newCondition();
    private boolean disconnectCompleted;   

    /* Service discovered lock, condition, flag and status */
    private ReentrantLock discoverLock = new ReentrantLock();
    /**
     * discoverStatus holds the status passed to onServicesDiscovered and is checked only after
     * discoverCompleted is true.
     */
    private Condition discoverCondition = discoverLock.newCondition();
    private boolean discoverCompleted;
    private int discoverStatus;
    
    /* Read lock, condition, flag, characteristic and status */
    private ReentrantLock readLock = new ReentrantLock();
    private Condition readCondition = readLock.newCondition();
    private boolean readCompleted;
    /**
     * The read callback counts only when its characteristic is this same object (compared with
     * ==), so callbacks for any other characteristic leave the waiter blocked.
     */
    private BluetoothGattCharacteristic pendingRead;
    private int readStatus;

    /* Write lock, condition, flag, characteristic and status */
    private ReentrantLock writeLock = new ReentrantLock();
    private Condition writeCondition = writeLock.newCondition();
    private boolean writeCompleted;
    /**
     * The write callback ends a wait only for this object. It is cleared after each chunk's wait,
     * so a late callback for a chunk that already timed out is ignored.
     */
    private BluetoothGattCharacteristic pendingWrite;
    private int writeStatus;
    
    /* Descriptor lock, condition, flag, characteristic and status */
    private ReentrantLock descriptorLock = new ReentrantLock();
    private Condition descriptorCondition = descriptorLock.newCondition();
    private boolean descriptorCompleted;
    /**
     * Descriptor write in progress from setNotification. It is matched by identity in
     * onDescriptorWrite and cleared after the wait.
     */
    private BluetoothGattDescriptor pendingDescriptor;
    private int descriptorStatus;

    /* Packet queue and data available lock, condition and flag */
    private final LinkedList receivedPackets = new LinkedList();
    /**
     * receivedPackets is a raw list of ByteArrayHolder guarded by its own monitor. receiveLock
     * guards only the dataAvailable flag, so the queue and the flag are never updated under the
     * same lock.
     */
    private ReentrantLock receiveLock = new ReentrantLock();
    private Condition receiveCondition = receiveLock.newCondition();
    /**
     * A single flag, not a count. enqueueReceived sets it for every packet and receive clears it
     * once per wait, so several packets can arrive behind one true value.
     */
    private boolean dataAvailable;
    
    /* Card lock, condition and flag */
    private ReentrantLock cardLock = new ReentrantLock();
    private Condition cardCondition = cardLock.newCondition();
    /**
     * Set to true by onCardPresenceChanged and reset by waitForState before each wait, always
     * under cardLock.
     */
    private boolean cardStateChanged;
    /**
     * Taken from the manager once, at construction. Here only whether it is null matters, because
     * a non-null listener makes presence changes also signal the manager's change condition.
     */
    private TerminalEventAdapter listener;
    /**
     * Card states from the last two updateState() calls.
     */
    private int previousState;
    /**
     * Both start at 0, so cardInserted and cardRemoved report false until updateState has seen a
     * state above 1.
     */
    private int currentState;

    /**
     * Stores the manager and device only. No Bluetooth link is opened until openGatt.
     */
    public AbstractCardTerminal(BluetoothTerminalManager manager,
            BluetoothDevice device)
    {
        this.manager = manager;
        this.device = device;
        this.listener = manager.getListener();
    }

    /**
     * Default does nothing with the packet.
     */
    public void onPacket(byte[] packet)
    {
        
    }

    /**
     * XORs length bytes starting at offset, so the result is zero when the bytes cancel. Example:
     * 0x01, 0x02, 0x03 gives 0x01^0x02 = 0x03, then 0x03^0x03 = 0x00. A length of 0 returns 0. The
     * range offset to offset+length-1 must lie inside buffer, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte checksum(byte[] buffer, int offset, int length)
    {
        byte checksum = 0;
        
        for (int i = 0; i < length; i++)
        {
            checksum ^= buffer[offset + i];
        }
        
        return checksum;
    }

    //- ABSTRACT CLASS METHODS (TO BE IMPLEMENTED BY DERIVED CLASSES)
    //
    
    public abstract void connect(long timeout) throws AcsCardException, InterruptedException, TimeoutException;

    /**
     * reset() returns this result unchanged, after checking that a card is present.
     */
    public abstract byte[] powerOn(long timeout) throws AcsCardException, InterruptedException, TimeoutException;

    /**
     * Reached only through setProtocol(int), after the card state and supported-protocol checks
     * pass.
     */
    public abstract int setProtocol(int protocol, long timeout) throws AcsCardException, InterruptedException, TimeoutException;
    
    /**
     * Called by transmit(byte[], int) only in card state 6 with a nonzero active protocol, using
     * the APDU timeout.
     */
    public abstract byte[] transmit(byte[] dataIn, int length, long timeout) throws AcsCardException, InterruptedException, TimeoutException;

    /**
     * Called by transmitControl(int, byte[], int) with the control timeout and no card-state
     * check.
     */
    public abstract byte[] transmitControl(int controlCode, byte[] dataIn, int length, long timeout) throws AcsCardException, InterruptedException, TimeoutException;
    
    /**
     * Default reports no pending data.
     */
    public int getDataLength(long timeout)
    {
        return 0;
    }

    /**
     * Default -1 means no status was polled.
     */
    public int pollStatus(long timeout)
    {
        return -1;
    }

    /**
     * Default gives no detail text for any code.
     */
    public String getDetail(int code, long timeout)
    {
        return null;
    }

    /**
     * Reader type as BluetoothTerminalManager numbers it (TERMINAL_TYPE_*).
     */
    public abstract int getTerminalType();

    /**
     * Sets the 16-byte master key used at the next authentication. Readers that do not
     * authenticate ignore it.
     */
    public void setKey(byte[] key)
    {
    }

    /**
     * Default BATTERY_STATUS_NOT_SUPPORTED (0) for readers that report no battery status.
     */
    public int getBatteryStatus(long timeout) throws CardException
    {
        return BluetoothTerminalManager.BATTERY_STATUS_NOT_SUPPORTED;
    }

    /**
     * Default -1 for readers that report no battery level.
     */
    public int getBatteryLevel(long timeout) throws CardException
    {
        return -1;
    }

    /**
     * Default null for readers without a Device Information service.
     */
    public String getDeviceInfo(int type, long timeout) throws CardException
    {
        return null;
    }

    /**
     * Closes the link to the reader; the next use connects again.
     */
    public synchronized void disconnect()
    {
        // Synchronized like the protocol calls, so it waits for any running connect, transmit or
        // setProtocol on this terminal to finish before closing the link.
        closeGatt();
    }
    
    /**
     * Selects a protocol.
     *
     * @param protocol The preferred protocols.
     *
     * @return The selected protocol. If one of the preferred protocols is
     * already active, the active protocol is returned immediately.
     */
    public synchronized int setProtocol(int protocol) throws CardRemovedException, ReaderSessionException, AcsCardException, InterruptedException, TimeoutException
    {
        // The card-state checks hold apduState's monitor, the same one updateState, reset,
        // transmit and isCardPresent use when they read the state.
        synchronized (apduState)
        {
            // Return immediately if a preferred protocol is already active (state 6: specific)
            if ((apduState.getCardState() == 6) &&
                    ((protocolSession.getProtocol() & protocol) != 0))    
            {
                return protocolSession.getProtocol();
            }

            // A state of 1 or below means no card, which takes the else branch and throws
            // CardRemovedException.
            if (apduState.getCardState() > 1)
            {
                // The highest bit of the preferred protocols selects the mode
                if ((protocol & 0x80000000) != 0)
                {
                    // Example: a protocol of 0x80000002 sets retry-on-failure to 0, and 0x00000002
                    // sets it to 1. The low bits still take part in the supported-protocol match
                    // below.
                    protocolSession.getTransmitCounters().setRetryOnFailure(0);
                }    
                else
                {
                    protocolSession.getTransmitCounters().setRetryOnFailure(1);
                }
                
                // The mode is set and protocolSession is reset before the state check below. Both
                // happen even when that check then throws.
                protocolSession.reset();
                
                // State 5: negotiable
                if (apduState.getCardState () < 5)
                {
                    throw new IllegalStateException("Current state must be either negotiable or specific: " + apduState.getCardState());
                }

                // Fail if the card supports none of the preferred protocols
                if((protocolSession.getSupportedProtocols() & protocol) == 0)    
                {
                    // Example: supported 0x1 and preferred 0x2 give 0 when ANDed. The state
                    // returns to 5 (negotiable) and the supported set is cleared before the
                    // exception.
                    apduState.setCardState (5);
                    protocolSession.setSupportedProtocols(0);

                    throw new ReaderSessionException("Preferred protocols does not match with the card");
                }                    
            }
            else
            {
                throw new CardRemovedException();
            }
        }
        // Return selected protocol
        return setProtocol(protocol, timeouts.getProtocolTimeout());
    }

    /**
     * Any earlier link is closed first, so only one GATT connection exists per terminal. Passing
     * false to connectGatt asks for a direct connect, not a background auto-connect. A timeout of
     * 0 or less waits without limit.
     */
    public final synchronized void openGatt(long timeout) throws BluetoothLeNotSupportedException, InterruptedException, TimeoutException
    {
        closeGatt();
        
        connectLock.lock();
        
        try
        {
            connectCompleted = false;
            
            // A null result from connectGatt is reported as BluetoothLeNotSupportedException, and
            // gatt stays null.
            if ((this.gatt = this.device.connectGatt(manager.getContext(), false, gattCallback)) != null)
            {
                while (!connectCompleted)
                {
                    if (timeout > 0)
                    {
                        // Each wake-up that finds the flag still false starts a new wait of the
                        // full timeout. await returning false means the time ran out.
                        if (!connectCondition.await (timeout, TimeUnit.MILLISECONDS))
                        {
                            break;
                        }
                    }
                    else
                    {
                        connectCondition.await ();
                    }
                }
                
                /* Check if operation completed within the given timeout */
                if (connectCompleted) 
                {
                    connectCompleted = false;
                } 
                else 
                {
                    // On a timeout the gatt field stays assigned, so a later closeGatt still
                    // disconnects and closes that connection.
                    throw new TimeoutException("Operation timed out");
                }
            }
            else
            {
                throw new BluetoothLeNotSupportedException();
            }
        } 
        finally 
        {
            connectLock.unlock();
        }
    }

    /**
     * Runs the whole teardown and leaves the terminal disconnected whatever happens. If the link
     * is not yet known to be down, it asks for a disconnect and waits for the callback. It then
     * always closes and drops the gatt handle.
     */
    public synchronized void closeGatt()
    {
        if (this.gatt != null) 
        {
            // If the callback already reported STATE_DISCONNECTED, there is nothing to wait for,
            // so the code goes straight to close.
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) 
            {
                disconnectLock.lock();
                
                try 
                {
                    disconnectCompleted = false;
                    this.gatt.disconnect();
                    
                    while (true) 
                    {
                        if (disconnectCompleted)
                        {
                            break;
                        }
                        
                        // The wait is fixed at 5 s. A timeout only breaks the loop, and close
                        // below runs anyway.
                        if (!disconnectCondition.await (5000L, TimeUnit.MILLISECONDS))
                        {
                            break;
                        }
                    }
                    
                    /* Check if operation completed within the given timeout */
                    if (disconnectCompleted) 
                    {
                        disconnectCompleted = false;
                    } 
                } 
                catch (InterruptedException e) 
                {
                    // The connection is closed anyway
                } 
                finally 
                {
                    disconnectLock.unlock();
                }
            } 
            this.gatt.close();
            this.gatt = null;
        } 
        // Set even when gatt was null, so the next initialize sees STATE_DISCONNECTED and discards
        // the cached card connection.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Not synchronized: discoverLock alone orders the caller and onServicesDiscovered. A false
     * return from gatt.discoverServices means discovery never started. A callback with a
     * non-success status throws OperationFailedException carrying that status.
     */
    public final void discoverServices(long timeout) throws OperationFailedException, ServiceDiscoveryNotStartedException, InterruptedException, TimeoutException
    {
        discoverLock.lock();
        
        try 
        {
            discoverCompleted = false;
            
            if (gatt.discoverServices()) 
            {
                while (true) 
                {
                    if (discoverCompleted)
                    {
                        break;
                    }
                    
                    // A timeout of 0 or less waits until the callback arrives. Otherwise each
                    // wake-up without completion starts a new wait of the full timeout.
                    if (timeout > 0) 
                    {
                        if (!discoverCondition.await (timeout, TimeUnit.MILLISECONDS))
                        {
                            break;
                        }
                    } 
                    else 
                    {
                        discoverCondition.await ();
                    }
                }
                
                /* Check if operation completed within the given timeout */
                if (discoverCompleted) 
                {
                    if (discoverStatus == BluetoothGatt.GATT_SUCCESS) 
                    {
                        discoverCompleted = false;
                    } 
                    else 
                    {
                        throw new OperationFailedException("discoverServices", discoverStatus);
                    }
                } 
                else 
                {
                    throw new TimeoutException("Operation timed out");
                }
            } 
            else 
            {
                throw new ServiceDiscoveryNotStartedException();
            }
        } 
        finally 
        {
            discoverLock.unlock();
        }
    }

    /**
     * Returns the last value written by the connection callback or by closeGatt. It starts at 0,
     * which equals BluetoothProfile.STATE_DISCONNECTED.
     */
    public int getState()
    {
        return connectionState;
    }

    public final List<BluetoothGattService> getServices()
    {
        // The field is copied once, so a concurrent closeGatt that sets it to null cannot cause a
        // null dereference between the check and getServices. Returns null while there is no link.
        BluetoothGatt gatt = this.gatt;

        if (gatt == null)
        {
            return null;
        }
        
        return gatt.getServices();
    }

    /**
     * Returns the oldest queued packet at once if there is one. Otherwise it waits for
     * dataAvailable and polls again. It returns null when the queue is empty after the wait, and
     * throws TimeoutException if no packet is signalled in time. A timeout of 0 or less waits
     * without limit.
     */
    public final byte[] receive(long timeout) throws InterruptedException, TimeoutException
    {
        ByteArrayHolder holder;
        
        synchronized (receivedPackets) 
        {
            holder = (ByteArrayHolder) receivedPackets.poll();
        }
        
        if (holder == null) 
        {
            receiveLock.lock();
            
            try 
            {
                while (!dataAvailable) 
                {
                    if (timeout > 0)
                    {
                        if (!receiveCondition.await (timeout, TimeUnit.MILLISECONDS))
                        {
                            break;
                        }
                    } 
                    else 
                    {
                        receiveCondition.await ();
                    }
                }
                
                if (dataAvailable) 
                {
                    // Clearing the flag consumes this signal, so the next receive on an empty
                    // queue waits for a new enqueue.
                    dataAvailable = false;
                } 
                else 
                {
                    throw new TimeoutException("Operation timed out");
                }
            } 
            finally 
            {
                receiveLock.unlock();
            }
            synchronized (receivedPackets) 
            {
                holder = (ByteArrayHolder) receivedPackets.poll();
            }
        }
        // The holder's data goes back to the caller as it was stored by enqueueReceived.
        return holder != null ? holder.getData() : null;
    }

    /**
     * Empties the queue but leaves dataAvailable as it is.
     */
    public final void clearReceived()
    {
        synchronized (receivedPackets) 
        {
            receivedPackets.clear();
        }
    }

    /**
     * Queues the packet first and then sets the flag under receiveLock, so a waiter woken by the
     * signal finds the packet when it polls. signal wakes one waiting receive.
     */
    public final void enqueueReceived(byte[] buffer)
    {
        ByteArrayHolder holder = new ByteArrayHolder();
        holder.setData(buffer);
        
        synchronized (receivedPackets) 
        {
            receivedPackets.offer(holder);
        }
        
        receiveLock.lock();
        try {
            dataAvailable = true;
            receiveCondition.signal();
        } finally {
            receiveLock.unlock();
        }
    }

    /**
     * Blocks until onCharacteristicRead reports this exact characteristic, or until the timeout
     * ends. A false return from gatt.readCharacteristic means the read never started and throws
     * ReadFailedException. A non-success status throws OperationFailedException.
     */
    public final void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout) throws OperationFailedException, ReadFailedException, InterruptedException, TimeoutException
    {
        readLock.lock();
        
        try 
        {
            readCompleted = false;
            this.pendingRead = characteristic;
            
            if (gatt.readCharacteristic(characteristic))
            {
                while (!readCompleted)
                {
                    if (timeout > 0)
                    {
                        if (!readCondition.await (timeout, TimeUnit.MILLISECONDS))
                        {
                            break;
                        }
                    }
                    else
                    {
                        readCondition.await ();
                    }
                }
                // Cleared before the result checks, so a read callback arriving after a timeout
                // matches nothing and is dropped.
                this.pendingRead = null;
                /* Check if operation completed within the given timeout */
                if (readCompleted)
                {
                    if (readStatus == BluetoothGatt.GATT_SUCCESS)
                    {
                        readCompleted = false;
                    }
                    else
                    {
                        throw new OperationFailedException("readCharacteristic", readStatus);
                    }
                }
                else
                {
                    throw new TimeoutException("Operation timed out");
                }
            }
            else
            {
                throw new ReadFailedException();
            }
        }        
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Enables or disables notifications in five steps, each with its own exception: check the link
     * is connected, switch local notification delivery, find the client configuration descriptor,
     * set its value, and write it to the reader. The last step blocks until onDescriptorWrite
     * reports success, failure or a timeout.
     */
    public final void setNotification(BluetoothGattCharacteristic c, boolean enable, long timeout) throws DeviceNotConnectedException, NotificationFailedException, DescriptorNotFoundException, DescriptorWriteFailedException, DescriptorWriteNotInitiatedException, OperationFailedException, InterruptedException, TimeoutException
    {
        BluetoothGatt gatt;

        // The field is copied to a local, so the setCharacteristicNotification call below cannot
        // hit a null from a concurrent closeGatt.
        if ((connectionState != BluetoothProfile.STATE_CONNECTED) || ((gatt = this.gatt) == null)) 
        {
            throw new DeviceNotConnectedException();
        }
        
        if (gatt.setCharacteristicNotification(c, enable)) 
        {
            // Client characteristic configuration descriptor
            BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) 
            {
                byte[] value;
                
                if (enable) 
                {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } 
                else 
                {
                    value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                
                if (descriptor.setValue(value)) 
                {
                    descriptorLock.lock();
                    
                    try 
                    {
                        descriptorCompleted = false;
                        pendingDescriptor = descriptor;
                        if (this.gatt.writeDescriptor(descriptor)) 
                        {
                            while (true) 
                            {
                                if (descriptorCompleted)
                                {
                                    break;
                                }
                                
                                // A timeout of 0 or less waits until the callback arrives.
                                if (timeout > 0) 
                                {
                                    if (!descriptorCondition.await (timeout, TimeUnit.MILLISECONDS))
                                    {
                                        break;
                                    }
                                } 
                                else
                                {
                                    descriptorCondition.await ();
                                }
                            }
                            // Cleared before the checks, so a descriptor callback that comes after
                            // a timeout is ignored.
                            pendingDescriptor = null;
                            /* Check if operation completed within the given timeout */
                            if (descriptorCompleted) 
                            {
                                if (descriptorStatus == BluetoothGatt.GATT_SUCCESS) 
                                {
                                    descriptorCompleted = false;
                                } 
                                else 
                                {
                                    throw new OperationFailedException("writeDescriptor", descriptorStatus);
                                }
                            } 
                            else 
                            {
                                throw new TimeoutException("Operation timed out");
                            }
                        }
                        else 
                        {
                            throw new DescriptorWriteNotInitiatedException();
                        }
                    } 
                    finally 
                    {
                        descriptorLock.unlock();
                    }
                }
                else 
                {
                    throw new DescriptorWriteFailedException();
                }
            } 
            else 
            {
                throw new DescriptorNotFoundException();
            }
        }
        else
        {
            throw new NotificationFailedException();
        }
    }

    /**
     * Called on the GATT callback thread for every characteristic change. The default does
     * nothing.
     */
    public void onNotification(BluetoothGattCharacteristic characteristic)
    {
        
    }

    /**
     * Writes the data to the characteristic in chunks of at most 20 bytes.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) throws CharacteristicWriteFailedException, CharacteristicWriteNotInitiatedException, OperationFailedException, InterruptedException, TimeoutException
    {
        // Each chunk waits a fixed 5 s for its write callback. This method has no timeout
        // parameter. Example: 45 bytes are sent as chunks of 20, 20 and 5, each confirmed before
        // the next is set. An empty array writes nothing.
        long timeout = 5000L;
        int remaining = data.length;
        int offset = 0;

        while (remaining > 0)
        {
            int chunkLength;

            if (remaining > 20)
            {
                chunkLength = 20;
            }
            else
            {
                chunkLength = remaining;
            }

            // A fresh array for each chunk, because setValue takes the whole array as the
            // characteristic's value.
            byte[] chunk = new byte[chunkLength];
            System.arraycopy(data, offset, chunk, 0, chunkLength);

            if (!characteristic.setValue(chunk))
            {
                throw new CharacteristicWriteFailedException();
            }

            writeLock.lock();

            try
            {
                writeCompleted = false;
                pendingWrite = characteristic;

                if (!gatt.writeCharacteristic(characteristic))
                {
                    throw new CharacteristicWriteNotInitiatedException();
                }

                // The loop ends when the callback has set writeCompleted, or when await returns
                // false because 5 s passed. Any other wake-up waits again.
                while (!writeCompleted && writeCondition.await(timeout, TimeUnit.MILLISECONDS))
                {
                }
                pendingWrite = null;

                /* Check if operation completed within the given timeout */
                if (!writeCompleted)
                {
                    throw new TimeoutException("Operation timed out");
                }

                // This check runs only after completion, so writeStatus here always comes from
                // this chunk's callback.
                if (writeStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    throw new OperationFailedException("writeCharacteristic", writeStatus);
                }

                writeCompleted = false;
            }
            finally
            {
                writeLock.unlock();
            }

            // These are advanced only after the chunk is confirmed. A failure part way through
            // leaves the earlier chunks already written.
            offset += chunkLength;
            remaining -= chunkLength;
        }
    }

    /**
     * Each handler takes the lock of its operation, records the outcome and signals one waiter.
     * Read, write and descriptor results are dropped unless they match the pending object.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() 
    {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
        {
            // Only the CONNECTED and DISCONNECTED states are handled, and the status argument is
            // not checked. A failed connect that reports DISCONNECTED therefore wakes no openGatt
            // waiter, and openGatt times out.
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                connectLock.lock();
                
                try 
                {
                    connectCompleted = true;
                    connectCondition.signal();
                } 
                finally 
                {
                    connectLock.unlock();
                }
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
                // This state is recorded even when nobody is waiting in closeGatt, so getState and
                // setNotification see the link drop.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                disconnectLock.lock();
                
                try 
                {
                    disconnectCompleted = true;
                    disconnectCondition.signal();
                } 
                finally 
                {
                    disconnectLock.unlock();
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) 
        {
            discoverLock.lock();
            
            try 
            {
                // The status is stored before the signal. discoverServices reads it only after it
                // sees the flag.
                discoverCompleted = true;
                discoverStatus = status;
                discoverCondition.signal();
            }
            finally
            {
                discoverLock.unlock();
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
        {
            readLock.lock();
            
            try 
            {
                if (characteristic == pendingRead) 
                {
                    readCompleted = true;
                    readStatus = status;
                    readCondition.signal();
                }
            } 
            finally 
            {
                readLock.unlock();
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            writeLock.lock();
            
            try 
            {
                if (characteristic == pendingWrite) 
                {
                    writeCompleted = true;
                    writeStatus = status;
                    writeCondition.signal();
                }
            } 
            finally 
            {
                writeLock.unlock();
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notification data goes to onNotification with no lock held.
            onNotification(characteristic);
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
        {
            descriptorLock.lock();
            
            try 
            {
                if (descriptor == pendingDescriptor) 
                {
                    descriptorCompleted = true;
                    descriptorStatus = status;
                    descriptorCondition.signal();
                }
            } 
            finally 
            {
                descriptorLock.unlock();
            }
        }
    };   
    
    /**
     * Called with two card states. It wakes presence waiters only when a card appears or
     * disappears.
     */
    public final void onCardPresenceChanged(int prev, int current) 
    {
        // Only crossings of the present/absent boundary signal waiters. State 1 or below is
        // absent, above 1 is present. For example, 1→2 signals and 5→6 does not.
        if (((prev > 1) && (current <= 1)) ||  ((prev <= 1) && (current > 1)))
        {
            getName();
            // signalAll wakes every waitForState caller. Each then reads the presence itself to
            // see whether its own target was reached.
            cardLock.lock();
            try {
                cardStateChanged = true;
                cardCondition.signalAll();
            } finally {
                cardLock.unlock();
            }

            if (listener != null) 
            {
                // When a listener is set, the manager's change flag is raised and its change
                // condition signalled under the manager's own lock, so waiters on the manager also
                // see the change.
                BluetoothTerminalManager.getLock(manager).lock();
                try
                {
                    BluetoothTerminalManager.setChanged(manager);
                    BluetoothTerminalManager.getChangeCondition(manager).signalAll();
                }
                finally
                {
                    BluetoothTerminalManager.getLock(manager).unlock();
                }
            }
        }
    }

    public final void updateState() 
    {
        try {
            // If initialization fails, the last known card state is used for comparison.
            initialize();
        } catch (CardException e) {
            // The last known state is used
        }
        
        // The pair of previous and current card states drives cardInserted() and cardRemoved(). For
        // example, 1 then 2 reports an insertion.
        previousState = currentState;
        
        synchronized (apduState)
        {
            // currentState is read under apduState's monitor, the same monitor the other
            // card-state reads use.
            currentState = apduState.getCardState();
        }
    }

    public final boolean cardInserted()
    {
        // Example: previous 1 and current 2 give true. Previous 5 and current 6 give false,
        // because both are present.
        return (previousState <= 1) && (currentState > 1);
    }

    public final boolean cardRemoved()
    {
        // Example: previous 6 and current 0 give true. Previous 0 and current 1 give false.
        return (previousState > 1) && (currentState <= 1);
    }

    public final BluetoothTerminalManager getManager()
    {
        return manager;
    }

    public final BluetoothDevice getDevice()
    {
        return device;
    }

    public final TerminalTimeouts getTimeouts()
    {
        return timeouts;
    }

    /**
     * Synchronized with the other terminal calls. If the link is down, it drops the cached card
     * connection so connect(String) builds a new one. It then lets the subclass connect with the
     * connection timeout.
     */
    public final synchronized void initialize() throws CardException
    {
        try 
        {
            if (getState() == BluetoothProfile.STATE_DISCONNECTED)
            {
                connection = null;
            }
            
            /* Ensure the links are initialized */
            connect(timeouts.getConnectionTimeout());
        }
        catch (AcsCardException e)
        {
            // Each failure closes the link before wrapping the cause in CardException, so the next
            // call starts again from a disconnected state.
            closeGatt();
            throw new CardException("init() failed", e);
        }
        catch (InterruptedException e)
        {
            closeGatt();
            throw new CardException("init() failed", e);
        }
        catch (TimeoutException e)
        {
            closeGatt();
            throw new CardException("init() failed", e);
        }
    }

    public final synchronized byte[] reset() throws CardRemovedException, AcsCardException, InterruptedException, TimeoutException
    {
        synchronized (apduState)
        {
            // State 1 or below means no card, so the ATR is not read.
            if (apduState.getCardState() <= 1)
            {
                throw new CardRemovedException();
            }
        }
        
        // The power timeout applies. The card-state check and the power-on are separate steps, and
        // apduState's monitor is not held during powerOn.
        return powerOn(timeouts.getPowerTimeout());
    }

    public final synchronized byte[] transmit(byte[] dataIn, int length) throws AcsCardException, InterruptedException, TimeoutException
    {
        synchronized (apduState) 
        {
            // APDUs need a protocol already selected (state 6) and a nonzero active protocol.
            if (apduState.getCardState() != 6)
            {
                throw new IllegalStateException("Current state must be specific: " + apduState.getCardState());
            }
        }
        
        // The protocol is read after the apduState monitor is released. A protocol of 0 means none
        // is active, and the APDU is refused.
        if (protocolSession.getProtocol() != 0)
        {
            return transmit(dataIn, length, timeouts.getApduTimeout());
        }
        
        throw new IllegalStateException("Active protocol must be either T=0 or T=1");
    }

    public final synchronized byte[] transmitControl(int controlCode, byte[] dataIn, int length) throws AcsCardException, InterruptedException, TimeoutException
    {
        // No card-state check is made, so control commands reach the reader with or without a
        // card.
        return transmitControl(controlCode, dataIn, length, timeouts.getControlTimeout());
    }

    //- INHERITED ABSTRACT METHODS
    //
    
    @Override
    public String getName() 
    {
        return device.getName();
    }

    /**
     * Reuses a live connection only when the protocol fits. Example: with an existing "T=1"
     * connection, "*" or "t=1" returns it and "T=0" throws CardException. A connection that fails
     * checkAlive is dropped and a new BluetoothCard is built.
     */
    @Override
    public final synchronized Card connect(String protocol) throws CardException 
    {
        initialize();
        
        if (connection != null) 
        {
            if (connection.checkAlive()) 
            {
                String currentProtocol = connection.getProtocol();
                
                // "*" is matched case-sensitively, while named protocols compare ignoring case.
                if (protocol.equals("*")) 
                {
                    if (currentProtocol.equalsIgnoreCase("T=0") || currentProtocol.equalsIgnoreCase("T=1")) 
                    {
                        return connection;
                    } 
                    else 
                    {
                        throw new CardException( "Cannot connect using " + protocol + ", connection already established using " + currentProtocol);
                    }
                } 
                else 
                {
                    if (protocol.equalsIgnoreCase(currentProtocol))
                    {
                        return connection;
                    }
                    
                    throw new CardException("Cannot connect using " + protocol + ", connection already established using " + currentProtocol);
                }
            } 
            else 
            {
                connection = null;
            }
        }
        
        try {
            // The new connection is cached before it is returned, so later calls can reuse it. A
            // missing card becomes CardNotPresentException, and any other failure becomes
            // CardException.
            return connection = new BluetoothCard(this, protocol);
        } catch (CardRemovedException e) {
            throw new CardNotPresentException("No card present", e);
        } catch (AcsCardException e) {
            throw new CardException("connect() failed", e);
        } catch (InterruptedException e) {
            throw new CardException("connect() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("connect() failed", e);
        }
    }

    @Override
    public final boolean isCardPresent() throws CardException 
    {
        // Connects first if needed, so this can block for the connection timeout and throws
        // CardException if initialize fails.
        initialize();
        
        synchronized (apduState) 
        {
            // State 2 or above counts as present, the same boundary as the checks above.
            return apduState.getCardState() >= 2;
        }
    }

    @Override
    public final boolean waitForCardAbsent(long timeout) throws CardException 
    {
        return waitForState(false, timeout);
    }

    @Override
    public final boolean waitForCardPresent(long timeout) throws CardException 
    {
        return waitForState(true, timeout);
    }

    @Override
    public final String toString() 
    {
        return "Bluetooth terminal " + device.getName();
    }

    /**
     * A timeout of 0 waits without limit, and a negative timeout throws IllegalArgumentException.
     * Returns true at once if the card is already in the expected state. Otherwise it waits for
     * presence-change signals, re-reads the presence after each one, and keeps waiting until the
     * expected state appears. It returns false if one wait runs out.
     */
    private boolean waitForState(boolean expectedState, long timeout) throws CardException 
    {
        boolean reached = false;
        
        if (timeout >= 0) 
        {
            // isCardPresent runs initialize, so each presence check may also connect the reader.
            boolean cardPresent = isCardPresent();

            if (expectedState != cardPresent) 
            {
                while (expectedState != cardPresent) 
                {
                    cardLock.lock();
                    
                    try 
                    {
                        // The flag starts as whether the expected state is already reached, read
                        // under the card lock, so a change signalled since the last look still
                        // ends the wait.
                        cardStateChanged = expectedState == isCardPresent();
                        
                        while (!cardStateChanged) 
                        {
                            if (timeout == 0) 
                            {
                                // Every wait, with or without a time limit, is ended by signalAll
                                // in onCardPresenceChanged.
                                cardCondition.await();
                            } 
                            else 
                            {
                                if (!cardCondition.await (timeout, TimeUnit.MILLISECONDS))
                                {
                                    break;
                                }
                            }
                        }
                        // True only if the state was already reached or a presence change was
                        // signalled before the timeout. On a timeout the method returns false.
                        reached = cardStateChanged;
                        if (!reached)
                        {
                            break;
                        }
                        // A signalled change may not be the one wanted. For example, waiting for
                        // absent after an insertion, so presence is read again and the outer loop
                        // decides.
                        cardPresent = isCardPresent();
                    } 
                    catch (InterruptedException e) 
                    {
                        throw new CardException("waitForCard() failed", e);
                    } 
                    finally 
                    {
                        cardLock.unlock();
                    }
                }
            }
            else 
            {
                return true;
            }
        } 
        else 
        {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }
        
        return reached;
    }

    /**
     * No members. Only whether the manager supplied an instance matters here.
     */
    public interface TerminalEventAdapter
    {
    }
}
