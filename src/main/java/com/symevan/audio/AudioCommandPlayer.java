/*
 * Turns hex command strings into 16-bit PCM waveforms and streams them through an AudioTrack.
 * sendCommand can add a four-byte prefix and always adds a modulo-256 checksum. encodeBits turns
 * each byte into parity-checked level slots, and one of three encoders shapes those slots into
 * samples that are queued in pendingFrames. start launches a PlaybackTask thread that drains the
 * queue into the track and fills gaps with silence. stop clears playing, waits for that thread to
 * set stopped, then empties the queue. The static shortEncoding flag is shared by every instance
 * and picks both the slot layout and the encoder.
 */
package com.symevan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.SwipeHandler;
import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Protocol command audio player
 */
public class AudioCommandPlayer {
    private static final String TAG = "CommandAudioTrack";
    
    private SwipeHandler handler;
    private int baudRate = 0;
    private int sampleRate = 0;
    private int volume = 0;
    private AudioTrack audioTrack;
    private short[] silenceBuffer = null;
    /**
     * Samples per slot for the sine and mixed encoders and the unit of the silence buffer; it is
     * set only by setPrefixEnabled.
     */
    private int samplesPerBit = 0;
    private int minBufferSize = 0;
    private short lowLevel = 0;
    private short highLevel = 0;
    /**
     * Written on the caller's thread in start and stop and read by the playback thread, hence
     * volatile.
     */
    private volatile boolean playing = false;
    /**
     * Set true by the playback thread as its last step; stop spins until it sees that.
     */
    private volatile boolean stopped = false;
    /**
     * sendCommand appends and PlaybackTask removes from the head, each holding this list's
     * monitor, so frames play in the order they were sent.
     */
    private List<short[]> pendingFrames = Collections.synchronizedList(new LinkedList<>());
    private boolean prefixEnabled = false;
    
    /**
     * Static, so every player shares it; sendCommand reads it several times in each call to choose
     * both the slot layout and the encoder.
     */
    public static boolean shortEncoding = true; // Selects the 9-slot byte encoding instead of the 12-slot one

    public AudioCommandPlayer(SwipeHandler handler, int baudRate, int sampleRate, int volume, 
                             short lowLevel, short highLevel, boolean prefixEnabled) {
        this.handler = handler;
        this.baudRate = baudRate;
        this.sampleRate = sampleRate;
        this.volume = volume;
        this.lowLevel = lowLevel;
        this.highLevel = highLevel;
        // Must run before the silence buffer is sized, because it sets samplesPerBit. At 500 baud
        // and 44100 Hz with the prefix off that gives 44, so the buffer is 176 samples.
        this.setPrefixEnabled(prefixEnabled);
        
        // Written by PlaybackTask whenever the queue is empty, so the track keeps receiving data.
        // It is sized only here, so a later setPrefixEnabled call does not resize it.
        this.silenceBuffer = new short[this.samplesPerBit * 4];
        Arrays.fill(this.silenceBuffer, this.lowLevel);
        // The track streams, so it is fed by write() while playing. This minimum is also the
        // chunk size every frame is rounded up to.
        this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize, AudioTrack.MODE_STREAM);
        
