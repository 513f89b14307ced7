package app.settings2;

import android.graphics.Color;

import app.audio.AnalyzerController;

import java.nio.ByteBuffer;

/**
 * The options of a spectrum engine, one per GL version (SpectrumRenderer2 for GLES 2.0,
 * GlPlotRenderer for GLES 1.x). Presets and view settings push their values through these setters
 * under getLock(). The enum values are stored as ints in presets and preferences, so they must stay
 * stable.
 */
public abstract class AnalyzerOptions {

	/** The spectrum palette used when a preset gives none ("Natural"). */
	public static final int[] DEFAULT_PALETTE = {Color.RED, Color.RED, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.BLUE};

	/** The spectrogram palette used when a preset gives none: empty, so the bars' palette is used. */
	public static final int[] DEFAULT_ALTERNATE_PALETTE = {};

	/**
	 * Bar layout. The int values are stored in presets and preferences, so a new orientation takes
	 * a new value and never reuses or renumbers one.
	 */
	public enum Orientation {
		Horizontal(0),
		Vertical(1),
		Circular(2);

		public final int value;

		Orientation(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static Orientation fromValue(int value) {
			// Linear scan over a few constants. A stored value out of range, e.g. 3 here, gives
			// null, which every caller has to replace with a default.
			for (Orientation o : values()) {
				if (o.value == value)
					return o;
			}
			return null;
		}
	}

	/**
	 * How a spectrogram is drawn: not at all, full, or fading out along its length.
	 */
	public enum FadeMode {
		/**
		 * None means no spectrogram is drawn at all. It is not a fade of zero length.
		 */
		None(0),
		Full(1),
		Faded(2);

		public final int value;

		FadeMode(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static FadeMode fromValue(int value) {
			for (FadeMode m : values()) {
				if (m.value == value)
					return m;
			}
			return null;
		}
	}

	/**
	 * The line a spectrogram marker is bound to.
	 */
	public enum Alignment {
		BaseLine(0),
		EdgeLine(1),
		OuterExtremeLine(2),
		InnerExtremeLine(3);

		public final int value;

		Alignment(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static Alignment fromValue(int value) {
			for (Alignment a : values()) {
				if (a.value == value)
					return a;
			}
			return null;
		}
	}

	/**
	 * The values are persisted like the other enums' values, so they must not be renumbered.
	 */
	public enum BlendMode {
		AlphaBlend(0),
		LightingBlend(1),
		FilteringBlend(2);

		public final int value;

		BlendMode(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static BlendMode fromValue(int value) {
			for (BlendMode m : values()) {
				if (m.value == value)
					return m;
			}
			return null;
		}
	}

	/**
	 * The spectrogram history: the ring position of the newest row and the pixel buffers of the
	 * two halves, kept across texture re-allocations.
	 */
	public static class ColorState {
		/**
		 * position indexes the ring whose rows are held in the two buffers. The three fields are
		 * kept together across texture re-allocation, so resetting one without the others
		 * mismatches the history.
		 */
		public int position;
		public ByteBuffer topBuffer;
		public ByteBuffer bottomBuffer;
	}

	public abstract void setMirrored(boolean mirrored);

	public abstract void setSelectedIndex(int index);

	public abstract void setEndMarkerMode(FadeMode mode);

	public abstract void setEndMarkerAlignment(Alignment alignment);

	public abstract void setEndMarkerScale(float scale);

	public abstract void setEndMarkerOffset(float offset);

	public abstract void setGlowScale(float glowScale);

	public abstract void setSecondaryFadeMode(FadeMode mode);

	public abstract void setReversed(boolean reversed);

	public abstract void setSwappedLayout(boolean swapped);

	public abstract void setBlendMode(BlendMode mode);

	public abstract void setPrimaryTint(int color);

	public abstract void setPrimaryTintAlpha(int alpha);

	public abstract void setScaleFactor(float scaleFactor);

	/**
	 * An empty array, as in DEFAULT_ALTERNATE_PALETTE, makes the spectrogram reuse the bar
	 * palette.
	 */
	public abstract void setAlternatePalette(int[] colors);

	public abstract void setSecondaryTint(int color);

	public abstract void setSecondaryTintAlpha(int alpha);

	public abstract void setPalette(int[] colors);

	public abstract void setSmoothingFactor(float factor);

	public abstract void setRefreshRate(int rate);

	/**
	 * The monitor every setter is called under. Holding it while a whole preset is pushed keeps an
	 * update from seeing only part of the preset.
	 */
	public abstract Object getLock();

	public abstract int getRefreshRate();

	/** The surface changed size: everything is rebuilt at the next update. */
	public abstract void onSurfaceChanged(int width, int height);

	/** A new GL context: textures are created again. */
	public abstract void onSurfaceCreated();

	public abstract float getBandsPerOctave();

	public abstract int getBarCount();

	public abstract boolean isPeaksEnabled();

	/**
	 * Marks parts to rebuild at the next update: 1 layout, 2 colour tables, 4 paints, 8 peak
	 * reset, 16 log scale; -1 all.
	 */
	public abstract void markDirty(int flags);

	public abstract int getSelectedIndex();

	public abstract float getFrameMax();

	public abstract float getFrameMaxY();

	public abstract boolean isSwappedLayout();

	public abstract void setAnalyzerSource(AnalyzerController source);

	public abstract void setBarRatio(float ratio);

	public abstract void setPrimaryColor(int color);

	public abstract void setPrimaryOutline(boolean enabled);

	public abstract void setMixRatio(int value);

	public abstract void setScaleMode(int mode);

	public abstract void setPeaksEnabled(boolean enabled);

	public abstract void setStartMarkerMode(FadeMode mode);

	public abstract void setStartMarkerAlignment(Alignment alignment);

	public abstract void setStartMarkerScale(float scale);

	public abstract void setStartMarkerOffset(float offset);

	public abstract void setBoundsFromViewport(boolean enabled);

	public abstract void setSecondaryColor(int color);

	public abstract void setSecondaryOutline(boolean enabled);

	public abstract void setCursorColor(int color);

	public abstract void setSpacingRatio(float ratio);

	public abstract void setPrimaryFadeMode(FadeMode mode);

	public abstract void setLayoutMode(Orientation mode);
}
