/*
 * Drives TopStoryActivity end to end on a 1024x768 landscape screen. A running content server and
 * the reader on the sample issue come first; the reader page's Android bridge then asks for the
 * top story, and the intent it starts builds the activity. The tests check what the activity
 * loads, how the play button and slider control the video, and which touches on the video open an
 * overlay or an external player. They also check how the menu bridge resizes the menu, and how
 * links go back to the reader. LoadedPagesWebView records each URL a WebView loads, and teardown
 * pauses the activity and stops the server.
 */
package de.jalnenor.magazinApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import contentserver.ContentServer;

import de.jalnenor.magazinApp.data.TopStory;
import de.jalnenor.magazinApp.io.JavaScriptInterface;
import de.jalnenor.magazinApp.viewExtras.BayerVideoView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * mdpi makes one dp one pixel, so the screen is 1024x768 px and touch points can be compared
 * directly with the config's coordinates.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = LoadedPagesWebView.class)
public class TopStoryTest {

	/**
	 * The package request that openReader and content both take to find the sample issue.
	 */
	private static final String DECEMBER = "sample.zip?lang=en";

	private ContentServer server;
	private ActivityController<WebViewActivity> reader;
	private Intent topStoryIntent;
	private ActivityController<TopStoryActivity> controller;
	private TopStoryActivity topStory;
	private BayerVideoView video;

	/** The reader's page opens the sample top story; its video is prepared by the device. */
	@Before
	public void openTopStory() throws Exception {
		server = AppHost.startServer();
		reader = AppHost.openReader(DECEMBER);
		// The reader page is found by this fixed view id, which the link test also uses to read
		// the reader's pages.
		WebView readerPage = reader.get().findViewById(2376943);
		((JavaScriptInterface) shadowOf(readerPage).getJavascriptInterface("Android"))
				.load_and_show_top_story("topstory/config.xml");
		// Calling the bridge as the page's script would makes the reader start TopStoryActivity
		// for a result. That intent builds the activity here and receives the result back in the
		// link test.
		topStoryIntent = shadowOf(reader.get()).getNextStartedActivityForResult().intent;

		controller = Robolectric.buildActivity(TopStoryActivity.class, topStoryIntent).setup();
		topStory = AppHost.show(controller.get());
		video = topStory.findViewById(R.id.top_story_video_view);
		// Robolectric's VideoView plays no media, so the duration is set and onPrepared is called
		// by hand. The 6 s give the touch tests their timeline: at the sample's 25 fps, frame = ms
		// × 25 / 1000.
		shadowOf(video).setDuration(6000);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Runs the looper for 100 ms so that anything onPrepared posted has run before a test
		// begins.
		AppHost.runUntil(() -> false, 100);
	}

	@After
	public void close() {
		controller.pause();
		server.stop();
	}

	private int videoState() {
		return shadowOf(video).getCurrentVideoState();
	}

	/**
	 * Seeking first fixes which frame is showing, since a hit depends on it. Then a down and an up
	 * 10 ms apart at one point make a tap, and the looper runs so the handler's work is done.
	 */
	private void touchVideo(int atMillis, float x, float y) {
		video.seekTo(atMillis);
		long time = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.runUntil(() -> false, 100);
	}

	/**
	 * The URLs the recording shadow saw loaded into the WebView with this id, in load order.
	 */
	private static List<String> pages(int webViewId, Activity activity) {
		return ((LoadedPagesWebView) Shadow.extract(activity.findViewById(webViewId))).pages();
	}

