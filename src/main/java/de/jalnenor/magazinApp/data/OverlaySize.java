/*
 * An immutable width and height pair with value equality over both fields, usable as a hash key.
 */
package de.jalnenor.magazinApp.data;

import java.io.Serializable;

/**
 * Width and height of a top story item, in the 1024x768 space of the top story video.
 */
public class OverlaySize implements Serializable {

	private static final long serialVersionUID = -1922459129016543007L;

	private int width;
	private int height;

	public OverlaySize(int width, int height) {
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
		// 1024x768 hashes to 31*1024+768 = 32512, while swapped 768x1024 gives 24832, so
		// orientation counts.
		return 31 * width + height;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OverlaySize other = (OverlaySize) obj;
		return width == other.width && height == other.height;
	}
}
