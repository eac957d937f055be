/*
 * Keeps process-wide static state for update checks: the installed version read from
 * PackageManager, and the remote version, description, APK name and URL parsed from JSON fetched
 * over HTTP. checkForUpdates starts an UpdateCheckThread that compares the two codes and, when the
 * remote one is higher, posts a dialog back to the caller's looper. That dialog's positive button
 * downloads through ApkDownloadThread, which then calls installApk. The cached-field getters hold
 * data only after loadRemoteVersion has run.
 */
package com.symevan.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public final class VersionUtils {
	private static final String TAG = "VersionUtils";

	/**
	 * 0 means not yet read, and -1 means the package was not found.
	 */
	private static int localVersionCode;
	private static String localVersionName;

	private static int remoteVersionCode;
	private static String remoteVersionName;
	private static String description;
	private static String apkUrl;
	private static String apkFile;

	public static int getLocalVersionCode(Context context) {
		return getLocalVersionCode(context, context.getPackageName());
	}

	public static int getLocalVersionCode(Context context, String packageName) {
		// The cache ignores packageName, so after one lookup every package gets the same answer; a
		// -1 result is not positive and is looked up again on the next call.
		if (localVersionCode > 0) {
			return localVersionCode;
		}

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			localVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			localVersionCode = -1;
		}

		return localVersionCode;
	}

	public static String getLocalVersionName(Context context) {
		return getLocalVersionName(context, context.getPackageName());
	}

	public static String getLocalVersionName(Context context, String packageName) {
		if ((localVersionName != null) && !"".equals(localVersionName)) {
			return localVersionName;
		}

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			localVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			localVersionName = "";
		}

		return localVersionName;
	}

	public static int getRemoteVersionCode(Context context, String remoteUrl) {
		if (remoteVersionCode > 0) {
			return remoteVersionCode;
		}

		loadRemoteVersion(context, remoteUrl);
		return remoteVersionCode;
	}

	public static String getRemoteVersionName(Context context, String remoteUrl) {
		if ((remoteVersionName != null) && !"".equals(remoteVersionName)) {
			return remoteVersionName;
		}

		loadRemoteVersion(context, remoteUrl);
		return remoteVersionName;
	}

	private static void loadRemoteVersion(Context context, String remoteUrl) {
		// Fields are reset first, so an offline or failed fetch leaves the code at -1 and the
		// strings empty. apkFile is not reset, and the keys are read in order, so a missing later
		// key leaves the earlier ones set.
		remoteVersionCode = -1;
		remoteVersionName = "";
		description = "";
		apkUrl = "";

		if ((remoteUrl == null) || "".equals(remoteUrl)
				|| !NetUtils.isNetworkAvailable(context)) {
			return;
		}

		Uri uri = Uri.parse(remoteUrl);

		try {
			// Without an explicit port, 443 is used for https and 80 otherwise; only the path plus
			// a timestamp is requested, so any query in remoteUrl is dropped.
			int port = (uri.getPort() != -1) ? uri.getPort()
					: NetUtils.SCHEME_HTTPS.equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
			String info = NetUtils.getString(uri.getScheme(), uri.getHost(),
					port, appendTimestamp(uri.getPath()));

			if ((info != null) && !"".equals(info.trim())) {
				JSONObject json = new JSONObject(info);

				remoteVersionCode = json.getInt("versionCode");
				remoteVersionName = json.getString("versionName");
				apkFile = json.getString("apkFile");
				apkUrl = json.getString("apkUrl");
				description = json.getString("description");
			}
		} catch (Exception e) {
			Log.e(TAG, "On loadRemoteVersion", e);
		}
	}

	private static boolean hasNewerVersion(Context context, String packageName, String remoteUrl) {
		int local = getLocalVersionCode(context, packageName);
		int remote = getRemoteVersionCode(context, remoteUrl);
		
		// Local 5 and remote 6 give true; a failed fetch (-1) never does, while an unknown local
		// package (-1) with any positive remote code does.
		return (remote != -1) && (remote > local);

	}

	public static void checkForUpdates(Context context, String remoteUrl) {
		checkForUpdates(context, context.getPackageName(), remoteUrl);
	}

	public static void checkForUpdates(Context context, String packageName, String remoteUrl) {

		// Must be called on a thread with a Looper, usually the UI thread, because the check
		// thread posts the dialog back through this Handler.
		Handler handler = new Handler(Looper.myLooper());
		new UpdateCheckThread(context, packageName, remoteUrl, handler).start();
	}

	private static void buildAndShowUpdateDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("New version V" + remoteVersionName);

		StringBuffer buffer = new StringBuffer();
		buffer.append("V").append(remoteVersionName);
		if ((description != null) && !"".equals(description)) {
			buffer.append("\n");
			buffer.append(description);
		}
		builder.setMessage(buffer.toString());

		builder.setPositiveButton("Update Now", new UpdateClickListener(context));
		builder.setNegativeButton("Cancel", new CancelClickListener());

		builder.show();
	}

	private static void showDownloadProgress(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Downloading");
		progressDialog.setMessage("");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);

		// Shown before the download thread starts; that thread dismisses it when finished.
		progressDialog.show();
		startDownload(context, progressDialog);
	}

	private static void startDownload(Context context, final ProgressDialog progressDialog) {
		new ApkDownloadThread(progressDialog, context).start();
	}

	private static boolean startInstall(Context context, File file) {
		if ((file == null) || !file.exists() || !file.isFile()) {
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

		return true;
	}

	// Appends the current time as a query parameter to avoid cached responses
	private static String appendTimestamp(String path) {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(path);
		
		// A "?" after position 0 marks an existing query, so "/v.json?a=1" gets "&i_mp_date=" and
		// "/v.json" gets "?i_mp_date=", each followed by the current milliseconds.
		if (buffer.indexOf("?") > 0) {
			buffer.append("&i_mp_date=");
		} else {
			buffer.append("?i_mp_date=");
		}
		
		buffer.append(System.currentTimeMillis());
		return buffer.toString();
	}

	public static boolean isUpdateAvailable(Context context, String packageName, String remoteUrl) {
		return hasNewerVersion(context, packageName, remoteUrl);
	}

	/**
	 * Returns the cached value without fetching; it is 0 until a load has run.
	 */
	public static int getCachedRemoteVersionCode() {
		return remoteVersionCode;
	}

	public static String getApkUrl() {
		return apkUrl;
	}

	public static void showUpdateDialog(Context context) {
		buildAndShowUpdateDialog(context);
	}

	public static void downloadApk(Context context) {
		showDownloadProgress(context);
	}

	public static String getUrlWithTimestamp(String url) {
		return appendTimestamp(url);
	}

	public static String getApkFile() {
		return apkFile;
	}

	public static boolean installApk(Context context, File file) {
		return startInstall(context, file);
	}
}
