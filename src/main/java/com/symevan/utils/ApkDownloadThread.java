/*
 * Downloads the update APK on a background thread into the external storage root, using the file
 * name and URL that VersionUtils cached from the remote version data, and reports the running byte
 * count to the supplied ProgressDialog. The dialog is dismissed whether the download succeeds or
 * fails, and only a download that finished without an exception is handed to
 * VersionUtils.installApk.
 */
package com.symevan.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ApkDownloadThread extends Thread {
    public final ProgressDialog progressDialog;
    public final Context context;

    public ApkDownloadThread(ProgressDialog progressDialog, Context context) {
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public void run() {
        boolean success = false;

        final String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/";

        File file = new File(SDCardRoot + VersionUtils.getApkFile());
        FileOutputStream out = null;
        BufferedInputStream is = null;

        try {
            // A name such as "../x.apk" resolves outside the storage root, and the IOException
            // lands in the catch below, so nothing is downloaded or installed.
            if (!isInsideDirectory(new File(SDCardRoot), file)) {
                throw new IOException("APK file outside storage directory: " + VersionUtils.getApkFile());
            }

            URL url = new URL(VersionUtils.getUrlWithTimestamp(VersionUtils.getApkUrl()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            // getContentLength returns -1 when the server sends no length, and that value then
            // becomes the bar's maximum.
            progressDialog.setMax(conn.getContentLength());

            out = new FileOutputStream(file);
            is = new BufferedInputStream(conn.getInputStream());

            byte[] buffer = new byte[1024];
            int count = 0;
            int len = 0;

            // Copies in 1024-byte chunks while len keeps the total; three full reads and then 200
            // bytes give a progress of 3272.
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                len += count;
                progressDialog.setProgress(len);
            }

            out.flush();
            success = true;
        } catch (Exception ex) {
            Log.e("VersionUtils", "On downloadApk", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }

        // Runs after the finally block on both paths, so a failed download still closes the
        // dialog.
        progressDialog.dismiss();

        if (success) {
            VersionUtils.installApk(context, file);
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/sdcard2/a.apk" from counting as inside
        // "/sdcard".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
