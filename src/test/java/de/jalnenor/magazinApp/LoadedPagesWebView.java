/*
 * Records every URL loaded into a WebView except javascript: calls, while still passing each load
 * on to Robolectric's WebView shadow.
 */
package de.jalnenor.magazinApp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView, which also keeps the pages it was asked to load (scripts left out), as a
 * run can't see them in a page that Robolectric doesn't render.
 */
@Implements(WebView.class)
public class LoadedPagesWebView extends ShadowWebView {

	private final List<String> pages = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		if (!url.startsWith("javascript:"))
			pages.add(url);
		super.loadUrl(url);
	}

	/**
	 * Returns the live list, not a copy, so it keeps growing with later loads.
	 */
	public List<String> pages() {
		return pages;
	}
}
