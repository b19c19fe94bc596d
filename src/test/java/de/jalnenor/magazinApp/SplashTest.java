/*
 * Runs the splash screen through AppHost against content servers built per test. The tests check
 * what the splash stores in the database from the news feeds and the magazine list, and which
 * magazines it passes to the kiosk. A test serves either the sample root or a temporary root
 * written by root(), often holding a list cut down with sampleMagazinesWithout. Servers are
 * swapped between splash runs to script each answer, and runSplash gives the started intent, or
 * null when none was started.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static de.jalnenor.magazinApp.AppHost.database;
import static de.jalnenor.magazinApp.AppHost.runSplash;
import static de.jalnenor.magazinApp.AppHost.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import contentserver.ContentServer;

import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeedEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(AppTestRunner.class)
public class SplashTest {

	/**
	 * Root of the sample files, given by the content.root property; the files sit under one folder
	 * per host, and MAGAZINES_FILE is the magazine list's path below that root.
	 */
	private static final File SAMPLE = new File(System.getProperty("content.root"));
	private static final String MAGAZINES_FILE = "www.issues-host.example/magazine_phones_3.0.aspx";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ContentServer server;

	@After
	public void stopServer() {
		serve(null);
	}

	private void serve(File root) {
		try {
			if (server != null)
				server.stop();
			server = root == null ? null : AppHost.startServer(root);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static int magazinesIn(Intent kioskIntent) {
		assertEquals(KioskActivity.class.getName(), kioskIntent.getComponent().getClassName());
		return ((ArrayList<Magazine>) kioskIntent.getSerializableExtra("magazines")).size();
	}

	/**
	 * Arguments come in path and content pairs, each written as UTF-8 below a new temporary folder
	 * with its parent folders created; an odd count fails by reading past the end of the array.
	 */
	private File root(String... pathsAndContents) throws Exception {
		File root = folder.newFolder();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(root, pathsAndContents[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return root;
	}

	private static String sampleMagazinesWithout(String... urlParts) throws Exception {
		String list = new String(Files.readAllBytes(new File(SAMPLE, MAGAZINES_FILE).toPath()), StandardCharsets.UTF_8);
		// Each pass removes every magazine block that contains the part, together with its
		// trailing newline. The tempered dot stops a match from starting in an earlier block, and
		// Pattern.quote keeps the dot in broken.zip literal. With no parts the list comes back
		// unchanged.
		for (String part : urlParts)
			list = list.replaceAll("(?s)<magazine>(?:(?!</magazine>).)*" + java.util.regex.Pattern.quote(part) + ".*?</magazine>\n", "");
		return list;
	}

	@Test
	public void splashStoresFeedsAndMagazinesAndKioskGetsTheCovers() {
		serve(SAMPLE);
		BayerApplication application = (BayerApplication) app();

		Intent kioskIntent = runSplash();

		// The sample list has four magazines, the German feed three entries and the English feed
		// two.
		assertEquals(4, magazinesIn(kioskIntent));
		assertEquals(4, database().getAllMagazines().size());
		assertEquals(3, database().getNewsFeedForLanguage("de").getEntries().size());
		assertEquals(2, database().getNewsFeedForLanguage("en").getEntries().size());
		assertEquals("MM/dd/yyyy", application.getEnglishDateFormat());
		NewsFeedEntry withImage = database().getNewsFeedForLanguage("de").getEntries().get(0);
		assertTrue(AppHost.runUntil(() -> application.newsFeedEntryImageExits(withImage, "de"), 10000));

		// Opening the kiosk starts the cover downloads; the check waits until every stored
		// magazine has a cover file that needs no update.
		AppHost.show(Robolectric.buildActivity(KioskActivity.class, kioskIntent).setup().get());
		assertTrue(AppHost.runUntil(() -> {
			for (Magazine magazine : database().getAllMagazines())
				if (!application.coverImageFileExists(magazine) || application.coverImageNeedsUpdate(magazine))
					return false;
			return true;
		}, 20000));
	}

	@Test
	@Config(qualifiers = "de")
	public void germanDeviceGetsTheGermanKioskUntilAnotherLanguageIsStored() {
		serve(SAMPLE);
		runSplash();
		assertEquals(Locale.GERMAN, ((BayerApplication) app()).getLanguage());

		((BayerApplication) app()).setLanguage(app(), Locale.ENGLISH, false);
		runSplash();
		assertEquals(Locale.ENGLISH, ((BayerApplication) app()).getLanguage());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void tabletLoadsTheTabletList() {
		serve(SAMPLE);
		runSplash();
		// A screen of 800 by 1280 dp counts as a tablet, and the tablet list records a remote
		// package size of 3 for this package.
		assertEquals(Integer.valueOf(3), stored("packages/sample.zip").getContentBundle().getRemotePackageSize());
	}

	@Test
	public void faultAnswerOrNoAnswerLeavesStoredDataAlone() throws Exception {
		serve(SAMPLE);
		runSplash();
		String fault = "<response><fault><exceptionMessage>maintenance</exceptionMessage></fault></response>";
		// Both feeds and the list now answer with a fault response; the four stored magazines and
		// three German entries stay.
		serve(root("www.news-host.example/rss/lang=de", fault, "www.news-host.example/rss/lang=en", fault, MAGAZINES_FILE, fault));

		assertEquals(4, magazinesIn(runSplash()));
		assertEquals(3, database().getNewsFeedForLanguage("de").getEntries().size());

		// With no server at all the splash still passes the four stored magazines and keeps the
		// English feed.
		serve(null);
		assertEquals(4, magazinesIn(runSplash()));
		assertEquals(4, database().getAllMagazines().size());
		assertEquals(2, database().getNewsFeedForLanguage("en").getEntries().size());
	}

	@Test
	public void magazineMissingFromNewListIsFlaggedWhenInstalledElseDeleted() throws Exception {
		serve(SAMPLE);
		runSplash();
		Magazine installed = stored("de-2026-11.zip");
		// de-2026-11.zip is marked installed, so the splash must keep it; broken.zip stays
		// uninstalled but has a folder, which the splash must remove along with the magazine.
		installed.getContentBundle().setLocalVersion(1);
		database().updateMagazine(installed);
		Magazine notInstalled = stored("broken.zip");
		File notInstalledFolder = new File(BayerApplication.MAGAZINES_DIR + notInstalled.getConvertedId());
		assertTrue(notInstalledFolder.isDirectory());

		serve(root(MAGAZINES_FILE, sampleMagazinesWithout("de-2026-11", "broken.zip")));
		// Four magazines less the deleted broken.zip gives three; the installed one stays but is
		// flagged as no longer on the server.
		assertEquals(3, magazinesIn(runSplash()));

		assertFalse(stored("de-2026-11.zip").isAvailableOnServer());
		assertTrue(stored("packages/sample.zip").isAvailableOnServer());
		assertNull(stored("broken.zip"));
		assertFalse(notInstalledFolder.exists());
	}

	@Test
	public void feedIsTrimmedToTheTwentyNewestEntries() throws Exception {
		StringBuilder feed = new StringBuilder("<rss><channel><atom:link href=\"http://www.news-host.example/rss/?lang=de\"/><language>de-DE</language>");
		// Twenty-five items, where day n has guid suffix n and a publication time on day n, so the
		// newest twenty are days 6 to 25.
		for (int day = 1; day <= 25; day++)
			feed.append("<item><guid>http://www.news-host.example/news/de/").append(day).append("</guid><title>Tag ").append(day)
					.append("</title><description>Text</description><pubDate>").append(String.format("Tue, %02d Dec 2026 10:00:00 GMT", day))
					.append("</pubDate><enclosure url=\"\"/></item>");
		feed.append("</channel></rss>");
		serve(root("www.news-host.example/rss/lang=de", feed.toString(), MAGAZINES_FILE, sampleMagazinesWithout()));

		runSplash();

		List<NewsFeedEntry> kept = database().getNewsFeedForLanguage("de").getEntries();
		assertEquals(20, kept.size());
		for (NewsFeedEntry entry : kept)
			assertTrue(entry.getGuid(), Integer.parseInt(entry.getGuid().replaceAll(".*/", "")) > 5);
	}

	@Test
	public void englishFeedAloneGetsItsImagesOnceTheImageServiceConnects() throws Exception {
		String english = new String(Files.readAllBytes(new File(SAMPLE, "www.news-host.example/rss/lang=en").toPath()), StandardCharsets.UTF_8);
		// Only the English feed, its entry's image and the list are served; nothing is served for
		// the German feed.
		serve(root("www.news-host.example/rss/lang=en", english, "www.news-host.example/images/news-en-1.png", "image", MAGAZINES_FILE, sampleMagazinesWithout()));
		AppHost.bindServices();
		// not resumed yet, so the image service connects only after the feeds have come
		ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).create();
		AppHost.show(splash.get());
		// Waits for the kiosk to be started; the image must still be missing while the splash
		// isn't resumed.
		assertTrue(AppHost.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 30000));
		NewsFeedEntry withImage = database().getNewsFeedForLanguage("en").getEntries().get(0);
		assertFalse(((BayerApplication) app()).newsFeedEntryImageExits(withImage, "en"));

		splash.start().resume();
		assertTrue(AppHost.runUntil(() -> ((BayerApplication) app()).newsFeedEntryImageExits(withImage, "en"), 10000));
	}

	@Test
	public void newCoverAnsweredWithAnErrorIsAskedForAgain() throws Exception {
		serve(SAMPLE);
		AppHost.openKiosk(1000, true, null);
		assertTrue(AppHost.runUntil(() -> !((BayerApplication) app()).coverImageNeedsUpdate(stored("sample.zip?lang=en")), 10000));

		// The new list raises the December cover's version from 1 to 2, while the new root holds
		// no cover image, so the request for the new cover gets an error.
		serve(root(MAGAZINES_FILE, sampleMagazinesWithout().replace("en-2026-12.png\" version=\"1", "en-2026-12.png\" version=\"2")));
		AppHost.openKiosk(1000, true, null);
		// After 2 s the cover still needs an update, so the failed answer wasn't taken as the new
		// version.
		AppHost.runUntil(() -> false, 2000);
		assertTrue(((BayerApplication) app()).coverImageNeedsUpdate(stored("sample.zip?lang=en")));
	}

	@Test
	public void offlineOpensStoredMagazinesElseAlertWhoseButtonRetries() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the splash starts nothing and shows an alert whose neutral button
		// retries.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertNull(runSplash());
		View retry = AppHost.findText(AppHost.shownAlert(), app().getString(R.string.Alert_Button_Neutral));
		assertNotNull(retry);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		serve(SAMPLE);
		retry.performClick();
		assertTrue(AppHost.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 30000));
		assertEquals(4, magazinesIn(shadowOf(app()).getNextStartedActivity()));

		serve(null);
		// A Wi-Fi network in the disconnected state and no server: the splash still opens the
		// kiosk with the four stored magazines.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertEquals(4, magazinesIn(runSplash()));
	}
}
