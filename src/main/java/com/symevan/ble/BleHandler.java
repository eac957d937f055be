/*
 * Connects to a Bluetooth LE card reader and turns its data into listener events. init() checks
 * BLE support, sets the GATT callbacks on a BluetoothLeClass and may start a scan; each device
 * found is offered to the listeners, and any listener that returns true triggers connect. After
 * service discovery it picks a read characteristic, on which it enables notifications, and a write
 * characteristic for a SerialWriter, then reports the connection. Incoming hex chunks are joined
 * by handleFrame into length-prefixed frames and become card insert or remove events, magnetic
 * track fields or command replies. getDataWithCipherCode sends a command with an XOR check byte,
 * then polls lastResponse until a reply comes or the time runs out.
 */
package com.symevan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.symevan.AppContext;
import com.symevan.ProtocolCommands;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "NewApi" })
public class BleHandler extends EMVHandler {

	private  static String TAG = "BleHandler";
	
	// Two service layouts are accepted: one service holding both characteristics, or two services
	// that share them between write and read.
	private static final String UUID_SERVICE_1 = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SERVICE_2 = "0000ffd0-0000-1000-8000-00805f9b34fb";

	private static final String UUID_WRITE_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_READ_1 = "0000ffd1-0000-1000-8000-00805f9b34fb";

	private static final String UUID_SERVICE = "11112233-4455-6677-8899-aabbccddeeff";
	private static final String UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb"; // writeService
	private static final String UUID_READ = "0000ffe2-0000-1000-8000-00805f9b34fb"; // indicateService

	// Scan length in milliseconds: StopTask is posted with this delay, so a scan ends after 10 s
	// unless it is stopped sooner.
	private static final long SCAN_PERIOD = 10000;

	// The Handler is built with no Looper argument, so it uses the looper of the thread that
	// constructs this object.
	private Handler mHandler = new Handler();

	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;

	private BluetoothLeClass mBLE;
	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private Context _context;
	private SerialWriter writer = null;
	private List<BleListener> blelisteners = new ArrayList<BleListener>();

	// getDataWithCipherCode makes retryCount + 1 attempts, so the default of 1 gives two attempts.
	private int retryCount = 1;
	// Seconds to wait per attempt: the default of 3 allows 3000 ms, which is 150 polls of 20 ms.
	private int timeout = 3;
	
	// Volatile because onParseData writes it from the callback path while getDataWithCipherCode
	// polls it on the caller's thread.
	private volatile String lastResponse = null;
	private boolean connected = false;

	// Holds the hex characters of the frame being built, across chunks; dataLen is -1 until the
	// length header has been read, and is then the expected length in hex characters.
	private StringBuffer data = new StringBuffer();
	private int dataLen = -1;
	private String _pan = "";
	private String _track1 = "";
	private String _track2 = "";
	private String _track3 = "";
	private String _exp = "";
	
	// Hex suffixes that parseMagData matches at the end of a payload to choose how to read the
	// track data; handleFrame matches _magERR to report MAGERR.
	private String _magT = "3f4d414754";
	private String _magE = "3f4d414745";
	private String _magP = "3f4d414750";
	private String _magD = "3f4d414744";
	private String _magERR = "3f4d4147455252";
	private boolean _debug = false;
	private String _magAllData = "";
	private String mac = "";
	private boolean autoScan = true;

	private SharedPreferences _sp = null;
	// Concatenated with itself to form the key that parseMagData passes to decodeTripleDES.
	private final static String TRK_DEFAULT="010031ff553faa78";

	// init() reads this from the preferences, and persistLoadFlag stores true under the same key.
	private boolean _loadFlag=false;
    private AppContext _app;
    // Set when the disconnect was asked for by cancelConnect, onStop or onDestroy, so mDisconnect
    // skips reConnect; discoverCharacteristics and updateConnection(true) clear it again.
    private boolean _isManual=false;
    
    // onParseData sends replies that equal _clear or end with _enEnd to onPinPad instead of to the
    // listeners' onParseData.
    private  String _clear = "23fe23";
    private  String _enEnd = "3f50494e4b";
    
