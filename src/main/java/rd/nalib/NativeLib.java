package rd.nalib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvario.smartcardio.BluetoothTerminalManager;
import com.symevan.Settings;
import com.symevan.spp.SppHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.smartcardio.CardTerminal;

import valrebex.CardReader;
import valrebex.CodeMessage;
import valrebex.DeviceInfo;
import valrebex.LicenseChecker;
import valrebex.LicenseDateFile;
import valrebex.LicenseManager;
import valrebex.ReaderManager;
import valrebex.ReaderSession;
import valrebex.SppBluetooth;
import valrebex.UsbReaderManager;

/**
 * What NA forwards to: the licence, the reader list with its pick dialog and scans, and the
 * selected reader, driven through the manager of its kind. Calls that wait on a reader or a server
 * run on a worker when made on the main thread (the result then comes only through the listener).
 */
public class NativeLib {
    /** setPermissions flags: list classic Bluetooth readers (bonded or known), list LE readers,
     * auto-select the first reader found, no pick dialog, legacy scan (repeat discovery until the end). */
    public static final int LIST_BT = 1, LIST_BLE = 2, AUTO_SELECT = 4, NO_DIALOG = 8, LEGACY_SCAN = 16;
    public static final int DEFAULT_FLAGS = LIST_BT | LIST_BLE;
    /** USB interface class of smart card readers (CCID). */
    public static final int USB_CLASS_SMART_CARD = 11;

    final Activity activity;
    final String code;
    ResponseListener listener;
    public boolean legacyMode, requireBonded, bleEnabled;
    boolean autoSelect, showDialog;
    public DeviceInfo currentDevice;

    final ArrayList<DeviceInfo> deviceList = new ArrayList<>();
    final ArrayList<CodeMessage> itemList = new ArrayList<>();
    final ArrayList<BluetoothDevice> seenDevices = new ArrayList<>();
    final ArrayList<CardTerminal> foundTerminals = new ArrayList<>();
    final Set<String> knownReaders = new HashSet<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final DeviceScanReceiver scanReceiver = new DeviceScanReceiver(this);
    final BluetoothTerminalManager terminalManager;
    ReaderListAdapter adapter;
    AlertDialog scanDialog;
    TextView statusText, rescanView;
    ProgressBar progressBar;
    BluetoothAdapter bluetoothAdapter;
    boolean receiverRegistered, dialogVisible, settled, discoveryFinished, searching, userCancelled, scanStopped = true;
    volatile boolean scanFinished, listDelivered = true;
    String selectedName = "";
    int scanSeconds;
    int listResult;
    CountDownLatch listDone = new CountDownLatch(0);

