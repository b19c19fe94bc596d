/*
 * Checks how TopStory reads the sample config.xml found under the content.root folder, and how its
 * items move between their start and end frames. Also checks that a parsed story comes through
 * Java serialization equal, and that TopStoryWebViewClient sorts link URLs between its two
 * callbacks. Each test parses its own TopStory from the same path, so no state passes between
 * tests.
 */
package de.jalnenor.magazinApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import de.jalnenor.magazinApp.data.OverlayRect;
import de.jalnenor.magazinApp.data.OverlaySize;
import de.jalnenor.magazinApp.data.TopStory;
import de.jalnenor.magazinApp.data.TopStoryItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TopStoryRulesTest {

	/**
	 * new File treats a null parent as absent, so if content.root is not set this becomes a
	 * relative path and the parsing asserts fail.
	 */
	private static final String SAMPLE_CONFIG = new File(System.getProperty("content.root"),
			"www.issues-host.example/packages/sample/topstory/config.xml").getPath();

	@Test
	public void sampleConfigIsParsed() {
		TopStory story = new TopStory(SAMPLE_CONFIG);
		assertEquals("topstory/video.mp4", story.getConfigVideoName());
		assertEquals(25, story.getConfigFps());
		assertEquals("topstory/portrait.html", story.getConfigPortraitFile());
		assertEquals("topstory/menu.html", story.getConfigMenuFile());
		assertEquals(200, story.getConfigMenuWidth());
		assertEquals(60, story.getConfigMenuHeight());
		assertEquals(20, story.getConfigMenuTop());
		assertEquals(20, story.getConfigMenuLeft());
		assertEquals(400, story.getConfigMenuExpandedWidth());
		assertEquals(300, story.getConfigMenuExpandedHeight());
		assertEquals("topstory/scrub1024.png", story.getScrubBackground1024());
		assertEquals("topstory/scrub1280.png", story.getScrubBackground1280());

		assertEquals(2, story.getTopStoryItems().size());
		TopStoryItem overlay = story.getTopStoryItems().get(0);
		assertEquals(25, overlay.getStartFrame());
		assertEquals(125, overlay.getEndFrame());
		assertEquals(new Point(100, 100), overlay.getStartPosition());
		assertEquals(new Point(300, 200), overlay.getEndPosition());
		assertEquals(new OverlaySize(120, 80), overlay.getSize());
		assertEquals("overlay", overlay.getEventAction());
		assertEquals("topstory/item.html", overlay.getFilePath());
		assertEquals(new OverlayRect(84, 112, 800, 600), overlay.getOverlayRect());
		assertEquals(new OverlayRect(84, 112, 780, 580), overlay.getWebviewRect());
		assertTrue(overlay.isTextLayer());
		assertFalse(overlay.isAutoplay());
		assertEquals("video", story.getTopStoryItems().get(1).getEventAction());

		// A config that does not exist gives a story with an empty item list rather than an
		// exception.
		assertTrue(new TopStory("/no/such/config.xml").getTopStoryItems().isEmpty());
	}

	@Test
	public void itemMovesLinearlyBetweenItsFrames() {
		TopStoryItem item = new TopStory(SAMPLE_CONFIG).getTopStoryItems().get(0);
		// The item goes from 100,100 at frame 25 to 300,200 at frame 125, which is 200 and 100 px
		// over 100 frames. That is 2 px in x and 1 px in y per frame, so frame 50, 25 frames in,
		// gives 150,125.
		assertEquals(new PointF(150, 125), item.positionAtFrame(50));
		// The rect is the position plus the item's 120x80 size: 150+120 = 270 and 125+80 = 205.
		assertEquals(new Rect(150, 125, 270, 205), item.rectAtFrame(50));
		assertEquals(new Rect(300, 200, 420, 280), item.rectAtFrame(125));
		// Past the end frame the motion is not clamped: frame 126 goes one more step, to 302,201.
		assertEquals(new Rect(302, 201, 422, 281), item.rectAtFrame(126));
	}

	@Test
	public void topStorySurvivesSerialization() throws Exception {
		TopStory story = new TopStory(SAMPLE_CONFIG);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(story);
		out.close();
		TopStory copy = (TopStory) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(story.getConfigMenuFile(), copy.getConfigMenuFile());
		assertEquals(story.getConfigPortraitFile(), copy.getConfigPortraitFile());
		assertEquals(story.getScrubBackground1280(), copy.getScrubBackground1280());
		// The copy holds newly read objects, so this passes only if the items compare equal by
		// value.
		assertEquals(story.getTopStoryItems(), copy.getTopStoryItems());
	}

	@Test
	public void linksGoOutOrBackToTheReader() {
		List<String> external = new ArrayList<String>();
		List<String> finished = new ArrayList<String>();
		TopStoryWebViewClient client = new TopStoryWebViewClient(new TopStoryWebViewClient.FinishWithFileUriCallback() {
			public void onFinish(String uri) {
				finished.add(uri);
			}

			public void onLoadExternal(String path) {
				external.add(path);
			}
		});

		// True means the client handles the URL and the WebView does not load it. http, https and
		// mailto go to onLoadExternal, the file URL goes to onFinish, and javascript: returns
		// false and is left to the WebView.
		assertTrue(client.shouldOverrideUrlLoading(null, "http://www.news-host.example/news/en/1"));
		assertTrue(client.shouldOverrideUrlLoading(null, "https://www.issues-host.example/"));
		assertTrue(client.shouldOverrideUrlLoading(null, "mailto:editors@example.org"));
		assertTrue(client.shouldOverrideUrlLoading(null, "file:///data/magazines/issue/content/topstory/../page2.html"));
		assertFalse(client.shouldOverrideUrlLoading(null, "javascript:void(0)"));

		// The three external URLs arrive in call order, so mailto is the third.
		assertEquals(3, external.size());
		assertEquals("mailto:editors@example.org", external.get(2));
		// onFinish gets the part of the file URL after content/, with the ../ kept as it was.
		assertEquals(List.of("topstory/../page2.html"), finished);
	}
}
