/*
 * Lets the menu page's scripts switch the menu web view between three placements: collapsed,
 * expanded, and full video size at the top left. It also lets them ask the activity for the help
 * overlay. All sizes are fixed at construction. Every resize goes through resizeMenu, which posts
 * the change to the UI thread and raises the overlay button again. The other bridge calls come
 * from the JavaScriptInterface base, which is built on the same menu web view.
 */
package de.jalnenor.magazinApp;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.jalnenor.magazinApp.io.JavaScriptInterface;

/**
 * The bridge of the top story's menu and portrait pages. Beside the reader's calls it sizes the
 * menu web view and opens the help overlay.
 */
public class TopStoryMenuJSInterface extends JavaScriptInterface {

	private TopStoryActivity activity;
	private WebView menuWebView;
	private Button overlayButton;
	/**
	 * Pixel geometry of the menu: a fixed left and top for the collapsed and expanded sizes, plus
	 * the video size that full screen uses.
	 */
	private int menuLeft;
	private int menuTop;
	private int menuWidth;
	private int menuHeight;
	private int menuExpandedWidth;
	private int menuExpandedHeight;
	private int videoWidth;
	private int videoHeight;

	/**
	 * The content path is the activity's own, which the reader bridge takes from it.
	 */
	public TopStoryMenuJSInterface(TopStoryActivity activity, WebView menuWebView, Button overlayButton, int menuLeft, int menuTop,
			int menuWidth, int menuHeight, int menuExpandedWidth, int menuExpandedHeight, int videoWidth, int videoHeight,
			String contentPath) {
		super(activity.getBayerApplication(), activity.getApplicationContext(), activity, menuWebView);
		this.activity = activity;
		this.menuWebView = menuWebView;
		this.overlayButton = overlayButton;
		this.menuLeft = menuLeft;
		this.menuTop = menuTop;
		this.menuWidth = menuWidth;
		this.menuHeight = menuHeight;
		this.menuExpandedWidth = menuExpandedWidth;
		this.menuExpandedHeight = menuExpandedHeight;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	public void expandMenu() {
		resizeMenu(menuLeft, menuTop, menuExpandedWidth, menuExpandedHeight);
	}

	@Override
	public void shrinkMenu() {
		resizeMenu(menuLeft, menuTop, menuWidth, menuHeight);
	}

	@Override
	public void enterFullscreenMode() {
		// Full screen drops the menu's offset and pins the view at 0,0 with the video's size.
		resizeMenu(0, 0, videoWidth, videoHeight);
	}

	@Override
	public void exitFullscreenMode() {
		// Leaving full screen always returns to the collapsed size, even if the menu was expanded
		// before.
		resizeMenu(menuLeft, menuTop, menuWidth, menuHeight);
	}

	@Override
	public void openHelp() {
		activity.setupOverlayForHelp();
	}

	/**
	 * Page scripts call in on another thread, so the view is changed on the UI thread. The
	 * orientation button stays above the menu.
	 */
	private void resizeMenu(final int left, final int top, final int width, final int height) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fresh params each time, because size and both margins are replaced together
				// rather than adjusted.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = left;
				params.topMargin = top;
				menuWebView.setLayoutParams(params);
				overlayButton.bringToFront();
			}
		});
	}
}
