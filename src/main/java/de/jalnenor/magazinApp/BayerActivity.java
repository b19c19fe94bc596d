/*
 * Shared helpers for the app's activities: the typed application, the tablet flag and the
 * display's pixel size, each read afresh on every call.
 */
package de.jalnenor.magazinApp;

import android.app.Activity;
import android.graphics.Point;

/**
 * Base of the app's activities: access to the application, the tablet flag and the display size.
 */
public class BayerActivity extends Activity {

	public BayerApplication getBayerApplication() {
		return (BayerApplication) getApplication();
	}

	/**
	 * Decided by the isTablet bool resource, which its resource qualifier sets.
	 */
	public boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	public Point getSize() {
		Point size = new Point();
		// A new Point is filled on each call, so callers may keep or change it.
		getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
