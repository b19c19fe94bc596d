/*
 * Pairs a cover bitmap with its id and the drawing state the cover flow sets on it: source and
 * destination rectangles, paint and scale.
 */
package de.jalnenor.magazinApp.data;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A magazine's cover bitmap with where and how the cover flow draws it. Ordered by scale, so a
 * sorted list holds the back covers first and the front cover last.
 */
public class CoverBitmap implements Comparable<CoverBitmap> {

	private String id;
	private Bitmap bitmap;
	private Rect src;
	private RectF dst;
	private Paint paint;
	/**
	 * Only compareTo reads this; until setScale is called it is 0, so unscaled covers sort first.
	 */
	private float scale;

	public CoverBitmap(String id, Bitmap bitmap) {
		this.id = id;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rect getSrc() {
		return src;
	}

	public void setSrc(Rect src) {
		this.src = src;
	}

	public RectF getDst() {
		return dst;
	}

	public void setDst(RectF dst) {
		this.dst = dst;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public int compareTo(CoverBitmap other) {
		// Equal scales compare as 0 although the covers differ, so their relative drawing order
		// rests on the sort that is used.
		return Float.compare(scale, other.scale);
	}
}
