/*
 * Exercises VersionUtils's update check against a local stub HTTP server and a Robolectric
 * activity whose package is installed at version code 7. Each test serves a version JSON and calls
 * check(), which runs checkForUpdates, waits for its worker thread and drains the main looper. The
 * test then inspects the resulting dialog, the server's recorded requests, the downloaded file and
 * the started intents. Accepting an offer starts ApkDownloadThread, which tests also join before
 * asserting.
 */
package com.symevan.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import rd.nalib.ProjectRunner;
import stubs.UpdateServer;

@RunWith(ProjectRunner.class)
public class VersionUtilsTest {
	private static final String PKG = "com.example.shop";

	/**
	 * A new server per test instance, closed after each test; its requests list records every
	 * request that reached it.
	 */
	private final UpdateServer server;
	private Activity activity;

	public VersionUtilsTest() throws Exception {
		server = new UpdateServer();
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		// Version 7 is the bar: a served code must be higher to bring an offer.
		info.versionCode = 7;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void serveVersion(int code, String apkFile) {
		// apkFile names the local file the download writes, and apkUrl points back at the same
		// server.
		String json = "{\"versionCode\":" + code + ",\"versionName\":\"2.1\",\"apkFile\":\"" + apkFile
				+ "\",\"apkUrl\":\"" + server.url("/dl/shop.apk") + "\",\"description\":\"Fixes\"}";
		server.serve("/update/version.json", json.getBytes(StandardCharsets.UTF_8));
	}

	private AlertDialog check(String url) throws Exception {
		// a process asks once: forget the version codes of the previous check
		for (String field : new String[] { "localVersionCode", "remoteVersionCode" }) {
			// The fields are static, so reflection resets both to 0 before every check.
			java.lang.reflect.Field f = VersionUtils.class.getDeclaredField(field);
			f.setAccessible(true);
			f.setInt(null, 0);
		}
		VersionUtils.checkForUpdates(activity, PKG, url);
		join(UpdateCheckThread.class);
		// Null when no dialog has been shown in this test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void join(Class<?> type) throws InterruptedException {
		// Waits up to 20 seconds for each live thread of the given type, then runs queued
		// main-looper work so that dialogs or dismissals posted from it take effect.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(t)) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkAsksServerWithTimeAndOffersNewerVersion() throws Exception {
		serveVersion(8, "shop.apk");
		AlertDialog dialog = check(server.url("/update/version.json"));

		assertEquals("/update/version.json", server.requests.get(0).getPath());
		assertTrue(server.requests.get(0).getQuery().matches("i_mp_date=\\d+"));
		assertTrue(dialog.isShowing());
		assertEquals("New version V2.1", shadowOf(dialog).getTitle().toString());
		assertEquals("V2.1\nFixes", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void checkStaysQuietForSameOrOlderVersionBrokenAnswerOrNoServer() throws Exception {
		serveVersion(7, "shop.apk");
		// A served code equal to or below the installed 7 shows nothing.
		assertNull(check(server.url("/update/version.json")));
		serveVersion(6, "shop.apk");
		assertNull(check(server.url("/update/version.json")));

		server.serve("/update/version.json", "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
		assertNull(check(server.url("/update/version.json")));
		assertNull(check(server.url("/update/missing.json")));

		String url = server.url("/update/version.json");
		server.close();
		assertNull(check(url));
		// Only the four checks made while the server was up are recorded.
		assertEquals(4, server.requests.size());
	}

	@Test
	public void acceptingDownloadsWithProgressThenInstalls() throws Exception {
		byte[] apk = new byte[5000];
		// Seeded, so the payload is the same on every run.
		new java.util.Random(1).nextBytes(apk);
		server.serve("/dl/shop.apk", apk);
		serveVersion(8, "shop.apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		AlertDialog offer = check(server.url("/update/version.json"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		join(ApkDownloadThread.class);

		assertFalse(offer.isShowing());
		// Max and progress both reach the 5000-byte length, and the progress dialog closes once
		// the download ends.
		assertEquals(5000, progress.getMax());
		assertEquals(5000, progress.getProgress());
		assertFalse(progress.isShowing());
		File file = new File(Environment.getExternalStorageDirectory(), "shop.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(server.requests.get(1).getQuery().startsWith("i_mp_date="));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the file written under external storage.
		assertEquals(file.getPath(), install.getData().getPath());
	}

	@Test
	public void cancelEndsItAndUnsafeOrMissingStorageDownloadsNothing() throws Exception {
		serveVersion(8, "../shop.apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog offer = check(server.url("/update/version.json"));
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());
		// Cancelling shows no new dialog.
		assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

		// a file name leading out of storage is refused before any download
		VersionUtils.showUpdateDialog(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		join(ApkDownloadThread.class);
		assertEquals(1, server.requests.size());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// without storage the update URL goes to whichever browser handles it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, a fresh check shows a new dialog whose accept opens the apk URL in
		// place of downloading.
		AlertDialog again = check(server.url("/update/version.json"));
		assertNotSame(offer, again);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		// No component is set, so the intent is implicit.
		assertNull(view.getComponent());
		assertTrue(view.getDataString().startsWith(server.url("/dl/shop.apk?i_mp_date=")));
	}
}
