package com.symevan.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.ProtocolCommands;
import com.symevan.Settings;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SppHandler extends EMVHandler {
    private static final String TAG = "BluetoothHandler";
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();

    private BluetoothSocket socket;
    private SerialReader reader;
    private SerialWriter writer;
    private int retryCount = 0;
    private int timeout = 5;
    private volatile String lastResponse = null;

    private boolean connected = false;
    private boolean _debug = false;
    private String _pan = "";
    private String _track1 = "";
    private String _track2 = "";
    private String _track3 = "";
    private String _exp = "";
    private String _pin = "";
    private String _magE = "3f4d414745";
    private String _magD = "3f4d414744";
    private String _magP = "3f4d414750";
    private String _magT = "3f4d414754";
    private String _pinK = "3f50494e4b";
    public static final String TRK_DEFAULT = "010031ff553faa78";

    private String _magAllData = "";
    private static volatile boolean isRfApdu = false;

    public SppHandler(Context context) {
        super(context);
    }

    private void onDisconnected() {
        connected = false;
        for (SppListener l : listeners) {
            l.onDisconnect();
        }
    }

    final void onConnected() {
        if (connected) {
            return;
        }
        connected = true;
        for (SppListener l : listeners) {
            l.onConnected();
        }
    }

    private void onPadDetected(PinPadEvent event) {
        for (SppListener l : listeners) {
            l.onPinPad(event);
        }
    }

    private void setIsRfApdu(boolean isrf, String cmd) {
        String CMD_RF = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF);
        String CMD_RF_B = getApduCmd(Settings.APDU_WP_RP, Settings.SLOT_RF_B);
        if (cmd != null && (cmd.contains(CMD_RF) || cmd.contains(CMD_RF_B))) {
            isRfApdu = isrf;
        }
    }

    private String getApduCmd(int type, int slot) {
        StringBuffer buffer = new StringBuffer();
        if (type == Settings.APDU_WP_RP) {
            buffer.append(" 07 03 ");
        } else if (type == Settings.APDU_WP_R3DES) {
            buffer.append(" 07 08 ");
        } else if (type == Settings.APDU_WP_RDUKPT) {
            buffer.append(" 07 09 ");
        } else if (type == Settings.APDU_W3DES_R3DES) {
            buffer.append(" 07 04 ");
        } else if (type == Settings.APDU_WDUKPT_RDUKPT) {
            buffer.append(" 07 06 ");
        } else if (type == Settings.APDU_W3DES_RP) {
            buffer.append(" 07 10 ");
        } else if (type == Settings.APDU_WDUKPT_RP) {
            buffer.append(" 07 11 ");
        } else {
            throw new IllegalArgumentException("Type invalid!");
        }
        buffer.append(SppHandler.getHexString(slot)).append(" ");
        return buffer.toString();
    }

    public static String getHexString(int value) {
        String result = Integer.toHexString(value);
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    private void checkValueForMag(String result) {
        if (result != null) {
            try {
                String dataTmp = result.replaceAll(" ", "");
                CardDetected event = null;
                _track1 = "";
                _track2 = "";
                _track3 = "";
                _pan = "";
                _pin = "";
                if (dataTmp.endsWith(_magP)) {
                    dataTmp = StringUtils.covertHexToASCII(dataTmp);
                    int tk1Index = dataTmp.indexOf("B");
                    if (tk1Index >= 0) {
                        int end = dataTmp.indexOf("?");
                        int panEnd = dataTmp.indexOf("^");
                        _track1 = dataTmp.substring(tk1Index, end);
                        _pan = dataTmp.substring(tk1Index + 1, panEnd);
                    }
                    int tk2Index = dataTmp.indexOf(";");
                    int tk3Index = dataTmp.indexOf(";99");
                    if (tk2Index >= 0) {
                        if (tk2Index != tk3Index) {
                            int end = dataTmp.indexOf("?", tk2Index);
                            _track2 = dataTmp.substring(tk2Index + 1, end);
                            if (_pan.equals("")) {
                                int panEnd = dataTmp.indexOf("=");
                                _pan = dataTmp.substring(tk2Index + 1, panEnd);
                            }
                        }
                    }
                    if (tk3Index >= 0) {
                        int end = dataTmp.lastIndexOf("?");
                        _track3 = dataTmp.substring(tk3Index + 1, end - 1);
                    }
                    event = CardDetected.SWIPED;
                } else if (dataTmp.endsWith(_magD)) {
                    String cardData = dataTmp.substring(0,
                            dataTmp.indexOf(_magD));
                    String cardDatad = MessageDigestUtils
                            .decodeTripleDES(cardData,
                                    TRK_DEFAULT + TRK_DEFAULT);
                    cardDatad = StringUtils.covertHexToASCII(cardDatad);
                    _magAllData = cardDatad;
                    int tk1Index = cardDatad.indexOf("B");
                    if (tk1Index >= 0) {
                        int end = cardDatad.indexOf("?");
                        int panEnd = cardDatad.indexOf("^");
                        _track1 = cardDatad.substring(tk1Index, end);
                        _pan = cardDatad.substring(tk1Index + 1, panEnd);
                    }
                    int tk2Index = cardDatad.indexOf(";");
                    int tk3Index = cardDatad.indexOf(";99");
                    if (tk2Index >= 0) {
                        if (tk2Index != tk3Index) {
                            int end = cardDatad.indexOf("?", tk2Index);
                            _track2 = cardDatad.substring(tk2Index + 1, end);
                            if (_pan.equals("")) {
                                int panEnd = cardDatad.indexOf("=");
                                _pan = cardDatad.substring(tk2Index + 1, panEnd);
                            }
                        }
                    }
                    if (tk3Index >= 0) {
                        int end = cardDatad.lastIndexOf("?");
                        _track3 = cardDatad.substring(tk3Index + 1, end);
                    }
                    event = CardDetected.SWIPED;
                } else if (dataTmp.endsWith(_magE)) {
                    _magAllData = dataTmp.substring(0, dataTmp.indexOf(_magE));
                    event = CardDetected.SWIPED;
                } else if (dataTmp.endsWith(_magT)) {
                    _magAllData = dataTmp.substring(0, dataTmp.indexOf(_magT));
                    event = CardDetected.SWIPED;
                } else if (dataTmp.endsWith(_pinK)) {
                    _pin = dataTmp.substring(0, dataTmp.indexOf(_pinK));
                    onPadDetected(PinPadEvent.ENTER);
                    return;
                } else {
                    return;
                }
                onCardDetected(event);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }
        }
    }

    private void onCardDetected(CardDetected event) {
        for (SppListener l : listeners) {
            l.onCardDetected(event);
        }
    }

    public void addSppListener(SppListener listener) {
        listeners.add(listener);
    }

    public void removeSppListener(SppListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isDebug() {
        return _debug;
    }

    @Override
    public void setDebug(boolean _debug) {
        this._debug = _debug;
    }

    @SuppressLint("NewApi")
    public synchronized boolean connect(BluetoothDevice device) {
        try {
            socket = device
                    .createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            Log.e(TAG, "CreateRfcommSocket failed!", e);
            return false;
        }

        try {
            socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Connection failed", e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        try {
            reader = new SerialReader(this, socket.getInputStream());
            reader.start();
            writer = new SerialWriter(this, socket.getOutputStream());
            writer.start();
            Thread t = new Thread(new ConnectedNotifier(this));
            t.start();
        } catch (IOException e) {
            throw new IllegalArgumentException("Connection Failed!", e);
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isPowerOn() {
        return isConnected();
    }

    @Override
    public void onParseData(String data) {
        if (data != null && (data.startsWith(ProtocolCommands.cardInsertedReply)
                || data.startsWith(ProtocolCommands.cardRemovedReply)
                || data.startsWith(ProtocolCommands.cardInsertedReplyAlt))) {
            if (data.startsWith(ProtocolCommands.cardInsertedReply)
                    || data.startsWith(ProtocolCommands.cardInsertedReplyAlt)) {
                onCardDetected(CardDetected.INSERTED);
            } else {
                onCardDetected(CardDetected.REMOVED);
            }
        } else if (data != null && data.equals("23 fb 23")) {// exit
            onPadDetected(PinPadEvent.EXIT);
        } else if (data != null && data.equals("23 fe 23")) {// cancel
            onPadDetected(PinPadEvent.CANCEL);
        } else if (data != null && data.equals("23 fd 23")) {// max
            onPadDetected(PinPadEvent.MAX);
        } else if (data != null && data.length() == 8 && data.startsWith("23")
                && data.endsWith("23")) {
            onPadDetected(PinPadEvent.KEY);
        } else if (isRfApdu && null != data && ((data = data
                .replaceAll(" ", "")).endsWith(_magP)
                || data.endsWith(_magD)
                || data.endsWith(_magE)
                || data.endsWith(_magT)
                || data.endsWith(_pinK))) {
            // card reader events are ignored while an RF APDU is pending
        } else {
            lastResponse = data;
            checkValueForMag(data);
            for (SppListener l : listeners) {
                l.onParseData(data.replaceAll(" ", ""));
            }
        }
    }

    @Override
    public void writeCipherCode(final String data) {
        if (isConnected() && writer != null) {
            String dataTmp = data.replaceAll(" ", "");
            int completedLength = dataTmp.length();
            int xor = 0;
            // XOR checksum over all bytes
            for (int j = 0; j < completedLength; j = j + 2) {
                if (j == 0) {
                    xor = Integer.parseInt(dataTmp.substring(j, j + 2), 16);
                } else {
                    xor = xor ^ Integer.parseInt(dataTmp.substring(j, j + 2), 16);
                }
            }
            String stringhex = Integer.toHexString(xor);
            if (stringhex.length() != 1) {
                writer.send("02"
                        + dataTmp
                        + stringhex);
            } else {
                writer.send("02"
                        + dataTmp
                        + "0" + stringhex);
            }
        }
    }

    @Override
    public String getDataWithCipherCode(final String data) {
        int count = retryCount;
        while (count-- >= 0) {
            if (isConnected()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                }
                this.lastResponse = null;
                int t = 0;
                setIsRfApdu(false, data);
                writeCipherCode(data);
                setIsRfApdu(true, data);
                while (this.lastResponse == null
                        && t < (this.timeout * 1000)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    t += 100;
                }
                if (this.lastResponse != null
                        && !this.lastResponse
                        .equalsIgnoreCase(ProtocolCommands.retryReplyFF)
                        && !this.lastResponse
                        .equalsIgnoreCase(ProtocolCommands.retryReply33)
                        && !this.lastResponse
                        .equalsIgnoreCase(ProtocolCommands.retryReply32)) {
                    break;
                }
            } else {
                return null;
            }
        }
        setIsRfApdu(false, data);
        return this.lastResponse;
    }

    public synchronized void close() {
        try {
            if (reader != null) {
                reader.stop();
            }
        } catch (Exception e) {
        }
        reader = null;

        try {
            if (writer != null) {
                writer.stop();
            }
        } catch (Exception e) {
        }
        writer = null;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;

        onDisconnected();
    }

    @Override
    public void onDestroy() {
        close();
    }

    /**
     * Get PAN
     */
    public String getMagPan() {
        return this._pan;
    }

    /**
     * Get Track1 Data
     */
    public String getTrack1Data() {
        return this._track1;
    }

    /**
     * Get Track2 Data
     */
    public String getTrack2Data() {
        return this._track2;
    }

    /**
     * Get Track3 Data
     */
    public String getTrack3Data() {
        return this._track3;
    }

    /**
     * @return return expdate
     */
    public String getMagExpDate() {
        if (!this._exp.equals("")) {
            return this._exp;
        } else if (this._track2.equals("") || this._track2 == null
                || !this._track2.contains("=")) {
            return null;
        }
        int begin = this._track2.indexOf("=");
        return this._track2.substring(begin + 1, begin + 5);
    }

    public String getMagAllData() {
        return this._magAllData;
    }

    public String getPINBlock() {
        return _pin;
    }
}
