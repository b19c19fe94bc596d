/*
 * Sorts link clicks in the top story's web views. Web and mail links go to onLoadExternal, and
 * file links into a content folder go to onFinish. Anything else is left for the web view to load.
 */
package de.jalnenor.magazinApp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Link handling of the top story's web views: links to the web or to mail go out, a link to
 * another page of the magazine ends the top story with that page.
 */
public class TopStoryWebViewClient extends WebViewClient {

	private static final String CONTENT_FOLDER = "/content/";

	public interface FinishWithFileUriCallback {
		public void onFinish(String uri);

		public void onLoadExternal(String path);
	}

	private FinishWithFileUriCallback callback;

	public TopStoryWebViewClient(FinishWithFileUriCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
			callback.onLoadExternal(url);
			return true;
		}
		// The reader loads its pages relative to the magazine's content folder.
		int contentIndex = url.lastIndexOf(CONTENT_FOLDER);
		if (url.startsWith("file://") && contentIndex != -1) {
			callback.onFinish(url.substring(contentIndex + CONTENT_FOLDER.length()));
			return true;
		}
		// Returning false lets the WebView load the URL itself.
		return false;
	}
}
