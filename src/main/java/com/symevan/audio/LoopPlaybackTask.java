/*
 * Starts a player's audio track on a worker thread, waits until the player stops running, then
 * stops the track and flags the player stopped.
 */
package com.symevan.audio;

import android.os.Process;

class LoopPlaybackTask implements Runnable {
    public final LoopPlayer player;

    public LoopPlaybackTask(LoopPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        LoopPlayer.getTrack(player).play();
        // Polls every 50 ms; interrupts are swallowed, so only the running flag ends this loop.
        while (LoopPlayer.isRunning(player)) {
            try {
                Thread.sleep(50);
            } catch (Exception ignore) {
            }
        }
        try {
            if (LoopPlayer.getTrack(player) != null) {
                LoopPlayer.getTrack(player).stop();
            }
        } catch (Exception ignore) {
        }
        // Set after stopping the track, even if stop threw.
        LoopPlayer.setStopped(player, true);
    }
}
