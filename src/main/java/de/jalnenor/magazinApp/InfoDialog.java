/*
 * Shows an info text (title, date, headline and scrollable body) in a dialog built from the
 * info_dialog layout. show stores the four texts so that recreate can reload the layout and show
 * them again. The close button dismisses the dialog and then calls the close listener.
 */
package de.jalnenor.magazinApp;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.jalnenor.magazinApp.viewExtras.CustomFonts;

public class InfoDialog extends Dialog {

	private OnCloseListener mOnCloseListener;
	private String mTitle;
	private String mDate;
	private String mHeadline;
	private String mCopy;
	
	public InfoDialog(Context context) {
		super(context, R.style.CleanDialogTheme);
		setContentView(R.layout.info_dialog);
	}
	
	public void show(String title, String date, String headline, String copy) {
		
		
		mTitle = title;
		mDate = date;
		mHeadline = headline;
		mCopy = copy;

		ImageButton ibClose = (ImageButton) findViewById(R.id.bt_close);
		ibClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
				// Called without a null check, so setOnCloseListener must be called before the
				// user can tap close.
				mOnCloseListener.onClose();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.text_title);
		tvTitle.setTypeface(CustomFonts.getTEXT_FONT_BOLD());
		tvTitle.setText(title);
		
		TextView tvDate = (TextView) findViewById(R.id.text_date);
		tvDate.setTypeface(CustomFonts.getTEXT_FONT());
		tvDate.setText(date);
		
		TextView tvHeadline = (TextView) findViewById(R.id.text_headline);
		tvHeadline.setTypeface(CustomFonts.getTEXT_FONT());
		tvHeadline.setText(headline);
		
		TextView tvCopy = (TextView) findViewById(R.id.text_copy);
		tvCopy.setTypeface(CustomFonts.getTEXT_FONT());
		tvCopy.setText(copy);
		// Lets the body text scroll inside its TextView when it is longer than the view.
		tvCopy.setMovementMethod(new ScrollingMovementMethod());
		
		super.show();
	}

	/**
	 * setContentView replaces the views, so show has to run again to bind the click listener,
	 * fonts and texts to the new views. It replays the texts saved by the last show call.
	 */
	public void recreate() {
		setContentView(R.layout.info_dialog);
		dismiss();
		
		show(mTitle, mDate, mHeadline, mCopy);
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public interface OnCloseListener {
		public void onClose();
	}

	
}
