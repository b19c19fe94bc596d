/*
 * An immutable rectangle usable as a map key or set member. Equality and hash cover all four
 * fields, though only width and height have getters.
 */
package de.jalnenor.magazinApp.data;

import java.io.Serializable;

/**
 * Position and size of a top story overlay, in the 1024x768 space of the top story video.
 */
public class OverlayRect implements Serializable {

	private static final long serialVersionUID = 6263807914441740318L;

	private int top;
	private int left;
	private int width;
	private int height;

	public OverlayRect(int top, int left, int width, int height) {
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int hashCode() {
		// Folds the fields with multiplier 31. For example, top 1, left 2, width 3 and height 4
		// give ((31+2)*31+3)*31+4 = 31810.
		return ((31 * top + left) * 31 + width) * 31 + height;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OverlayRect other = (OverlayRect) obj;
		return top == other.top && left == other.left && width == other.width && height == other.height;
	}
}
