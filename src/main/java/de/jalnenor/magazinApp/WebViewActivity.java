/*
 * Shows locally stored magazine HTML pages in a full-screen WebView, starting from the index file
 * named in the launching Intent's extras. Page scripts call back through a JavaScriptInterface,
 * which uses this activity's JSIController methods to get the download service binder, open a top
 * story screen, read the content path or finish. onCreate builds the view, registers the bridge
 * and loads the index. onResume resumes audio and binds the download service, and onPause pauses
 * audio, dismisses any alert popup and unbinds. Every page load goes through loadFile, which
 * either loads an existing file or shows a popup alert.
 */
package de.jalnenor.magazinApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import de.jalnenor.magazinApp.data.TopStory;
import de.jalnenor.magazinApp.io.JSIController;
import de.jalnenor.magazinApp.io.JavaScriptInterface;
import de.jalnenor.magazinApp.services.DownloadMessageType;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService.MessageLocalBinder;
import de.jalnenor.magazinApp.viewExtras.CustomAlert;

import java.io.File;
import java.util.Locale;

public class WebViewActivity extends BayerActivity implements JSIController {

	public final static String CONTENT_PATH = "contentPath";
	public final static String INDEX_FILE = "indexFile";

	/**
	 * Request code passed to startActivityForResult in loadAndShowTopStory and matched again in
	 * onActivityResult.
	 */
	public final static int TOP_STORY_RESULT_CODE = 564654654;
	public static final String TOP_STORY_RESULT_URL = "TOP_STORY_RESULT_URL";
	public static final String TOP_STORY_RESULT_RESTART = "TOP_STORY_RESULT_RESTART";

	private final static int WEBVIEW_ID = 2376943;

	/**
	 * contentPath is joined to file names by plain string concatenation, so it must end with a
	 * separator unless the file name starts with one. Both fields stay null if the extras lack
	 * them.
	 */
	private String contentPath, indexFile;
	private PopupWindow mPopupWindow;

	// view elements
	private LinearLayout llWebView;
	private WebView webView;

	// JSI
	private JavaScriptInterface jsi;

	// Download Service
	private LocaleImageDownloadService.MessageLocalBinder localDownloadBinder;

	// Top Stories
	private TopStory topStory;
	/**
	 * Name of the XML file that topStory was built from, compared on the next request to decide
	 * whether the cached object can be reused.
	 */
	private String topStoryFile;
	// The page that loadFile loaded; it gets the native flags once it has finished loading.
	private String loadedFileUrl;

	/*************************************************************************/
	/* Klassenvariablen */

	// Connectivity
	private ServiceConnection localDownloadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast assumes the service binds with a MessageLocalBinder. Until this callback
			// runs, getImageDownloadServiceBinder returns null.
			localDownloadBinder = (LocaleImageDownloadService.MessageLocalBinder) binder;
			localDownloadBinder
					.setCallbackHandler(imageNachrichtenCallbackHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {}

	};

	private final Handler imageNachrichtenCallbackHandler = new Handler() {
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);

			DownloadMessageType type;
			String downloadTypeString = msg.getData().getString("messageType");

			assert (downloadTypeString != null);

			// valueOf throws IllegalArgumentException for a string that is not a
			// DownloadMessageType constant. A missing key gives null, and trim then throws.
			type = DownloadMessageType.valueOf(downloadTypeString.trim());