	/**
	 * Depth-first search for the first WebView in a view tree, used to reach the page inside the
	 * overlay dialog's window; null if there is none.
	 */
	private static WebView webViewIn(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void readerOpensTheTopStoryWithItsPagesAndVideo() {
		String contentPath = AppHost.content(DECEMBER).getPath() + "/";
		// The content path ends in a slash; the menu, portrait and video URLs join it with the
		// config's relative file names.
		assertEquals(contentPath, topStoryIntent.getStringExtra(TopStoryActivity.CONTENT_PATH));
		assertEquals(2, ((TopStory) topStoryIntent.getSerializableExtra(TopStoryActivity.TOP_STORY)).getTopStoryItems().size());
		assertEquals(List.of("file://" + contentPath + "topstory/menu.html"), pages(R.id.top_story_menu_web_view, topStory));
		assertEquals(List.of("file://" + contentPath + "topstory/portrait.html"), pages(R.id.top_story_portrait_webview, topStory));
		assertEquals("file://" + contentPath + "topstory/video.mp4", shadowOf(video).getVideoURIString());
		// Once prepared, the video is playing without any click.
		assertEquals(ShadowVideoView.START, videoState());
	}

	@Test
	public void playButtonAndSliderDriveTheVideo() {
		// The play button toggles: playing becomes paused, and a second click starts it again.
		topStory.findViewById(R.id.top_story_play_button).performClick();
		assertEquals(ShadowVideoView.PAUSE, videoState());
		topStory.findViewById(R.id.top_story_play_button).performClick();
		assertEquals(ShadowVideoView.START, videoState());

		SeekBar slider = topStory.findViewById(R.id.top_story_slider);
		SeekBar.OnSeekBarChangeListener user = shadowOf(slider).getOnSeekBarChangeListener();
		// Grabbing the slider pauses, a change by the user seeks to its value in ms, and letting
		// go starts playback again.
		user.onStartTrackingTouch(slider);
		assertEquals(ShadowVideoView.PAUSE, videoState());
		user.onProgressChanged(slider, 3000, true);
		assertEquals(3000, video.getCurrentPosition());
		user.onStopTrackingTouch(slider);
		assertEquals(ShadowVideoView.START, videoState());
	}

	@Test
	public void touchOnAnItemInItsFramesOpensItsOverlayOrVideo() throws Exception {
		// Neither touch opens anything. At 2 s (frame 50) the first item covers 150..270 x
		// 125..205, so 50,50 misses. At 0.5 s (frame 12) that item has not begun, as frame 25 is
		// its first, so 110,110 misses even though it lies inside its start rect.
		touchVideo(2000, 50, 50);
		touchVideo(500, 110, 110);
		assertEquals(ShadowVideoView.START, videoState());

		// At 3.5 s (frame 87) the moving item stands at 224,162; at 3 s it stood at 200,150.
		touchVideo(3500, 335, 235);
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof FullscreenWebOverlay && overlay.isShowing());
		assertEquals(ShadowVideoView.PAUSE, videoState());
		// The item's page is the WebView inside the dialog window; its shadow holds the URL that
		// was loaded.
		WebView item = webViewIn(overlay.getWindow().getDecorView());
		assertEquals(List.of("file://" + AppHost.content(DECEMBER).getPath() + "//topstory/item.html"), ((LoadedPagesWebView) Shadow.extract(item)).pages());
		Object itemPage = shadowOf(item).getJavascriptInterface("Android");
		// The bridge's class is reached reflectively, and setAccessible lets the test call
		// closeItem although it is not accessible from this package.
		Method closeItem = itemPage.getClass().getDeclaredMethod("closeItem");
		closeItem.setAccessible(true);
		// The activity goes through pause and resume while the overlay is open; closing the item
		// must still hide it and start the video again.
		controller.pause().resume();
		closeItem.invoke(itemPage);
		assertFalse(overlay.isShowing());
		assertEquals(ShadowVideoView.START, videoState());

		touchVideo(4000, 700, 450);
		Intent viewer = shadowOf(topStory).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertEquals(Uri.parse("file://" + AppHost.content(DECEMBER).getPath() + "/topstory/clip.mp4"), viewer.getData());
	}