    /** The manager of each reader kind, made by openLib. */
    UsbReaderManager usbReaders;
    ReaderManager btReaders;
    ReaderSession terminalReaders;
    /** Kind 5: the SPP reader and the CardReader that reads its card. */
    SppBluetooth sppReader;
    CardReader sppSession;
    boolean usbReceiverRegistered;

    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            setScanFinished(NativeLib.this, true);
            if (dialogVisible)
                scanDialog.dismiss();
            else
                endScanning(NativeLib.this);
        }
    };

    final Runnable rescanTask = new Runnable() {
        @Override
        public void run() {
            if (listDelivered || settled || scanFinished)
                return;
            if (dialogVisible) {
                statusText.setText(R.string.searching);
                progressBar.setVisibility(View.VISIBLE);
                rescanView.setVisibility(View.INVISIBLE);
            }
            startRound();
        }
    };

    /** Receives the attach broadcast UsbEventReceiverActivity relays: the reader joins the list. */
    final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && !device.equals(currentUsbDevice()))
                addUsbReader(device);
        }
    };

    /** Continues getReaderList once ScanDialogTask has built the dialog and registered the receiver. */
    public final class ScanStart {
        public void start() {
            if (autoSelect && !deviceList.isEmpty()) {
                // a USB reader is already listed: it is the one
                setSelectedName(NativeLib.this, deviceList.get(0).getLabel());
                setSettled(NativeLib.this, true);
                endScanning(NativeLib.this);
                return;
            }
            if (showDialog) {
                scanDialog.show();
                dialogVisible = true;
            }
            startRound();
            handler.postDelayed(timeoutTask, scanSeconds * 1000L);
        }
    }

    final ScanStart scanStart = new ScanStart();

    public NativeLib(Activity activity, String code) {
        this.activity = activity;
        this.code = code;
        BluetoothTerminalManager terminals = null;
        try {
            terminals = new BluetoothTerminalManager(activity);
        } catch (RuntimeException e) {
            // no Bluetooth on this device: getReaderList reports it
        }
        terminalManager = terminals;
        setPermissions(DEFAULT_FLAGS);
    }

    public int setPermissions(int flags) {
        if ((flags & ~(LIST_BT | LIST_BLE | AUTO_SELECT | NO_DIALOG | LEGACY_SCAN)) != 0)
            return ExceptionNA.NA_PARAMETER_ERROR;
        requireBonded = (flags & LIST_BT) != 0;
        bleEnabled = (flags & LIST_BLE) != 0;
        autoSelect = (flags & AUTO_SELECT) != 0;
        showDialog = (flags & NO_DIALOG) == 0;
        legacyMode = (flags & LEGACY_SCAN) != 0;
        return ExceptionNA.NA_SUCCESS;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** Makes the reader managers and opens the licence file at path. */
    public int openLib(String path) {
        if (usbReaders == null) {
            usbReaders = new UsbReaderManager(activity, code);
            btReaders = new ReaderManager(activity, code);
            terminalReaders = new ReaderSession(activity, code);
            sppReader = new SppBluetooth();
            sppSession = new CardReader(code, LicenseManager.load(code));
            IntentFilter filter = new IntentFilter(UsbEventReceiverActivity.ACTION_USB_DEVICE_ATTACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.getApplicationContext().registerReceiver(usbAttachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                activity.getApplicationContext().registerReceiver(usbAttachReceiver, filter);
            usbReceiverRegistered = true;
        }
        int rc;
        if (path == null) {
            rc = ExceptionNA.NA_PARAMETER_ERROR;
        } else {
            LicenseManager.licenseFile = path;
            rc = checkLicence(path);
        }
        if (listener != null)
            listener.onOpenLibNA(rc);
        return rc;
    }

    int checkLicence(String path) {
        File file = new File(path);
        if (!file.canRead())
            return file.exists() && !granted(Manifest.permission.READ_EXTERNAL_STORAGE)
                    ? ExceptionNA.NA_STORAGE_PERMISSION_ERROR : ExceptionNA.NA_LICENSE_FILE_ERROR;
        try {
            return new LicenseDateFile().check(path, code) == 0 ? ExceptionNA.NA_SUCCESS : ExceptionNA.NA_INVALID_LICENSE;
        } catch (IOException e) {
            return ExceptionNA.NA_LICENSE_FILE_ERROR;
        }
    }

    public int close() {
        deselectReader();
        if (!listDelivered) {
            if (dialogVisible)
                scanDialog.dismiss();
            endScanning(this);
        }
        if (usbReceiverRegistered) {
            activity.getApplicationContext().unregisterReceiver(usbAttachReceiver);
            usbReceiverRegistered = false;
        }
        if (usbReaders != null) {
            try {
                activity.unregisterReceiver(usbReaders.permissionReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            usbReaders = null;
        }
        return ExceptionNA.NA_SUCCESS;
    }

    public int getLicenseInfo(String[] info) {
        if (info == null || info.length == 0)
            return ExceptionNA.NA_PARAMETER_ERROR;
        try {
            info[0] = LicenseDateFile.read(LicenseManager.licenseFile);
            return ExceptionNA.NA_SUCCESS;
        } catch (IOException e) {
            return ExceptionNA.NA_LICENSE_FILE_ERROR;
        }
    }

    /** Asks the licence server for a new licence file. */
    public int updateLicenseFile() {
        return offMain(() -> {
            LicenseChecker checker = new LicenseChecker(activity);
            checker.verify();
            String result = checker.getResult();
            int rc = Arrays.asList(LicenseChecker.UPDATED).contains(result) ? ExceptionNA.NA_SUCCESS
                    : "-15".equals(result) ? ExceptionNA.NA_INTERNET_ERROR : ExceptionNA.NA_LICENSE_UPDATE_ERROR;
            if (listener != null)
                listener.onUpdateLicenseFileNA(rc);
            return rc;
        });
    }

    /** Runs job at once off the main thread; on it, on a worker, returning 0. */
    int offMain(IntSupplier job) {
        if (Looper.myLooper() != Looper.getMainLooper())
            return job.getAsInt();
        new Thread(job::getAsInt).start();
        return ExceptionNA.NA_SUCCESS;
    }

    boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- reader list

    /** Lists USB readers, then scans Bluetooth for timeout seconds behind the pick dialog. */
    @SuppressLint("MissingPermission")
    public int getReaderList(int timeout) {
        int rc = ExceptionNA.NA_SUCCESS;
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (timeout <= 0)
            rc = ExceptionNA.NA_PARAMETER_ERROR;
        else if (adapter == null || terminalManager == null || !adapter.isEnabled())
            rc = ExceptionNA.NA_BLUETOOTH_DISABLED;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !(granted(Manifest.permission.BLUETOOTH_SCAN)
                && granted(Manifest.permission.BLUETOOTH_CONNECT)))
            rc = ExceptionNA.NA_BLUETOOTH_PERMISSION_ERROR;
        else if (!granted(Manifest.permission.ACCESS_FINE_LOCATION))
            rc = ExceptionNA.NA_LOCATION_PERMISSION_ERROR;
        else if (!legacyMode && !isLocationEnabled(this))
            rc = ExceptionNA.NA_LOCATION_SERVICE_ERROR;
        else if (!listDelivered)
            rc = ExceptionNA.NA_INTERNAL_ERROR;
        if (rc != ExceptionNA.NA_SUCCESS) {
            if (listener != null)
                listener.onGetReaderListNA(new ArrayList<>(), rc);
            return rc;
        }
        deviceList.clear();
        itemList.clear();
        seenDevices.clear();
        foundTerminals.clear();
        settled = userCancelled = dialogVisible = false;
        scanFinished = listDelivered = false;
        selectedName = "";
        scanSeconds = timeout;
        listDone = new CountDownLatch(1);
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values())
            addUsbReader(device);
        activity.runOnUiThread(new ScanDialogTask(this));
        if (Looper.myLooper() == Looper.getMainLooper())
            return ExceptionNA.NA_SUCCESS;
        try {
            listDone.await(timeout + 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return listResult;
    }

    /** Adds a USB smart card reader (interface class 11) to the list once. */
    void addUsbReader(UsbDevice device) {
        if (device.getInterfaceCount() == 0 || device.getInterface(0).getInterfaceClass() != USB_CLASS_SMART_CARD)
            return;
        for (DeviceInfo listed : deviceList)
            if (device.equals(listed.getUsbDevice()))
                return;
        DeviceInfo info = new DeviceInfo(device, activity.getApplicationContext());
        deviceList.add(info);
        itemList.add(new CodeMessage(0, info.getLabel()));
        if (adapter != null)
            activity.runOnUiThread(adapter::notifyDataSetChanged);
    }

    UsbDevice currentUsbDevice() {
        return currentDevice == null ? null : currentDevice.getUsbDevice();
    }

    /** One scan round: Bluetooth discovery (DeviceScanReceiver) and the terminal scan (TerminalScanListener). */
    @SuppressLint("MissingPermission")
    void startRound() {
        scanStopped = false;
        scanFinished = false;
        bluetoothAdapter.startDiscovery();
        terminalManager.startScan(BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1, new TerminalScanListener(this));
    }

    // ---- static accessors used by DeviceScanReceiver, ScanDialogTask, TerminalScanListener, ReaderListAdapter

    static Activity getActivity(NativeLib lib) { return lib.activity; }
    static Context getDeviceContext(NativeLib lib) { return lib.activity.getApplicationContext(); }
    static ArrayList<DeviceInfo> getDeviceList(NativeLib lib) { return lib.deviceList; }
    static ArrayList<CodeMessage> getItemList(NativeLib lib) { return lib.itemList; }
    static ReaderListAdapter getAdapter(NativeLib lib) { return lib.adapter; }
    static void setAdapter(NativeLib lib, ReaderListAdapter adapter) { lib.adapter = adapter; }
    static ArrayList<BluetoothDevice> getSeenDevices(NativeLib lib) { return lib.seenDevices; }
    static ArrayList<CardTerminal> getFoundTerminals(NativeLib lib) { return lib.foundTerminals; }
    static AlertDialog getScanDialog(NativeLib lib) { return lib.scanDialog; }
    static void setScanDialog(NativeLib lib, AlertDialog dialog) { lib.scanDialog = dialog; }
    static void setStatusText(NativeLib lib, TextView view) { lib.statusText = view; }
    static TextView getStatusText(NativeLib lib) { return lib.statusText; }
    static ProgressBar getProgressBar(NativeLib lib) { return lib.progressBar; }
    static void setProgressBar(NativeLib lib, ProgressBar bar) { lib.progressBar = bar; }
    static TextView getRescanView(NativeLib lib) { return lib.rescanView; }
    static void setRescanView(NativeLib lib, TextView view) { lib.rescanView = view; }
    static Handler getHandler(NativeLib lib) { return lib.handler; }
    static Runnable getRescanTask(NativeLib lib) { return lib.rescanTask; }
    static Runnable getTimeoutTask(NativeLib lib) { return lib.timeoutTask; }
    static BroadcastReceiver getScanReceiver(NativeLib lib) { return lib.scanReceiver; }
    static void setReceiverRegistered(NativeLib lib, boolean registered) { lib.receiverRegistered = registered; }
    static BluetoothTerminalManager getTerminalManager(NativeLib lib) { return lib.terminalManager; }
    static void setBluetoothAdapter(NativeLib lib, BluetoothAdapter adapter) { lib.bluetoothAdapter = adapter; }
    static ScanStart getScanStart(NativeLib lib) { return lib.scanStart; }
    static boolean isAutoSelect(NativeLib lib) { return lib.autoSelect; }
    static boolean isDialogVisible(NativeLib lib) { return lib.dialogVisible; }
    static boolean isSettled(NativeLib lib) { return lib.settled; }
    static void setSettled(NativeLib lib, boolean settled) { lib.settled = settled; }
    static boolean isScanStopped(NativeLib lib) { return lib.scanStopped; }
    /** The round should stop: a reader was chosen or the user cancelled. */
    static boolean shouldStopRound(NativeLib lib) { return lib.settled || lib.userCancelled; }
    static void setDiscoveryFinished(NativeLib lib, boolean finished) { lib.discoveryFinished = finished; }
    static void setSearching(NativeLib lib, boolean searching) { lib.searching = searching; }
    static void setUserCancelled(NativeLib lib, boolean cancelled) { lib.userCancelled = cancelled; }
    static String getSelectedName(NativeLib lib) { return lib.selectedName; }
    static void setSelectedName(NativeLib lib, String label) { lib.selectedName = label; }
    static boolean isKnownReader(NativeLib lib, String name) { return lib.knownReaders.contains(name); }

    /** false asks for another round unless the list is settled; true only marks the round as ended. */
    static void setScanFinished(NativeLib lib, boolean finished) {
        lib.scanFinished = finished;
        if (!finished && !lib.settled && !lib.listDelivered)
            lib.handler.post(lib.rescanTask);
    }

    @SuppressLint("MissingPermission")
    static boolean isDiscovering(NativeLib lib) {
        return lib.bluetoothAdapter != null && lib.bluetoothAdapter.isDiscovering();
    }

    static boolean isLocationEnabled(NativeLib lib) {
        LocationManager manager = (LocationManager) lib.activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    static void onDiscoveryComplete(NativeLib lib) {
        lib.searching = false;
    }

    /** The selected reader's Bluetooth link dropped. */
    static void onReaderDisconnected(NativeLib lib) {
        lib.deselectReader();
    }

    /** Stops the running round: discovery and terminal scan. */
    @SuppressLint("MissingPermission")
    static void resetScanState(NativeLib lib) {
        lib.scanStopped = true;
        if (lib.bluetoothAdapter != null)
            lib.bluetoothAdapter.cancelDiscovery();
        if (lib.terminalManager != null)
            lib.terminalManager.stopScan();
    }

    /** Ends the scan: unregisters, stops, and hands the labels (the chosen one, none on Cancel) to the listener. */
    static void endScanning(NativeLib lib) {
        if (lib.listDelivered)
            return;
        lib.listDelivered = true;
        lib.handler.removeCallbacks(lib.timeoutTask);
        lib.handler.removeCallbacks(lib.rescanTask);
        resetScanState(lib);
        if (lib.receiverRegistered) {
            lib.activity.getApplicationContext().unregisterReceiver(lib.scanReceiver);
            lib.receiverRegistered = false;
        }
        lib.dialogVisible = false;
        ArrayList<String> labels = new ArrayList<>();
        if (!lib.selectedName.isEmpty())
            labels.add(lib.selectedName);
        else if (!lib.userCancelled)
            for (DeviceInfo device : lib.deviceList)
                labels.add(device.getLabel());
        lib.listResult = labels.isEmpty() ? ExceptionNA.NA_READER_NOT_FOUND : ExceptionNA.NA_SUCCESS;
        if (lib.listener != null)
            lib.listener.onGetReaderListNA(labels, lib.listResult);
        lib.listDone.countDown();
    }

    // ---- selected reader: each call goes to the kind of the selected reader

    /** What NativeLib asks of a reader kind's manager. */
    interface ReaderKind {
        int select(DeviceInfo device);
        void deselect();
        int connectCard();
        String nidNumber();
        String nidText(int format);
        byte[] nidPhoto();
        int cardStatus();
        int disconnectCard();
        String rid(DeviceInfo device);
        String readerInfo(DeviceInfo device);
    }

    /** Kind 1: USB readers through UsbReaderManager. */
    final class UsbKind implements ReaderKind {
        public int select(DeviceInfo device) { return usbReaders.connectDevice(device, 1); }
        public void deselect() { usbReaders.disconnect(); }
        public int connectCard() { return usbReaders.connectCard(); }
        public String nidNumber() { return usbReaders.readCardId(); }
        public String nidText(int format) { return usbReaders.readFields(format); }
        public byte[] nidPhoto() { return usbReaders.readStream(); }
        public int cardStatus() { return UsbReaderManager.session.transport == null ? -3 : usbReaders.closeAndGetStatus(); }
        public int disconnectCard() { return usbReaders.closeReader(); }
        public String rid(DeviceInfo device) { return UsbReaderManager.session.transport == null ? null : usbReaders.readReaderId(device); }
        public String readerInfo(DeviceInfo device) { return usbReaders.getReaderInfo(device); }
    }

    /** Kind 2: classic Bluetooth readers through ReaderManager and its SppHelper. */
    class ClassicKind implements ReaderKind {
        public int select(DeviceInfo device) { return btReaders.connectDevice(device); }
        public void deselect() {
            ReaderManager.session.connect(activity, null, null, false, null, null);
            btReaders.resetBluetoothState();
        }
        public int connectCard() { return btReaders.connectCard(); }
        public String nidNumber() { return btReaders.readCardId(); }
        public String nidText(int format) { return btReaders.readFields(format); }
        public byte[] nidPhoto() { return btReaders.readFileBytes(); }
        public int cardStatus() { return ReaderManager.session.transport == null ? -3 : btReaders.closeAndGetStatus(); }
        public int disconnectCard() { return btReaders.disconnect(); }
        public String rid(DeviceInfo device) { return ReaderManager.session.transport == null ? null : btReaders.readReaderId(device); }
        public String readerInfo(DeviceInfo device) { return btReaders.getReaderInfo(device); }
    }

    /** Kind 3: Bluetooth LE readers: ReaderManager's BleReader under ReaderManager's card session (no licence retry). */
    final class BleKind extends ClassicKind {
        @Override
        public int select(DeviceInfo device) {
            if (!ReaderManager.bleReader.connect(device.getDevice(), activity))
                return ExceptionNA.NA_READER_NOT_FOUND;
            LicenseManager settings = btReaders.settings;
            return ReaderManager.session.connect(activity, ReaderManager.bleReader, device,
                    settings.isVerifyEnabled(), settings.getLicenseTag(), settings.getKeyText());
        }
        @Override
        public void deselect() {
            ReaderManager.session.connect(activity, null, null, false, null, null);
            ReaderManager.bleReader.disconnect();
        }
        @Override
        public String readerInfo(DeviceInfo device) { return ReaderManager.bleReader.getVersionInfo(device); }
    }

    /** Kind 4: Bluetooth card terminals through ReaderSession and its BluetoothHelper. */
    final class TerminalKind implements ReaderKind {
        public int select(DeviceInfo device) { return terminalReaders.openSession(device, terminalManager); }
        public void deselect() {
            ReaderSession.cardSlot.connect(activity, null, null, false, null, null);
            terminalReaders.stopSession();
        }
        public int connectCard() { return ReaderSession.cardSlot.detectCardType(); }
        public String nidNumber() { return terminalReaders.readCardId(); }
        public String nidText(int format) { return terminalReaders.readFields(format); }
        public byte[] nidPhoto() { return terminalReaders.readFile(); }
        public int cardStatus() { return ReaderSession.cardSlot.transport == null ? -3 : terminalReaders.isCardPresent(); }
        public int disconnectCard() { return terminalReaders.closeSession(); }
        public String rid(DeviceInfo device) { return ReaderSession.cardSlot.transport == null ? null : terminalReaders.readReaderId(device); }
        public String readerInfo(DeviceInfo device) { return terminalReaders.getReaderInfo(device); }
    }

    /** Kind 5: SPP readers through SppBluetooth (com.symevan SppHandler and Settings), read by their own CardReader. */
    final class SppKind implements ReaderKind {
        public int select(DeviceInfo device) {
            SppHandler handler = new SppHandler(activity.getApplicationContext());
            if (!sppReader.connect(device.getBluetoothDevice(), handler, new Settings(handler)))
                return ExceptionNA.NA_CONNECTION_ERROR;
            LicenseManager config = LicenseManager.load(code);
            int rc = sppSession.connect(activity, sppReader, device, config.isVerifyEnabled(), config.getLicenseTag(), config.getKeyText());
            return rc == -1 ? ExceptionNA.NA_LICENSE_FILE_ERROR : rc;
        }
        public void deselect() {
            sppSession.connect(activity, null, null, false, null, null);
            if (sppReader.getDevice() != null)
                sppReader.disconnect();
        }
        public int connectCard() { return sppSession.detectCardType(); }
        public String nidNumber() { return sppSession.isReady() ? sppSession.readCardId() : "-4"; }
        public String nidText(int format) { return sppSession.isReady() ? sppSession.readFields(format) : "-4"; }
        public byte[] nidPhoto() {
            if (!sppSession.isReady())
                return new byte[]{'E', -4};
            InputStream in = sppSession.openStream();
            try {
                return in == null ? new byte[]{'E', -5} : in.readAllBytes();
            } catch (IOException e) {
                return new byte[]{'E', -5};
            }
        }
        public int cardStatus() { return sppSession.transport == null ? -3 : sppSession.getStatus(); }
        public int disconnectCard() { sppSession.close(); return 0; }
        public String rid(DeviceInfo device) { return sppSession.transport == null ? null : sppSession.readReaderId(device); }
        public String readerInfo(DeviceInfo device) { return sppReader.getVersion(device); }
    }

    /** The one place where each reader kind (DeviceInfo type) joins; null = not supported yet. */
    ReaderKind kindOf(DeviceInfo device) {
        if (usbReaders == null)
            return null;
        switch (device.getType()) {
            case 1:
                return new UsbKind();
            case 2:
                return new ClassicKind();
            case 3:
                return new BleKind();
            case 4:
                return new TerminalKind();
            case 5:
                return new SppKind();
            default:
                return null;
        }
    }

    public int selectReader(String label) {
        DeviceInfo found = null;
        for (DeviceInfo device : deviceList)
            if (device.getLabel().equals(label))
                found = device;
        final DeviceInfo device = found;
        return offMain(() -> {
            int rc;
            ReaderKind kind = device == null ? null : kindOf(device);
            if (usbReaders == null)
                rc = ExceptionNA.NA_INIT_ERROR;
            else if (device == null)
                rc = ExceptionNA.NA_READER_NOT_FOUND;
            else if (kind == null)
                rc = ExceptionNA.NA_READER_NOT_SUPPORTED;
            else {
                deselectReader();
                currentDevice = device;
                selectedName = label;
                rc = kind.select(device);
                if (rc == ExceptionNA.NA_SUCCESS)
                    knownReaders.add(device.getName());
            }
            if (listener != null)
                listener.onSelectReaderNA(rc);
            return rc;
        });
    }

    ReaderKind currentKind() {
        return currentDevice == null ? null : kindOf(currentDevice);
    }

    public int deselectReader() {
        ReaderKind kind = currentKind();
        if (kind != null)
            kind.deselect();
        currentDevice = null;
        return ExceptionNA.NA_SUCCESS;
    }

    /** Powers the card on and selects the NID applet. */
    public int connectCard() {
        ReaderKind kind = currentKind();
        if (kind == null)
            return ExceptionNA.NA_READER_NOT_FOUND;
        int rc = kind.connectCard();
        // 612: the reader could not power a card
        return rc == 612 ? ExceptionNA.NA_CARD_NOT_FOUND : rc;
    }

    /** "-4", "-6", "-7" from the managers are the ExceptionNA codes. */
    static int textCode(String text, int error) {
        if (text == null)
            return error;
        if (text.startsWith("-")) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return ExceptionNA.NA_SUCCESS;
            }
        }
        return ExceptionNA.NA_SUCCESS;
    }

    public int getNidNumber() {
        ReaderKind kind = currentKind();
        String number = kind == null ? "" : kind.nidNumber();
        int rc = kind == null ? ExceptionNA.NA_READER_NOT_FOUND : textCode(number, ExceptionNA.NA_GET_TEXT_ERROR);
        if (listener != null)
            listener.onGetNIDNumberNA(rc == 0 ? number : "", rc);
        return rc;
    }

    public int getNidText(int format) {
        ReaderKind kind = currentKind();
        if (format < 0 || format > 2)
            return ExceptionNA.NA_PARAMETER_ERROR;
        String text = kind == null ? "" : kind.nidText(format);
        int rc = kind == null ? ExceptionNA.NA_READER_NOT_FOUND : textCode(text, ExceptionNA.NA_GET_TEXT_ERROR);
        if (listener != null)
            listener.onGetNIDTextNA(rc == 0 ? text : "", rc);
        return rc;
    }

    public int getNidPhoto() {
        ReaderKind kind = currentKind();
        byte[] photo = kind == null ? new byte[]{'E', ExceptionNA.NA_READER_NOT_FOUND} : kind.nidPhoto();
        // two bytes {'E', code} are an error
        int rc = photo.length == 2 && photo[0] == 'E' ? photo[1] : ExceptionNA.NA_SUCCESS;
        if (listener != null)
            listener.onGetNIDPhotoNA(rc == 0 ? photo : new byte[0], rc);
        return rc;
    }

    /** 1 card present, -16 absent. */
    public int getCardStatus() {
        ReaderKind kind = currentKind();
        if (kind == null)
            return ExceptionNA.NA_READER_NOT_FOUND;
        int status = kind.cardStatus();
        return status == 3 ? ExceptionNA.NA_CARD_NOT_FOUND : status;
    }

    public int disconnectCard() {
        ReaderKind kind = currentKind();
        if (kind == null)
            return ExceptionNA.NA_READER_NOT_FOUND;
        // the managers' -5 would read as the photo error
        return kind.disconnectCard() == 0 ? ExceptionNA.NA_SUCCESS : ExceptionNA.NA_DISCONNECTION_ERROR;
    }

    /** Copies the reader ID (ASCII) into rid; returns its length. */
    public int getRid(byte[] rid) {
        ReaderKind kind = currentKind();
        if (kind == null)
            return ExceptionNA.NA_READER_NOT_FOUND;
        String id = kind.rid(currentDevice);
        if (id == null)
            return ExceptionNA.NA_CONNECTION_ERROR;
        byte[] bytes = id.getBytes(StandardCharsets.US_ASCII);
        if (rid == null || rid.length < bytes.length)
            return ExceptionNA.NA_PARAMETER_ERROR;
        System.arraycopy(bytes, 0, rid, 0, bytes.length);
        return bytes.length;
    }

    public int getReaderInfo(String[] info) {
        ReaderKind kind = currentKind();
        if (kind == null)
            return ExceptionNA.NA_READER_NOT_FOUND;
        if (info == null || info.length == 0)
            return ExceptionNA.NA_PARAMETER_ERROR;
        info[0] = kind.readerInfo(currentDevice);
        return ExceptionNA.NA_SUCCESS;
    }
}
