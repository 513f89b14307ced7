/*
 * Abstract contract for a background image renderer. Callers hand it a bitmap and a target size,
 * then adjust alpha, flipping, rotation, scale, image mode and scroll direction, read back the
 * scroll position, and call release when done. Both nested enums carry an int value so the choice
 * can be stored as a number.
 */
package app.settings2;

import android.graphics.Bitmap;

public abstract class BackgroundImage {

	public enum ScrollDirection {
		None(0),
		Horizontal_LR(1),
		Horizontal_RL(2),
		Vertical_LR(3),
		Vertical_RL(4);

		public final int value;

		ScrollDirection(int value) {
			this.value = value;
		}

		/**
		 * Linear search over the constants that returns null when no constant has the given value;
		 * ImageMode.fromValue behaves the same way.
		 */
		public static ScrollDirection fromValue(int value) {
			for (ScrollDirection s : values()) {
				if (s.value == value)
					return s;
			}
			return null;
		}
	}

	public abstract void setBitmap(Bitmap bitmap);

	public abstract void setTargetSize(int width, int height);

	public abstract void setAlpha(int alpha);

	public abstract void setFlipped(boolean value);

	public abstract void setRotation(int rotation);

	public abstract void setImageMode(ImageMode mode);

	public abstract void setScale(float scale);

	public abstract void setScrollDirection(ScrollDirection scrollDirection);

	public abstract int getScrollPosition();

	public enum ImageMode {
		Regular(0),
		Panorama(1),
		PanoramaBackMirror(2),
		PanoramaSideMirror(3);

		public final int value;

		ImageMode(int value) {
			this.value = value;
		}

		public static ImageMode fromValue(int value) {
			for(ImageMode s: values()) {
				if(s.value==value)
					return s;
			}
			return null;
		}
	}

	public abstract void release();
}
