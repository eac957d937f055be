/*
 * Runs on the thread that AudioCommandPlayer.start creates. It starts the player's AudioTrack, and
 * while the player's playing flag is set it takes the oldest queued frame, or the silence buffer
 * when the queue is empty. Each frame is written to the track in chunks of minBufferSize samples.
 * When playing is cleared it stops the track and sets the player's stopped flag, which
 * AudioCommandPlayer.stop waits on.
 */
package com.symevan.audio;

import java.util.List;

/**
 * Audio playback task
 */
class PlaybackTask implements Runnable {
    public final AudioCommandPlayer player;

    public PlaybackTask(AudioCommandPlayer audioCommandPlayer) {
        this.player = audioCommandPlayer;
    }

    @Override
    public void run() {
        // Reset to null after each write, so an empty queue falls back to silence instead of
        // replaying the last frame.
        short[] frame = null;
        AudioCommandPlayer.getAudioTrack(this.player).play();
        
        while (AudioCommandPlayer.isPlayingOf(this.player)) {
            // Any exception in this pass is swallowed, and the loop goes on to the next frame.
            try {
                List frames = AudioCommandPlayer.getPendingFrames(this.player);
                // Holding the list's monitor makes the empty check and the removal one step
                // relative to sendCommand's add.
                synchronized (frames) {
                    if (!AudioCommandPlayer.getPendingFrames(this.player).isEmpty()) {
                        frame = (short[]) AudioCommandPlayer.getPendingFrames(this.player).remove(0);
                    }
                    if (frame == null) {
                        frame = AudioCommandPlayer.getSilenceBuffer(this.player);
                    }
                }
                int i = 0;
                int length = frame.length;
                // Writes full chunks while more than one chunk remains, then the rest. With chunks
                // of 1024, a 2048-sample frame gives two full writes and a 1500-sample frame gives
                // 1024 then 476.
                while (i + AudioCommandPlayer.getMinBufferSize(this.player) < length) {
                    // In streaming mode this write blocks until the track accepts the data, which
                    // paces the loop to playback speed.
                    AudioCommandPlayer.getAudioTrack(this.player).write(frame, i, AudioCommandPlayer.getMinBufferSize(this.player));
                    i += AudioCommandPlayer.getMinBufferSize(this.player);
                }
                if (i + AudioCommandPlayer.getMinBufferSize(this.player) == length) {
                    AudioCommandPlayer.getAudioTrack(this.player).write(frame, i, AudioCommandPlayer.getMinBufferSize(this.player));
                } else {
                    AudioCommandPlayer.getAudioTrack(this.player).write(frame, i, length - i);
                }
                frame = null;
            } catch (Exception e) {
            }
        }
        
        // The track is stopped before stopped is set, so AudioCommandPlayer.stop returns only
        // after playback has ended.
        try {
            if (AudioCommandPlayer.getAudioTrack(this.player) != null) {
                AudioCommandPlayer.getAudioTrack(this.player).stop();
            }
        } catch (Exception e) {
        }
        
        AudioCommandPlayer.setStopped(this.player, true);
    }
}
