/*
 * Handles the update dialog's "Update Now" button by closing the dialog and then fetching the APK.
 */
package com.symevan.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public UpdateClickListener(Context context) {
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        String sdCardState = Environment.getExternalStorageState();
        // With mounted storage, the in-app download runs with its progress dialog; the browser URL
        // gets the same timestamp query as that download.
        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            VersionUtils.downloadApk(context);
        } else {
            // Without external storage, let the browser download the APK
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(VersionUtils.getUrlWithTimestamp(VersionUtils.getApkUrl())));
            context.startActivity(intent);
        }
    }
}