			// no message type is handled here
			switch (type) {
			default:
				break;
			}
		}
	};

	/*************************************************************************/
	/* Lebenszyklen */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// Extras are optional. If a key is missing, the concatenated path contains the text null,
		// and loadFile then shows the not-found alert.
		if (extras != null && extras.containsKey(CONTENT_PATH)) {
			contentPath = extras.getString(CONTENT_PATH);
		}

		if (extras != null && extras.containsKey(INDEX_FILE)) {
			indexFile = extras.getString(INDEX_FILE);
		}

		// Order matters: setViewStates needs the WebView from initializeView and creates jsi. Both
		// must run before loadFile and before onResume reads jsi.
		initializeView();
		setViewStates();
		addContentView(llWebView, new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));

		loadFile(indexFile);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the application's chosen language as the default Locale and resource
		// configuration after every configuration change, then makes the WebView fill its parent
		// again.
		Locale.setDefault(getBayerApplication().getLanguage());
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
		webView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * If the bridge reports a current audio file, it is resumed here, and onPause pauses the same
	 * file, so playback follows the activity's visibility.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// reactivate current audio file
		if (jsi.get_current_audio_file() != null)
			jsi.resume_audio_file(jsi.get_current_audio_file());

		// Bind to LocalService
		Intent intent = new Intent(this, LocaleImageDownloadService.class);
		// Binding in onResume and unbinding in onPause keeps the calls paired. BIND_AUTO_CREATE
		// starts the service if it is not already running.
		bindService(intent, localDownloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The alert popup is dismissed so it is not left showing over an activity that is leaving
		// the foreground.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}

		// pause audio file
		if (jsi.get_current_audio_file() != null)
			jsi.pause_audio_file(jsi.get_current_audio_file());

		unbindService(localDownloadServiceConnection);
	}

	@Override
	public void onBackPressed() {
		// History is cleared whenever the index finishes loading, so any history means the user is
		// on another page. Back then reloads the index and unloads all audio rather than stepping
		// one page back, and only with no history does back leave the activity.
		if (webView.canGoBack() == true) {
			loadFile(indexFile);
			jsi.unloadAllAudioFiles();
		} else {
			super.onBackPressed();
		}
	}

	/*************************************************************************/

	// view methods
	private void initializeView() {
		// used layouts
		llWebView = new LinearLayout(this);
		// loadFile finds this layout again through this id with findViewById.
		llWebView.setId(101);
		llWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		llWebView.setBackgroundResource(R.drawable.webview_background);
		llWebView.setGravity(Gravity.CENTER_HORIZONTAL);

		// used views
		webView = new WebView(this);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setId(WEBVIEW_ID);
		// Returning true consumes every long press, so the WebView's own long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, JsResult result) {
				Log.d("WebViewActivity", url + " / " + message + " / " + result);
				return super.onJsAlert(view, url, message, result);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description,
						failingUrl);
				Log.d("WebViewActivity", "webview: " + errorCode + " -- "
						+ description + ", " + failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web and mailto links go to other apps through ACTION_VIEW, and returning true
				// keeps the WebView from loading them. Every other URL, such as a local file page,
				// returns false and loads in place.
				if (url.contains("http://") || url.startsWith("https://")
						|| url.startsWith("mailto:")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(i);
					Log.d("WebViewActivity", "shouldOverrideUrlLoading");
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing history once the index page finishes makes canGoBack false on the
				// index, which onBackPressed relies on.
				if (url.equals("file://" + contentPath + indexFile)) {
					webView.clearHistory();
					Log.d("WebViewActivity", "onPageFinished");
				}
				// Only the page loaded through loadFile gets the flags, not pages reached by
				// in-page navigation. The script keeps any existing window.natives object and sets
				// isSmartphone to the inverse of isTablet.
				if (url.equals(loadedFileUrl))
					webView.loadUrl("javascript:window.natives=window.natives || {}; window.natives.isSmartphone = "+!isTablet()+"; window.natives.isInitialMagazineLoad = true;");
			}
		});
		llWebView.addView(webView);
	}

	private void setViewStates() {
		webView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		jsi = new JavaScriptInterface(getBayerApplication(), getApplicationContext(),
				this, webView);
		// Page scripts reach jsi as the global object Android. JavaScript is enabled just above,
		// so the bridge is usable.
		webView.addJavascriptInterface(jsi, "Android");
		// Together with clearCache in loadFile, LOAD_NO_CACHE makes each load read the files
		// afresh from storage.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

	}

	private void loadFile(String file) {
		// Checking the file on disk first means a missing page shows the localized alert, naming
		// only f.getName(), instead of a WebView error page.
		File f = new File(contentPath + file);

		if (f.exists()) {
			
			CookieManager.getInstance().setAcceptCookie(true);
			webView.clearCache(true);
			
			loadedFileUrl = "file://" + contentPath + file;
			webView.loadUrl(loadedFileUrl);

			Log.d("WebViewActivity", "loadFile: " + file);
		}
		else {
			CustomAlert cAlert = new CustomAlert(getApplicationContext(), true);
			cAlert.setAlertTitle(getResources().getString(
					R.string.ALERT_INDEX_FILE_NOT_FOUND_TITLE));
			cAlert.setAlertText(String.format(getResources().getString(
					R.string.ALERT_INDEX_FILE_NOT_FOUND_TEXT), f.getName()));
			mPopupWindow = new PopupWindow(cAlert.getView(),
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			cAlert.setNeutralButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			View rootView = findViewById(llWebView.getId());
			// Showing is posted to the layout's queue because showAtLocation needs the anchor
			// attached to a window, which may not yet be the case when loadFile runs from
			// onCreate.
			rootView.post(new Runnable() {
				public void run() {
					mPopupWindow
							.showAtLocation(llWebView, Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	/*************************************************************************/
	/* Schnittstellenamplementationen */

	/* JSIController */
	@Override
	public MessageLocalBinder getImageDownloadServiceBinder() {
		return localDownloadBinder;
	}

	@Override
	public void loadAndShowTopStory(String xmlFile) {
		// A new TopStory is built only when none exists or a different XML file is requested.
		// Asking again for the same file reuses the existing object.
		if (topStory == null || !xmlFile.equals(topStoryFile)) {
			topStory = new TopStory(contentPath + xmlFile);
			topStoryFile = xmlFile;
		}

		final Intent i = new Intent(this, TopStoryActivity.class);
		i.putExtra(TopStoryActivity.CONTENT_PATH, contentPath);
		// putExtra only accepts TopStory here if it is Parcelable or Serializable.
		i.putExtra(TopStoryActivity.TOP_STORY, topStory);
		startActivityForResult(i, TOP_STORY_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TOP_STORY_RESULT_CODE:

			if (resultCode == RESULT_OK) {
				// data is read without a null check, so a RESULT_OK result must come with an
				// Intent.
				String fileUrl = data.getStringExtra(TOP_STORY_RESULT_URL);

				if (webView != null && fileUrl != null) {

					if (webView.getUrl() != null) {

						// Compared by suffix, so a result naming the page already shown does
						// nothing. Otherwise the view is blanked black and the file is loaded. For
						// example, showing index.html with result story.html reloads, while result
						// index.html does not.
						if (!webView.getUrl().endsWith(fileUrl)) {
							webView.setBackgroundColor(Color.BLACK);
							webView.clearView();
							loadFile(fileUrl);
						}

					} else {

						webView.setBackgroundColor(Color.BLACK);
						webView.clearView();
						loadFile(fileUrl);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {

				if (webView != null) {
					if (webView.getUrl() != null) {
						// A cancelled top story returns to the index unless it is already showing.
						// A null current URL also loads it.
						if (!webView.getUrl().endsWith(indexFile)) {
							webView.setBackgroundColor(Color.BLACK);
							webView.clearView();
							loadFile(indexFile);
						}
					} else {
						webView.setBackgroundColor(Color.BLACK);
						webView.clearView();
						loadFile(indexFile);
					}
				}
			}
		default:
			return;
		}
	}

	@Override
	public void stopAndDestroyTopStory() {
	}

	/**
	 * Lets page script close this activity through the bridge.
	 */
	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public String getContentPath() {
		return contentPath;
	}

}