	/** On 1280x800 the video view is 1280x960, centred: its own coordinates cover the whole video. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void touchOnAWideScreenHitsTheItemWhereItIs() {
		// The same moment as the 700,450 hit on the smaller screen, at another point, so the hit
		// must go through the view's own coordinates.
		touchVideo(4000, 800, 680);
		assertEquals(Intent.ACTION_VIEW, shadowOf(topStory).getNextStartedActivity().getAction());
	}

	@Test
	public void menuBridgeSizesTheMenuOpensHelpAndGoesBack() {
		WebView menu = topStory.findViewById(R.id.top_story_menu_web_view);
		// where the layout pass puts it (Robolectric's WebView keeps its frame through layouts)
		assertEquals(20, ((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).leftMargin);
		assertEquals(20, ((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).topMargin);
		// Menu and portrait page share one bridge object, so calls from either page act on the
		// same menu.
		TopStoryMenuJSInterface bridge = (TopStoryMenuJSInterface) shadowOf(menu).getJavascriptInterface("Android");
		assertSame(bridge, shadowOf((WebView) topStory.findViewById(R.id.top_story_portrait_webview)).getJavascriptInterface("Android"));
		// The test expects config sizes scaled by 1024/768. The expanded 400x300 becomes
		// (int)533.3 = 533 by 400, and the collapsed width 200 becomes 266. The margins above stay
		// 20, unscaled.
		float ratio = 1024f / 768f;

		bridge.expandMenu();
		assertEquals((int) (400 * ratio), menu.getLayoutParams().width);
		assertEquals((int) (300 * ratio), menu.getLayoutParams().height);
		bridge.shrinkMenu();
		assertEquals((int) (200 * ratio), menu.getLayoutParams().width);
		// Fullscreen makes the menu MATCH_PARENT both ways; leaving it brings back the collapsed
		// size, checked by its height of 60 → 80.
		bridge.enterFullscreenMode();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, menu.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, menu.getLayoutParams().height);
		bridge.exitFullscreenMode();
		assertEquals((int) (60 * ratio), menu.getLayoutParams().height);

		// Help opens as a FullscreenOverlay dialog and pauses the video behind it.
		bridge.openHelp();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof FullscreenOverlay && help.isShowing());
		assertEquals(ShadowVideoView.PAUSE, videoState());

		bridge.back_to_kiosk();
		assertTrue(topStory.isFinishing());
	}

	@Test
	public void orientationButtonShowsTheTurnOverlay() {
		// A second click makes a new dialog rather than showing the first one again.
		topStory.findViewById(R.id.btn_orientation_change_overlay).performClick();
		Dialog turn = ShadowDialog.getLatestDialog();
		assertTrue(turn instanceof FullscreenOverlay && turn.isShowing());
		topStory.findViewById(R.id.btn_orientation_change_overlay).performClick();
		assertNotSame(turn, ShadowDialog.getLatestDialog());
	}

	@Test
	public void linksGoBackToTheReaderOrOutToTheBrowser() {
		WebView menu = topStory.findViewById(R.id.top_story_menu_web_view);
		WebViewClient links = shadowOf(menu).getWebViewClient();
		String contentPath = AppHost.content(DECEMBER).getPath() + "/";

		// An http link leaves the app through an ACTION_VIEW intent that carries the URL.
		links.shouldOverrideUrlLoading(menu, "http://www.news-host.example/news/en/1");
		Intent browser = shadowOf(topStory).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.news-host.example/news/en/1"), browser.getData());

		// A file link into the issue's content ends the top story with RESULT_OK once the looper
		// has run.
		links.shouldOverrideUrlLoading(menu, "file://" + contentPath + "page2.html");
		AppHost.runUntil(() -> false, 100);
		assertTrue(topStory.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(topStory).getResultCode());
		// Results are not delivered between activities here, so the reader is handed the top
		// story's result by hand. It then loads the linked page as its latest.
		shadowOf(reader.get()).receiveResult(topStoryIntent, shadowOf(topStory).getResultCode(), shadowOf(topStory).getResultIntent());

		List<String> readerPages = pages(2376943, reader.get());
		assertEquals("file://" + contentPath + "page2.html", readerPages.get(readerPages.size() - 1));
	}
}
