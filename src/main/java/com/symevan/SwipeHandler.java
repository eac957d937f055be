/*
 * Drives an audio-jack card reader: a power tone from LoopPlayer, commands from
 * AudioCommandPlayer, and replies captured by AudioRecorder, with the working setup held in
 * ReaderSettings. HeadsetReceiver tracks plug state, and every power, probe and wait step requires
 * isConnected(). test() searches profile and device tables for a frequency, channel, sample rate
 * and command signal pair that makes the reader readable and writable. powerOn() then starts the
 * audio with that setup. Decoded text comes back through onReadData and onParseData to the
 * listeners, and getDataWithCipherCode polls the reply that onParseData stores.
 */
package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.symevan.audio.AudioCommandPlayer;
import com.symevan.audio.AudioRecorder;
import com.symevan.audio.DataParser3;
import com.symevan.audio.LoopPlayer;
import com.symevan.config.AudioProfile;
import com.symevan.config.AudioProfileSelector;
import com.symevan.config.DeviceProfileFactory;
import com.symevan.config.RecordState;
import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwipeHandler {

    /**
     * Only MODE_MAG_CARD and MODE_IC_CARD pass setMode; writeCipherCode switches to MODE_IC_CARD
     * by itself when the chip-card check command is sent.
     */
    public static final int MODE_MAG_CARD = 1;

    public static final int MODE_IC_CARD = 2;

    /**
     * Stream prepared on connect and power-on, restored on unplug or becoming noisy, and adjusted
     * for one device model.
     */
    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * Listeners are called one after another on the thread that raises the event; addSwipeListener
     * skips a listener that is already registered.
     */
    private List<SwipeListener> _listeners = new ArrayList<>();

    /**
     * Power tone player; off() releases it and sets it to null.
     */
    private LoopPlayer _power;

    /**
     * Null while powered with useCommand false, so writeCipherCode then sends nothing.
     */
    private AudioCommandPlayer _command;

    private AudioRecorder _dataRecord;

    private Context _context;

    /**
     * Current setup plus the readable and writable flags the probes wait on; powerOff saves it
     * only when readable, and onDestroy always saves it.
     */
    private ReaderSettings _env;

    private HeadsetReceiver _receiver;

    private int _mode = MODE_MAG_CARD;

    /**
     * Written by plug intents and read by the busy-wait loops; volatile so each loop pass sees a
     * new value.
     */
    private volatile boolean _isConnected = false;

    private volatile boolean _isPowerOn = false;

    /**
     * Set by powerOff and cleared at the start of each powerOn and search; every probe step and
     * wait loop stops once it is true.
     */
    private volatile boolean _cancelFlag = false;

    /**
     * When true, the no-arg powerOn starts without a command player, and a probe reports success
     * as soon as the reader is readable.
     */
    private boolean _readonly = false;

    /**
     * Marks power setup or teardown in progress; the full powerOn spins while it is set.
     */
    private boolean _startingFlag = false;

    private boolean _debug = false;

    /**
     * Even when false, powerOn uses high-speed mode for any sample rate of 16000 or more; when
     * true, test() skips the first profile sample rate.
     */
    private boolean _highSpeed = false;

    /**
     * When false, isConnected() is always true, so power and probes run without a plug event.
     */
    private boolean _checkConnection = true;

    /**
     * getDataWithCipherCode makes this many sends plus one.
     */
    private int _retryCount = 1;

    /**
     * Seconds that getDataWithCipherCode waits for a reply on each send.
     */
    private int _timeout = 5;

    /**
     * Last parsed reply that was not a card insert or remove event; getDataWithCipherCode clears
     * it before each send and polls it.
     */
    private volatile String _lastResponse = null;

    /**
     * When true, each successful test() path calls _app.commitServer().
     */
    private boolean _isUpload = true;

    private static final String TAG = "SwipeHandler";

    private AppContext _app;

    /**
     * setNewVersion also sets AudioCommandPlayer's static encoding flag, so it affects every
     * command player and not just this handler.
     */
    public boolean isNewVersion = true;

    /**
     * Snapshot of the setup used by the last no-arg powerOn(); null until that runs.
     */
    private Envinitbean bean;

    /**
     * Subclasses whose simple name starts with BleHandler or SppHandler skip the headset receiver,
     * AudioUtils.init and the AppContext, so _app stays null for them.
     */
    public SwipeHandler(Context context) {
        this._context = context;
        String name = this.getClass().getSimpleName();
        if (!name.startsWith("BleHandler") && !name.startsWith("SppHandler")) {
            this.initialization();
            this._app = new AppContext(context, this);
        }
        this._env = new ReaderSettings(context);
    }

    private void initialization() {
        this.registerReceiver();
        AudioUtils.init(this._context);
    }

    /**
     * Releases the recorder, command player and power player in that order, ignoring release
     * errors, then clears the power flag. onStopped fires on every call, even when nothing was
     * running. The empty loop only clears _startingFlag before it is set again.
     */
    private synchronized void off() {
        for (; this._startingFlag; this._startingFlag = false) {
        }
        this._startingFlag = true;
        if (this._dataRecord != null) {
            try {
                this._dataRecord.releaseResources();
            } catch (Exception e) {
            }
        }
        this._dataRecord = null;
        if (this._command != null) {
            try {
                this._command.release();
            } catch (Exception e) {
            }
        }
        this._command = null;
        if (this._power != null) {
            try {
                this._power.release();
            } catch (Exception e) {
            }
        }
        this._power = null;
        this._isPowerOn = false;
        Iterator<SwipeListener> iterator = this._listeners.iterator();

        while (iterator.hasNext()) {
            SwipeListener l = iterator.next();
            l.onStopped(new SwipeEvent(this, SwipeEvent.TYPE_STOPPED, "Desvice is stopped!"));
        }
        this._startingFlag = false;
    }

    /**
     * powerOff sets the cancel flag, so any probe or wait loop that is running exits at its next
     * check after the unplug.
     */
    private void onDisconnected() {
        this._isConnected = false;
        AudioUtils.restoreStream(this._context, STREAM_TYPE);
        this.powerOff();
        Iterator<SwipeListener> iterator = this._listeners.iterator();

        while (iterator.hasNext()) {
            SwipeListener l = iterator.next();
            l.onDisconnected(new SwipeEvent(this, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }
    }

    /**
     * Repeated plug intents are ignored while already connected; speakerphone is turned off so
     * playback is not routed to the loudspeaker.
     */
    private void onConnected() {
        if (this._isConnected) {
            return;
        }
        this._isConnected = true;
        AudioManager localAudioManager = (AudioManager) this._context.getSystemService(Context.AUDIO_SERVICE);
        if (localAudioManager.isSpeakerphoneOn()) {
            localAudioManager.setSpeakerphoneOn(false);
        }
        AudioUtils.prepareStream(this._context, STREAM_TYPE);
        Iterator<SwipeListener> iterator = this._listeners.iterator();

        while (iterator.hasNext()) {
            SwipeListener l = iterator.next();
            l.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
        }
    }

    /**
     * Null or empty commands are rejected with IllegalArgumentException before any audio work.
     */
    private void checkCipherCode(String value) {
        if (value == null || "".equals(value)) {
            throw new IllegalArgumentException("The cipher code must be not null.");
        }
    }

    /**
     * Probes one power frequency, channel and sample rate. First it listens without commands for
     * up to 1 s; if that gives no data, it retries with the first command signal pair and a
     * version request. Then it tries each command signal pair, sending the version request up to
     * twice with a 2 s wait each, and succeeds when both flags are set. It returns true if either
     * flag ends up set, so a readable-only result still counts.
     */
    private boolean test(int signalFrequency, int channelMask, int sampleRate, short minSignal) {

        if (!this.isConnected()) {
            return false;
        } else if (this._cancelFlag) {
            return false;
        } else {
            AudioProfile profile = AudioProfileSelector.selectProfile();
            short[][] pcmRangeTable = profile.getCommandSignals();
            // Both flags are cleared so the waits below react only to data from this probe.
            this.setReadable(false);
            this.setWritable(false);
            // First probe reading without a command channel
            this.powerOn(signalFrequency, channelMask, false, (short) 0, (short) 0, sampleRate, minSignal);
            this.delayReadable();
            this.off();
            this.delay();
            // Second reading attempt; the version request is sent only if playing the command
            // signal alone did not already produce data.
            if (!this.isReadable() && this.isConnected()) {
                if (!this._cancelFlag) {
                    this.powerOn(signalFrequency, channelMask, true, pcmRangeTable[0][0], pcmRangeTable[0][1], sampleRate, minSignal);
                    this.delayReadable();
                    if (!this.isReadable() && this.isConnected()) {
                        this.writeCipherCode(ProtocolCommands.getVersion);
                        this.delayWritable();
                    }
                    this.off();
                }
                // Neither attempt produced data, so this combination is rejected.
                if (!this.isReadable()) {
                    return false;
                }
            }

            // Read-only use needs no command check, so a readable probe is enough.
            if (this.isReadonly() && this.isReadable()) {
                return true;
            }

            // Try each command signal range until the reader answers a command
            for (int i = 0; i < pcmRangeTable.length; ++i) {
                short[] pcmRange = pcmRangeTable[i];
                if (this.isConnected() && !this._cancelFlag) {
                    this.powerOn(signalFrequency, channelMask, true, pcmRange[0], pcmRange[1], sampleRate, minSignal);
                    this.writeCipherCode(ProtocolCommands.getVersion);
                    this.delayWritable();
                    if (!this.isWritable() && this.isConnected() && !this._cancelFlag) {
                        this.writeCipherCode(ProtocolCommands.getVersion);
                        this.delayWritable();
                    }
                    this.off();
                    // For the manufacturer and reader-version prefix named here, the first pair's
                    // result is dropped and the extra ++i skips pair 1: i goes 0, then 1 here,
                    // then 2 from the loop, so the next pair tried is index 2.
                    if (DeviceUtils.getManufacturer().equalsIgnoreCase("htc") && this.getReaderVersion() != null && this.getReaderVersion().startsWith("iMixPay") && i == 0) {
                        this.setWritable(false);
                        ++i;
                    } else {
                        if (this.isWritable() && this.isReadable()) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
            // For manufacturers AudioProfileSelector flags as special, a readable reader is
            // treated as writable using the profile's first command signal pair.
            if (!this.isWritable() && this.isReadable() && AudioProfileSelector.isSpecialManufacturer()) {
                profile = AudioProfileSelector.selectProfile();
                pcmRangeTable = profile.getCommandSignals();
                this._env.setDefaultCommandSignal(pcmRangeTable[0][0]);
                this._env.setOtherCommandSignal(pcmRangeTable[0][1]);
                this.setWritable(true);
            }
            return this.isWritable() || this.isReadable();
        }
    }

    /**
     * Busy-waits up to 1000 ms but returns at once when disconnected or powered off, so after
     * off() it does not wait.
     */
    private void delay() {
        for (long start = System.currentTimeMillis(); this.isConnected() && this.isPowerOn()
                && System.currentTimeMillis() - start < 1000L; ) {
        }
    }

    /**
     * Spins until data is seen, power or connection is lost, the search is cancelled, or 1000 ms
     * pass.
     */
    private void delayReadable() {
        for (long start = System.currentTimeMillis(); !this.isReadable() && this.isConnected() && this.isPowerOn()
                && !this._cancelFlag && System.currentTimeMillis() - start < 1000L; ) {
        }
    }

    /**
     * Same as delayReadable but waits for a command reply for up to 2000 ms.
     */
    private void delayWritable() {
        for (long start = System.currentTimeMillis(); !this.isWritable() && this.isConnected() && this.isPowerOn()
                && !this._cancelFlag
                && System.currentTimeMillis() - start < 2000L; ) {
        }
    }

    public void setNewVersion(boolean isNewVersion) {
        this.isNewVersion = isNewVersion;
        AudioCommandPlayer.setShortEncoding(isNewVersion);
    }


    public boolean isNewVersion() {
        return this.isNewVersion;
    }

    /**
     * Listens for headset plug and becoming-noisy broadcasts; the constructor calls this only for
     * handlers not named BleHandler or SppHandler.
     */
    public void registerReceiver() {
        this._receiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this._context.registerReceiver(this._receiver, filter);
    }

    /**
     * Uses the same name test as the constructor, so only a receiver that was registered is
     * unregistered.
     */
    public void unregisterReceiver() {
        String name = this.getClass().getSimpleName();
        if (!name.startsWith("BleHandler") && !name.startsWith("SppHandler")) {
            this._context.unregisterReceiver(this._receiver);
        }
    }

    public void addSwipeListener(SwipeListener e) {
        if (this._listeners.contains(e)) {
            return;
        }
        this._listeners.add(e);
    }

    public void removeSwipeListener(SwipeListener e) {
        this._listeners.remove(e);
    }

    public int getMode() {
        return this._mode;
    }

    /**
     * Any value other than the two mode constants throws, and the mode is left as it was.
     */
    public void setMode(int value) {
        if (value == MODE_MAG_CARD || value == MODE_IC_CARD) {
            this._mode = value;
            return;
        }
        throw new IllegalArgumentException("The mode must be SwipeHandler.MODE_MAG_CARD or SwipeHandler.MODE_IC_CARD");
    }

    public boolean isDebug() {
        return this._debug;
    }

    public boolean isUpload() {
        return this._isUpload;
    }

    public void setUpload(boolean value) {
        this._isUpload = value;
    }

    public void setDebug(boolean value) {
        this._debug = value;
    }

    public boolean isCheckConnection() {
        return this._checkConnection;
    }

    public void setCheckConnection(boolean value) {
        this._checkConnection = value;
    }

    public int getRetryCount() {
        return this._retryCount;
    }

    public void setRetryCount(int value) {
        this._retryCount = value;
    }

    public int getTimeout() {
        return this._timeout;
    }

    public void setTimeout(int value) {
        this._timeout = value;
    }

    public boolean isReadonly() {
        return this._readonly;
    }

    public void setReadonly(boolean value) {
        this._readonly = value;
    }

    public boolean isHighSpeed() {
        return this._highSpeed;
    }

    public void setHighSpeed(boolean value) {
        this._highSpeed = value;
    }

    /**
     * True only while powered and after data has been seen with the current setup.
     */
    public boolean detect() {
        return this.isPowerOn() && this.isReadable();
    }

    public boolean isPowerOn() {
        return this._isPowerOn;
    }

    /**
     * Stops any running power, then runs test() when connected, read-only and not readable, or
     * when not read-only and not writable; the && groups bind before ||. If that leaves the reader
     * unreadable, the first entries of the selected profile are used. If it is readable but a
     * needed command check failed, only the command pair is reset. It powers on with the stored
     * setup and records it in bean.
     */
    public synchronized void powerOn() {
        new DataParser3().setCheckVersion(true);
        this.powerOff();
        this._cancelFlag = false;

        AudioProfile profile;
        short[][] pcmRangeTable;

        // test() marks both flags true before calling this method on the device-table path, so the
        // nested call skips test() and does not recurse.
        if (this.isConnected() && this.isReadonly() && !this.isReadable() || !this.isReadonly() && !this.isWritable()) {
            this.test();
        }

        if (!this.isReadable()) {
            profile = AudioProfileSelector.selectProfile();
            this._env.setPowerFrequency(profile.getPowerFrequencies()[0]);
            this._env.setPowerChannel(profile.getPowerChannels()[0]);
            pcmRangeTable = profile.getCommandSignals();
            this._env.setDefaultCommandSignal(pcmRangeTable[0][0]);
            this._env.setOtherCommandSignal(pcmRangeTable[0][1]);
            this._env.setSampleRate(profile.getSampleRates()[0]);
        } else if (!this.isReadonly() && !this.isWritable()) {
            profile = AudioProfileSelector.selectProfile();
            pcmRangeTable = profile.getCommandSignals();
            this._env.setDefaultCommandSignal(pcmRangeTable[0][0]);
            this._env.setOtherCommandSignal(pcmRangeTable[0][1]);
        }

        // Starts the command player unless read-only, using the values now stored in _env.
        if (this.isConnected() && !this._cancelFlag) {
            this.powerOn(this._env.getPowerFrequency(), this._env.getPowerChannel(), !this.isReadonly(), this._env.getDefaultCommandSignal(),
                    this._env.getOtherCommandSignal(), this._env.getSampleRate(), this._env.getFilterSignal());
        }
        if (DeviceUtils.getModel().equals("SM-T111")) {
            AudioUtils.adjustStream(this._context, STREAM_TYPE);
        }
        Log.d(TAG, this._env.getPowerFrequency() + "," + this._env.getPowerChannel() + "," + !this.isReadonly() + "," + this._env.getDefaultCommandSignal() + "," + this._env.getOtherCommandSignal() + "," + this._env.getSampleRate());
        bean = new Envinitbean();
        bean.setPowerFrequency(this._env.getPowerFrequency());
        bean.setPowerChannel(this._env.getPowerChannel());
        bean.setReadonly(this.isReadonly());
        bean.setDefaultCommandSignal(this._env.getDefaultCommandSignal());
        bean.setOtherCommandSignal(this._env.getOtherCommandSignal());
        bean.setSampleRate(this._env.getSampleRate());
    }

    /**
     * Returns null until the no-arg powerOn() has run at least once.
     */
    public Envinitbean getbeans() {
        return bean;
    }

    /**
     * Uses the first frequency, channel, command pair and sample rate of the selected profile,
     * keeps only the stored filter signal, and always enables commands.
     */
    public synchronized void powerOnWithDefaultEnvironment() {
        new DataParser3().setCheckVersion(true);
        AudioProfile profile = AudioProfileSelector.selectProfile();
        short[][] pcmRangeTable = profile.getCommandSignals();
        this.powerOn(profile.getPowerFrequencies()[0], profile.getPowerChannels()[0], true, pcmRangeTable[0][0],
                pcmRangeTable[0][1], profile.getSampleRates()[0], this._env.getFilterSignal());
    }

    /**
     * Equal command signals mean no command channel; for example 0 and 0 start power and recording
     * without a command player.
     */
    public synchronized void powerOn(int signalFrequency, int channelMask, short defaultCommandSignal, short otherCommandSignal,
                                     int sampleRate) {

        new DataParser3().setCheckVersion(true);
        if (defaultCommandSignal == otherCommandSignal) {
            this.powerOn(signalFrequency, channelMask, false, defaultCommandSignal, otherCommandSignal, sampleRate, this._env.getFilterSignal());
        } else {
            this.powerOn(signalFrequency, channelMask, true, defaultCommandSignal, otherCommandSignal, sampleRate, this._env.getFilterSignal());
        }
    }

    /**
     * Every call first tears down through off(), which notifies onStopped, and does nothing more
     * when disconnected. The parameters are stored in _env so a later no-arg powerOn reuses them.
     * The recorder starts first. The code waits up to the start timeout for its first data before
     * the power tone plays, then notifies onStarted and starts the watch thread.
     */
    public synchronized void powerOn(int signalFrequency, int channelMask, boolean useCommand, short defaultCommandSignal,
                                     short otherCommandSignal, int sampleRate, short filterSignal) {

        this._cancelFlag = false;
        this.off();
        if (this.isConnected() && !this.isPowerOn()) {
            while (this._startingFlag) {
                ;
            }

            this._isPowerOn = true;
            this._startingFlag = true;
            this._env.setPowerFrequency(signalFrequency);
            this._env.setPowerChannel(channelMask);
            this._env.setDefaultCommandSignal(defaultCommandSignal);
            this._env.setOtherCommandSignal(otherCommandSignal);
            this._env.setSampleRate(sampleRate);
            this._env.setFilterSignal(filterSignal);

            AudioManager localAudioManager = (AudioManager) this._context.getSystemService(Context.AUDIO_SERVICE);
            if (localAudioManager.isSpeakerphoneOn()) {
                localAudioManager.setSpeakerphoneOn(false);
            }

            AudioUtils.prepareStream(this._context, STREAM_TYPE);
            boolean isHighSpeed = this._highSpeed;
            // A sample rate of 16000 or more forces high-speed mode for both the command player
            // and the recorder.
            if (!isHighSpeed && sampleRate >= 16000) {
                isHighSpeed = true;
            }

            try {
                // Power tone and commands go out on opposite channels
                if (channelMask == AudioUtils.CHANNEL_LEFT) {
                    this._power = new LoopPlayer(signalFrequency, 44100, AudioUtils.CHANNEL_LEFT);
                    if (!useCommand) {
                        this._command = null;
                    } else {
                        this._command = new AudioCommandPlayer(this, 1320, 44100, AudioUtils.CHANNEL_RIGHT, defaultCommandSignal,
                                otherCommandSignal, isHighSpeed);
                    }
                } else {
                    this._power = new LoopPlayer(signalFrequency, 44100, AudioUtils.CHANNEL_RIGHT);
                    if (!useCommand) {
                        this._command = null;
                    } else {
                        this._command = new AudioCommandPlayer(this, 1320, 44100, AudioUtils.CHANNEL_LEFT, defaultCommandSignal,
                                otherCommandSignal, isHighSpeed);
                    }
                }
                this._dataRecord = new AudioRecorder(this, sampleRate, filterSignal, "0", 6, isHighSpeed);

                this._dataRecord.startRecording();
            } catch (Exception e) {
                Log.e(TAG, "Power on fail!", e);
            }
            // Wait is 50 ms except for the listed manufacturer names or API 14 and up, where it is
            // 1000 ms; the SDK test makes the long wait apply on every device from API 14 on.
            int startTimeout = 50;
            String manufacturer = DeviceUtils.getManufacturer();
            int osVersion = DeviceUtils.getSDKVersion();
            if ("samsung".equalsIgnoreCase(manufacturer) || "coolpad".equalsIgnoreCase(manufacturer)
                    || "yulong".equalsIgnoreCase(manufacturer) || "lenovo".equalsIgnoreCase(manufacturer)
                    || "unknown".equalsIgnoreCase(manufacturer) || osVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                startTimeout = 1000;
            }
            long startTime = System.currentTimeMillis();
            // Busy-waits for the recorder's first data, a disconnect, a cancel or the timeout; a
            // failed recorder construction leaves _dataRecord null and ends the wait at once.
            while (this.isConnected() && this._dataRecord != null && !this._dataRecord.isDataRead() && !this._cancelFlag && System.currentTimeMillis() - startTime < startTimeout) {
            }
            if (this.isConnected() && this._power != null) {
                this._power.play();
            }

            if (this.isConnected()) {
                Iterator<SwipeListener> iterator = this._listeners.iterator();
                while (iterator.hasNext()) {
                    SwipeListener l = iterator.next();
                    l.onStarted(new SwipeEvent(this, SwipeEvent.TYPE_STARTED, "Desvice is started!"));
                }
            }
            // Each power-on starts a new watch thread bound to this player.
            PowerWatchThread watchThread = new PowerWatchThread(this._power);
            watchThread.start();
            this._startingFlag = false;

            if (DeviceUtils.getModel().equals("SM-T111")) {
                AudioUtils.adjustStream(this._context, STREAM_TYPE);
            }
        }
    }

    /**
     * Setting the cancel flag makes any running probe or wait loop stop at its next check. It is
     * set before taking the lock, which a probing powerOn() holds until it returns.
     * Settings are saved only when a readable setup was found.
     */
    public void powerOff() {
        // Set before taking the lock so that a probe running inside a synchronized powerOn sees it
        // and returns, which releases the lock.
        this._cancelFlag = true;
        synchronized (this) {
            this.off();
            if (this.isReadable()) {
                this._env.save();
            }
        }

    }

    /**
     * Connection checking can be turned off, in which case every step behaves as if the reader
     * were plugged in.
     */
    public boolean isConnected() {
        return !this.isCheckConnection() || this._isConnected;
    }

    public void onReadData(String data) {
        Iterator<SwipeListener> iterator = this._listeners.iterator();

        while (iterator.hasNext()) {
            SwipeListener l = iterator.next();
            l.onReadData(new SwipeEvent(this, SwipeEvent.TYPE_READDATA, data));
        }
    }

    /**
     * Card inserted and card removed replies go only to onICDetected and do not touch
     * _lastResponse, so a getDataWithCipherCode poll keeps waiting through them; every other reply
     * is stored and sent to onParseData.
     */
    public void onParseData(String data) {
        if (data != null && (data.startsWith(ProtocolCommands.cardInsertedReply) || data.startsWith(ProtocolCommands.cardRemovedReply))) {
            SwipeEvent event;
            if (data.startsWith(ProtocolCommands.cardInsertedReply)) {
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_INSERTED, data);
            } else {
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_REMOVED, data);
            }

            Iterator<SwipeListener> iterator = this._listeners.iterator();

            while (iterator.hasNext()) {
                SwipeListener l = iterator.next();
                l.onICDetected(event);
            }
        } else {
            this._lastResponse = data;
            Iterator<SwipeListener> iterator = this._listeners.iterator();

            while (iterator.hasNext()) {
                SwipeListener l = iterator.next();
                l.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
            }
        }

    }

    /**
     * Delegates to ReaderSettings.reset() for the stored setup.
     */
    public void clearEnvironment() {
        this._env.reset();
    }

    public boolean isReadable() {
        return this._env.isReadable();
    }

    public void setReadable(boolean value) {
        this._env.setReadable(value);
    }

    public boolean isWritable() {
        return this._env.isWritable();
    }

    public void setWritable(boolean value) {
        this._env.setWritable(value);
    }

    public int getPowerFrequency() {
        return this._env.getPowerFrequency();
    }

    public int getPowerChannel() {
        return this._env.getPowerChannel();
    }

    public short getDefaultCommandSignal() {
        return this._env.getDefaultCommandSignal();
    }

    public short getOtherCommandSignal() {
        return this._env.getOtherCommandSignal();
    }

    public int getSampleRate() {
        return this._env.getSampleRate();
    }

    public short getFilterSignal() {
        return this._env.getFilterSignal();
    }

    public boolean isDownloadEnvironment() {
        return false;
    }

    public void setDownloadEnvironment(boolean value) {
    }

    public boolean isUploadEnvironment() {
        return false;
    }

    public void setUploadEnvironment(boolean uploadEnvironment) {
    }

    /**
     * The version text is stored in the settings text field; the probe checks its prefix for one
     * manufacturer.
     */
    public String getReaderVersion() {
        return this._env.getText();
    }

    public void setReaderVersion(String readerVersion) {
        this._env.setText(readerVersion);
    }

    /**
     * Throws for null or empty input and otherwise sends nothing unless connected, powered and a
     * command player exists. The first send starts the player and waits up to 1 s. The command is
     * trimmed before the mode check and before sending.
     */
    public void writeCipherCode(String cipherCode) {
        this.checkCipherCode(cipherCode);
        if (this.isConnected() && this.isPowerOn() && this._command != null) {
            if (!this._command.isPlaying()) {
                this._command.start();
                this.delay();
            }

            if (this.getMode() != MODE_IC_CARD && ProtocolCommands.checkChipCard.equalsIgnoreCase(cipherCode.trim())) {
                this.setMode(MODE_IC_CARD);
            }

            if (this.isConnected() && this.isPowerOn() && this._command != null) {
                this._command.sendCommand(cipherCode.trim());
            }
        }
    }

    // 发送指令，获取数据
    public String getDataWithCipherCode(String cipherCode) {
        // Poll interval; count adds only sleep time, so the 5 s default timeout ends after 250
        // sleeps of 20 ms.
        int sleepTime = 20; // 毫秒
        int count = 0;
        // With the default retry count of 1 there are two sends; each waits up to _timeout seconds
        // for a reply.
        int retry = this._retryCount + 1;
        while (retry > 0) {
            count = 0;
            if (!this.isPowerOn()) {
                return null;
            }
            this._lastResponse = null;
            this.writeCipherCode(cipherCode);
            while (this._lastResponse == null) {
                if (cipherCode == null || count >= this._timeout * 1000) {
                    break;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                count += sleepTime;
            }
            // No reply, or one of the three retry replies, pauses 20 ms and sends again; once
            // sends run out, the last value is returned, which may be null or a retry reply.
            if (this._lastResponse == null || (this._lastResponse.startsWith(ProtocolCommands.retryReplyFF))
                    || (this._lastResponse.startsWith(ProtocolCommands.retryReply33))
                    || (this._lastResponse.startsWith(ProtocolCommands.retryReply32))) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
            } else {
                return this._lastResponse;
            }
            retry--;
        }

        return this._lastResponse;
    }

    /**
     * Runs the full search of test().
     */
    public boolean testDevice() {
        return this.test();
    }

    /**
     * Checks only readability: it tries each profile channel with the first frequency and sample
     * rate and no command player, returning at the first channel that gives data. It does not save
     * or upload the setup.
     */
    public boolean quickTest() {
        if (!this.isConnected()) {
            return false;
        }
        if (this.isPowerOn()) {
            this.powerOff();
        }
        this._cancelFlag = false;
        this.setReadable(false);
        this.setWritable(false);
        int[] sampleRates = AudioProfileSelector.selectProfile().getSampleRates();
        int[] signalFrequencies = AudioProfileSelector.selectProfile().getPowerFrequencies();
        int[] channelMasks = AudioProfileSelector.selectProfile().getPowerChannels();

        for (int i = 0; i < channelMasks.length; ++i) {
            this.powerOn(signalFrequencies[0], channelMasks[i], false, (short) 0, (short) 0,
                    sampleRates[0], (short) 600);
            this.delayReadable();
            this.off();
            if (this.isReadable()) {
                return true;
            }
        }

        return false;
    }


    /**
     * A known-device record is applied directly and briefly powered to run the reader, then
     * reported as success without checking the result. Otherwise it searches sample rate, then
     * frequency, then channel, with sample rate as the outer loop. If nothing works, the
     * hard-coded setups for the listed manufacturer and model names below are used; any other
     * device returns false.
     */
    public boolean test() {
        if (!this.isConnected()) {
            return false;
        } else {
            if (this.isPowerOn()) {
                this.powerOff();
            }
            String manufacturer = DeviceUtils.getManufacturer();
            String model = DeviceUtils.getModel();
            RecordState record = DeviceProfileFactory.forDevice(manufacturer, model);
            if (record.isEnabled()) {
                this._env.setPowerFrequency(record.getPowerFrequency());
                this._env.setPowerChannel(record.getPowerChannel());
                this._env.setDefaultCommandSignal(record.getDefaultCommandSignal());
                this._env.setOtherCommandSignal(record.getOtherCommandSignal());
                this._env.setSampleRate(record.getSampleRate());
                // Marking both flags true before powerOn() keeps that call from running test()
                // again.
                this._env.setFilterSignal((short) 600);
                this.setReadable(true);
                this.setWritable(true);
                this.powerOn();
                this.delay();
                this.powerOff();
                if (this.isUpload()) {
                    this._app.commitServer();
                }

                return true;
            } else {
                // Cleared because powerOff above set it; otherwise every probe would return false
                // immediately.
                this._cancelFlag = false;

                try {
                    int[] sampleRates = AudioProfileSelector.selectProfile().getSampleRates();
                    int[] signalFrequencies = AudioProfileSelector.selectProfile().getPowerFrequencies();
                    int[] channelMasks = AudioProfileSelector.selectProfile().getPowerChannels();
                    // Returns at once because power is off at this point.
                    this.delay();

                    for (int i = 0; i < sampleRates.length; ++i) {
                        // In high-speed mode the first profile sample rate is skipped.
                        if (!this._highSpeed || i != 0) {
                            for (int j = 0; j < signalFrequencies.length; ++j) {
                                for (int k = 0; k < channelMasks.length; ++k) {
                                    // Both flags are cleared on unplug so a later powerOn() runs
                                    // the search again.
                                    if (!this.isConnected()) {
                                        this.setReadable(false);
                                        this.setWritable(false);
                                        return false;
                                    }

                                    if (this.test(signalFrequencies[j], channelMasks[k], sampleRates[i], (short) 600)) {
                                        if (this.isUpload()) {
                                            this._app.commitServer();
                                        }

                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // These setups are stored as readable and writable without any probe.
                if (!"coolpad".equalsIgnoreCase(manufacturer) && !"yulong".equalsIgnoreCase(manufacturer) && model.toLowerCase().indexOf("coolpad") < 0 && model.toLowerCase().indexOf("yulong") < 0) {
                    if ("unknown".equalsIgnoreCase(manufacturer) && ("B710".equalsIgnoreCase(model) || "M707-W".equalsIgnoreCase(model))) {
                        this._env.setPowerFrequency(8000);
                        this._env.setPowerChannel(AudioUtils.CHANNEL_RIGHT);
                        this._env.setDefaultCommandSignal((short) 32767);
                        this._env.setOtherCommandSignal((short) -32768);
                        this._env.setSampleRate(8000);
                        this.setReadable(true);
                        this.setWritable(true);
                        if (this.isUpload()) {
                            this._app.commitServer();
                        }

                        return true;
                    } else if ("huawei".equalsIgnoreCase(manufacturer) && model.toUpperCase().indexOf("Y221") >= 0) {
                        this._env.setPowerFrequency(8000);
                        this._env.setPowerChannel(AudioUtils.CHANNEL_LEFT);
                        this._env.setDefaultCommandSignal((short) 0);
                        this._env.setOtherCommandSignal((short) 32767);
                        this._env.setSampleRate(22050);
                        this.setReadable(true);
                        this.setWritable(true);
                        if (this.isUpload()) {
                            this._app.commitServer();
                        }

                        return true;
                    } else {
                        return false;
                    }
                } else {
                    AudioProfile audioProfile = AudioProfileSelector.selectProfile();
                    this._env.setPowerFrequency(audioProfile.getPowerFrequencies()[0]);
                    this._env.setPowerChannel(audioProfile.getPowerChannels()[0]);
                    short[][] pcmRangeTable = audioProfile.getCommandSignals();
                    this._env.setDefaultCommandSignal(pcmRangeTable[0][0]);
                    this._env.setOtherCommandSignal(pcmRangeTable[0][1]);
                    this._env.setSampleRate(audioProfile.getSampleRates()[0]);
                    this.setReadable(true);
                    this.setWritable(true);
                    if (this.isUpload()) {
                        this._app.commitServer();
                    }

                    return true;
                }

            }

        }
    }

    /**
     * Stops power first so the settings saved next reflect a stopped reader; the receiver is
     * unregistered last.
     */
    public void onDestroy() {
        this.powerOff();
        AudioUtils.release(this._context);
        this._env.save();
        this.unregisterReceiver();
    }

    /**
     * Below API 14, requests garbage collection every 5 s while the player it was given is still
     * playing; from API 14 on it exits at once. It stops when that player stops or a sleep throws.
     */
    public class PowerWatchThread extends Thread {

        private LoopPlayer power;

        public PowerWatchThread(LoopPlayer power) {
            this.power = power;
        }

        public void run() {
            int osVersion = DeviceUtils.getSDKVersion();
            if (osVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }
            LoopPlayer p;
            while ((p = this.power) != null && p.isPlaying()) {
                try {
                    Thread.sleep(5000L);
                    System.gc();
                } catch (Exception e) {
                    break;
                }
            }

        }
    }

    /**
     * Registered by registerReceiver and calls back into the outer handler's connect and
     * disconnect steps.
     */
    public class HeadsetReceiver extends BroadcastReceiver {


        /**
         * A state of 0 means unplugged. Plug intents without a state extra are ignored. Becoming
         * noisy (sent without extras) only restores the stream and does not mark the reader
         * disconnected.
         */
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            SwipeHandler.this.onDisconnected();
                        } else {
                            SwipeHandler.this.onConnected();
                        }
                    }
                } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    AudioUtils.restoreStream(SwipeHandler.this._context, STREAM_TYPE);
                }
            }
        }
    }
}
