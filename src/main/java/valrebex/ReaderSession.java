/*
 * Connects an Android activity to a card reader, passing reads and status calls to one static
 * CardReader and one static BluetoothHelper that every instance shares. Each constructor call
 * replaces the static instance and CardReader, which is built from the LicenseManager loaded for
 * the device id. openSession connects the terminal and then the card through connectWithRetry.
 * When that still reports -2, it runs a LicenseChecker and, for certain results, tries once more.
 * Failures come back as negative codes, strings starting with "-" or two-byte arrays, not as
 * exceptions.
 */
package valrebex;

import android.app.Activity;
import android.content.Context;

import com.obvario.smartcardio.BluetoothTerminalManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class ReaderSession
{
    public static final UsbCardReader usbReader;
    public static final SppHelper classicReader;
    public static final BleReader bleReader;
    public static final BluetoothHelper terminalReader;
    public static CardReader cardSlot;
    public final String defaultInfo = "unknown########## ########## ##########";
    public Activity activity;
    public Context appContext;
    public final String deviceId;
    public static LicenseChecker activeSession;
    public LicenseManager settingsHolder;
    /**
     * Starts as defaultInfo and is replaced by each successful readFields result and by every
     * readCardId result.
     */
    public String lastResult = this.defaultInfo;
    public String sessionName = "SATAN";
    public String sessionKey = "XAMBRA";
    public static ReaderSession instance;
    public boolean ready = false;
    public int retryCount = 0;
    public String sessionTag = "EXAMPLE";
    
    /**
     * Must run before the other methods, since the static cardSlot they use stays null until this
     * sets it; a later construction replaces cardSlot for all instances.
     */
    public ReaderSession(final Activity activity, final String deviceId) {
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
        instance = this;
        this.settingsHolder = LicenseManager.load(deviceId);
        this.deviceId = deviceId;
        ReaderSession.cardSlot = new CardReader(this.deviceId, this.settingsHolder);
    }
    
    public int getStatus() {
        return ReaderSession.cardSlot.getStatus();
    }

    /**
     * Returns -4 when the slot is not ready and -6 when the read throws; a reply starting with "-"
     * is passed back without updating lastResult.
     */
    public String readFields(final int format) {
        String info;
        if (ReaderSession.cardSlot.isReady()) {
            try {
                info = ReaderSession.cardSlot.readFields(format);
                if (info.startsWith("-")) {
                    return info;
                }
                this.lastResult = info;
                return info;
            }
            catch (Exception ex) {
                return "-6";
            }
        }
        return "-4";
    }
    
    /**
     * Unlike readFields, this stores every result, including those starting with "-".
     */
    public String readCardId() {
        String info;
        if (ReaderSession.cardSlot.isReady()) {
            try {
                info = ReaderSession.cardSlot.readCardId();
                this.lastResult = info;
                return info;
            }
            catch (Exception ex) {
                return "-6";
            }
        }
        return "-4";
    }
    
    /**
     * Copies the whole stream in 16 KB reads until read returns -1. Otherwise it returns a
     * two-byte array ending in -5 for a null stream or an IOException, and one ending in -4 for a
     * slot that is not ready.
     */
    public byte[] readFile() {
        if (ReaderSession.cardSlot.isReady()) {
            try {
                final InputStream stream = ReaderSession.cardSlot.openStream();
                if (stream != null) {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[16384];
                    int read;
                    while (true) {
                        read = stream.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    byteArrayOutputStream.flush();
                    return byteArrayOutputStream.toByteArray();
                }
                return new byte[] { 69, -5 };
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return new byte[] { 69, -5 };
            }
        }
        return new byte[] { 69, -4 };
    }
    
    /**
     * 1 when a card is present, -16 when absent, -1 on CardException, -3 when no terminal is open.
     */
    public int isCardPresent() {
        final CardTerminal terminal = ReaderSession.terminalReader.getTerminal();
        if (terminal == null) {
            return -3;
        }
        try {
            return terminal.isCardPresent() ? 1 : -16;
        }
        catch (CardException ex) {
            return -1;
        }
    }
    
    public String readReaderId(final DeviceInfo deviceInfo) {
        return ReaderSession.cardSlot.readReaderId(deviceInfo);
    }
    
    /**
     * Any exception from close becomes -5.
     */
    public int closeSession() {
        try {
            ReaderSession.cardSlot.close();
            return 0;
        }
        catch (Exception ex) {
            return -5;
        }
    }
    
    /**
     * Returns -3 for a null deviceInfo or a failed terminal connect.
     */
    public int openSession(final DeviceInfo deviceInfo, final BluetoothTerminalManager bluetoothTerminalManager) {
        if (deviceInfo == null) {
            return -3;
        }
        final CardTerminal terminal = terminalReader.getTerminal();
        // A terminal already open under the same name is disconnected before connecting again.
        if (terminal != null && terminal.getName().contentEquals(deviceInfo.getReaderDevice().getName())) {
            terminalReader.disconnect();
        }
        if (terminalReader.connect(deviceInfo.getReaderDevice(), bluetoothTerminalManager)) {
            final int connectWithRetry = this.connectWithRetry(deviceInfo);
            // Only -2 triggers the license check; a result outside the listed set returns this
            // first -2 unchanged.
            if (connectWithRetry == -2) {
                (ReaderSession.activeSession = new LicenseChecker(this.activity)).verify();
                final String result = ReaderSession.activeSession.getResult();
                if (result.compareTo("0") == 0 || result.compareTo("1") == 0 || result.compareTo("2") == 0 || result.compareTo("3") == 0 || result.compareTo("100") == 0 || result.compareTo("101") == 0 || result.compareTo("102") == 0 || result.compareTo("103") == 0) {
                    return this.connectWithRetry(deviceInfo);
                }
            }
            return connectWithRetry;
        }
        return -3;
    }
    
    public void stopSession() {
        terminalReader.disconnect();
        terminalReader.release();
    }
    
    /**
     * Calls cardSlot.connect at most twice and repeats only on -2; 0 sets ready, and any other
     * code returns at once. retryCount is reset to 0 on those exits but is left at 3 when both
     * attempts give -2.
     */
    public int connectWithRetry(final DeviceInfo deviceInfo) {
        this.retryCount = 1;
        while (this.retryCount <= 2) {
            final int result = ReaderSession.cardSlot.connect(this.appContext, ReaderSession.terminalReader, deviceInfo, this.settingsHolder.isVerifyEnabled(), this.settingsHolder.getLicenseTag(), this.settingsHolder.getKeyText());
            if (result == 0) {
                this.retryCount = 0;
                this.ready = true;
                return 0;
            }
            if (result != -2) {
                this.retryCount = 0;
                return result;
            }
            ++this.retryCount;
        }
        return -2;
    }
    
    public String getReaderInfo(final DeviceInfo deviceInfo) {
        return ReaderSession.terminalReader.getInfo(deviceInfo);
    }
    
    static {
        // Created once when the class loads and shared by every ReaderSession.
        usbReader = new UsbCardReader();
        classicReader = new SppHelper();
        bleReader = new BleReader();
        terminalReader = new BluetoothHelper();
    }
}