        AudioUtils.setVolume(this.audioTrack, this.volume);
    }
    
    /**
     * Maps one byte's '0'/'1' characters to level slots, last character first, then adds an
     * even-parity slot; any character other than '0' counts as 1. The arrays are sized for 8
     * characters: 9 slots in the short layout, and 12 in the long one, which adds two leading high
     * slots and one trailing low slot. Example: "00000011" gives high, high, six lows, then a low
     * parity slot because two bits are set.
     */
    private short[] encodeBits(String binaryString) {
        byte[] bytes = binaryString.getBytes();
        short[] result;
        int index;
        
        if (shortEncoding) {
            result = new short[9];
            index = 0;
        } else {
            result = new short[12];
            result[0] = this.highLevel;
            result[1] = this.highLevel;
            index = 2;
        }
        
        int checksum = 0;
        
        for (int i = bytes.length - 1; i >= 0; --i) {
            if (bytes[i] == '0') {
                bytes[i] = 0;
            } else {
                bytes[i] = 1;
            }
            
            if (bytes[i] == 1) {
                result[index++] = this.highLevel;
            } else {
                result[index++] = this.lowLevel;
            }
            
            // The first bit seeds the XOR, so checksum ends as 1 exactly when an odd number of
            // bits are 1.
            if (i == bytes.length - 1) {
                checksum = bytes[i];
            } else {
                checksum ^= bytes[i];
            }
        }
        
        if (checksum == 1) {
            result[index++] = this.highLevel;
        } else {
            result[index++] = this.lowLevel;
        }
        
        // index now points at slot 11, so every long-layout group ends on a low slot.
        if (!shortEncoding) {
            result[index] = this.lowLevel;
        }
        
        return result;
    }
    
    /**
     * Each slot becomes one full square cycle: a low slot is a longer high-then-low pulse pair and
     * a high slot a shorter one. At 44100 Hz the halves are 18 and 12 samples, so a slot takes 36
     * or 24 samples.
     */
    private short[] encodeRawFrames(short[] input) {
        int highPulseSamples = this.sampleRate * 420 / 1000000; // Samples per half period of a 0 bit (420 us)
        int lowPulseSamples = this.sampleRate * 280 / 1000000; // Samples per half period of a 1 bit (280 us)
        // Sized as if every slot used the longer cycle, plus 400 spare samples, then rounded up to
        // a whole multiple of minBufferSize; the low-filled tail trails each frame. For 45 slots
        // that is 45 * 36 + 400 = 2020, which would become 2048 with a minimum of 1024.
        int outputLength = (input.length * (highPulseSamples + highPulseSamples)) + 400;
        
        if (outputLength < this.minBufferSize) {
            outputLength = this.minBufferSize;
        } else if (outputLength % this.minBufferSize != 0) {
            outputLength = this.minBufferSize * (outputLength / this.minBufferSize + 1);
        }
        
        short[] output = new short[outputLength];
        Arrays.fill(output, this.lowLevel);
        int index = 0;
        
        for (int i = 0; i < input.length; i++) {
            if (input[i] == this.lowLevel) {
                // High
                for (int j = 0; j < highPulseSamples; ++j) {
                    output[index++] = this.highLevel;
                }
                // Low
                for (int j = 0; j < highPulseSamples; ++j) {
                    output[index++] = this.lowLevel;
                }
            } else {
                // High
                for (int j = 0; j < lowPulseSamples; ++j) {
                    output[index++] = this.highLevel;
                }
                // Low
                for (int j = 0; j < lowPulseSamples; ++j) {
                    output[index++] = this.lowLevel;
                }
            }
        }
        
        return output;
    }
    
    /**
     * Shapes long-layout slots, taken in groups of 12, into a mostly square wave with short
     * sine-shaped edges. A high slot curves up in its first tenth when it starts a group or
     * follows a low slot. It curves down in its last tenth when the next slot is low or it ends
     * the group. Low slots stay flat.
     */
    private short[] encodeSineFrames(short[] input) {
        int prefixLength;
        
        if (this.prefixEnabled) {
            prefixLength = this.samplesPerBit * 10;
        } else {
            prefixLength = this.samplesPerBit * 4;
        }
        
        int inputLength = input.length;
        // Each group of 12 may also lead with samplesPerBit / 6 extra flat-top samples. With
        // samplesPerBit 44 and no prefix, 24 slots give 352 + 1056 + 352 + 14 = 1774 samples
        // before rounding.
        int outputLength = (prefixLength * 2) + (inputLength * this.samplesPerBit) + (inputLength / 12) * prefixLength
                + (inputLength / 12) * (this.samplesPerBit / 6);
        
        if (outputLength < this.minBufferSize) {
            outputLength = this.minBufferSize;
        } else if (outputLength % this.minBufferSize != 0) {
            outputLength = this.minBufferSize * (outputLength / this.minBufferSize + 1);
        }
        
        short[] output = new short[outputLength];
        Arrays.fill(output, this.lowLevel);
        int index = 0;
        // Radians per sample: at 500 baud and 44100 Hz this is 1000 * PI / 44100, about 0.071. The
        // edges below step ten times that, about 0.71 per sample.
        double frequencyRatio = (1000.0D / (this.baudRate * 2 / 1000.0D)) * Math.PI / this.sampleRate;
        // Example: levels -20000 and 20000 give a mid level of 0 and an amplitude of 20000, so the
        // sine spans the full swing between the two levels.
        short midLevel = (short) ((this.lowLevel + this.highLevel) / 2);
        final double amplitude = (this.highLevel - midLevel);
        
        for (int i = 0; i < inputLength; ++i) {
            // Prefix
            if (i == 0 || i % 12 == 0) {
                for (int j = 0; j < prefixLength; j++) {
                    output[index++] = this.lowLevel;
                }
            }
            
            // encodeBits makes the first slot of every long group high, so each group enters this
            // branch through its start-of-frame case.
            if (input[i] == this.highLevel) {
                int j = 0;
                if (i != 0 && i % 12 != 0 && input[i - 1] != this.highLevel) { // Rising edge after a low bit
                    // 3*PI/2 is the trough of the sine. The angle advances before each sample is
                    // written, so the first sample is already above the low level.
                    double angle = Math.PI * 3 / 2;
                    for (; j < this.samplesPerBit / 10; j++) {
                        angle += frequencyRatio * 2.0D * 10.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                    }
                    for (; j < this.samplesPerBit / 3; j++) {
                        output[index++] = this.highLevel;
                    }
                } else if (i != 0 && i % 12 != 0) { // Flat top after a high bit
                    for (; j < this.samplesPerBit / 3; j++) {
                        output[index++] = this.highLevel;
                    }
                } else { // Rising edge at the start of a frame
                    double angle = Math.PI * 3 / 2;
                    for (; j < this.samplesPerBit / 10; j++) {
                        angle += frequencyRatio * 2.0D * 10.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                    }
                    for (; j < this.samplesPerBit / 3; j++) {
                        output[index++] = this.highLevel;
                    }
                }
                
                // Extra flat top at the start of a frame
                if (i == 0 || i % 12 == 0) {
                    for (int k = 0; k < this.samplesPerBit / 6; k++) {
                        output[index++] = this.highLevel;
                    }
                }
                
                // j keeps counting from the edge, so the flat part only fills up to two thirds of
                // the slot, however many samples the edge used.
                for (; j < this.samplesPerBit * 2 / 3; j++) {
                    output[index++] = this.highLevel;
                }
                
                double angle = Math.PI / 2;
                // encodeBits always makes slot 11 of a group low, so when fed from sendCommand a
                // high slot is never last in its group, and only the next slot's level picks the
                // branch.
                if (i != inputLength - 1 && i % 12 != 11 && input[i + 1] != this.highLevel) { // Falling edge before a low bit
                    for (; j < this.samplesPerBit * 9 / 10; j++) {
                        output[index++] = this.highLevel;
                    }
                    for (; j < this.samplesPerBit; j++) {
                        angle += frequencyRatio * 2.0D * 10.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                    }
                } else if (i != inputLength - 1 && i % 12 != 11) { // Flat top before a high bit
                    for (; j < this.samplesPerBit; j++) {
                        output[index++] = this.highLevel;
                    }
                } else { // Falling edge at the end of a frame
                    for (; j < this.samplesPerBit * 9 / 10; j++) {
                        output[index++] = this.highLevel;
                    }
                    for (; j < this.samplesPerBit; j++) {
                        angle += frequencyRatio * 2.0D * 10.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                    }
                }
            } else {
                // Flat bottom
                for (int j = 0; j < this.samplesPerBit; j++) {
                    output[index++] = this.lowLevel;
                }
            }
        }
        
        return output;
    }
    
    /**
     * Shapes long-layout slots into a wave where every transition is a sine segment. The outer
     * thirds of each slot are curved and the middle third is flat. The phase kept in angle lets an
     * edge started at the end of one slot finish at the start of the next. Edges split across two
     * slots step at 1.5 times frequencyRatio, and edges kept inside one slot step at 3 times.
     */
    private short[] encodeMixedFrames(short[] input) {
        int prefixLength = this.samplesPerBit * 2;
        
        int inputLength = input.length;
        // Each group of 12 may also lead with samplesPerBit / 4 extra flat-top samples.
        int outputLength = (prefixLength * 2) + (inputLength * this.samplesPerBit) + (inputLength / 12) * prefixLength
                + (inputLength / 12) * (this.samplesPerBit / 4);
        
        if (outputLength < this.minBufferSize) {
            outputLength = this.minBufferSize;
        } else if (outputLength % this.minBufferSize != 0) {
            outputLength = this.minBufferSize * (outputLength / this.minBufferSize + 1);
        }
        
        short[] output = new short[outputLength];
        Arrays.fill(output, this.lowLevel);
        int index = 0;
        // Phase carried across bits so transitions continue the previous bit's wave
        double angle = 0.0D;
        double frequencyRatio = (1000.0D / (this.baudRate * 2 / 1000.0D)) * Math.PI / this.sampleRate;
        short midLevel = (short) ((this.lowLevel + this.highLevel) / 2);
        final double amplitude = (this.highLevel - midLevel);
        
        for (int i = 0; i < inputLength; ++i) {
            // Prefix
            if (i == 0 || i % 12 == 0) {
                for (int j = 0; j < prefixLength; j++) {
                    output[index++] = this.lowLevel;
                }
            }
            
            if (input[i] == this.highLevel) {
                int j = 0;
                if (i != 0 && i % 12 != 0 && input[i - 1] != this.highLevel) { // Rising edge continuing from a low bit
                    for (; j < this.samplesPerBit / 3; j++) {
                        angle += frequencyRatio * 3.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                    }
                } else { // Rising edge from the trough
                    double startAngle = Math.PI * 3 / 2;
                    for (; j < this.samplesPerBit / 3; j++) {
                        startAngle += frequencyRatio * 2.0D * 3.0D / 2.0D;
                        output[index++] = (short) (midLevel + (amplitude * Math.sin(startAngle)));
                    }
                }
                
                // Extra flat top at the start of a frame
                if (i == 0 || i % 12 == 0) {
                    for (int k = 0; k < this.samplesPerBit / 4; k++) {
                        output[index++] = this.highLevel;
                    }
                }
                
                for (; j < this.samplesPerBit * 2 / 3; j++) {
                    output[index++] = this.highLevel;
                }
                
                // Reset to the crest before the falling part, so the next low slot can carry on
                // from the angle left here.
                angle = Math.PI / 2;
                if (i != inputLength - 1 && i % 12 != 11) { // Falling edge
                    // At 44 samples per slot, the faster step covers about PI over the last 15
                    // samples, so the wave falls fully and the next high slot rises again from the
                    // trough. The slower step covers about half that, and the following low slot
                    // completes the fall.
                    if (input[i + 1] == this.highLevel) {
                        for (; j < this.samplesPerBit; j++) {
                            angle += frequencyRatio * 2.0D * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                        }
                    } else {
                        for (; j < this.samplesPerBit; j++) {
                            angle += frequencyRatio * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                        }
                    }
                }
            } else {
                int j = 0;
                if (i != 0 && i % 12 != 0) { // Falling edge
                    // Continues the fall begun by the previous high slot from the angle it left.
                    if (input[i - 1] == this.highLevel) {
                        for (; j < this.samplesPerBit / 3; j++) {
                            angle += frequencyRatio * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                        }
                    } else {
                        // After another low slot, the wave was carried back up to the crest at
                        // that slot's end, so this segment falls from PI/2 again.
                        double startAngle = Math.PI / 2;
                        for (; j < this.samplesPerBit / 3; j++) {
                            startAngle += frequencyRatio * 2.0D * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(startAngle)));
                        }
                    }
                }
                
                // Flat bottom
                for (; j < this.samplesPerBit * 2 / 3; j++) {
                    output[index++] = this.lowLevel;
                }
                
                angle = Math.PI * 3 / 2;
                if (i != inputLength - 1 && i % 12 != 11) { // Rising edge
                    if (input[i + 1] == this.highLevel) {
                        for (; j < this.samplesPerBit; j++) {
                            angle += frequencyRatio * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                        }
                    } else {
                        for (; j < this.samplesPerBit; j++) {
                            angle += frequencyRatio * 2.0D * 3.0D / 2.0D;
                            output[index++] = (short) (midLevel + (amplitude * Math.sin(angle)));
                        }
                    }
                } else {
                    // The last low slot of a group stays flat, so the group ends at the low level
                    // before the next prefix.
                    for (; j < this.samplesPerBit; j++) {
                        output[index++] = this.lowLevel;
                    }
                }
            }
        }
        
        return output;
    }
    
    public static boolean isShortEncoding() {
        return shortEncoding;
    }

    public static void setShortEncoding(boolean shortEncoding) {
        AudioCommandPlayer.shortEncoding = shortEncoding;
    }
    
    /**
     * These static accessors give PlaybackTask direct access to private fields, with no locking of
     * their own.
     */
    public static AudioTrack getAudioTrack(AudioCommandPlayer player)
    {
        return player.audioTrack;
    }
    
    public static boolean isPlayingOf(AudioCommandPlayer player)
    {
        return player.playing;
    }
    
    public static List getPendingFrames(AudioCommandPlayer player)
    {
        return player.pendingFrames;
    }
    
    public static short[] getSilenceBuffer(AudioCommandPlayer player)
    {
        return player.silenceBuffer;
    }
    
    public static int getMinBufferSize(AudioCommandPlayer player)
    {
        return player.minBufferSize;
    }
    
    /**
     * Returns the value just assigned.
     */
    public static boolean setStopped(AudioCommandPlayer player, boolean stopped)
    {
        return player.stopped = stopped;
    }
    
    /**
     * samplesPerBit is baudRate * sampleRate * 2 / 1e6, truncated, and divided by 8 more when the
     * prefix is on. At 500 baud and 44100 Hz that is 44 without the prefix and 5 with it. The
     * silence buffer and the track are not rebuilt.
     */
    public void setPrefixEnabled(boolean enabled) {
        this.prefixEnabled = enabled;
        
        if (enabled) {
            this.samplesPerBit = (int) ((this.baudRate / 1000.0 * 2) / (1000.0 / this.sampleRate)) / 8;
        } else {
            this.samplesPerBit = (int) ((this.baudRate / 1000.0 * 2) / (1000.0 / this.sampleRate));
        }
    }
    
    public boolean isPrefixEnabled() {
        return this.prefixEnabled;
    }
    
    /**
     * Only queues the command; frames are written by the thread that start() launches. Tokens
     * must be hex bytes separated by single spaces.
     */
    public void sendCommand(String commandHex) {
        int resultLength;
        if (this.prefixEnabled) {
            // The four prefix tokens are encoded like any other byte, but they sit at indexes 0 to
            // 3 and so never enter the checksum.
            commandHex = "00 00 00 02 " + commandHex;
        }
        String[] hexBytes = commandHex.split(" ");
        
        // Calculate total slots
        int bitsPerByte;
        if (shortEncoding) {
            bitsPerByte = 9;
        } else {
            bitsPerByte = 12;
        }
        // One extra group of slots holds the checksum byte, and the short layout reserves two more
        // for the leading and trailing zero bytes. Example: three tokens in the short layout give
        // 27 + 9 + 18 = 54 slots.
        resultLength = (hexBytes.length * bitsPerByte) + bitsPerByte;
        
        short[] encodedData;
        if (shortEncoding) {
            encodedData = new short[resultLength + (9 * 2)];
        } else {
            encodedData = new short[resultLength];
        }
        int dataIndex = 0;
        
        if (shortEncoding) {
            String leadingZero = StringUtils.convertHexToBinary("00"); // Add short packet start
            System.arraycopy(encodeBits(leadingZero), 0, encodedData, dataIndex, bitsPerByte);
            dataIndex += bitsPerByte;
        }
        
        // Calculate checksum
        long checksum = 0L;
        for (int i = 0; i < hexBytes.length; i++) {
            // Indexes 0 to 3 are always skipped. With the prefix on, index 4 is skipped too, and
            // index 5 only when at least 255 tokens follow the first six. Example with the prefix:
            // "02 07 05" becomes seven tokens, 0x07 + 0x05 = 0x0c is summed, and the checksum byte
            // is "0c".
            if (i > 3 && (!this.prefixEnabled || i != 4) && (!this.prefixEnabled || i != 5 || hexBytes.length - 6 < 255)) {
                // A token that is not valid hex makes parseInt throw, so nothing is queued for
                // that command.
                checksum += Integer.parseInt(hexBytes[i], 16);
            }
            
            System.arraycopy(encodeBits(StringUtils.convertHexToBinary(hexBytes[i])), 0, encodedData, dataIndex, bitsPerByte);
            dataIndex += bitsPerByte;
        }
        
        // Keeps only the low byte of the sum and pads it to two digits; a sum of 0x10c gives "0c".
        String checksumHex = Long.toHexString(checksum % 256L);
        if (checksumHex.length() == 1) {
            checksumHex = "0" + checksumHex;
        }
        
        System.arraycopy(encodeBits(StringUtils.convertHexToBinary(checksumHex)), 0, encodedData, dataIndex, bitsPerByte);
        
        short[] finalData = null;
        if (shortEncoding) {
            String endByte = StringUtils.convertHexToBinary("00"); // Add short packet end
            // Lands right after the checksum group and fills the last 9 of the slots reserved for
            // the short layout.
            System.arraycopy(encodeBits(endByte), 0, encodedData, dataIndex + bitsPerByte, bitsPerByte);
            finalData = encodeRawFrames(encodedData);
        } else {
            String manufacturer = DeviceUtils.getManufacturer();
            String model = DeviceUtils.getModel();
            
            // Device strings choose the long-layout encoder: one listed model always gets the
            // mixed shape. The prefix, or any of three listed manufacturers, gets the sine shape,
            // and every other device gets the mixed one.
            if (model.equals("SM-T111")) {
                finalData = encodeMixedFrames(encodedData);
            } else if (this.prefixEnabled || "htc".equalsIgnoreCase(manufacturer) || "coolpad".equalsIgnoreCase(manufacturer) || "xiaomi".equalsIgnoreCase(manufacturer)) {
                finalData = encodeSineFrames(encodedData);
            } else {
                finalData = encodeMixedFrames(encodedData);
            }
        }
        
        // Adds under the same monitor PlaybackTask holds when it removes, and notifyAll wakes any
        // thread waiting on that monitor.
        synchronized (this.pendingFrames) {
            this.pendingFrames.add(finalData);
            this.pendingFrames.notifyAll();
        }
    }
    
    public boolean isPlaying() {
        return this.playing;
    }
    
    public void start() {
        // A second call while already playing does nothing, so a player runs one playback thread
        // at a time.
        if (this.playing) {
            return;
        }
        
        this.playing = true;
        // Cleared before the thread starts, so stop waits for this new thread and not for the flag
        // left by the previous one.
        this.stopped = false;
        
        Thread playbackThread = new Thread(new PlaybackTask(this));
        playbackThread.start();
    }
    
    public void stop() {
        if (!this.playing) {
            return;
        }
        
        this.playing = false;
        
        // Busy-waits until the playback thread has stopped the track and set stopped, so calling
        // stop from that thread would never return.
        while (!this.stopped) {
            Thread.yield();
        }
        
        // Frames that were queued but not yet played are dropped.
        this.pendingFrames.clear();
    }
    
    public void release() {
        // Because stop waits for the playback thread to finish, that thread is done with the track
        // before it is released here. Any exception from release is swallowed, and the field is
        // nulled either way.
        stop();
        
        try {
            AudioTrack track = this.audioTrack;
            if (track != null) {
                track.release();
            }
        } catch (Exception e) {
            // Ignored
        }
        
        this.audioTrack = null;
    }
}
