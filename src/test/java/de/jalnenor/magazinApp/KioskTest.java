/*
 * Drives the kiosk screen under Robolectric against a local content server, one scenario per test.
 * Each test opens the kiosk through AppHost with a free-space figure in megabytes, a Wi-Fi flag
 * and an optional step that edits the stored magazines first. It then clicks views, answers alerts
 * by their button labels and waits with AppHost.runUntil for the screen to change. Downloads go to
 * Robolectric's DownloadManager shadow, where tests count the queued requests, set their progress
 * and let them finish. The server is started before every test and stopped after it, unless the
 * test stopped it and cleared the field.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static de.jalnenor.magazinApp.AppHost.change;
import static de.jalnenor.magazinApp.AppHost.content;
import static de.jalnenor.magazinApp.AppHost.database;
import static de.jalnenor.magazinApp.AppHost.installSample;
import static de.jalnenor.magazinApp.AppHost.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import contentserver.ContentServer;

import de.jalnenor.magazinApp.Utilities.Utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
@Config(shadows = LegacyStorageDownloadRequest.class)
public class KioskTest {

	/**
	 * Keys of the two issues the cover flow shows first and second, as passed to AppHost's stored,
	 * content and change helpers.
	 */
	private static final String DECEMBER = "sample.zip?lang=en";
	private static final String NOVEMBER = "broken.zip";

	private ContentServer server;
	private KioskActivity kiosk;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Keeps the opened activity in the field the view helpers read, so opening again, as the
	 * language test does, moves the helpers to the new kiosk.
	 */
	private KioskActivity openKiosk(int freeMegabytes, boolean wifi, AppHost.Step before) throws Exception {
		kiosk = AppHost.openKiosk(freeMegabytes, wifi, before);
		return kiosk;
	}

	private String text(int id) {
		return ((TextView) kiosk.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return kiosk.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The assertion fails when no click listener handled the click; the never-true condition then
	 * only lets 100 ms pass, so the work the click posted has run before the test looks again.
	 */
	private void click(int id) {
		assertTrue(kiosk.findViewById(id).performClick());
		AppHost.runUntil(() -> false, 100);
	}

	/**
	 * True only while an alert is shown whose views hold the resolved string, so either a title or
	 * a message resource can identify it.
	 */
	private boolean alert(int titleOrText) {
		View alert = AppHost.shownAlert();
		return alert != null && AppHost.findText(alert, kiosk.getString(titleOrText)) != null;
	}

	private void answerAlert(int buttonLabel) {
		Button button = AppHost.find(AppHost.shownAlert(), kiosk.getString(buttonLabel), Button.class);
		assertNotNull(button);
		button.performClick();
		AppHost.runUntil(() -> false, 100);
	}

	/**
	 * A finger swipes the cover flow to the right, through the kiosk's window: the cover before the
	 * selected one comes to the front.
	 */
	private void swipe() {
		// The touch points are window coordinates: the cover flow's top-left corner in the window
		// plus an offset. The finger goes down 50 px inside the view and moves 100 px right over
		// 100 ms before lifting.
		int[] at = new int[2];
		kiosk.findViewById(R.id.coverflow2).getLocationInWindow(at);
		long time = SystemClock.uptimeMillis();
		kiosk.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
		kiosk.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, at[0] + 150, at[1] + 50, 0));
		kiosk.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, at[0] + 150, at[1] + 50, 0));
	}

	/**
	 * Counts the requests the DownloadManager shadow holds; a request the app removes again no
	 * longer counts, which is how the cancel tests see a download dropped.
	 */
	private static int downloadRequests() {
		return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	@Test
	public void selectingACoverShowsThatMagazine() throws Exception {
		openKiosk(1000, true, null);
		assertEquals("December issue", text(R.id.tv_issue_title));
		assertEquals("December 2026", text(R.id.tv_issue_date));
		assertTrue(text(R.id.tv_single_issue_teaser_text).startsWith("Focus on health"));
		assertEquals("2 MB", text(R.id.tv_package_size));
		assertTrue(shown(R.id.rl_kiosk_status_download));

		swipe();
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("November issue"), 10000));
		assertEquals("4 MB", text(R.id.tv_package_size));
		assertTrue(AppHost.runUntil(() -> shown(R.id.rl_kiosk_issue_statusbox), 2000));
	}

	@Test
	public void coverFlowReturnsToTheNewestMagazineTwentySecondsAfterTheLastTouch() throws Exception {
		openKiosk(1000, true, null);
		swipe();
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("November issue"), 10000));
		// The swipe's touch ended before the first wait, so the title must stay on November for
		// another 15 s and then return within the following 15 s, which brackets the twenty-second
		// return.
		assertFalse(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("December issue"), 15000));
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("December issue"), 15000));
	}

	@Test
	public void downloadOnWifiInstallsTheMagazine() throws Exception {
		openKiosk(1000, true, null);
		click(R.id.bt_download);
		assertTrue(shown(R.id.rl_kiosk_status_downloading));
		assertEquals(1, downloadRequests());
		DownloadManager.Request request = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(1);
		// A running request of 2,000,000 bytes with 500,000 done: the progress bar takes these
		// byte counts as its maximum and progress, and a time estimate ending in " left" appears.
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		shadowOf(request).setTotalSize(2000000);
		shadowOf(request).setBytesSoFar(500000);
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_estimated_download_time).endsWith(" left"), 8000));
		ProgressBar progress = kiosk.findViewById(R.id.pb_download_progress);
		assertEquals(2000000, progress.getMax());
		assertEquals(500000, progress.getProgress());

		AppHost.finishDownloads();
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_estimated_download_time).equals(kiosk.getString(R.string.Kiosk_installing_magazine)), 5000));
		// Pressing the language button while the package is unpacked brings up its own alert; the
		// neutral answer leaves the install going, and reaching the read status may then take up
		// to 30 s.
		click(R.id.bt_language);
		assertTrue(alert(R.string.ALERT_LANGUAGE_SWITCH_WHILE_INSTALL_TITLE));
		answerAlert(R.string.Alert_Button_Neutral);

		assertTrue(AppHost.runUntil(() -> shown(R.id.rl_kiosk_status_read_only), 30000));
		assertTrue(new File(content(DECEMBER), "index.html").isFile());
		assertTrue(new File(content(DECEMBER), "topstory/config.xml").isFile());
		assertEquals(Integer.valueOf(2), stored(DECEMBER).getContentBundle().getLocalVersion());
	}

	@Test
	public void downloadChecksShowTheirAlertsFirst() throws Exception {
		// Only 1 MB free against the 2 MB package brings the space alert first; the step also
		// marks November as needing app version 2.0, which the last click checks.
		openKiosk(1, true, () -> change(NOVEMBER, magazine -> magazine.getContentBundle().setAppVersion(2.0f)));
		click(R.id.bt_download);
		assertTrue(alert(R.string.ALERT_NOT_ENOUGH_SPACE_TITLE));
		answerAlert(R.string.Alert_Button_Neutral);

		// Now 1000 MB are free but there is no Wi-Fi: the mobile-connection alert comes before any
		// request is queued, and only confirming it queues one.
		AppHost.device(1000, false);
		click(R.id.bt_download);
		assertTrue(alert(R.string.ALERT_3G_CONNECTION_TITLE));
		assertEquals(0, downloadRequests());
		answerAlert(R.string.Alert_Button_Confirm);
		assertEquals(1, downloadRequests());
		assertTrue(shown(R.id.rl_kiosk_status_downloading));

		swipe();
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("November issue"), 10000));
		click(R.id.bt_download);
		assertTrue(alert(R.string.ALERT_OLD_APP_VERSION_TITLE));
	}

	@Test
	public void failedDownloadAndBrokenPackageShowTheirAlerts() throws Exception {
		openKiosk(1000, true, null);
		click(R.id.bt_download);
		// With the server gone the queued download can't complete, so the failure alert appears
		// and the status falls back to download; the field is cleared so stopServer doesn't stop
		// the server twice.
		server.stop();
		server = null;
		AppHost.finishDownloads();
		assertTrue(AppHost.runUntil(() -> alert(R.string.ALERT_DOWNLOAD_FAILED_TITLE), 10000));
		assertTrue(shown(R.id.rl_kiosk_status_download));
		answerAlert(R.string.Alert_Button_Neutral);

		server = AppHost.startServer();
		swipe();
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("November issue"), 10000));
		// The November package is served but can't be unpacked, so the unzip alert appears and no
		// local version is recorded.
		click(R.id.bt_download);
		AppHost.finishDownloads();
		assertTrue(AppHost.runUntil(() -> alert(R.string.ALERT_UNZIP_FAILED_TITLE), 10000));
		assertTrue(shown(R.id.rl_kiosk_status_download));
		assertEquals(null, stored(NOVEMBER).getContentBundle().getLocalVersion());
	}

	@Test
	public void downloadIsCancelledByButtonLanguageSwitchOrBackKey() throws Exception {
		openKiosk(1000, true, null);
		click(R.id.bt_download);
		// Back during a download asks first; the cancel answer keeps both the kiosk and the
		// download, so the cancel button is still there to press.
		kiosk.onBackPressed();
		answerAlert(R.string.Alert_Button_Cancel);
		click(R.id.ib_cancel_download);
		assertTrue(alert(R.string.ALERT_CANCEL_DOWNLOAD_TITLE));
		answerAlert(R.string.Alert_Button_Cancel_Download);
		assertEquals(0, downloadRequests());
		assertTrue(shown(R.id.rl_kiosk_status_download));
		assertFalse(kiosk.isFinishing());

		click(R.id.bt_download);
		// Confirming a language switch during a download removes the request and switches the app
		// to German.
		click(R.id.bt_language);
		assertTrue(alert(R.string.ALERT_LANGUAGE_SWITCH_WHILE_DOWNLOAD_TITLE));
		answerAlert(R.string.Alert_Button_Confirm);
		assertEquals(0, downloadRequests());
		assertEquals(Locale.GERMAN, ((BayerApplication) app()).getLanguage());

		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("Ausgabe Dezember"), 10000));
		click(R.id.bt_download);
		// Back during a download, once confirmed, removes the request and closes the kiosk.
		kiosk.onBackPressed();
		assertTrue(alert(R.string.ALERT_BACKBUTTON_PRESSED_WHILE_DOWNLOADING_TITLE));
		answerAlert(R.string.Alert_Button_Confirm);
		assertEquals(0, downloadRequests());
		assertTrue(kiosk.isFinishing());
	}

	@Test
	public void readOpensTheReaderOnTheIndexPageOrItsAlert() throws Exception {
		openKiosk(1000, true, () -> installSample(DECEMBER, 2));
		assertTrue(shown(R.id.rl_kiosk_status_read_only));
		click(R.id.bt_read);

		Intent reader = shadowOf(app()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the content folder, with a trailing slash, and the index file's name as
		// separate extras.
		assertEquals(content(DECEMBER).getPath() + "/", reader.getStringExtra(WebViewActivity.CONTENT_PATH));
		assertEquals("index.html", reader.getStringExtra(WebViewActivity.INDEX_FILE));

		// With index.html gone, the reader started from the same intent shows the not-found alert
		// instead of the page.
		new File(content(DECEMBER), "index.html").delete();
		WebViewActivity activity = AppHost.show(Robolectric.buildActivity(WebViewActivity.class, reader).setup().get());
		assertTrue(AppHost.runUntil(() -> AppHost.shownAlert() != null, 5000));
		assertNotNull(AppHost.findText(AppHost.shownAlert(), activity.getString(R.string.ALERT_INDEX_FILE_NOT_FOUND_TITLE)));
	}

	@Test
	public void deleteAfterConfirmRemovesTheContent() throws Exception {
		openKiosk(1000, true, () -> installSample(DECEMBER, 2));
		click(R.id.bt_delete);
		assertTrue(alert(R.string.ALERT_CONFIRM_MAGAZINE_DELETE_TITLE));
		assertTrue(content(DECEMBER).isDirectory());
		answerAlert(R.string.Alert_Button_Confirm);

		assertFalse(content(DECEMBER).exists());
		// A deleted bundle reads local version 0, while a package that never installed stays at
		// null, as the broken-package test shows.
		assertEquals(Integer.valueOf(0), stored(DECEMBER).getContentBundle().getLocalVersion());
		assertTrue(shown(R.id.rl_kiosk_status_download));
	}

	@Test
	public void deletingAMagazineNoLongerOnTheServerDropsIt() throws Exception {
		openKiosk(1000, true, () -> {
			installSample(DECEMBER, 2);
			change(DECEMBER, magazine -> magazine.setAvailableOnServer(false));
		});
		click(R.id.bt_delete);
		answerAlert(R.string.Alert_Button_Confirm);

		assertNull(stored(DECEMBER));
		// Four sample magazines less the dropped one leaves three; the cover flow then moves to
		// November.
		assertEquals(3, database().getAllMagazines().size());
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("November issue"), 10000));
	}

	@Test
	public void updateWarnsThenDeletesAndDownloadsAgain() throws Exception {
		openKiosk(1000, true, () -> {
			// December is installed at version 1 while its package installs as version 2, so it
			// shows read and update; November gets a mandatory bundle, which shows the forced
			// update.
			installSample(DECEMBER, 1);
			change(NOVEMBER, magazine -> {
				magazine.getContentBundle().setLocalVersion(3);
				magazine.getContentBundle().setMandatory(true);
			});
		});
		assertTrue(shown(R.id.rl_kiosk_status_read_update));
		click(R.id.bt_updateable_update);
		assertTrue(alert(R.string.ALERT_UPDATE_TITLE));
		answerAlert(R.string.Alert_Button_Confirm_Magazine_Update);
		// Confirming the update deletes the installed content before the new download has run.
		assertFalse(new File(content(DECEMBER), "index.html").exists());
		assertEquals(1, downloadRequests());
		assertTrue(shown(R.id.rl_kiosk_status_downloading));
		click(R.id.ib_cancel_download);
		answerAlert(R.string.Alert_Button_Cancel_Download);
		assertTrue(shown(R.id.rl_kiosk_status_download));

		swipe();
		assertTrue(AppHost.runUntil(() -> shown(R.id.rl_kiosk_status_forced_update), 10000));
		click(R.id.bt_forced_update);
		assertTrue(alert(R.string.ALERT_UPDATE_TITLE));
	}

	@Test
	public void languageSwitchShowsTheOtherMagazinesAndPersists() throws Exception {
		openKiosk(1000, true, null);
		// The language button names the language a click switches to, so it reads Deutsch in the
		// English kiosk.
		assertEquals("Deutsch", text(R.id.bt_language));
		click(R.id.bt_language);
		assertTrue(AppHost.runUntil(() -> text(R.id.tv_issue_title).equals("Ausgabe Dezember"), 10000));
		assertEquals("English", text(R.id.bt_language));
		assertEquals("Laden", text(R.id.bt_download));

		// A second kiosk opens in German, so the choice is stored and not only held by the open
		// activity.
		openKiosk(1000, true, null);
		assertEquals("Ausgabe Dezember", text(R.id.tv_issue_title));
	}

	@Test
	public void infoWindowShowsDeviceIdAndAppVersion() throws Exception {
		openKiosk(1000, true, null);
		click(R.id.bt_info);
		// The expected text is the id label, the device id, a CR LF pair, the version label and
		// 1.0.
		String info = kiosk.getString(R.string.ALERT_INFO_UID_TEXT) + Utilities.getUniqueId() + "\r\n" + kiosk.getString(R.string.ALERT_INFO_VERSION_TEXT) + "1.0";
		assertNotNull(AppHost.findText(AppHost.shownAlert(), info));
	}

	@Test
	public void aboutTheContentShowsTheMagazineTexts() throws Exception {
		openKiosk(1000, true, null);
		click(R.id.bt_about_the_content);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InfoDialog && dialog.isShowing());
		assertEquals("December issue", ((TextView) dialog.findViewById(R.id.text_headline)).getText().toString());
		assertEquals("December 2026", ((TextView) dialog.findViewById(R.id.text_date)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.text_copy)).getText().toString().startsWith("Focus on health"));
	}

	@Test
	public void newsletterPostsAValidAddressOnly() throws Exception {
		openKiosk(1000, true, null);
		// The server appends one line per post to the file named by content.posts; counting the
		// lines first keeps earlier tests' posts out of the checks.
		File posts = new File(System.getProperty("content.posts"));
		long postsBefore = posts.exists() ? Files.readAllLines(posts.toPath()).size() : 0;
		EditText input = kiosk.findViewById(R.id.et_newsletter_input);

		click(R.id.bt_submit);
		assertTrue(alert(R.string.ALERT_NEWSLETTER_ERROR_TITLE));
		answerAlert(R.string.Alert_Button_Neutral);
		input.setText("not-an-address");
		click(R.id.bt_submit);
		assertTrue(alert(R.string.ALERT_NEWSLETTER_ERROR_TITLE));
		answerAlert(R.string.Alert_Button_Neutral);
		assertEquals(postsBefore, posts.exists() ? Files.readAllLines(posts.toPath()).size() : 0);

		// A nanoTime suffix makes the address unique, and the address appears URL-encoded in the
		// post, with @ as %40.
		String address = "reader" + System.nanoTime() + "@example.org";
		input.setText(address);
		click(R.id.bt_submit);
		assertTrue(AppHost.runUntil(() -> alert(R.string.ALERT_NEWSLETTER_SUCCESS_TITLE), 10000));
		String post = Files.readAllLines(posts.toPath(), StandardCharsets.UTF_8).get((int) postsBefore);
		assertTrue(post, post.startsWith("/magazin-app/SaveLotteryParticipant.aspx ") && post.contains("email=" + address.replace("@", "%40")));

		// without an answer the field comes back with its alert
		answerAlert(R.string.Alert_Button_Neutral);
		// With the server stopped the post fails, the no-network alert appears, and the button and
		// field are enabled again for another try.
		server.stop();
		server = null;
		input.setText(address);
		click(R.id.bt_submit);
		assertTrue(AppHost.runUntil(() -> alert(R.string.ALERT_NO_NETWORK_TITLE), 10000));
		assertTrue(kiosk.findViewById(R.id.bt_submit).isEnabled() && input.isEnabled());
	}
}
