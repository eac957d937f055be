/*
 * Loads reader tuning values from a private SharedPreferences file at construction. Any key not
 * yet stored falls back to the first entry of the matching array in the profile returned by
 * AudioProfileSelector.selectProfile(). save() writes every field except text in one synchronous
 * commit. reset() clears only the readable and writable flags, both in storage and in memory.
 */
package com.symevan;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.config.AudioProfileSelector;

/**
 * Reader settings held in memory and persisted in the private "symevan" preferences file. Setters
 * change only the in-memory value until save() is called.
 */
public class ReaderSettings {

    /**
     * loadSettings, saveSettings and reset all use this file and the same key strings, which is
     * what lets a saved value come back on the next load.
     */
    private static final String PREFS_NAME = "symevan";

    /**
     * Set once by loadSettings from the constructor and reused by saveSettings and reset.
     */
    private SharedPreferences preferences = null;

    /**
     * Never loaded or saved, so text lasts only as long as this object.
     */
    private String text = null;
    private int powerFrequency = 0;
    private int powerChannel = 0;
    private short defaultCommandSignal = 0;
    private short otherCommandSignal = 0;
    private int sampleRate = 0;
    /**
     * Holds 600 until loadSettings replaces it with the stored value or the same default.
     */
    private short filterSignal = DEFAULT_FILTER_SIGNAL;
    private boolean readable = false;
    private boolean writable = false;

    public static final short DEFAULT_FILTER_SIGNAL = 600;

    public ReaderSettings(Context context) {
        loadSettings(context);
    }

    private void loadSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each default comes from its own selectProfile() call and uses element 0 of the profile's
        // array when the key is absent.
        powerFrequency = preferences.getInt("powerfrequency",
                AudioProfileSelector.selectProfile().getPowerFrequencies()[0]);
        powerChannel = preferences.getInt("powerchannel", AudioProfileSelector.selectProfile().getPowerChannels()[0]);
        // Only the first pair of command signals is used: element 0 is the default for
        // defaultCommandSignal and element 1 for otherCommandSignal.
        short[] commandSignals = AudioProfileSelector.selectProfile().getCommandSignals()[0];
        // Stored as int and narrowed to short, so a stored value outside the short range wraps;
        // for example 70000 becomes 4464.
        defaultCommandSignal = (short) preferences.getInt("defaultcommandsignal", commandSignals[0]);
        otherCommandSignal = (short) preferences.getInt("othercommandsignal", commandSignals[1]);
        sampleRate = preferences.getInt("samplerate", AudioProfileSelector.selectProfile().getSampleRates()[0]);
        filterSignal = (short) preferences.getInt("filtersignal", DEFAULT_FILTER_SIGNAL);
        readable = preferences.getBoolean("readable", false);
        writable = preferences.getBoolean("writable", false);
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("powerfrequency", powerFrequency);
        editor.putInt("powerchannel", powerChannel);
        // The short fields widen to int here, matching the getInt reads in loadSettings so the
        // values round-trip.
        editor.putInt("defaultcommandsignal", defaultCommandSignal);
        editor.putInt("othercommandsignal", otherCommandSignal);
        editor.putInt("samplerate", sampleRate);
        editor.putInt("filtersignal", filterSignal);
        editor.putBoolean("readable", readable);
        editor.putBoolean("writable", writable);
        // commit() writes synchronously, so save() blocks its caller until the file is written.
        editor.commit();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPowerFrequency() {
        return powerFrequency;
    }

    public void setPowerFrequency(int powerFrequency) {
        this.powerFrequency = powerFrequency;
    }

    public int getPowerChannel() {
        return powerChannel;
    }

    public void setPowerChannel(int powerChannel) {
        this.powerChannel = powerChannel;
    }

    public short getDefaultCommandSignal() {
        return defaultCommandSignal;
    }

    public void setDefaultCommandSignal(short defaultCommandSignal) {
        this.defaultCommandSignal = defaultCommandSignal;
    }

    public short getOtherCommandSignal() {
        return otherCommandSignal;
    }

    public void setOtherCommandSignal(short otherCommandSignal) {
        this.otherCommandSignal = otherCommandSignal;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public short getFilterSignal() {
        return filterSignal;
    }

    public void setFilterSignal(short filterSignal) {
        this.filterSignal = filterSignal;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Only persists the current values; nothing in memory changes.
     */
    public void save() {
        saveSettings();
    }

    public void reset() {
        // Writes only the two flags and leaves every other stored value as it was. It then sets
        // the same flags in memory so the getters agree with storage.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("readable", false);
        editor.putBoolean("writable", false);
        editor.commit();
        setReadable(false);
        setWritable(false);
    }
}
