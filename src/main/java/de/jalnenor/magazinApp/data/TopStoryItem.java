/*
 * Describes one animated overlay in a top story that moves in a straight line from startPosition
 * at startFrame to endPosition at endFrame. rectAtFrame turns that motion into a rectangle of the
 * item's size for any frame, and the other fields are carried along as plain data. The custom
 * writeObject and readObject store the state as a fixed sequence of values, so both must list the
 * fields in exactly the same order. equals and hashCode cover every field.
 */
package de.jalnenor.magazinApp.data;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TopStoryItem implements Serializable{
	
	private static long 	serialVersionUID 		= -3737879300156360828L;
	
	private int 			startFrame;
	private Point 			startPosition;
	private	OverlaySize 	size; 
	private int 			endFrame;
	private Point  			endPosition;
	private String			eventAction;
	private boolean			autoplay;
	private boolean			textLayer;
	private String			filePath;
	private OverlayRect		overlayRect;
	private OverlayRect		webviewRect;
	
	
	/**
	 * Writes the fields in a fixed order that readObject mirrors, and only what is listed here
	 * reaches the stream. writeUTF cannot write null, so eventAction and filePath must be set
	 * before serializing, and both positions must be non-null because their coordinates are read
	 * directly.
	 */
	private synchronized void writeObject(ObjectOutputStream os) throws IOException{
		
		os.writeLong(serialVersionUID);
		os.writeInt(startFrame);
		os.writeInt(endFrame);
		os.writeUTF(eventAction);
		os.writeBoolean(autoplay);
		os.writeBoolean(textLayer);
		os.writeUTF(filePath);
		os.writeObject(size);
		os.writeObject(overlayRect);
		os.writeObject(webviewRect);
		// Each Point is stored as two ints, start x and y and then end x and y, and readObject
		// rebuilds them as new Point objects.
		os.writeInt(startPosition.x);
		os.writeInt(startPosition.y);
		os.writeInt(endPosition.x);
		os.writeInt(endPosition.y);
	}
	
	@SuppressWarnings({ "static-access", "unused" })
	private synchronized void  readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		serialVersionUID 		= is.readLong();
		// Each read must match the type and position of its write; swapping two lines here or in
		// writeObject shifts every later value.
		startFrame				= is.readInt();
		endFrame				= is.readInt();
		eventAction				= is.readUTF();
		autoplay				= is.readBoolean();
		textLayer				= is.readBoolean();
		filePath				= is.readUTF();
		size					= (OverlaySize) is.readObject();
		overlayRect				= (OverlayRect) is.readObject();
		webviewRect				= (OverlayRect) is.readObject();
		int pSX 				= is.readInt();
		int pSY 				= is.readInt();
		startPosition			= new Point(pSX, pSY);
		
		int pEX					= is.readInt();
		int pEY					= is.readInt();
		endPosition				= new Point(pEX, pEY);
	}
	
	/**
	 * Gives the speed along each axis in position units per frame. frames is a float so the
	 * division keeps fractions: moving from (0,0) to (100,50) over frames 10 to 20 gives (10, 5).
	 * When startFrame equals endFrame the float division yields infinite or NaN values rather than
	 * throwing.
	 */
	private PointF pointsPerFrame(){
		
		float frames = endFrame - startFrame;
		
		return new PointF(
				 (endPosition.x - startPosition.x) / frames, 
				 (endPosition.y - startPosition.y) / frames);
	}
	
	/**
	 * Interpolates linearly from startPosition, counting frames from startFrame. With the numbers
	 * above, frame 15 is 5 frames in and gives (50, 25). Frames outside the start and end are not
	 * clamped, so the position keeps moving along the same line past either end.
	 */
	public PointF positionAtFrame(int frame){
		
		PointF pPerFrame = pointsPerFrame();
		frame = frame - startFrame;
		
		return new PointF(
				 startPosition.x + pPerFrame.x * frame, 
				 startPosition.y + pPerFrame.y * frame);
	}
	
	
	public Rect rectAtFrame(int frame){
		
		PointF pos = positionAtFrame(frame);
		
		// The casts truncate toward zero, so (50.7, 25.9) becomes left 50 and top 25; with a size
		// of 200 by 100 the result is Rect(50, 25, 250, 125). size must be non-null here.
		int left 	= (int)pos.x;
		int top 	= (int)pos.y;
		int right 	= left + size.getWidth();
		int bottom 	= top + size.getHeight();
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Getters and Setters
	 */
	

	public int getStartFrame() {
		return startFrame;
	}

	public void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
	}

	/**
	 * Returns the stored Point itself, so changing its x or y moves the item without going through
	 * a setter.
	 */
	public Point getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(Point startPosition) {
		this.startPosition = startPosition;
	}

	public int getEndFrame() {
		return endFrame;
	}

	public void setEndFrame(int endFrame) {
		this.endFrame = endFrame;
	}

	public Point getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(Point endPosition) {
		this.endPosition = endPosition;
	}

	public OverlaySize getSize() {
		return size;
	}

	public void setSize(OverlaySize size) {
		this.size = size;
	}

	public String getEventAction() {
		return eventAction;
	}

	public void setEventAction(String eventAction) {
		this.eventAction = eventAction;
	}

	public OverlayRect getOverlayRect() {
		return overlayRect;
	}

	public void setOverlayRect(OverlayRect overlayRect) {
		this.overlayRect = overlayRect;
	}

	public OverlayRect getWebviewRect() {
		return webviewRect;
	}

	public void setWebviewRect(OverlayRect webviewRect) {
		this.webviewRect = webviewRect;
	}
	
	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public boolean isTextLayer() {
		return textLayer;
	}

	public void setTextLayer(boolean textLayer) {
		this.textLayer = textLayer;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, so equal items hash alike. Every field
		// has a setter, so the hash changes after any mutation, and an item should not be changed
		// while it is a key in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + (autoplay ? 1231 	: 1237);
		result = prime * result + (textLayer? 1331 	: 1337);
		result = prime * result + endFrame;
		result = prime * result + 
				((endPosition == null) ? 0 : endPosition.hashCode());
		result = prime * result + 
				((eventAction == null) ? 0 : eventAction.hashCode());
		result = prime * result + 
				((filePath == null) ? 0 : filePath.hashCode());
		result = prime * result + 
				((overlayRect == null) ? 0 : overlayRect.hashCode());
		result = prime * result + 
				((webviewRect == null) ? 0 : webviewRect.hashCode());
		result = prime * result + 
				((size == null) ? 0 : size.hashCode());
		result = prime * result + startFrame;
		result = prime * result + 
				((startPosition != null) ? startPosition.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TopStoryItem other = (TopStoryItem) obj;
		if (autoplay != other.autoplay)
			return false;
		if (textLayer != other.textLayer)
			return false;
		if (endFrame != other.endFrame)
			return false;
		if (endPosition == null) {
			if (other.endPosition != null)
				return false;
		} else if (!endPosition.equals(other.endPosition))
			return false;
		if (eventAction == null) {
			if (other.eventAction != null)
				return false;
		} else if (!eventAction.equals(other.eventAction))
			return false;
		if (filePath == null) {
			if (other.filePath != null)
				return false;
		} else if (!filePath.equals(other.filePath))
			return false;
		if (overlayRect == null) {
			if (other.overlayRect != null)
				return false;
		} else if (!overlayRect.equals(other.overlayRect))
			return false;
		if (webviewRect == null) {
			if (other.webviewRect != null)
				return false;
		} else if (!webviewRect.equals(other.webviewRect))
			return false;
		if (size == null) {
			if (other.size != null)
				return false;
		} else if (!size.equals(other.size))
			return false;
		if (startFrame != other.startFrame)
			return false;
		if (startPosition == null) {
			if (other.startPosition != null)
				return false;
		} else if (!startPosition.equals(other.startPosition))
			return false;
		return true;
	}

}
