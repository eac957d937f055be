/*
 * Runs the version check off the caller's thread. Only when a newer version exists, the cached
 * remote code is positive and the APK URL is non-empty does it post the update dialog to the
 * Handler from VersionUtils.checkForUpdates, so the dialog appears on that Handler's thread.
 */
package com.symevan.utils;

import android.content.Context;
import android.os.Handler;

final class UpdateCheckThread extends Thread {
    public final Context context;
    public final String packageName;
    public final String remoteUrl;
    public final Handler handler;

    public UpdateCheckThread(Context context, String packageName, String remoteUrl,
            Handler handler) {
        this.context = context;
        this.packageName = packageName;
        this.remoteUrl = remoteUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!VersionUtils.isUpdateAvailable(context, packageName, remoteUrl)) {
            return;
        }

        if ((VersionUtils.getCachedRemoteVersionCode() <= 0)
                || (VersionUtils.getApkUrl() == null) || "".equals(VersionUtils.getApkUrl())) {
            return;
        }

        handler.post(new UpdateDialogRunnable(this));
    }
}
