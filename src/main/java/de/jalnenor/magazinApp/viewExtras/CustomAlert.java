/*
 * Builds a full-screen dimmed overlay that holds a content box with an optional title, a message
 * and up to three buttons, all created in code. The constructor creates every view with
 * placeholder text and hides all three buttons. getView returns the root, which the caller adds to
 * its own view hierarchy. Each button stays hidden until its listener is set, and each listener
 * setter re-anchors the visible buttons so they line up from the right edge as confirm, then
 * neutral, then cancel. The fonts come from CustomFonts, so its initializeFonts must have run
 * before this is constructed.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalnenor.magazinApp.R;

public class CustomAlert {
	/**
	 * Root overlay handed out by getView; it fills its parent and centres the content box inside a
	 * 70 px padding.
	 */
	private RelativeLayout rlAlertLayout;
	private RelativeLayout rlAlertContentContainer;
	
	private TextView tvAlertTitle;
	private TextView tvAlertText;
	
	private Button btConfirmButton;
	private Button btNeutralButton;
	private Button btCancelButton;
		
	/**
	 * Fixed at construction; it decides whether the title view is added and where the message is
	 * anchored.
	 */
	private boolean hasTitle;
	
	private Context context;
	
	public CustomAlert(Context mContext, boolean withTitle){
		this.context = mContext;
		
		this.hasTitle = withTitle;
		
		rlAlertLayout = new RelativeLayout(context);
		// Alpha 178 of 255 gives black at about 70% opacity, which dims whatever lies beneath the
		// alert.
		rlAlertLayout.setBackgroundColor(Color.argb(178, 0, 0, 0));
		rlAlertLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rlAlertLayout.setGravity(Gravity.CENTER);
		rlAlertLayout.setPadding(70, 70, 70, 70);
		
		rlAlertContentContainer = new RelativeLayout(context);
		rlAlertContentContainer.setBackgroundResource(R.drawable.alert_background);
		rlAlertContentContainer.setPadding(50, 50, 50, 50);
		
		// Pins the title to the top-left of the content box, with an 18 px gap below it before the
		// message.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.bottomMargin = 18;
		
		tvAlertTitle = new TextView(context);		
		tvAlertTitle.setText("USE FUNCTION <setAlertText(String text)> TO SET TITLE!");
		tvAlertTitle.setTextSize(21);
		tvAlertTitle.setTypeface(CustomFonts.getTEXT_FONT());
		tvAlertTitle.setTextColor(Color.WHITE);
		// Ids 1 to 4 exist so the RelativeLayout rules below can refer to sibling views, so they
		// must stay distinct within the content box.
		tvAlertTitle.setId(1);
		tvAlertTitle.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Without a title the message takes the top slot itself; the title view still exists but
		// is never added, so setAlertTitle then changes nothing on screen.
		if(hasTitle)
			params.addRule(RelativeLayout.BELOW, tvAlertTitle.getId());
		else
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				
		tvAlertText = new TextView(context);
		tvAlertText.setText("USE FUNCTION <setAlertText(String text)> TO SET MESSAGE!");
		tvAlertText.setTextSize(14);
		tvAlertText.setTypeface(CustomFonts.getTEXT_FONT_REGULAR());
		tvAlertText.setTextColor(Color.argb(255, 167, 167, 167));
		// Adds 1 px to each line and scales the line height by 1.1.
		tvAlertText.setLineSpacing(1, 1.10f);
		tvAlertText.setLayoutParams(params);
		tvAlertText.setSingleLine(false);
		
		// Confirm sits in the bottom-right corner, which is the rightmost slot of the button row.
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		btConfirmButton = new Button(context);		
		btConfirmButton.setBackgroundResource(R.drawable.custom_red_button);
		btConfirmButton.setTextAppearance(context, R.style.redButtonText);
		btConfirmButton.setId(2);
		btConfirmButton.setTypeface(CustomFonts.getBUTTON_FONT());
		btConfirmButton.setText(context.getResources().getString(R.string.Alert_Button_Confirm));
		btConfirmButton.setMinWidth(128);
		btConfirmButton.setGravity(Gravity.LEFT);
		btConfirmButton.setLayoutParams(params);
		btConfirmButton.setEnabled(true);
		// Confirm stays hidden until setConfirmButtonOnClickListener shows it; the same holds for
		// the other two buttons and their setters.
		btConfirmButton.setVisibility(View.GONE);
		
		// By default neutral sits to the left of confirm.
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.LEFT_OF, btConfirmButton.getId());
		
		btNeutralButton = new Button(context);
		btNeutralButton.setBackgroundResource(R.drawable.custom_red_button);
		btNeutralButton.setTextAppearance(context, R.style.redButtonText);
		btNeutralButton.setId(3);
		btNeutralButton.setTypeface(CustomFonts.getBUTTON_FONT());
		btNeutralButton.setText(context.getResources().getString(R.string.Alert_Button_Neutral));
		btNeutralButton.setMinWidth(128);
		btNeutralButton.setGravity(Gravity.LEFT);
		btNeutralButton.setLayoutParams(params);
		btNeutralButton.setEnabled(true);
		btNeutralButton.setVisibility(View.GONE);
		
		// By default cancel sits to the left of neutral, which gives the row order cancel,
		// neutral, confirm from left to right.
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.LEFT_OF, btNeutralButton.getId());
		
		btCancelButton = new Button(context);
		btCancelButton.setBackgroundResource(R.drawable.custom_grey_button);
		btCancelButton.setTextAppearance(context, R.style.greyButtonText);
		btCancelButton.setId(4);
		btCancelButton.setTypeface(CustomFonts.getBUTTON_FONT());
		btCancelButton.setText(context.getResources().getString(R.string.Alert_Button_Cancel));
		btCancelButton.setMinWidth(128);
		btCancelButton.setGravity(Gravity.LEFT);
		btCancelButton.setLayoutParams(params);
		btCancelButton.setEnabled(true);
		btCancelButton.setVisibility(View.GONE);
		
		// The title is added only when requested; the buttons are always added but start as GONE.
		if(hasTitle) rlAlertContentContainer.addView(tvAlertTitle);
		rlAlertContentContainer.addView(tvAlertText);
		rlAlertContentContainer.addView(btConfirmButton);
		rlAlertContentContainer.addView(btNeutralButton);
		rlAlertContentContainer.addView(btCancelButton);
		
		rlAlertLayout.addView(rlAlertContentContainer);
	}
	
	/**
	 * Returns the overlay root; it shows only once the caller attaches it to a parent, and it is
	 * dismissed by removing it again.
	 */
	public RelativeLayout getView(){
		return this.rlAlertLayout;
	}
	
	public void setAlertTitle(String title){
		tvAlertTitle.setText(title);
	}
	
	/**
	 * Returns the placeholder text if no title has been set.
	 */
	public String getAlertTitle(){
		return tvAlertTitle.getText().toString();
	}
	
	public void setAlertText(String text){
		tvAlertText.setText(text);
	}
	
	public String getAlertText(){
		return tvAlertText.getText().toString();
	}
	
	public Button getNeutralButton(){
		return btNeutralButton;
	}
	
	public Button getConfirmButton(){
		return btConfirmButton;
	}
	
	public Button getCancelButton(){
		return btCancelButton;
	}
	
	public boolean getHasTitle(){
		return hasTitle;
	}
	
	/**
	 * Sets the listener, then moves neutral to the right edge if confirm is hidden, so no gap is
	 * left where confirm would be. A visible cancel is re-anchored to the left of neutral. If this
	 * runs before setConfirmButtonOnClickListener, neutral stays on the right edge until confirm's
	 * setter moves it back to the left of confirm.
	 */
	public void setNeutralButtonOnClickListener(View.OnClickListener listener){		
		btNeutralButton.setOnClickListener(listener);
		if(btConfirmButton.getVisibility()== View.GONE){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btNeutralButton.setLayoutParams(params);
		}
		if(btCancelButton.getVisibility()==View.VISIBLE){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.LEFT_OF, btNeutralButton.getId());
			btCancelButton.setLayoutParams(params);
		}
		btNeutralButton.setVisibility(View.VISIBLE);
	}
	
	public void setNeutralButtonLabel(String lable){
		btNeutralButton.setText(lable);
	}
	
	public void setCancelButtonLabel(String lable){
		btCancelButton.setText(lable);		
	}
	
	public void setConfirmButtonLabel(String lable){
		btConfirmButton.setText(lable);
	}
	
	/**
	 * Before showing confirm, this puts a visible cancel to the left of neutral and a visible
	 * neutral to the left of confirm. That restores the default order after earlier setters may
	 * have moved those buttons to the right edge.
	 */
	public void setConfirmButtonOnClickListener(View.OnClickListener listener){
		if(btCancelButton.getVisibility()==View.VISIBLE){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.LEFT_OF, btNeutralButton.getId());
			btCancelButton.setLayoutParams(params);
		}
		if(btNeutralButton.getVisibility()==View.VISIBLE){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.LEFT_OF, btConfirmButton.getId());
			btNeutralButton.setLayoutParams(params);
		}
		btConfirmButton.setOnClickListener(listener);
		btConfirmButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cancel moves to the right edge only when neither of the other buttons is visible; otherwise
	 * it keeps its current anchor, which is left of neutral by default. For example, if only this
	 * setter is called, cancel appears alone at the bottom right.
	 */
	public void setCancelButtonOnClickListener(View.OnClickListener listener){
		if(btConfirmButton.getVisibility()==View.GONE && btNeutralButton.getVisibility()==View.GONE){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btCancelButton.setLayoutParams(params);
		}
		btCancelButton.setOnClickListener(listener);
		btCancelButton.setVisibility(View.VISIBLE);
	}
}
