/*
 * Runs on the Handler's thread to show the update dialog for the checking thread's context,
 * logging any exception instead of letting it reach the looper.
 */
package com.symevan.utils;

import android.util.Log;

class UpdateDialogRunnable implements Runnable {
    public final UpdateCheckThread updateThread;

    public UpdateDialogRunnable(UpdateCheckThread updateThread) {
        this.updateThread = updateThread;
    }

    @Override
    public void run() {
        try {
            VersionUtils.showUpdateDialog(updateThread.context);
        } catch (Exception e) {
            Log.e("VersionUtils", "On checkForUpdates " + e.getLocalizedMessage());
        }
    }
}
