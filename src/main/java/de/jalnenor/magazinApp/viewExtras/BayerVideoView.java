/*
 * VideoView that sizes itself from the video dimensions given to setVideoSize, ignoring the
 * parent's measure specs. setVideoSize stores the size, fixes the surface holder to it and
 * requests a new layout, which makes onMeasure run again. onMeasure then scales the video so its
 * width matches the longer side of the default display. Until both dimensions are positive,
 * VideoView's own measuring is used.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

public class BayerVideoView extends VideoView 
{	
 
	private int _videoWidth = 0;
	private int _videoHeight = 0;
 
	public BayerVideoView(Context context) 
	{
		super(context);
	}
 
	public BayerVideoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
 
	public BayerVideoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		Log.d(this.getClass().getName(), String
				.valueOf(this.getWidth())
				+ ": "
				+ String.valueOf(this.getHeight()));
		
		
		WindowManager wm = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Point mSize = new Point();
		d.getSize(mSize);

		
		// A zero or negative width or height, the state before setVideoSize is called, falls back
		// to the default measurement.
		if (_videoWidth > 0 && _videoHeight > 0) {
			float scaleFactor;
			scaleFactor = mSize.y > mSize.x? mSize.y : mSize.x;
 
			Log.d(this.getClass().getName(), "Width: " + scaleFactor);
			// The longer display side becomes a ratio, and both video sides are divided by it. For
			// example, on a 800x1280 display a 640x360 video gives 640/1280 = 0.5, so it measures
			// ceil(640/0.5) = 1280 wide and ceil(360/0.5) = 720 high.
			scaleFactor = _videoWidth / scaleFactor;
			int newHeight = (int) Math.ceil(_videoHeight / scaleFactor);
			int newWidth = (int) Math.ceil(_videoWidth / scaleFactor);
			
			Log.d("BayerVideoView", "scaled video size / width: " + newWidth + " height: " + newHeight);
			setMeasuredDimension(newWidth, newHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void layout() {
		
	}
	
	public void setVideoSize(int width, int height) {
		Log.d("BayerVideoView", "video size / width: " + width + " height: " + height);
		_videoWidth = width;
		_videoHeight = height;
		getHolder().setFixedSize(width, height);
		requestLayout();
		invalidate();	}
 
}