	public BleHandler(Context context) {
		super(context);

		_context = context;
		// The preferences file is named after TAG and opened with mode 0, which is private.
		_sp=_context.getSharedPreferences(TAG, 0);
		_app=new AppContext(_context,this);
	}
	
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			discoverCharacteristics(mBLE.getSupportedGattServices(),gatt);
		}

	};
	
	// After closing the GATT, an unexpected link loss resets state and reconnects to the last MAC;
	// a requested disconnect only resets.
	private BluetoothLeClass.OnDisconnectListener mDisconnect = new BluetoothLeClass.OnDisconnectListener() {

		@Override
		public void onDisconnect(BluetoothGatt gatt) {

			gatt.disconnect();
			gatt.close();

			if(!_isManual){
				resetState();
				reConnect();
			}else{
				resetState();
			}
		}

	};

	// Both callbacks feed handleFrame the same way, so chunks from either path are joined in the
	// one frame buffer.
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {

			byte[] data = characteristic.getValue();

			if (data != null && data.length > 0) {

				// Only the size: the bytes carry card data such as track data and the PAN.
				Log.d(TAG, "onCharacteristicChanged: " + data.length + " bytes");
				String recVal = StringUtils.toHexString(data);
				// A lone zero byte is dropped before framing.
				if (recVal.equals("00")) {
					return;
				}
				handleFrame(recVal);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			byte[] data = characteristic.getValue();

			if (data != null && data.length > 0) {

				// Only the size: the bytes carry card data such as track data and the PAN.
				Log.d(TAG, "onCharacteristicChanged: " + data.length + " bytes");
				String recVal = StringUtils.toHexString(data);
				if (recVal.equals("00")) {
					return;
				}
				handleFrame(recVal);
			}
		}

	};
    
	private BluetoothAdapter.LeScanCallback mLeScanCallback =new ScanCallback(this);
	
	// The weak reference keeps the adapter's callback from holding this handler in memory.
	private static class ScanCallback implements BluetoothAdapter.LeScanCallback{
		
		private final WeakReference<BleHandler> handlerRef;
		
	    ScanCallback(BleHandler ble){
	    	handlerRef=new WeakReference<BleHandler>(ble);
	    }
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			BleHandler handler = this.handlerRef.get();
			
			// Every listener is asked; if more than one returns true, connect is called once for
			// each, and the first call also stops the scan.
			for (BleListener l : handler.blelisteners) {
				boolean result = l.onFindReader(device,rssi);
				if(result){
					handler.connect(device);
				}
			}
		}
	}

	// With true, it posts StartTask so onStartedDiscovery fires on the handler's thread, schedules
	// StopTask after SCAN_PERIOD and starts the adapter scan; with false, it stops at once and
	// reports onFinishedDiscovery.
	private void scanLeDevices(final boolean enable) {
		if (enable) {
			mHandler.post(new StartTask(this));
			mHandler.postDelayed(new StopTask(this), SCAN_PERIOD);
			
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			for (BleListener l : blelisteners) {
				l.onFinishedDiscovery();
			}
		}
	}
	
	private static class StartTask implements Runnable{
		
		private final WeakReference<BleHandler> handlerRef;
		
	    StartTask(BleHandler ble){
	    	handlerRef=new WeakReference<BleHandler>(ble);
	    }
	    
		@Override
		public void run() {
			BleHandler handler = this.handlerRef.get();
			for (BleListener l : handler.blelisteners) {
				l.onStartedDiscovery();
			}
			
		}
		
	}

	// The timed end of a scan: it clears the flag, stops the adapter scan and tells every
	// listener.
	private static class StopTask implements Runnable{
		
		private final WeakReference<BleHandler> handlerRef;
		
	    StopTask(BleHandler ble){
	    	handlerRef=new WeakReference<BleHandler>(ble);
	    }
	    
		@Override
		public void run() {
			BleHandler handler = this.handlerRef.get();
			
            handler.mScanning=false;
            handler.mBluetoothAdapter.stopLeScan(handler.mLeScanCallback);
            for (BleListener l : handler.blelisteners) {
				l.onFinishedDiscovery();
			}
			
		}
		
	}
	
	// When the single-service layout is present it is used; otherwise both services of the pair
	// are searched. In each case the read characteristic gets notifications turned on by writing
	// ENABLE_NOTIFICATION_VALUE to its first descriptor.
	private void discoverCharacteristics(List<BluetoothGattService> gattServices,
			BluetoothGatt gatt){

		// Clearing this lets an unexpected disconnect after this point reconnect.
		_isManual=false;
		// Those of an earlier connection must not pass the check below.
		readCharacteristic = null;
		writeCharacteristic = null;

		// An empty or null list is reported as not connected, without any listener callback.
		if (gattServices == null || gattServices.size() < 1) {

			Log.e(TAG, "gattServices is null...");
			updateConnection(false);

			return;
		}

		BluetoothGattService _command_w_service_1 = null;
		BluetoothGattService _command_r_service_1 = null;
		BluetoothGattService _command_rw_service = null;

		for (BluetoothGattService s : gattServices) {
			
			Log.d(TAG, "service UUID:"+s.getUuid().toString());
			
			if (s.getUuid().toString().equalsIgnoreCase(UUID_SERVICE_1))
				_command_w_service_1 = s;

			if (s.getUuid().toString().equalsIgnoreCase(UUID_SERVICE_2))
				_command_r_service_1 = s;

			if (s.getUuid().toString().equalsIgnoreCase(UUID_SERVICE))
				_command_rw_service = s;
		}

		// Either the single service must exist, or both services of the pair must.
		if (_command_rw_service == null && (_command_w_service_1 == null || _command_r_service_1 == null)) {
			Log.d(TAG, "do not find available service...");
			updateConnection(false);
			return;
		}
		
		if(_command_rw_service != null){
			List<BluetoothGattCharacteristic> characteristics = _command_rw_service.getCharacteristics();
			for (BluetoothGattCharacteristic c : characteristics) {

				Log.d(TAG, "chars UUID:"+c.getUuid().toString());
				
				if (c.getUuid().toString().equals(UUID_READ)) {
					readCharacteristic = c;
					Log.e(TAG, "find available readCharacteristic...");

					gatt.setCharacteristicNotification(readCharacteristic, true);
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (c.getUuid().toString().equals(UUID_WRITE_1)) {
					writeCharacteristic = c;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
		}else{
			List<BluetoothGattCharacteristic> chars = _command_w_service_1.getCharacteristics();
			for (BluetoothGattCharacteristic c : chars) {
				
				Log.d(TAG, "chars UUID:"+c.getUuid().toString());
				
				if (c.getUuid().toString().equals(UUID_READ)) {
					readCharacteristic = c;
					Log.e(TAG, "find available readCharacteristic...");

					gatt.setCharacteristicNotification(readCharacteristic, true);
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (c.getUuid().toString().equals(UUID_WRITE_1)) {
					writeCharacteristic = c;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
			
			// A match in this second service overwrites what the first loop found, so the read
			// characteristic from this service wins when both have one.
			List<BluetoothGattCharacteristic> characteristics = _command_r_service_1.getCharacteristics();
			for (BluetoothGattCharacteristic c : characteristics) {

				Log.d(TAG, "chars UUID:"+c.getUuid().toString());
				
				if (c.getUuid().toString().equals(UUID_READ_1)) {
					readCharacteristic = c;
					Log.e(TAG, "find available readCharacteristic...");

					gatt.setCharacteristicNotification(readCharacteristic, true);
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (c.getUuid().toString().equals(UUID_WRITE_1)) {
					writeCharacteristic = c;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
		}

		// in most cases, two characteristics are what we need, both are
		// required.
		if (readCharacteristic == null || writeCharacteristic == null) {
			Log.d(TAG, "do not find available readCharacteristic or writeCharacteristic");
			updateConnection(false);
			return;
		}

		// The writer is created only once both characteristics are known, and writeCipherCode
		// silently does nothing while it is null.
		writer = new SerialWriter(mBLE, writeCharacteristic);
		startReadThread();

		// Any scan still running is stopped once the reader is usable.
		if (mScanning) {
			scanLeDevices(false);
		}
	}
	
	// The thread does no reading: it waits 100 ms and then calls updateConnection(true).
	private void startReadThread() {
		Thread t = new Thread(new ReadLoopTask(this));
		t.start();
	}
	
	private static class ReadLoopTask implements Runnable{
		
		private final WeakReference<BleHandler> handlerRef;
		
	    ReadLoopTask(BleHandler ble){
	    	handlerRef=new WeakReference<BleHandler>(ble);
	    }
	    
		@Override
		public void run() {
			BleHandler handler = this.handlerRef.get();
			
			try {
				Thread.sleep(100);
			} catch (Throwable ignore) {
			}
			handler.updateConnection(true);
		}
		
	}

	// With false, it only clears the flag and no listener is told; with true, it also clears
	// _isManual and calls onConnected on every listener.
	private void updateConnection(boolean connected) {
		
		this.connected = connected;
		
		if (!connected) return;

		_isManual=false;
		for (BleListener l : blelisteners) {
			l.onConnected();
		}
		
	}
	
	// Clearing the frame buffer stops a part frame from the old link being joined to data from the
	// next one.
	private void resetState() {

		connected = false;
		data.setLength(0);
		dataLen = -1;

		for (BleListener l : blelisteners) {
			l.onDisconnect();
		}
	}

	private void notifyCardDetected(CardDetected c) {

		for (BleListener l : blelisteners) {
			l.onCardDetected(c);
		}
	}

	// A frame is hex text that starts with "25", then a length byte; 255 means the next byte is
	// added. For "2503363f", dataLen = 3 * 2 = 6 and the buffer length 8 minus 2 equals 6, so the
	// frame is complete, and substring(4) is the payload.
	private void handleFrame(String data) {

		/// 拔卡
		if (data.endsWith("2503ff3f2503373f") || data.equals("2503373f2503ff3f")) {

			// Removal is checked before the length logic, so it resets any part frame and calls
			// cancel() whenever isRunning() is true.
			notifyCardDetected(CardDetected.REMOVED);

			this.data.setLength(0);
			dataLen = -1;

			if(isRunning())
				cancel();
			
			return;
		}

		/// 无效数据
		if (!data.startsWith("25") && this.data.length()==0	|| this.data.length()>0 &&  
				!this.data.toString().startsWith("25")) {

			Log.e(TAG, "无效数据:" + data);
			return;
		}

		this.data.append(data);
		// At least four hex characters, the start byte and the length byte, are needed before the
		// length can be read.
		if (dataLen <= 0 && this.data.length() >= 4) {
			dataLen = Integer.parseInt(this.data.substring(2, 4),16);
			// Example: header "25ff10" gives 255 + 16 = 271 bytes, so 542 hex characters, and 542
			// >= 510 selects the long branch below, where six header characters are skipped.
			if (dataLen == 255) {
				dataLen += Integer.parseInt(this.data.substring(4, 6),16);
			}
			dataLen *= 2;
		}

		// A one-byte length is at most 254, that is 508 hex characters, so 510 separates short
		// headers, which add 2 characters, from extended ones, which add 4.
		if (dataLen > 0 && dataLen < 510 && dataLen == this.data.length()-2) {

			if (this.data.toString().equals("2503363f")) {

				try {
					// This sleep blocks the thread that delivered the chunk for 500 ms before
					// INSERTED is reported.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				notifyCardDetected(CardDetected.INSERTED);

			} else if(this.data.toString().equals("2503373f")){
				notifyCardDetected(CardDetected.REMOVED);
			}else if(this.data.toString().endsWith(this._magERR)){
				notifyCardDetected(CardDetected.MAGERR);
			} else {
				// Any other complete frame goes to parseMagData, which reports SWIPED only for a
				// known suffix, and is also delivered as a reply.
				parseMagData(this.data.substring(4));
				onParseData(this.data.substring(4));
			}

			this.data.setLength(0);
			dataLen = -1;

		} else if (dataLen > 0 && dataLen >= 510 && dataLen == this.data.length()-4) {

			parseMagData(this.data.substring(6));
			onParseData(this.data.substring(6));
			
			this.data.setLength(0);
			dataLen = -1;

		} else if ((dataLen > 0 && dataLen < 510 && this.data.length() - 2 > dataLen) || (dataLen > 0 && dataLen >= 510 && this.data.length() - 4 > dataLen)) {
			
			onParseData(null);
			this.data.setLength(0);
			dataLen = -1;

		}
	}

	public void removeBleListener(BleListener l) {
		blelisteners.remove(l);
	}

	public void addBleListener(BleListener l) {

		blelisteners.add(l);
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDebug() {
		return _debug;
	}

	public void setDebug(boolean debug) {
		this._debug = debug;
	}

	public boolean isAutoScan() {
		return autoScan;
	}

	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	public boolean isPowerOn() {
		return isConnected();
	}

	public BleInitStatus init() {
		
		if (!_context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE is not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		
		final BluetoothManager bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Log.d(TAG, "Bluetooth not supported...");
			return BleInitStatus.UNSUPPORTED;
		}
		if(!mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.enable();
		}

		mBLE = new BluetoothLeClass(_context);

		if (!mBLE.initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth...");
			return BleInitStatus.INITFAIL;
		}

		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(this.mOnDataAvailable);
		mBLE.setOnDisconnectListener(this.mDisconnect);

		if(this.autoScan)
			scanLeDevices(true);
		
		_loadFlag=_sp.getBoolean("hasLoad", false);
		
		return BleInitStatus.SUCCESS;
	}
	
	
	public void scanDevice() {
		scanLeDevices(true);
	}

	// Both overloads are synchronized, so a scan result and a caller cannot start connections at
	// the same time.
	public synchronized void connect(BluetoothDevice device) {
		connect(device.getAddress());
	}
	
	public synchronized void connect(String mac) {

		if (mac == null) {
			Log.e(TAG, "mac address is null...");
			return;
		}

		// Any running scan is stopped before connecting.
		if (mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}

		this.mac = mac;
		mBLE.connect(mac);
	}

	// Does nothing until connect has stored a MAC.
	public synchronized void reConnect() {
		if (mac.equals("")) return;

		Log.d(TAG, "call reConnect");
		mBLE.connect(mac);
	}

	// Each attempt returns null at once if disconnected, waits 50 ms, clears lastResponse, writes,
	// then polls every 20 ms. A timeout and the three ProtocolCommands retry replies both move on
	// to the next attempt; any other reply ends the loop. If the last attempt gets a retry reply,
	// that reply is returned.
	public String getDataWithCipherCode(String cipherCode) {
		for (int i = retryCount + 1; i > 0; i--) {
			int totalWaitTime = 0;
			if (!isConnected()) return null;
	
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			
			lastResponse = null;
			writeCipherCode(cipherCode);
	
			while (lastResponse == null && totalWaitTime < timeout * 1000) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				totalWaitTime += 20;
			}
	
			if (lastResponse != null) {
				// Replies arrive as compact hex; callers and the retry codes use spaced hex.
				String spaced = lastResponse.replaceAll("..", "$0 ").trim();
				if (spaced.equalsIgnoreCase(ProtocolCommands.retryReplyFF)
						|| spaced.equalsIgnoreCase(ProtocolCommands.retryReply33)
						|| spaced.equalsIgnoreCase(ProtocolCommands.retryReply32)) {
					continue;
				} else {
					break;
				}
	
			}
		}
		return lastResponse == null ? null : lastResponse.replaceAll("..", "$0 ").trim();
	}

	// The check byte is the XOR of every command byte, padded to two hex digits, and the leading
	// 02 is not part of it. Example: "01 02" gives 1 ^ 2 = 3 and sends "02010203"; an empty
	// command sends "0200".
	public void writeCipherCode(String cipherCode) {

		if (!isConnected() || writer == null) return;

		cipherCode = cipherCode.replaceAll(" ", "");

		int len = cipherCode.length();
		int xor = 0;
		for (int i = 0; i < len; i += 2) {

			if (i == 0) {
				xor = Integer.parseInt(cipherCode.substring(i, i + 2), 16);
			} else {
				xor ^= Integer.parseInt(cipherCode.substring(i, i + 2), 16);
			}
		}

		if (Integer.toHexString(xor).length() != 1) {
			writer.send("02" + cipherCode + Integer.toHexString(xor));
		} else {
			writer.send("02" + cipherCode + "0" + Integer.toHexString(xor));
		}
	}

	public void onParseData(String s) {

		// lastResponse is set before the pin-pad check, so a waiting getDataWithCipherCode also
		// sees pin-pad replies.
		lastResponse = s;
		
		// Pin-pad replies are six hex characters that start and end with "23", the _clear value,
		// or anything that ends with _enEnd; a null value skips this check and reaches the
		// listeners.
		if(lastResponse != null && ((lastResponse.startsWith("23")&&lastResponse.endsWith("23")
				&&lastResponse.length()==6) ||
				lastResponse.equals(_clear)||(lastResponse.endsWith(_enEnd)))){
			
			onPinPad(new PinPadEvent(lastResponse));
			
			return;
		}
		
		for (BleListener l : blelisteners) {
			l.onParseData(s);
		}
	}
 
	public void cancelConnect() {
		
		if(mScanning)
			scanLeDevices(false);
		
		// Setting the flag before disconnect makes the disconnect callback skip reConnect.
		_isManual=true;
		mBLE.disconnect();
	}
	
	public void onPinPad(PinPadEvent event){
		
		for (BleListener l : blelisteners) {
			l.onPinPad(event);
		}
	}
	
	// Unlike close, this keeps mBLE, so connect can still use it afterwards.
	public void onStop(){
		_isManual=true;
		mBLE.close();
	}
	
	public void onDestroy() {
		_isManual=true;
		close();
	}

	// Because writer and mBLE are set to null, init() has to run again before a scan or a connect.
	public synchronized void close(){

		try {
			if (writer != null)
				writer.stop();
		} catch (Exception ignore) {
		}
		writer = null;

		try {
			if (mBLE != null)
				mBLE.close();
		} catch (Exception ignore) {
		}

		mBLE = null;

	}

	public String getMagPan() {
		return _pan;
	}

	public String getTrack1Data() {
		return _track1;
	}

	public String getTrack2Data() {
		return _track2;
	}

	public String getTrack3Data() {
		return _track3;
	}

	// Returns _exp if it is set; otherwise the four characters after the first '=' in track 2, so
	// "1234=5678901" gives "5678"; otherwise null.
	public String getMagExpDate() {
		
		if(!this._exp.equals("")) return this._exp;
		
		if(!this._track2.equals("") && _track2!= null && _track2.contains("=")){
			int p=_track2.indexOf("=")+1;
			return this._track2.substring(p,p+4);
		}
			
		return null;
	}

	public String getMagAllData() {
		return _magAllData;
	}
	
	// Every track field is cleared first, so a frame that is unknown or fails to parse leaves them
	// empty, though _magAllData keeps its earlier value. For the _magE and _magT suffixes, only
	// the raw hex before the suffix is kept.
	private void parseMagData(String magData) {
		
		if (magData != null) {
			try {
				_track1 = "";
				_track2 = "";
				_track3 = "";
				_pan = "";
				_exp = "";
				boolean result = true;
				
				if (magData.endsWith(_magP)) {// 明文

					magData = StringUtils.covertHexToASCII(magData);
					// Track 1 runs from 'B' up to the first '?', and the PAN lies between 'B' and
					// '^'.
					int begin = magData.indexOf("B");
					if (begin >= 0) {
						int end = magData.indexOf("?");
						int mid = magData.indexOf("^");

						_track1 = magData.substring(begin, end);
						_pan = magData.substring(begin + 1, mid);
					}

					begin = magData.indexOf(";");
					// The ";99" start marks track 3, so if the first ';' belongs to it, no track 2
					// is taken.
					int track3Begin = magData.indexOf(";99");
					if (begin >= 0 && begin != track3Begin) {
						int end = magData.indexOf("?", begin);
						_track2 = magData.substring(begin + 1, end);

						// When track 1 gave no PAN, the PAN is taken from track 2, up to '='.
						if (_pan.equals("")) {
							int mid = magData.indexOf("=");
							_pan = magData.substring(begin + 1, mid);
						}
					}

					if (track3Begin >= 0) {
						_track3 = magData.substring(track3Begin + 1,
								magData.lastIndexOf("?") - 1);
					}

				} else if (magData.endsWith(_magD)) {// 密文

					// Only the part before the suffix is decrypted, and the plain text is then
					// decoded from hex to ASCII.
					String message = magData.substring(0, magData.indexOf(_magD));// 保存加密的TRACK磁道信息
					magData = MessageDigestUtils.decodeTripleDES(message, TRK_DEFAULT + TRK_DEFAULT);
					magData = StringUtils.covertHexToASCII(magData);// 解密后的磁道信息
					_magAllData = magData;

					int begin = magData.indexOf("B");
					if (begin >= 0) {
						int end = magData.indexOf("?");
						int mid = magData.indexOf("^");

						_track1 = magData.substring(begin, end);
						_pan = magData.substring(begin + 1, mid);
					}

					begin = magData.indexOf(";");
					int track3Begin = magData.indexOf(";99");
					if (begin >= 0 && begin != track3Begin) {
						int end = magData.indexOf("?", begin);
						_track2 = magData.substring(begin + 1, end);

						if (_pan.equals("")) {
							int mid = magData.indexOf("=");
							_pan = magData.substring(begin + 1, mid);
						}
					}

					if (track3Begin >= 0) {
						_track3 = magData.substring(track3Begin + 1,
								magData.lastIndexOf("?"));
					}

				} else if (magData.endsWith(_magE)) {
					magData = magData.substring(0, magData.indexOf(_magE));
					_magAllData = magData;
				} else if (magData.endsWith(_magT)) {
					magData = magData.substring(0, magData.indexOf(_magT));
					_magAllData = magData;
				} else {
					result = false;
				}

				if (result) {
					notifyCardDetected(CardDetected.SWIPED);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}

		}
	}
	private void persistLoadFlag(){
		SharedPreferences.Editor editor= _sp.edit();
	    editor.putBoolean("hasLoad", true);
	    editor.commit();
	}

	// Accessors for the package's listener and task classes.
	static String getTag() { return TAG; }
	static void handleFrameFor(BleHandler h, String data) { h.handleFrame(data); }
	static void resetStateFor(BleHandler h) { h.resetState(); }
	static boolean isManual(BleHandler h) { return h._isManual; }
	static void discoverCharacteristicsFor(BleHandler h, List<BluetoothGattService> services, BluetoothGatt gatt) { h.discoverCharacteristics(services, gatt); }
	static BluetoothLeClass getBluetoothLeClass(BleHandler h) { return h.mBLE; }
	static List<BleListener> getBleListeners(BleHandler h) { return h.blelisteners; }
	static boolean isScanning(BleHandler h) { return h.mScanning; }
	// Only the flag changes; the adapter scan is neither started nor stopped.
	static void setScanningFlag(BleHandler h, boolean scanning) { h.mScanning = scanning; }
	static BluetoothAdapter getBluetoothAdapter(BleHandler h) { return h.mBluetoothAdapter; }
	static BluetoothAdapter.LeScanCallback getLeScanCallback(BleHandler h) { return h.mLeScanCallback; }
}
