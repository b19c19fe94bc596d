/*
 * Opens the magazine reader on the December sample under Robolectric and drives it through the
 * bridge object the page's scripts call. The tests check what the reader loads into its web view,
 * what it stores, which activities it starts and how its audio players behave. Each test starts
 * with a content server and a reader already set up by AppHost, and the server is stopped
 * afterwards.
 */
package de.jalnenor.magazinApp;

import static de.jalnenor.magazinApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import contentserver.ContentServer;

import de.jalnenor.magazinApp.io.JavaScriptInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class ReaderTest {

	private static final String DECEMBER = "sample.zip?lang=en";
	private static final String AUDIO = "audio/sample.mp3";

	private ContentServer server;
	private ActivityController<WebViewActivity> reader;
	private WebView webView;
	private JavaScriptInterface page;

	@Before
	public void openReader() throws Exception {
		server = AppHost.startServer();
		// the device's media player plays the sample audio file as a minute of sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		reader = AppHost.openReader(DECEMBER);
		webView = reader.get().findViewById(2376943);
		// The page's bridge is the object registered under the name Android, so the tests call its
		// methods directly, as the page's scripts would.
		page = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The news feed the reader last handed to the page. */
	private JSONArray feedHandedToPage() throws Exception {
		// The reader hands a feed over by loading a javascript: URL that assigns the JSON array
		// and calls the page's callback. The array is the text between the assignment prefix and
		// the first "; refreshFeedEntriesCallback".
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:var magazine_json_feed = ") && script.endsWith("; refreshFeedEntriesCallback(magazine_json_feed);"));
		return new JSONArray(script.substring("javascript:var magazine_json_feed = ".length(), script.indexOf("; refreshFeedEntriesCallback")));
	}

	@Test
	public void indexPageGetsTheNativeFlagsOnceItHasLoaded() {
		String index = "file://" + AppHost.content(DECEMBER).getPath() + "/index.html";
		assertEquals(index, shadowOf(webView).getLastLoadedUrl());
		// The flags are loaded only once the client hears the page has finished, so the test
		// reports that itself.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, index);
		assertEquals("javascript:window.natives=window.natives || {}; window.natives.isSmartphone = true; window.natives.isInitialMagazineLoad = true;",
				shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void storeKeepsValuesForThePage() {
		page.put_in_store("lastPage", "page2.html");
		assertEquals("page2.html", page.get_from_store("lastPage"));
		// A key that was never stored reads as an empty string, not null.
		assertEquals("", page.get_from_store("unknown"));
	}

	@Test
	public void feedsAsJsonHandsThePageTheStoredFeedNewestFirst() throws Exception {
		page.feeds_as_json();
		JSONArray feed = feedHandedToPage();
		assertEquals(2, feed.length());
		assertEquals("http://www.news-host.example/news/en/1", feed.getJSONObject(0).getString("id"));
		assertEquals("New issue out", feed.getJSONObject(0).getString("topic"));
		// The image path is the English news folder, then a folder named after the entry's id with
		// ':', '/' and '.' turned into '_', then the image's file name.
		assertEquals(BayerApplication.NEWS_DIR_EN + "http___www_news-host_example_news_en_1/news-en-1.png",
				feed.getJSONObject(0).getJSONObject("details").getJSONObject("enclosure").getString("url"));
		assertEquals("http://www.news-host.example/news/en/2", feed.getJSONObject(1).getString("id"));
	}

	@Test
	public void updateFeedsFetchesStoresAndHandsOverTheNewFeed() throws Exception {
		File root = Files.createTempDirectory("feeds").toFile();
		File feed = new File(root, "www.news-host.example/rss/lang=en");
		feed.getParentFile().mkdirs();
		String sample = new String(Files.readAllBytes(new File(System.getProperty("content.root"), "www.news-host.example/rss/lang=en").toPath()), StandardCharsets.UTF_8);
		// One new item is put before the sample's first item, so the served feed holds three
		// entries, with the new one as the newest.
		Files.write(feed.toPath(), sample.replace("<item>", "<item><guid>http://www.news-host.example/news/en/3</guid><title>Latest</title>"
				+ "<description>Just in.</description><pubDate>Tue, 15 Dec 2026 08:00:00 GMT</pubDate></item>\n<item>").getBytes(StandardCharsets.UTF_8));
		server.stop();
		// The server is restarted on the temporary root so that update_feeds fetches the edited
		// feed.
		server = AppHost.startServer(root);

		page.update_feeds();

		assertEquals(3, AppHost.database().getNewsFeedForLanguage("en").getEntries().size());
		assertEquals("http://www.news-host.example/news/en/3", feedHandedToPage().getJSONObject(0).getString("id"));
	}

	@Test
	public void audioFilePlaysPausesResumesAndStopsAlsoWithTheReader() {
		page.prepare_audio_file(AUDIO);
		// The prepared player is read from the bridge's private mediaPlayerList field.
		MediaPlayer player = ReflectionHelpers.<List<MediaPlayer>> getField(page, "mediaPlayerList").get(0);

		page.play_audio_file(AUDIO, "0");
		assertTrue(player.isPlaying());
		page.pause_audio_file(AUDIO);
		assertFalse(player.isPlaying());
		page.resume_audio_file(AUDIO);
		assertTrue(player.isPlaying());

		// Pausing the activity pauses the playing file, and resuming the activity plays it on.
		reader.pause();
		assertFalse(player.isPlaying());
		reader.resume();
		assertTrue(player.isPlaying());

		page.stop_audio_file(AUDIO);
		assertFalse(player.isPlaying());
		// Stopping rewinds to 0 and clears the current file.
		assertEquals(0, player.getCurrentPosition());
		assertNull(page.get_current_audio_file());

		// The second argument is a start offset in milliseconds, given as a string; with a minute
		// of sound the position must reach 1500 within 2 s.
		page.play_audio_file(AUDIO, "1500");
		assertTrue(AppHost.runUntil(() -> player.getCurrentPosition() >= 1500, 2000));
		page.stop_all_audio_files();
		assertFalse(player.isPlaying());
	}

	@Test
	public void fullscreenVideoStartsAVideoViewer() {
		page.show_fullscreen_video("topstory/clip.mp4");
		Intent viewer = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertEquals(Uri.fromFile(new File(AppHost.content(DECEMBER), "topstory/clip.mp4")), viewer.getData());
	}

	@Test
	public void backToKioskClosesTheReader() {
		page.back_to_kiosk();
		assertTrue(reader.get().isFinishing());
	}

	@Test
	public void backKeyAfterALinkReloadsTheIndexPage() {
		page.prepare_audio_file(AUDIO);
		page.play_audio_file(AUDIO, "0");
		// A link is followed to page2.html with history to go back to, and the client callbacks
		// run as they would for a real load.
		webView.loadUrl("file://" + AppHost.content(DECEMBER).getPath() + "/page2.html");
		shadowOf(webView).setCanGoBack(true);
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

		// Back after a link clears the history instead of closing the reader, and it stops the
		// audio started above.
		reader.get().onBackPressed();
		AppHost.runUntil(() -> false, 100);

		assertTrue(shadowOf(webView).wasClearHistoryCalled());
		assertFalse(reader.get().isFinishing());
		assertNull(page.get_current_audio_file());
	}
}
