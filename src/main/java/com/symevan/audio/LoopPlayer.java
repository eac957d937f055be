/*
 * Plays a generated tone in an endless loop through a static stereo 16-bit AudioTrack. The
 * constructor fills the track once. play() marks the player as playing and starts a
 * LoopPlaybackTask thread, and stop() clears that flag and spins until setStopped marks playback
 * as ended.
 */
package com.symevan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;

public class LoopPlayer {

    private volatile boolean playing = false;
    private volatile boolean stopped = false;
    private int frequency = 0;
    private int sampleRate = 0;
    private int volume;
    private AudioTrack track;

    public LoopPlayer(int frequency, int sampleRate, int volume) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        this.volume = volume;
        // In static mode the whole wave is written before playback; the buffer size is sampleRate
        // bytes.
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, sampleRate, AudioTrack.MODE_STATIC);
        short[] wave = AudioUtils.generateWave(this.frequency, this.sampleRate, true);
        this.track.write(wave, 0, wave.length);
        // A loop count of -1 repeats the span from frame 0 to wave.length / 4 without end.
        this.track.setLoopPoints(0, wave.length / 4, -1);
        AudioUtils.setVolume(this.track, this.volume);

    }

    public static AudioTrack getTrack(LoopPlayer player) {
        return player.track;
    }

    public static boolean isRunning(LoopPlayer player) {
        return player.playing;
    }

    /**
     * Returns the value just assigned; in the code shown this is the only way stopped becomes
     * true, which stop() waits for.
     */
    public static boolean setStopped(LoopPlayer player, boolean stopped) {
        return player.stopped = stopped;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void play() {
        if (!this.playing) {
            this.playing = true;
            this.stopped = false;
            (new Thread(new LoopPlaybackTask(this))).start();
        }
    }

    /**
     * Spins until stopped is set, so it returns only after the playback thread reports the end.
     */
    public void stop() {
        if (this.playing) {
            this.playing = false;

            while (!this.stopped) {
                Thread.yield();
            }

        }
    }

    public void release() {
        this.stop();

        try {
            if (this.track != null) {
                this.track.release();
            }
        } catch (Exception ignored) {
        }

        this.track = null;
    }

}
