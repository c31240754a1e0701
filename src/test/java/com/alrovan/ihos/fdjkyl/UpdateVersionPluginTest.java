/*
 * Tests UpdateVersionPlugin. checkVersion shows the 软件更新 dialog for ver 100003 but not for 100002,
 * and isUpdating reports whether that dialog is up. doUpdating downloads to properisj/apk/isj.apk
 * under external storage while a progress dialog shows, then starts the installer only when the
 * archive's signature matches the app's. Downloads come from a local Server, the shadow package
 * manager supplies both signatures, and failures are seen through toasts.
 */
package com.alrovan.ihos.fdjkyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateVersionPluginTest {

	private static PluginResult update(CordovaApp app, String action, String json) throws Exception {
		// Wraps the object in the one-element argument array the plugin reads.
		return app.exec("UpdateVersionPlugin", action, "[" + json + "]");
	}

	private static AlertDialog awaitDialog(String title) throws Exception {
		// The dialog appears asynchronously, so this waits until the newest AlertDialog is showing
		// with the expected title; an older dialog with another title does not count.
		CordovaApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean updating(CordovaApp app) throws Exception {
		return new JSONObject(update(app, "isUpdating", "{}").getMessage()).getBoolean("updating");
	}

	private static ProgressBar progressBar(AlertDialog dialog) {
		// Looks the bar up by the resource name progressBar1 in the app's package, so renaming
		// that id in the layout makes this return null.
		int id = dialog.getContext().getResources().getIdentifier("progressBar1", "id", dialog.getContext().getPackageName());
		return (ProgressBar) dialog.findViewById(id);
	}

	private static File apkFile() {
		// The fixed download target. Tests read its bytes back and register archive info for its
		// path.
		return new File(Environment.getExternalStorageDirectory(), "properisj/apk/isj.apk");
	}

	/** The app is signed with 0a0b; the package manager reads the downloaded apk as this app signed with the given key. */
	private static void downloadedApkSignedWith(String signature) {
		Application context = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		// Replaces the installed app's signatures, then registers archive info at apkFile's path
		// with the same package name.
		packageManager.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
		PackageInfo apk = new PackageInfo();
		apk.packageName = context.getPackageName();
		apk.signatures = new Signature[] {new Signature(signature)};
		packageManager.setPackageArchiveInfo(apkFile().getAbsolutePath(), apk);
	}

	@Test
	public void newerVersionShowsTheDialogWhoseOkStartsTheDownload() throws Exception {
		// The server answers every path with 100 zero bytes; only the request path matters here.
		try (CordovaApp.Server server = new CordovaApp.Server(new byte[100])) {
			CordovaApp app = CordovaApp.start();
			// checkVersion answers ok at once, and the dialog follows later.
			assertEquals("ok", update(app, "checkVersion", "{\"ver\":\"100003\",\"note\":\"fixes\",\"url\":\"" + server.url() + "/isj.apk\"}").getStrMessage());
			AlertDialog notice = awaitDialog("软件更新");
			assertEquals("fixes", shadowOf(notice).getMessage().toString());
			// The cancel button stays visible because forceUpdate is not set.
			assertEquals(View.VISIBLE, notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

			// Pressing OK dismisses the notice and opens the progress dialog. Idling runs the
			// posted dismissal before the checks below.
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(notice.isShowing());
			assertNotNull(progressBar(ShadowAlertDialog.getLatestAlertDialog()));
			// Reaching /isj.apk on the server is all this test needs; it ends without waiting for
			// the install.
			CordovaApp.waitFor(() -> server.paths.contains("/isj.apk"));
		}
	}

	@Test
	public void checkVersionRules() throws Exception {
		CordovaApp app = CordovaApp.start();
		// No download starts in this test, so this url is never fetched.
		update(app, "checkVersion", "{\"ver\":\"100002\",\"note\":\"same\",\"url\":\"http://127.0.0.1:9/a.apk\"}");
		// For the same version 100002, waits for the log showing the check ran, then sleeps and
		// idles so that any late dialog would already be showing before it asserts none is.
		CordovaApp.waitFor(() -> ShadowLog.getLogsForTag("shentag").stream().anyMatch(log -> log.msg.contains("serverVersionNo:100002")));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An empty note falls back to 有新版本啦. forceUpdate hides the cancel button and makes the
		// dialog non-cancelable.
		update(app, "checkVersion", "{\"ver\":\"100003\",\"note\":\"\",\"url\":\"http://127.0.0.1:9/a.apk\",\"forceUpdate\":true}");
		AlertDialog notice = awaitDialog("软件更新");
		assertEquals("有新版本啦", shadowOf(notice).getMessage().toString());
		assertEquals(View.GONE, notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(notice).isCancelable());
	}

	@Test
	public void isUpdatingWhileTheDialogShows() throws Exception {
		CordovaApp app = CordovaApp.start();
		assertFalse(updating(app));
		update(app, "checkVersion", "{\"ver\":\"100003\",\"note\":\"n\",\"url\":\"http://127.0.0.1:9/a.apk\"}");
		AlertDialog notice = awaitDialog("软件更新");
		// updating is true while the notice shows and false again right after dismiss.
		assertTrue(updating(app));
		notice.dismiss();
		assertFalse(updating(app));
	}

	@Test
	public void doUpdatingDownloadsAndOpensTheInstaller() throws Exception {
		byte[] apk = new byte[5000];
		// The bytes run 0 through 255 and then repeat, since (byte) 256 is 0, so a truncated or
		// reordered download fails the byte comparison.
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		try (CordovaApp.Server server = new CordovaApp.Server(apk)) {
			CordovaApp app = CordovaApp.start();
			Application context = RuntimeEnvironment.getApplication();
			downloadedApkSignedWith("0a0b");
			// Uses send rather than exec because the progress dialog must already be showing when
			// send returns, while the download is still running.
			app.send("UpdateVersionPlugin", "doUpdating", "[{\"url\":\"" + server.url() + "/isj.apk\"}]");
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(progress.isShowing());
			assertEquals("软件更新", shadowOf(progress).getTitle().toString());
			assertNotNull(progressBar(progress));

			// A started activity is taken as the sign that the download finished;
			// getNextStartedActivity then consumes it.
			CordovaApp.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
			Intent install = shadowOf(context).getNextStartedActivity();
			File file = apkFile();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("file://" + file.getAbsolutePath(), install.getData().toString());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void failedOrForeignDownloadShowsTheErrorToastAndInstallsNothing() throws Exception {
		// Closing the server before use leaves a URL on a port with no listener, so the download
		// cannot connect.
		CordovaApp.Server closed = new CordovaApp.Server(new byte[0]);
		closed.close();
		CordovaApp app = CordovaApp.start();
		app.send("UpdateVersionPlugin", "doUpdating", "[{\"url\":\"" + closed.url() + "/isj.apk\"}]");
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		// Failure shows the error toast, closes the progress dialog and clears the updating state.
		CordovaApp.waitFor(() -> "下载新版本出错啦".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertFalse(updating(app));

		// 再次更新用新的地址；下载到的安装包签名不同，不安装
		try (CordovaApp.Server server = new CordovaApp.Server(new byte[100])) {
			downloadedApkSignedWith("0c0d");
			app.send("UpdateVersionPlugin", "doUpdating", "[{\"url\":\"" + server.url() + "/isj.apk\"}]");
			// The second toast, counted after the failure above, marks the rejected apk. The
			// server saw exactly one request, and no installer was started.
			CordovaApp.waitFor(() -> ShadowToast.shownToastCount() == 2);
			assertEquals(List.of("/isj.apk"), server.paths);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}
}
