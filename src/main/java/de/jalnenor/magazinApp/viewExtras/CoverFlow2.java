/*
 * Custom View that draws magazine covers on an ellipse as a rotating carousel and lets the user
 * spin it by dragging horizontally. onMeasure fixes width, height and scale. On every frame,
 * onDraw places each cover from the shared angle and rotation, draws them in the order given by
 * CoverBitmap's comparison, and then animates rotation toward rotationDst. onTouchEvent changes
 * rotation directly; on release it sets rotationChanged, so the next frame snaps rotationDst to
 * the nearest cover. When the animation settles, the listener's onItemSelected fires. setAdapter
 * and setOnItemSelectedListener must both be called before the first snap completes.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import de.jalnenor.magazinApp.data.CoverBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoverFlow2 extends View
{
	/**
	 * This is the source region taken from each cover bitmap, in bitmap pixels.
	 */
	private static int BITMAP_WIDTH = 591;
	private static int BITMAP_HEIGHT = 695;

	/**
	 * Reference layout size; onMeasure sets scale to the actual size divided by this.
	 */
	private static int WIDTH = 1280;
	private static int HEIGHT = 722;

	/**
	 * The margins are in reference pixels and are multiplied by scale when drawing.
	 */
	private static int RIGHT_MARGIN = 640;
	private static int RIGHT_MARGIN_TABLET = 308;

	private static int TOP_MARGIN_TABLET = 60;
	private static int TOP_MARGIN = -90;

	/**
	 * The base size factor, added to 0.5 times a cover's depth factor (0..1).
	 */
	private static float SCALE_MIN_TABLET = 0.5f;
	private static float SCALE_MIN = 0.9f;

	private int selectedItem;
	private int width;
	private int height;

	/**
	 * Angular step between neighbouring covers, recomputed in onDraw: -2π/count, or -π/2 when
	 * there are exactly two covers.
	 */
	private double angle;
	/**
	 * Stays 1.2 until onMeasure replaces it with the fitted ratio.
	 */
	private float scale = 1.2f;
	/**
	 * Current carousel angle in radians; each frame moves it toward rotationDst.
	 */
	private double rotation = 0;
	private double rotationDst = 0;

	/**
	 * The ellipse radii in reference pixels. The negative Y radius means covers with sin(angle) =
	 * 1 sit higher and count as the front.
	 */
	private int radiusX = 120;
	private int radiusY = -35;

	/**
	 * This is updated on every move event, so each movement is measured from the previous event
	 * and not from the initial touch.
	 */
	private float touchDownX;
	private boolean autoMove = false;
	private boolean rotationChanged = false;
	private boolean swiped = false;

	private CoverBitmapArrayAdapter coverBitmapArrayAdapter;
	private AdapterView.OnItemSelectedListener itemSelectListener;

	public CoverFlow2(Context context)
	{
		super(context);

		// Enable the keyboard
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public CoverFlow2(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Enable the keyboard
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * With two covers the carousel animates from 0 to π; otherwise it animates from -π to 0.
	 * autoMove starts that animation on the next frame.
	 */
	public void setAdapter(CoverBitmapArrayAdapter adapter)
	{
		coverBitmapArrayAdapter = adapter;

		if (adapter.getCount() == 2)
		{
			rotation = 0;
			rotationDst = Math.PI;
		}
		else
		{
			rotation = -Math.PI;
			rotationDst = 0;
		}

		autoMove = true;
	}

	// returns the center-point of the view
	private PointF getCenter()
	{
		return new PointF(width / 2.0f, height / 2.0f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// only draw if we have a valid adapter
		if (coverBitmapArrayAdapter != null)
		{
			if (coverBitmapArrayAdapter.getCount() == 2)
			{
				angle = -(Math.PI / 2);
			}
			else
			{
				angle = -(2 * Math.PI) / coverBitmapArrayAdapter.getCount();
			}

			if (coverBitmapArrayAdapter != null)
			{
				List<CoverBitmap> coverZSortList = new ArrayList<CoverBitmap>();
				for (int i = coverBitmapArrayAdapter.getCount() - 1; i >= 0; i--)
				{
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					// Example with four covers (angle -π/2) at rotation 0: cover 0 gets 0 and
					// cover 3 gets -3π/2, whose sine is 1, so cover 3 is at the front.
					double itemAngle = (i * angle) + rotation + (angle + Math.PI / 2);
					CoverBitmap coverBitmap = coverBitmapArrayAdapter.getItem(i);

					// calculate coordinates for scaling and moving the
					// textures
					Rect src = new Rect(0, 0, BITMAP_WIDTH, BITMAP_HEIGHT);

					float xDeflection = Math.round(Math.cos(itemAngle) * (radiusX * scale));
					float yDeflection = Math.round(Math.sin(itemAngle) * (radiusY * scale));

					int rightMargin = (isTablet) ? RIGHT_MARGIN_TABLET : RIGHT_MARGIN;
					int topMargin = (isTablet) ? TOP_MARGIN_TABLET : TOP_MARGIN;

					// This is the top-left of an unscaled bitmap-sized box; getRectFScaled then
					// centres the scaled rectangle on that box.
					PointF position = new PointF(width - (BITMAP_WIDTH >> 1) - rightMargin * scale + xDeflection, getCenter().y
							- (BITMAP_HEIGHT >> 1) + (topMargin * scale) + yDeflection);

					float minScale = isTablet ? SCALE_MIN_TABLET : SCALE_MIN;
					// The front cover gets 0.5 + 0.9 = 1.4 on phones and 0.5 + 0.5 = 1.0 on
					// tablets; the back cover gets only the minimum, and both values are
					// multiplied by scale again.
					RectF dst = getRectFScaled(src, (0.5f * getScaleFactor(yDeflection)) + minScale, position);

					// The front cover (sine 1) gets 128 + 127 = 255, and covers at the sides (sine
					// 0) get 127.
					paint.setAlpha(Math.round(Math.round(Math.sin(itemAngle) * 128) + 127));

					coverBitmap.setSrc(src);
					coverBitmap.setDst(dst);

					coverBitmap.setPaint(paint);

					coverBitmap.setScale(getScaleFactor(yDeflection));

					coverZSortList.add(coverBitmap);
				}

				// Covers are drawn in list order after this sort, so later entries paint over
				// earlier ones.
				Collections.sort(coverZSortList);

				for (int i = 0; i < coverZSortList.size(); i++)
				{
					CoverBitmap coverBitmap = coverZSortList.get(i);
					// A cover without a bitmap is still positioned but is not drawn.
					if (coverBitmap.getBitmap() != null)
					{
						// draw the image
						canvas.drawBitmap(coverBitmap.getBitmap(), coverBitmap.getSrc(), coverBitmap.getDst(),
								coverBitmap.getPaint());
					}
				}
			}

			// normalize rotation and snap to the nearest item
			if (rotationChanged)
			{
				// Wraps rotation into [0, 2π) before snapping. For example, with four covers, a
				// rotation of 1.0 gives round(1.0 / -π/2) = -1, so rotationDst becomes π/2.
				rotation %= (Math.PI * 2);
				rotation = (rotation < 0) ? rotation + (Math.PI * 2) : rotation;

				rotationDst = calcItemRotation(rotation);

				rotationChanged = false;
				autoMove = true;
			}

			// check if autoMove is enabled and move to next icon
			if (autoMove)
			{
				// Each frame covers a quarter of the remaining gap. A gap of 1.0 rad falls below
				// the 0.001 threshold after about 20 frames, and then the selection is reported.
				double sub = (rotationDst - rotation) * 0.25;
				if (Math.abs(sub) < 0.001)
				{
					selectItem(rotationDst);
					// itemSelectListener has no null check, so it must be set before any snap
					// finishes.
					itemSelectListener.onItemSelected(null, this, selectedItem, 0);

					autoMove = false;

				}
				rotation += sub;
			}

			// Requesting a redraw unconditionally keeps onDraw running every frame for as long as
			// an adapter is set.
			invalidate();
		}
	}

	// find and set the selected item
	private void selectItem(double rotation)
	{
		// Example with four covers: rotation π/2 gives 1 - 1 = 0, and rotation 0 gives -1, which
		// wraps to 3. This matches the cover onDraw puts at the front.
		selectedItem = Math.round(Math.round(rotation / -angle) - 1);
		if (selectedItem < 0)
		{
			selectedItem = coverBitmapArrayAdapter.getCount() + selectedItem;
		}

		Log.i("bayerapp", String.valueOf(selectedItem));
	}

	// calculate the rotation of an icon
	private double calcItemRotation(double _rotation)
	{
		return Math.round(_rotation / angle) * angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// This keeps scrolling parents from taking over the drag until ACTION_UP releases it.
		getParent().requestDisallowInterceptTouchEvent(true);

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// wait for a movement
			touchDownX = event.getX();
			// A tap without movement also stops any running snap where it is, because only a swipe
			// sets rotationChanged again.
			autoMove = false;
			rotationChanged = false;
			swiped = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// calculate new rotation
			float movement = touchDownX - event.getX();
			touchDownX = event.getX();

			// touchDownX is already updated, so moves under 1 px are dropped rather than added up.
			if (!(Math.abs(movement) < 1))
			{
				// set the appropriate event listener
				if (!swiped)
				{
					itemSelectListener.onNothingSelected(null);
				}

				// Dragging left increases rotation; at scale 1, 200 px of drag turn the carousel
				// by 1 rad.
				rotation += movement / (200.0f * scale);

				if (coverBitmapArrayAdapter.getCount() == 2)
				{
					// With two covers, rotation is clamped to [π/2, π], the two snap positions.
					rotation = (rotation < Math.PI / 2) ? Math.PI / 2 : rotation;
					rotation = (rotation > Math.PI) ? Math.PI : rotation;
				}
				swiped = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (swiped)
			{
				// fix the rotation
				rotationChanged = true;
			}
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		invalidate(); // request a redraw
		return true; // indicate event was handled
	}

	// get the Alpha-value for the texture
	@SuppressWarnings("unused")
	private int getAlpha(float y)
	{
		return Math.round(getScaleFactor(y) * 255);
	}

	// get the current scale factor
	private float getScaleFactor(float y)
	{
		// Since y is sin(itemAngle) * radiusY * scale, this reduces to (sin + 1) / 2: 1 at the
		// front, 0 at the back.
		return ((y / (radiusY * scale)) + 1.0f) / 2.0f;
	}

	// get RectF scaled from src depending on scale
	private RectF getRectFScaled(Rect src, float scale, PointF offset)
	{
		// calculate the new Rect
		float width = src.width() * scale * this.scale;
		float height = src.height() * scale * this.scale;
		// This keeps the scaled rectangle centred on the src-sized box at offset. For example, a
		// factor of 1.4 at scale 1 makes it 827.4 px wide with its left edge 118.2 px before
		// offset.x.
		return new RectF((src.width() - width) / 2.0f + offset.x, (src.height() - height) / 2.0f + offset.y,
				(src.width() - width) / 2.0f + width + offset.x, (src.height() - height) / 2.0f + height + offset.y);
	}

	public void updateBitmapForMagazineId(String magazineId)
	{
		coverBitmapArrayAdapter.updateBitmapForMagazineId(magazineId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);

		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);

		float width = CoverFlow2.WIDTH;
		float height = CoverFlow2.HEIGHT;

		// Only EXACTLY specs are honoured; AT_MOST and UNSPECIFIED use the 1280x722 reference
		// size.
		if (wmode == MeasureSpec.EXACTLY)
		{
			width = wsize;
		}
		if (hmode == MeasureSpec.EXACTLY)
		{
			height = hsize;
		}

		// For example, exactly 1920x1080 gives min(1.5, 1.496) ≈ 1.496, so the layout fits the
		// tighter dimension.
		scale = Math.min(width / CoverFlow2.WIDTH, height / CoverFlow2.HEIGHT);

		this.width = Math.round(width);
		this.height = Math.round(height);

		setMeasuredDimension(this.width, this.height);
	}

	private DisplayMetrics metrics;

	public void setMetrics(DisplayMetrics metrics)
	{
		this.metrics = metrics;
	}

	private int getDPI(int size)
	{
		if (metrics != null)
		{
			// Converts density-independent units to pixels; for example, 100 at 320 dpi becomes
			// 200.
			return (size * metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
		}
		else
		{
			return size;
		}
	}

	/**
	 * Selects the tablet margins and minimum scale in onDraw.
	 */
	private boolean isTablet;

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener _itemSelectListener)
	{
		itemSelectListener = _itemSelectListener;
	}

	public void setTablet(boolean isTablet)
	{
		this.isTablet = isTablet;
	}
}
