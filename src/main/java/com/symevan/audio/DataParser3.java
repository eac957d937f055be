/*
 * Decodes a two-level audio signal into framed bytes on a worker thread. addSamples queues raw
 * 16-bit sample blocks, run() takes them one at a time, and processSamples turns each block into
 * run lengths of same-sign samples in pulseWidths. decodeModeOne or decodeModeTwo then scans those
 * widths for a preamble, sync and header before assembling bits into bytes. handleFrame collects
 * the bytes into a length-prefixed frame, and a complete frame is converted to hex and passed to
 * dispatchData, which updates the handler's readable, writable and version state and then delivers
 * the frame through ParseTask on its own thread. start() must run before samples are accepted, and
 * stop() or release() waits for the worker to exit.
 */
package com.symevan.audio;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.symevan.SwipeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DataParser3 implements Runnable {

    private static final String LOG_TAG = "DataParser";

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    // per-byte descrambling key; placeholder values
    private static final int[] XOR_KEY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Created only when the handler is in debug mode. Every processed sample is written to it as
     * text. It stays null if creating the file fails, which turns that logging off.
     */
    private BufferedWriter logWriter;
    private SwipeHandler handler = null;
    private int sampleRate = 0;

    /**
     * Cleared by stop() to end the run() loop; threadExited is set by the worker as its last step,
     * and stop() spins on it.
     */
    private volatile boolean running = false;
    private volatile boolean threadExited = false;
    /**
     * Set when a complete frame is decoded and cleared only by start().
     */
    private boolean parsed = false;

    private int mode = 0;
    private String expectedCheck = null;

    private short highThreshold = 600;
    private short lowThreshold = (short) -highThreshold;

    /**
     * Shared lock flag. The decoders set it after four preamble widths and clear it on an
     * out-of-range width. processSamples starts each block from it, so while locked the loudness
     * check is skipped.
     */
    private boolean locked = false;

    /**
     * The last two samples of the previous block, used on the next call to decide whether the
     * carried-over width was a positive or a negative run.
     */
    private short lastSample = 0;
    private short prevSample = 0;
    /**
     * While true, the next complete frame is inspected to set the handler's new-version flag, and
     * then this is cleared.
     */
    public boolean versionCheckPending = true;
    /**
     * Index in pulseWidths where the next decode pass starts; it is nonzero only when a partly
     * received frame is kept for the next block.
     */
    private int readPos = 0;
    /**
     * Number of widths kept in pulseWidths from earlier blocks; processSamples appends after them
     * and treats the last one as a run that may continue.
     */
    private int sampleCount = 0;
    /**
     * Payload length taken from the frame's length byte or bytes; 0 means it is not yet known.
     */
    private int expectedLength = 0;

    /**
     * Each entry is the length in samples of one run of same-sign samples; 50 * 1024 = 51200
     * entries bound how many widths one pass can hold.
     */
    private int[] pulseWidths = new int[50 * 1024];

    /**
     * Blocks from addSamples waiting for the worker; the list is also the monitor used for wait
     * and notifyAll.
     */
    private List<short[]> sampleQueue = Collections.synchronizedList(new LinkedList<short[]>());

    private StringBuffer bitBuffer = new StringBuffer();
    /**
     * Bytes of the frame being assembled, as 8-character binary strings; the first entry is the
     * start byte, and an empty list means no frame is in progress.
     */
    private List<String> frameBytes = Collections.synchronizedList(new LinkedList<String>());

    public DataParser3() {
    }

    /**
     * The low threshold is the negated high one, so with 600 a sample counts as loud at 600 or
     * above or at -600 or below. handler must be non-null because isDebug is called on it here; in
     * debug mode a log file named after sampleRate is opened.
     */
    public DataParser3(SwipeHandler handler, int mode, int sampleRate, short highThreshold, String expectedCheck) {
        this.handler = handler;
        this.mode = mode;
        this.sampleRate = sampleRate;
        this.highThreshold = highThreshold;
        this.lowThreshold = (short) -this.highThreshold;
        this.expectedCheck = expectedCheck;
        if (this.handler.isDebug()) {
            this.createLogWriter(sampleRate);
        }

    }

    /**
     * Clears decoding progress but neither the contents of pulseWidths nor expectedLength;
     * afterwards the next block fills pulseWidths from index 0.
     */
    private void reset() {
        this.locked = false;
        this.readPos = 0;
        this.sampleCount = 0;
        this.frameBytes.clear();
    }

    /**
     * Converts one block into run lengths. Widths are recorded only once the signal is locked,
     * either carried over from the decoder's lock or found through four consecutive loud samples.
     * A sample above zero, or a zero right after a negative sample, counts as positive, and each
     * sign change stores the finished run. For example, the samples 700, 650, -620, -610, -600,
     * 610 give the widths 2 and 3, and the trailing run of 1 is stored after the loop.
     */
    private synchronized void processSamples(short[] samples) {
        int widthCount = 0;
        boolean positive = false;
        int highRun = 0;
        int lowRun = 0;
        // Continuing from a previous block: the last stored width is reopened as the current run,
        // so widthCount points at it and the next store overwrites it with the longer count.
        if (this.sampleCount > 0) {
            widthCount = this.sampleCount - 1;
            // Uses the same zero-sample rule as the main loop, applied to the previous block's
            // last two samples.
            if (this.lastSample > 0 || this.lastSample == 0 && this.prevSample < 0) {
                highRun = this.pulseWidths[widthCount];
                positive = true;
            } else {
                lowRun = this.pulseWidths[widthCount];
                positive = false;
            }
        } else {
            this.reset();
        }

        // Starting from the decoder's lock means that a block arriving mid-frame records widths
        // from its first sample.
        boolean signalLocked = this.locked;
        int loudRun = 0;
        // Cleared after use, so a zero as this block's first sample counts as negative rather than
        // following the previous block.
        this.prevSample = 0;
        this.lastSample = 0;

        // Stops one slot short of the end because the run still open is stored after the loop.
        for (int index = 0; index < samples.length && widthCount < this.pulseWidths.length - 1; ++index) {
            if (this.logWriter != null) {
                try {
                    this.logWriter.write(samples[index] + " ");
                } catch (IOException ignored) {
                }
            }

            if (signalLocked || samples[index] < this.highThreshold && samples[index] > this.lowThreshold) {
                loudRun = 0;
            } else {
                ++loudRun;
            }

            // four loud samples in a row start the signal
            if (loudRun == 4) {
                // Rewinds to the first of the four loud samples, which is processed in this same
                // iteration and becomes the start of the first run.
                index = index - loudRun + 1;
                loudRun = 0;
                signalLocked = true;
            }

            if (signalLocked) {
                if (samples[index] > 0 || samples[index] == 0 && this.lastSample < 0) {
                    if (!positive && lowRun > 0) {
                        this.pulseWidths[widthCount++] = lowRun;
                        lowRun = 0;
                    }

                    positive = true;
                    ++highRun;
                } else {
                    if (positive && highRun > 0) {
                        this.pulseWidths[widthCount++] = highRun;
                        highRun = 0;
                    }

                    positive = false;
                    ++lowRun;
                }
            }

            this.prevSample = this.lastSample;
            this.lastSample = samples[index];
        }

        // Stores the run still open at the end of the block; if the next block continues it, that
        // call reopens and extends it.
        if (signalLocked && !positive && lowRun > 0) {
            this.pulseWidths[widthCount++] = lowRun;
        } else if (signalLocked && positive && highRun > 0) {
            this.pulseWidths[widthCount++] = highRun;
        }

        // No widths means no signal in this block, so all progress is dropped. A mode other than
        // the two constants decodes nothing.
        if (widthCount > 0) {
            if (this.mode == MODE_ONE) {
                this.decodeModeOne(widthCount);
            } else if (this.mode == MODE_TWO) {
                this.decodeModeTwo(widthCount);
            }
        } else {
            this.reset();
        }

        if (this.logWriter != null) {
            try {
                this.logWriter.flush();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Mode one compares widths against fixed sample counts: short is 0..4 and long is 4..8, so 4
     * fits both, and a 1 is tested first. The preamble is four short widths while unlocked. The
     * sync is a long width then a short one, followed by a short width. A 1 bit is a long width
     * followed by a short one and a 0 bit is two short widths, so 6,2 gives 1 and 3,3 gives 0.
     */
    private synchronized void decodeModeOne(int count) {
        int preambleRun = 0;

        for (int pos = this.readPos; pos < count; pos++) {
            int frameStart;
            if (this.sampleCount == 0 || this.sampleCount > 0 && this.frameBytes.isEmpty()) {
                if (!this.locked && this.pulseWidths[pos] >= 0 && this.pulseWidths[pos] <= 4) {
                    ++preambleRun;
                } else {
                    preambleRun = 0;
                }

                if (preambleRun == 4) {
                    // Back at the first preamble width. With the lock set, later widths no longer
                    // count toward the preamble, and the loop moves forward one width at a time
                    // until a sync pattern lines up.
                    pos = pos - preambleRun + 1;
                    preambleRun = 0;
                    this.locked = true;
                } else if (this.pulseWidths[pos] < 0 || this.pulseWidths[pos] > 8) {
                    this.locked = false;
                }

                if (!this.locked || this.pulseWidths[pos] < 0 || this.pulseWidths[pos] > 8) {
                    continue;
                }

                int syncEnd = pos + 2;
                // The sync plus four more widths must already be stored. If they are not, the
                // widths from pos onward move to the front and are kept as sampleCount so the next
                // block extends them: with count 100 and pos 97, three widths move to indexes
                // 0..2.
                if (syncEnd + 4 >= count) {
                    // keep the unread widths for the next block
                    int remaining = count - pos;

                    for (int shift = 0; shift < remaining; ++shift) {
                        this.pulseWidths[shift] = this.pulseWidths[pos + shift];
                    }

                    this.readPos = 0;
                    this.sampleCount = remaining;
                    return;
                }

                int syncCount = 0;
                int check;
                for (check = pos; check < syncEnd; ++check) {
                    if ((syncCount != 0 || this.pulseWidths[check] < 4 || this.pulseWidths[check] > 8)
                            && (syncCount != 1 || this.pulseWidths[check] < 0 || this.pulseWidths[check] > 4)) {
                        syncCount = 0;
                        break;
                    }

                    ++syncCount;
                }

                if (syncCount != 2 || this.pulseWidths[check] < 0 || this.pulseWidths[check] > 4) {
                    continue;
                }

                int headerEnd = pos + 16;
                if (headerEnd + 4 >= count) {
                    int remaining = count - pos;

                    for (int shift = 0; shift < remaining; ++shift) {
                        this.pulseWidths[shift] = this.pulseWidths[pos + shift];
                    }

                    this.readPos = 0;
                    this.sampleCount = remaining;
                    return;
                }

                boolean failed = false;
                int halfBits = 0;
                this.bitBuffer.setLength(0);
                // The sync pair stands for the header's first bit, so the buffer starts with 1 and
                // the 14 header widths supply the other seven.
                this.bitBuffer.append("1");

                for (int index = syncEnd; index < headerEnd; ++index) {
                    ++halfBits;
                    if (halfBits == 2 && this.pulseWidths[index] >= 0 && this.pulseWidths[index] <= 4 && this.pulseWidths[index - 1] >= 4 && this.pulseWidths[index - 1] <= 8) {
                        this.bitBuffer.append("1");
                        halfBits = 0;
                    } else if (halfBits == 2 && this.pulseWidths[index] >= 0 && this.pulseWidths[index] <= 4 && this.pulseWidths[index - 1] >= 0 && this.pulseWidths[index - 1] <= 4) {
                        this.bitBuffer.append("0");
                        halfBits = 0;
                    }

                    // A bit that breaks the prefix of the expected header, or a third width with
                    // no bit decoded, rejects this position.
                    if (halfBits > 2 || !"10100100".startsWith(this.bitBuffer.toString())) {
                        failed = true;
                        break;
                    }
                }

                if (failed || !"10100100".equals(this.bitBuffer.toString())) {
                    continue;
                }

                // Reversed, the header reads 00100101, the value with which handleFrame opens a
                // frame; pos then points at the first data width.
                this.handleFrame(this.bitBuffer.reverse().toString());
                frameStart = pos;
                pos = headerEnd;
            } else {
                // A frame is already open, so bytes are read from the current width without
                // looking for a header.
                frameStart = pos;
            }

            this.bitBuffer.setLength(0);
            int halfBits = 0;
            int consumed = 0;

            // Reads data bits until a byte completes, a width pair fails to decode, or the stored
            // widths run out.
            while (true) {
                if (pos >= count) {
                    pos = frameStart;
                    break;
                }

                ++pos;
                ++consumed;
                ++halfBits;
                // pos was incremented first, so pos - 1 is the current width and pos - 2 the one
                // before it.
                if (halfBits == 2 && this.pulseWidths[pos - 1] >= 0 && this.pulseWidths[pos - 1] <= 4 && this.pulseWidths[pos - 2] >= 4 && this.pulseWidths[pos - 2] <= 8) {
                    this.bitBuffer.append("1");
                    halfBits = 0;
                } else if (halfBits == 2 && this.pulseWidths[pos - 1] >= 0 && this.pulseWidths[pos - 1] <= 4 && this.pulseWidths[pos - 2] >= 0 && this.pulseWidths[pos - 2] <= 4) {
                    this.bitBuffer.append("0");
                    halfBits = 0;
                }

                // Eight bits make one byte, reversed like the header. If handleFrame leaves the
                // list empty, the frame either finished or never opened, and 16 widths are skipped
                // before scanning resumes.
                if (this.bitBuffer.length() == 8 && pos < count) {
                    this.handleFrame(this.bitBuffer.reverse().toString());
                    this.bitBuffer.setLength(0);
                    consumed = 0;
                    if (this.frameBytes.isEmpty()) {
                        pos += 16;
                        this.reset();
                        break;
                    }
                }

                // A third width with no decoded bit marks a break. An open frame is reported as
                // interrupted through handleFrame(null) and dropped, and scanning restarts one
                // width after the frame's start; with no open frame, pos steps back over this
                // byte's widths.
                if (halfBits > 2 && pos <= count) {
                    if (!this.frameBytes.isEmpty()) {
                        this.handleFrame(null);
                    }

                    if (this.frameBytes.isEmpty()) {
                        pos -= consumed;
                        this.reset();
                        break;
                    }

                    this.frameBytes.clear();
                    pos = frameStart;
                    break;
                }

                // The widths ran out mid-frame. The partial frame is dropped, but readPos and
                // sampleCount keep every width, so after the next block appends its widths
                // decoding restarts from this frame's start.
                if (pos >= count) {
                    this.frameBytes.clear();
                    this.readPos = frameStart;
                    this.sampleCount = count;
                    return;
                }
            }
        }

        // Reached once every width has been scanned with no pending frame, so the lock and any
        // carried widths are dropped.
        this.reset();
    }

    /**
     * Mode two scales the widths to the sample rate: long is baseWidth and short is pulseWidth,
     * each within the tolerance, with one extra sample allowed on the long side. At 44100 Hz long
     * is 8..13 and short is 2..6. A 0 bit is two long widths and a 1 bit is four short ones, so
     * the sync is four short widths standing for the header's leading 1. The header needs 18 more
     * widths: five zeros at two each and two ones at four each.
     */
    private synchronized void decodeModeTwo(int count) {
        int baseWidth = this.getBaseWidth(this.sampleRate);
        int pulseWidth = this.getPulseWidth(this.sampleRate);
        int tolerance = this.getPulseTolerance(this.sampleRate);
        int preambleRun = 0;

        for (int pos = this.readPos; pos < count; pos++) {
            int frameStart;
            if (this.sampleCount == 0 || this.sampleCount > 0 && this.frameBytes.isEmpty()) {
                // The preamble is four long widths while unlocked; a width outside the range from
                // the short minimum to the long maximum unlocks.
                if (!this.locked && this.pulseWidths[pos] >= baseWidth - tolerance && this.pulseWidths[pos] <= baseWidth + tolerance + 1) {
                    ++preambleRun;
                } else {
                    preambleRun = 0;
                }

                if (preambleRun == 4) {
                    pos = pos - preambleRun + 1;
                    preambleRun = 0;
                    this.locked = true;
                } else if (this.pulseWidths[pos] < pulseWidth - tolerance || this.pulseWidths[pos] > baseWidth + tolerance + 1) {
                    this.locked = false;
                }

                int minWidth = pulseWidth - tolerance;
                int maxWidth = baseWidth + tolerance + 1;
                if (!this.locked || this.pulseWidths[pos] < minWidth || this.pulseWidths[pos] > maxWidth) {
                    continue;
                }

                int syncEnd = pos + 4;
                // Same carry-over as mode one, measured from the end of the four-width sync.
                if (syncEnd + 4 >= count) {
                    // keep the unread widths for the next block
                    int remaining = count - pos;

                    for (int shift = 0; shift < remaining; ++shift) {
                        this.pulseWidths[shift] = this.pulseWidths[pos + shift];
                    }

                    this.readPos = 0;
                    this.sampleCount = remaining;
                    return;
                }

                int syncCount = 0;
                int check;
                for (check = pos; check < syncEnd; ++check) {
                    if (this.pulseWidths[check] < minWidth || this.pulseWidths[check] > pulseWidth + tolerance) {
                        syncCount = 0;
                        break;
                    }

                    ++syncCount;
                }

                if (syncCount != 4 || this.pulseWidths[check] < minWidth || this.pulseWidths[check] > maxWidth) {
                    continue;
                }

                int headerEnd = pos + 22;
                if (headerEnd + 4 >= count) {
                    int remaining = count - pos;

                    for (int shift = 0; shift < remaining; ++shift) {
                        this.pulseWidths[shift] = this.pulseWidths[pos + shift];
                    }

                    this.readPos = 0;
                    this.sampleCount = remaining;
                    return;
                }

                boolean failed = false;
                int halfBits = 0;
                this.bitBuffer.setLength(0);
                this.bitBuffer.append("1");

                for (int index = syncEnd; index < headerEnd; ++index) {
                    // Each header width is classified by the bit the header expects next, so a
                    // width of the wrong class fails at once. After the leading 1 a 0 is expected,
                    // so the next two widths must both be long.
                    if ("10100100".charAt(this.bitBuffer.length()) == '1' && this.pulseWidths[index] >= minWidth && this.pulseWidths[index] <= pulseWidth + tolerance) {
                        ++halfBits;
                        if (halfBits == 4 && this.pulseWidths[index - 1] >= minWidth && this.pulseWidths[index - 1] <= pulseWidth + tolerance && this.pulseWidths[index - 2] >= minWidth && this.pulseWidths[index - 2] <= pulseWidth + tolerance && this.pulseWidths[index - 3] >= minWidth && this.pulseWidths[index - 3] <= pulseWidth + tolerance) {
                            this.bitBuffer.append("1");
                            halfBits = 0;
                        }
                    } else if ("10100100".charAt(this.bitBuffer.length()) == '0' && this.pulseWidths[index] >= baseWidth - tolerance && this.pulseWidths[index] <= maxWidth) {
                        ++halfBits;
                        if (halfBits == 2 && this.pulseWidths[index - 1] >= baseWidth - tolerance && this.pulseWidths[index - 1] <= maxWidth) {
                            this.bitBuffer.append("0");
                            halfBits = 0;
                        }
                    } else {
                        failed = true;
                        break;
                    }

                    if (halfBits > 4 || !"10100100".startsWith(this.bitBuffer.toString())) {
                        failed = true;
                        break;
                    }
                }

                if (failed || !"10100100".equals(this.bitBuffer.toString())) {
                    continue;
                }

                this.handleFrame(this.bitBuffer.reverse().toString());
                frameStart = pos;
                pos = headerEnd;
            } else {
                frameStart = pos;
            }

            this.bitBuffer.setLength(0);
            int halfBits = 0;
            int consumed = 0;

            while (true) {
                if (pos >= count) {
                    pos = frameStart;
                    break;
                }

                ++pos;
                ++consumed;
                ++halfBits;
                // Data bits use the same width classes as the header. Unlike mode one, no widths
                // are skipped after a finished frame.
                if (halfBits == 2 && this.pulseWidths[pos - 1] >= baseWidth - tolerance && this.pulseWidths[pos - 1] <= baseWidth + tolerance + 1 && this.pulseWidths[pos - 2] >= baseWidth - tolerance && this.pulseWidths[pos - 2] <= baseWidth + tolerance + 1) {
                    this.bitBuffer.append("0");
                    halfBits = 0;
                } else if (halfBits == 4 && this.pulseWidths[pos - 1] >= pulseWidth - tolerance && this.pulseWidths[pos - 1] <= pulseWidth + tolerance && this.pulseWidths[pos - 2] >= pulseWidth - tolerance && this.pulseWidths[pos - 2] <= pulseWidth + tolerance && this.pulseWidths[pos - 3] >= pulseWidth - tolerance && this.pulseWidths[pos - 3] <= pulseWidth + tolerance && this.pulseWidths[pos - 4] >= pulseWidth - tolerance && this.pulseWidths[pos - 4] <= pulseWidth + tolerance) {
                    this.bitBuffer.append("1");
                    halfBits = 0;
                }

                if (this.bitBuffer.length() == 8 && pos < count) {
                    this.handleFrame(this.bitBuffer.reverse().toString());
                    this.bitBuffer.setLength(0);
                    consumed = 0;
                    if (this.frameBytes.isEmpty()) {
                        this.reset();
                        break;
                    }
                }

                // More than four widths without a bit marks a break, handled as in mode one.
                if (halfBits > 4 && pos <= count) {
                    if (!this.frameBytes.isEmpty()) {
                        this.handleFrame(null);
                    }

                    if (this.frameBytes.isEmpty()) {
                        pos -= consumed;
                        this.reset();
                        break;
                    }

                    this.frameBytes.clear();
                    pos = frameStart;
                    break;
                }

                if (pos >= count) {
                    this.frameBytes.clear();
                    this.readPos = frameStart;
                    this.sampleCount = count;
                    return;
                }
            }
        }

        this.reset();
    }

    /**
     * Receives one byte as an 8-character binary string, or null when the signal broke. A frame
     * opens only on 00100101 while no frame is open, and other bytes arriving then are ignored.
     * The byte after the start byte gives the payload length when it is below 255; a value of 255
     * means the next byte is added to it, so 255 then 10 gives 265. The length bytes are removed,
     * so a frame is complete when the list holds the start byte plus expectedLength + 1 further
     * bytes.
     */
    private void handleFrame(String bits) {
        if ("00100101".equals(bits) && this.frameBytes.isEmpty()) {
            this.expectedLength = 0;
            this.frameBytes.add(bits);
            this.handler.onReadData(bits);
        } else if (!this.frameBytes.isEmpty()) {
            if (bits != null) {
                this.frameBytes.add(bits);
                this.handler.onReadData(bits);
            }

            int value;
            if (this.expectedLength == 0 && this.frameBytes.size() == 2) {
                value = Integer.parseInt(this.frameBytes.get(1), 2);
                if (value < 255) {
                    this.expectedLength = value;
                    this.frameBytes.remove(1);
                }
            } else if (this.expectedLength == 0 && this.frameBytes.size() == 3) {
                value = Integer.parseInt(this.frameBytes.get(1), 2);
                if (value == 255) {
                    this.expectedLength = value + Integer.parseInt(this.frameBytes.get(2), 2);
                    this.frameBytes.remove(2);
                    this.frameBytes.remove(1);
                }
            }

            int size = this.frameBytes.size();
            long lrc = 0;
            if (size >= 4) {
                // The mask base is the product of the first and third bytes after the start byte,
                // mod 256; for example, 3 and 100 give 300 % 256 = 44.
                lrc = Long.parseLong(this.frameBytes.get(1), 2) * Long.parseLong(this.frameBytes.get(3), 2) % 256L;
            }
            // Runs for a completed frame and, only for debug logging, for an interrupted one.
            if (bits == null || this.expectedLength > 0 && this.expectedLength == this.frameBytes.size() - 2) {
                StringBuffer hexBytes = new StringBuffer();

                if (size >= 4) {
                    // The first byte after the start byte is output, the second is skipped, and
                    // each later byte is XORed with the mask base plus a key entry chosen by its
                    // position. Each result is written as at least two hex digits followed by a
                    // space.
                    for (int index = 2; index < size; ++index) {
                        long mask;
                        if (index == 2) {
                            mask = lrc + XOR_KEY[(index - 1) % 8];
                        } else if (index == 3) {
                            continue;
                        } else {
                            mask = lrc + XOR_KEY[(index - 2) % 8];
                        }

                        String hex = Long.toHexString(mask ^ Long.parseLong(this.frameBytes.get(index), 2));
                        if (hex.length() == 1) {
                            hexBytes.append("0");
                        }

                        hexBytes.append(hex);
                        hexBytes.append(" ");
                    }
                }

                if (bits != null && this.expectedLength > 0 && this.expectedLength == this.frameBytes.size() - 2) {
                    if (this.expectedLength > 0 && this.expectedLength == this.frameBytes.size() - 2) {
                        if (this.handler.isDebug()) {
                            Log.d(LOG_TAG, "Final=>% " + hexBytes.toString().trim() + " lrc=>" + lrc + " " + this.expectedLength + " " + (this.frameBytes.size() - 2));
                        }

                        this.parsed = true;
                        this.frameBytes.clear();
                        if (this.versionCheckPending) {
                            // Two hex characters per byte, so lengths of 18, 32 and 34 mean 9, 16
                            // and 17 bytes. The pending flag is cleared after the first complete
                            // frame whether or not one of these shapes matched.
                            String compact = hexBytes.toString().trim().replaceAll(" ", "");
                            if (compact.length() == 18 && compact.startsWith("ff")) {
                                if (compact.endsWith("00")) {
                                    this.handler.setNewVersion(false);
                                } else if (compact.endsWith("01")) {
                                    this.handler.setNewVersion(true);
                                }
                            } else if (compact.length() == 32) {
                                this.handler.setNewVersion(false);
                            } else if (compact.length() == 34 && compact.endsWith("01")) {
                                this.handler.setNewVersion(true);
                            }

                            this.versionCheckPending = false;
                        }

                        // Eight zero bytes are appended to every dispatched frame.
                        hexBytes.append("00 00 00 00 00 00 00 00");
                        this.dispatchData(hexBytes.toString().trim());
                    }
                } else if (this.handler.isDebug()) {
                    Log.d(LOG_TAG, "Final=>% " + hexBytes.toString().trim() + "(interrupted) lrc=>" + lrc + " " + this.expectedLength + " " + (this.frameBytes.size() - 2));
                }
            }
        }

    }

    /**
     * readable is set on every call. The length test counts characters: n bytes written as "xx"
     * joined by spaces take 3n - 1 characters, so more than 47 and at most 50 means exactly 17
     * bytes, such as 9 frame bytes plus the 8 appended zeros. This check runs only while the
     * handler is not writable and the frame starts with none of the four listed prefixes.
     */
    private void dispatchData(String data) {
        this.handler.setReadable(true);
        if (this.handler.isWritable() && data.startsWith("32 3f 00 00")) {
            this.handler.setWritable(false);
        }

        if (!this.handler.isWritable() && !data.toLowerCase().startsWith("ff 00") && !data.toLowerCase().startsWith("32 3f 00") && !data.toLowerCase().startsWith("33 3f 00") && !data.toLowerCase().startsWith("ff 3f 00") && data.length() > 47) {
            if (!data.startsWith("69 4d 61 67 50 61 79") && !data.startsWith("69 4d 69 78 50 61 79") && !data.startsWith("69 4d 61 66 61 72 65")) {
                if (data.length() <= 50) {
                    this.handler.setWritable(true);
                }
            } else {
                // For frames that start with one of the three prefixes, each hex byte becomes one
                // character, and the resulting string is stored as the reader version.
                String[] parts = data.split(" ");
                StringBuffer version = new StringBuffer();

                for (String part : parts) {
                    version.append((char) Integer.parseInt(part, 16));
                }

                this.handler.setReaderVersion(version.toString());
                this.handler.setWritable(true);
            }
        }

        (new Thread(new ParseTask(this, data))).start();
    }

    /**
     * Width tables per sample rate, in samples; any other rate yields 0 from all three.
     */
    private int getBaseWidth(int rate) {
        return rate == 16000 ? 4 : (rate == 22050 ? 5 : (rate == 44100 ? 10 : 0));
    }

    private int getPulseWidth(int rate) {
        return rate == 16000 ? 2 : (rate == 22050 ? 2 : (rate == 44100 ? 4 : 0));
    }

    private int getPulseTolerance(int rate) {
        return rate == 16000 ? 1 : (rate == 22050 ? 1 : (rate == 44100 ? 2 : 0));
    }

    /**
     * Writes under a ReaderKit folder on external storage, one log file per sample rate;
     * FileWriter without an append flag truncates an existing file.
     */
    private void createLogWriter(int rate) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d(LOG_TAG, "SD card is not avaiable/writeable right now.");
        } else {
            try {
                String dirPath = Environment.getExternalStorageDirectory() + "/ReaderKit";
                String fileName = "/ReaderKit-2-" + rate + ".log";
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    Log.d(LOG_TAG, "Create the path:" + dirPath);
                    dir.mkdir();
                }

                File file = new File(dirPath + fileName);
                if (!file.exists()) {
                    Log.d(LOG_TAG, "Create the file:" + fileName);
                    file.createNewFile();
                }

                this.logWriter = new BufferedWriter(new FileWriter(file));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on createWriter.");
            }

        }
    }

    /**
     * Static accessor that ParseTask uses to reach the handler.
     */
    public static SwipeHandler getHandler(DataParser3 parser) {
        return parser.handler;
    }

    public void setCheckVersion(boolean check) {
        this.versionCheckPending = check;
    }

    /**
     * Blocks passed in while not running are dropped. The array itself is queued, so the caller
     * must not reuse it.
     */
    public void addSamples(short[] samples) {
        if (this.running) {
            synchronized (this.sampleQueue) {
                this.sampleQueue.add(samples);
                this.sampleQueue.notifyAll();
            }

        }
    }

    /**
     * Clears progress and any stale blocks before the worker starts, so a restart never decodes
     * leftovers.
     */
    public void start() {
        if (!this.running) {
            this.running = true;
            // Cleared here, not only in run(), so a stop() right after a restart waits for the new worker.
            this.threadExited = false;
            this.parsed = false;
            this.reset();
            this.sampleQueue.clear();
            (new Thread(this)).start();
        }
    }

    /**
     * Blocks the caller, yielding, until run() sets threadExited; run() waits at most 10 ms at a
     * time, so it sees the cleared flag soon. Queued blocks are then discarded.
     */
    public void stop() {
        if (this.running) {
            this.running = false;

            while (!this.threadExited) {
                Thread.yield();
            }

            this.reset();
            this.sampleQueue.clear();
        }
    }

    // Not synchronized: stop() waits for the worker, which may be waiting for this parser's lock.
    public void release() {
        // Fields are nulled only after stop() has waited for the worker to exit.
        this.stop();
        this.sampleQueue = null;
        this.pulseWidths = null;
        this.bitBuffer = null;
        this.frameBytes = null;

        try {
            if (this.logWriter != null) {
                this.logWriter.flush();
                this.logWriter.close();
            }
        } catch (Exception ignored) {
        }

        this.logWriter = null;
    }

    public boolean isParsed() {
        return this.parsed;
    }

    @Override
    public void run() {
        // Audio priority keeps decoding close to the rate at which blocks arrive.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        this.threadExited = false;

        while (this.running) {
            short[] samples = null;
            synchronized (this.sampleQueue) {
                // A timed wait lets the loop recheck running even when no notifyAll comes; the
                // null checks cover fields cleared by release().
                while (this.running && this.sampleQueue != null && this.sampleQueue.isEmpty()) {
                    try {
                        this.sampleQueue.wait(10);
                    } catch (InterruptedException ignored) {
                    }
                }

                if (this.sampleQueue != null && !this.sampleQueue.isEmpty()) {
                    samples = this.sampleQueue.remove(0);
                }
            }
            if (samples != null) {
                try {
                    this.processSamples(samples);
                } catch (Exception e) {
                    this.reset();
                }
            }
        }

        this.threadExited = true;
    }
}
