/*
 * Shows a local HTML file in a full-screen transparent dialog. An inner layout centred on the
 * screen holds a WebView with JavaScript and DOM storage turned on. For a text layer, the inner
 * box is shrunk from the screen size and the WebView gets the given fixed size; otherwise the
 * WebView fills the box. The page can close the dialog through the object exposed to JavaScript as
 * "Android". That path and the back key both notify the optional dismiss listener.
 */
package de.jalnenor.magazinApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class FullscreenWebOverlay extends Dialog {

	private String filePath;
	private int width;
	private int height;
	private int webviewWidth;
	private int webviewHeight;
	private boolean isTextlayer;
	
	public interface OnDismissListener {
		public void onDismiss();
	}

	private OnDismissListener onDismissListener;
	
	public FullscreenWebOverlay(Context cxt, String filePath, int screenWidth, int screenHeight, int webViewWidth, int webViewHeight, boolean isTextLayer, OnDismissListener onDismissListener) {
		super(cxt, R.style.fullScreenDialog);
		this.filePath = filePath;
		this.isTextlayer = isTextLayer;
		
		if(this.isTextlayer) {
			// textlayer padding
			this.width = screenWidth - 24;
			this.height = screenHeight - 18;
		} else {
			this.width = screenWidth;
			this.height = screenHeight;
		}
		
		this.webviewWidth = webViewWidth;
		this.webviewHeight = webViewHeight;
		this.onDismissListener = onDismissListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout contentLayout = new RelativeLayout(getContext());
		
		// Create inner layout
		final RelativeLayout childLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(width, height);
		childLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
	
		childLayout.setLayoutParams(childLayoutParams);
		contentLayout.addView(childLayout);
		
		WebView webView = new WebView(getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams webViewLayoutParams;
		
		// Only text layers use the caller's WebView size; other pages stretch to the inner box.
		if(isTextlayer) {
			webViewLayoutParams = new RelativeLayout.LayoutParams(webviewWidth, webviewHeight);
		} else {
			webViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(webViewLayoutParams);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.addJavascriptInterface(new JavascriptInterface(), "Android");
		childLayout.addView(webView);
		
		webView.loadUrl("file://" + filePath);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The inner box stays transparent until the page has loaded; only then does it get
				// the text overlay background.
				childLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.textoverlay_bg));
			}
		});
		
		setContentView(contentLayout);
	}
	
	/**
	 * Its closeItem method is reached from page script as Android.closeItem(). It dismisses the
	 * dialog, then notifies the listener, if one is set.
	 */
	private class JavascriptInterface {

		// Called from the page to close the overlay
		public void closeItem() {
			dismiss();
			if(onDismissListener != null)
				onDismissListener.onDismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super dismisses the dialog before the listener is told, matching the order in closeItem.
		super.onBackPressed();
		if(onDismissListener != null)
			onDismissListener.onDismiss();
	}
}
