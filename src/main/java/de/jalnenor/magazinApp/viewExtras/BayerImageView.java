/*
 * A plain ImageView with only the constructor the layout inflater calls, so code cannot create it
 * from a context alone.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image behind the top story's scrub bar, inflated from the top_story layout.
 */
public class BayerImageView extends ImageView {

	public BayerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
