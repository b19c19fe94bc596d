/*
 * Builds a full-screen overlay view once, in the constructor. A transparent outer RelativeLayout
 * fills its parent and holds a dimmed black container, also filling the parent, with a spinner
 * centered in it. getView returns the outer layout, and the caller adds it to or removes it from a
 * view hierarchy.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class BlockingLoadingLayer
{
	private RelativeLayout rlBlockingLayer;

	private Context context;

	private RelativeLayout rlContentContainer;
	private ProgressBar loadingSpinner;

	public BlockingLoadingLayer(Context mContext)
	{
		this.context = mContext;
		rlBlockingLayer = new RelativeLayout(context);
		// Alpha 0 makes the outer layer fully transparent, so only the inner container darkens the
		// screen.
		rlBlockingLayer.setBackgroundColor(Color.argb(0, 0, 0, 0));
		rlBlockingLayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		rlBlockingLayer.setGravity(Gravity.CENTER);

		rlContentContainer = new RelativeLayout(context);
		// Alpha 178 of 255 is about 70% opaque black behind the spinner.
		rlContentContainer.setBackgroundColor(Color.argb(178, 0, 0, 0));
		rlContentContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		rlContentContainer.setPadding(10, 10, 10, 10);

		// The 100x100 size is in raw pixels and is not scaled by screen density.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);

		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		loadingSpinner = new ProgressBar(context);
		loadingSpinner.setLayoutParams(lp);
		rlContentContainer.addView(loadingSpinner);
		rlBlockingLayer.addView(rlContentContainer);
	}

	public RelativeLayout getView()
	{
		return rlBlockingLayer;
	}
}
