/*
 * Shows a full-screen dialog with a half-transparent black backdrop and one centred image. An
 * existing image file at the given path is used first; otherwise the overlay type picks a built-in
 * turn or help drawable for the current orientation. When an image is shown, a close button is
 * added at the right edge and placed by setCloseButtonPosition. Otherwise a tap anywhere on the
 * backdrop dismisses the dialog. setOverlayImage swaps the drawable later and needs the image view
 * that onCreate builds.
 */
package de.jalnenor.magazinApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.jalnenor.magazinApp.Utilities.Utilities;

import java.io.File;

public class FullscreenOverlay extends Dialog {

	private OverlayType type;
	private String imageFilePath;
	private ImageView imageView;
	private Button closeButton;

	public FullscreenOverlay(Context context, OverlayType type, String imageFilePath) {
		super(context, R.style.fullScreenDialog);
		this.type = type;
		this.imageFilePath = imageFilePath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout contentLayout = new RelativeLayout(getContext());
		// An alpha of 128 out of 255 makes the black backdrop about half transparent.
		contentLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

		// Create inner layout
		imageView = new ImageView(getContext());
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageViewLayoutParams);

		boolean isCloseButtonNeeded = false;

		File imageFile = null;
		// The URI is built even for a null path, but a File is only made for a non-empty path. A
		// missing path therefore falls through to the type-based drawable.
		Uri imageFileUri = Uri.parse("file://" + imageFilePath);
		if( imageFilePath != null && !"".equals(imageFilePath)) {
			imageFile = new File(imageFileUri.getPath());
		}

		if( imageFile != null && imageFile.exists()) {

			if (imageFile.exists()) {
				isCloseButtonNeeded = true;

				Bitmap bitmap = BitmapFactory.decodeFile(imageFileUri.getPath());
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		} else {

			int imageId = -1;

			// For Turn, the drawable named for the other orientation is chosen; e.g. landscape
			// shows turn_portrait. If no case matches, imageId stays -1, so no image is set and no
			// close button is added.
			switch (type) {
			case Turn:
				if(Utilities.isLandscape(getWindow().getWindowManager().getDefaultDisplay())) {
					imageId = R.drawable.turn_portrait;
				} else {
					imageId = R.drawable.turn_landscape;
				}
				isCloseButtonNeeded = true;
				break;
			case Help:
				if(Utilities.isLandscape(getWindow().getWindowManager().getDefaultDisplay())){
					imageId = R.drawable.help_landscape;
				} else {
					imageId = R.drawable.help_portrait;
				}
				isCloseButtonNeeded = true;
				break;
			default:
				break;
			}

			if(imageId != -1) {
				imageView.setBackgroundDrawable(Utilities.getFixedDrawable(getContext(), imageId));
			}
		}

		contentLayout.addView(imageView);

		// The backdrop only dismisses on tap when there is no close button to do it.
		if(isCloseButtonNeeded) {
			closeButton = new Button(getContext());
			closeButton.setBackgroundDrawable(Utilities.getFixedDrawable(getContext(), R.drawable.btn_close_layer));
			setCloseButtonPosition();
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			contentLayout.addView(closeButton);
		} else {
			contentLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		setContentView(contentLayout);
	}

	/**
	 * Help replaces the layout params with horizontal centring only, so the image loses the
	 * vertical centring from onCreate. Turn keeps the existing params and only swaps the drawable.
	 */
	public void setOverlayImage(OverlayType oType) {

		int imageId = -1;
		RelativeLayout.LayoutParams imageLayoutParams = null;

		switch (oType) {
		case Turn:
				if(Utilities.isLandscape(getWindow().getWindowManager().getDefaultDisplay())){
					imageId = R.drawable.turn_portrait;
				} else {
					imageId = R.drawable.turn_landscape;
				}

			break;
		case Help:
			if(Utilities.isLandscape(getWindow().getWindowManager().getDefaultDisplay())) {
				imageId = R.drawable.help_landscape;
				imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			} else {
				imageId = R.drawable.help_portrait;
				imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			break;
		default:
			break;
		}

		if(imageId!= -1) {
			imageView.setBackgroundDrawable(Utilities.getFixedDrawable(getContext(), imageId));
			if(oType == OverlayType.Help && imageLayoutParams != null) {
				imageView.setLayoutParams(imageLayoutParams);
			}
		}
	}

	/**
	 * Needs closeButton, which exists only when onCreate added one. Example: in landscape with
	 * width 1280, the right margin is (1280 - 1000) / 2 + 38 = 178 px; in portrait it is always
	 * 10.
	 */
	public void setCloseButtonPosition() {

		int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		if(Utilities.isLandscape(getWindow().getWindowManager().getDefaultDisplay())) {
			int rightMargin = ((screenWidth - 1000) / 2  + 38 );
			imageLayoutParams.setMargins(0, 0, rightMargin , 0);
		} else {
			imageLayoutParams.setMargins(0, 0, 10, 0);
		}

		closeButton.setLayoutParams(imageLayoutParams);
	}

	public enum OverlayType
	{
		Turn, Help
	}
}
