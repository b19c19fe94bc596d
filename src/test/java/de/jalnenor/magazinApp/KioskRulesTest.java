/*
 * Checks kiosk rules without showing any screen: the order of the download and update alerts, and
 * how one language's magazines are filtered, sorted and given states. It also checks how unzipping
 * keeps entries inside the content folder and how remaining download time is worded. Test
 * magazines always have package size 10 and app version 1.0, and the device is set through
 * AppHost.device.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.ContentBundle;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.MagazineState;
import de.jalnenor.magazinApp.services.UnzipTask;
import de.jalnenor.magazinApp.viewExtras.AlertType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class KioskRulesTest {

	private static Magazine magazine(String language, int day, Integer localVersion, int remoteVersion, boolean mandatory) {
		ContentBundle bundle = new ContentBundle();
		bundle.setLocalVersion(localVersion);
		bundle.setRemoteVersion(remoteVersion);
		bundle.setMandatory(mandatory);
		bundle.setRemotePackageSize(10);
		bundle.setAppVersion(1.0f);
		Magazine magazine = new Magazine();
		magazine.setLanguage(language);
		// The L suffix makes day times 86,400,000 ms a long, so large days cannot overflow int.
		magazine.setPublished(new Date(day * 86400000L));
		magazine.setContentBundle(bundle);
		return magazine;
	}

	private static void assertAlerts(Magazine magazine, AlertType download, AlertType update) {
		assertEquals(download, Utilities.checkAlertForDownload(magazine, app()));
		assertEquals(update, Utilities.checkAlertForUpdate(magazine, app()));
	}

	@Test
	public void downloadAndUpdateChecksComeInTheirOrder() {
		Magazine magazine = magazine("de", 1, null, 1, false);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

		AppHost.device(20, true);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		magazine.getContentBundle().setAppVersion(1.1f);
		// A bundle app version of 1.1 outranks everything else: both checks say
		// OUTDATED_APP_VERSION even with no network and 20 MB free.
		assertAlerts(magazine, AlertType.OUTDATED_APP_VERSION, AlertType.OUTDATED_APP_VERSION);
		magazine.getContentBundle().setAppVersion(1.0f);
		// Back at 1.0, 20 MB is too little here, and space is reported before the missing network.
		assertAlerts(magazine, AlertType.NOT_ENOUGH_SPACE, AlertType.NOT_ENOUGH_SPACE);

		// At 26 MB the space check passes, so the missing network now decides.
		AppHost.device(26, true);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertAlerts(magazine, AlertType.NO_CONNECTION_AVAILABLE, AlertType.NO_CONNECTION_AVAILABLE);
		AppHost.device(26, false);
		// Only mobile data splits the two checks into their download and update kinds.
		assertAlerts(magazine, AlertType.MOBILE_CONNECTION_DOWNLOAD, AlertType.MOBILE_CONNECTION_UPDATE);
		AppHost.device(26, true);
		// With Wi-Fi and room, a download needs no alert but an update still warns.
		assertAlerts(magazine, AlertType.NO_ALERT, AlertType.UPDATE_MAGAZINE_WARNING);
	}

	@Test
	public void languageSpecificMagazinesAreSortedWithTheirStates() {
		Magazine readUpdate = magazine("de", 5, 200, 201, false);
		Magazine notDownloaded = magazine("de", 1, null, 2, false);
		Magazine deleted = magazine("de", 2, 0, 2, false);
		Magazine readOnly = magazine("de", 3, 200, 200, true);
		Magazine forcedUpdate = magazine("de", 4, 1, 2, true);
		Magazine english = magazine("en", 6, 2, 2, false);

		ArrayList<Magazine> german = Utilities.getLanguageSpecificMagazines(Locale.GERMAN,
				new ArrayList<Magazine>(Arrays.asList(readUpdate, english, notDownloaded, deleted, readOnly, forcedUpdate)));

		// Oldest first by published day (1 to 5), with the English magazine dropped.
		assertEquals(Arrays.asList(notDownloaded, deleted, readOnly, forcedUpdate, readUpdate), german);
		assertEquals(MagazineState.NOT_DOWNLOADED, notDownloaded.getMagazineState());
		assertEquals(MagazineState.NOT_DOWNLOADED, deleted.getMagazineState());
		// A local version of 0 counts as not downloaded, like null. Equal versions give READ_ONLY
		// even when mandatory, and local 1 under remote 2 with mandatory set gives FORCED_UPDATE.
		assertEquals(MagazineState.READ_ONLY, readOnly.getMagazineState());
		assertEquals(MagazineState.FORCED_UPDATE, forcedUpdate.getMagazineState());
		assertEquals(MagazineState.READ_UPDATE, readUpdate.getMagazineState());
	}

	/**
	 * Unzips a downloaded archive of these entries, their names written in this charset, into the
	 * magazine folder "issue"; true or false as the task reports, null without a report.
	 */
	private static Boolean unzip(Charset names, String... entries) throws Exception {
		BayerApplication application = (BayerApplication) app();
		// Both the magazine folder and the temp folder must exist before the archive is written
		// and unpacked.
		new File(BayerApplication.MAGAZINES_DIR, "issue").mkdirs();
		new File(application.getTempDownloadDir()).mkdirs();
		// The charset passed here decides how entry names are encoded, which is how a name that is
		// not UTF-8 gets produced.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(application.getTempDownloadDir() + "entries.zip"), names);
		for (String name : entries) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write("<p>page</p>".getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		// A one-slot array lets the anonymous callback store the result; it stays null if neither
		// callback runs.
		final Boolean[] result = new Boolean[1];
		UnzipTask task = new UnzipTask(application);
		task.setCallback(new UnzipTask.Callback() {
			public void unzipWasSuccessful(boolean success) {
				result[0] = true;
			}

			public void unzipFailed(boolean success) {
				result[0] = false;
			}

			public void unzipCancelled(boolean isCancelled) {
			}
		});
		task.execute(application.getTempDownloadDir() + "entries.zip", BayerApplication.MAGAZINES_DIR + "issue/", "entries.zip");
		// A timeout is not asserted here; the caller sees null.
		AppHost.runUntil(() -> result[0] != null, 10000);
		// Whatever the outcome, the archive must be gone from the temp folder.
		assertFalse(new File(application.getTempDownloadDir(), "entries.zip").exists());
		return result[0];
	}

	@Test
	public void unzipKeepsEveryEntryInsideTheContentFolderAndFailsOnAMalformedName() throws Exception {
		// The ../../ entry must not escape: the unzip still succeeds, the normal entry lands under
		// issue/content/, and nothing appears two levels up.
		assertEquals(Boolean.TRUE, unzip(StandardCharsets.UTF_8, "pages/index.html", "../../outside.html"));
		assertTrue(new File(BayerApplication.MAGAZINES_DIR, "issue/content/pages/index.html").isFile());
		assertFalse(new File(BayerApplication.MAGAZINES_DIR, "outside.html").exists());

		// A name encoded in ISO-8859-1 instead of UTF-8 must make the task report failure.
		assertEquals(Boolean.FALSE, unzip(StandardCharsets.ISO_8859_1, "caf\u00e9.html"));
	}

	@Test
	public void downloadTimeIsTextInSecondsMinutesOrHours() {
		// Seconds are rounded down: 1999 ms gives 1 and 59999 ms gives 59.
		assertEquals("1 second left", Utilities.getDownloadTimeString(app(), 1999));
		assertEquals("59 seconds left", Utilities.getDownloadTimeString(app(), 59999));
		// Minutes and hours round half up: 89999 ms is 1.49 min and gives 1, while 90000 ms is 1.5
		// and gives 2. Likewise 5400000 ms is 1.5 h and gives 2, with singular wording for 1.
		assertEquals("1 minute left", Utilities.getDownloadTimeString(app(), 89999));
		assertEquals("2 minutes left", Utilities.getDownloadTimeString(app(), 90000));
		assertEquals("1 hour left", Utilities.getDownloadTimeString(app(), 3600000));
		assertEquals("2 hours left", Utilities.getDownloadTimeString(app(), 5400000));
	}
}
