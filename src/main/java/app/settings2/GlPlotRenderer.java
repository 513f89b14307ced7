/*
 * Turns spectrum results read from an analyzer into an OpenGL ES 1.x plot. Per-band levels become
 * palette colours written as rows into scrolling ring-buffer textures, bar geometry in a straight
 * or arc layout, and Canvas-drawn curve bitmaps uploaded as textures. Setters only record change
 * bits through markDirty. applyChanges, which update runs before reading new results, rebuilds
 * colour tables, paints, geometry, the log scale and the cursor in that order. update reads the
 * results that arrived since the last call, paced so a backlog drains gradually, and uploads the
 * changed vertices and texture rows. render then draws every layer with one of three blend passes,
 * and draws nothing while a geometry rebuild is pending.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import app.audio.AnalyzerController;
import app.render.Vec3;
import app.res.CornerCoords;
import com.seltenex.spectrolizer.SpectrumAnalyzer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import static android.opengl.GLES10.GL_DST_COLOR;
import static android.opengl.GLES10.GL_MODELVIEW;
import static android.opengl.GLES10.GL_ONE;
import static android.opengl.GLES10.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES10.GL_SRC_ALPHA;
import static android.opengl.GLES10.GL_TEXTURE;
import static android.opengl.GLES10.glBlendFunc;
import static android.opengl.GLES10.glLoadIdentity;
import static android.opengl.GLES10.glMatrixMode;
import static android.opengl.GLES10.glTranslatef;

/**
 * Every setter compares the new value with the stored one and marks only the change bits it needs,
 * so a repeated value costs nothing. setSmoothingFactor and setRefreshRate instead store their
 * value directly, because update reads those fields on every pass.
 */
public class GlPlotRenderer extends AnalyzerOptions {

	/**
	 * Holds the GL texture objects that survive rebuilds: two ring-buffer strips and four curve
	 * bitmaps. Each member's constructor generates a texture name, so the factory must be created
	 * while a GL context is current, as onSurfaceCreated does. buildShapes hands the members out
	 * to colorsA, colorsB, activeTexture, glowScaleOffset, curveLeft and curveRight.
	 */
	protected static class CurveFactory {
		
		public ColorStrip hue;
		public ColorStrip saturation;
		public CurveSource brightness;
		public CurveSource alpha;
		public CurveSource gamma;
		public CurveSource contrast;
		
		/**
		 * Texture names are generated here, but nothing is bound or sized until buildShapes calls
		 * allocate or configure on each member.
		 */
		public CurveFactory() {
			this.hue = new ColorStrip();
			this.saturation = new ColorStrip();
			this.brightness = new CurveSource();
			this.alpha = new CurveSource();
			this.gamma = new CurveSource();
			this.contrast = new CurveSource();
		}
		
		/**
		 * Deletes all six textures and drops the references. The factory is unusable afterwards,
		 * which is why onSurfaceCreated replaces it at once with a new one.
		 */
		public void clear() {
			hue.release();
			saturation.release();
			brightness.release();
			alpha.release();
			gamma.release();
			contrast.release();
			hue = null;
			saturation = null;
			brightness = null;
			alpha = null;
			gamma = null;
			contrast = null;
		}
	}
	
	/**
	 * Straight-layout geometry, computed from the outer settings when the object is built.
	 * updateLayout therefore builds a new instance whenever a rebuild runs, so changes to
	 * centerRatio, gap, alpha3 or a fade mode take effect.
	 */
	protected class Layout {

		public float baseOffset = 0.0F;
		public float offset = 0.0F;
		public float ratio = 0.0F;
		public float count = 0.0F;
		public float anchor = 0.0F;
		public float downScale = 0.0F;
		public float endMarker = 0.0F;
		public float bottom = 0.0F;
        public float rightWidth = 0.0F;
        
        public Layout() {
        	// baseOffset is the y of the bar axis in the unit space, while bottom and rightWidth
        	// are the room below and above it. With centerRatio 0.5, gap 1 and alpha3 1, all three
        	// are 0.5, so a full level spans y 0 to 1.
        	this.baseOffset = 1.0f * centerRatio;
        	this.bottom = this.baseOffset * gap;
        	this.rightWidth = (1.0f - centerRatio) * 1.0f * alpha3;
            // A side whose fade mode is not None gets zero bar length, because that side is
            // covered by a scrolling history band. updateLayout tests these two values for zero to
            // set dirtyAxes and filledB.
            this.downScale = (anchorStart == AnalyzerOptions.FadeMode.None ? this.bottom : 0.0f);
            this.endMarker = (anchorEnd == AnalyzerOptions.FadeMode.None ? this.rightWidth : 0.0f);
            this.offset = 0.0f;
            // The bar code reads ratio for its three-way split. In this class only ratio,
            // baseOffset, bottom, rightWidth, downScale and endMarker are read, so offset, count
            // and anchor are only stored.
            this.ratio = this.baseOffset;
            this.count = bandLimit;
            this.anchor = this.baseOffset;
        }
	}
	
	/**
	 * Output of computeMatrices. matrixA and matrixB place the plot in the left and right halves;
	 * matrixC and matrixD are the same two flipped vertically, and are null unless dualSided.
	 * Every layer is therefore drawn two or four times from one set of vertices. bufferA to
	 * bufferD cache the inverses that hitTestIndex computes on first use.
	 */
	protected class ColorMatrices {

		public float maxValue;
		public float minValue;
		public float[] matrixA;
		public float[] matrixB;
		public float[] matrixC;
		public float[] matrixD;
		public float[] bufferA;
		public float[] bufferB;
		public float[] bufferC;
		public float[] bufferD;

		public ColorMatrices() {}
	}
	
	/**
	 * Log level scale for a bit depth. logScale equals bits times log10(2), and a level x maps to
	 * 1 + log10(x) / logScale. At 16 bits logScale is about 4.82, so x of 1 gives 1, x of 2^-8
	 * gives 0.5 and x of 2^-16 gives 0.
	 */
	protected class LogScale {
		
		public final int bitDepth;
		public final double logScale;
		public final double invLogStep;
		
		LogScale(int bitDepth) {
			// A depth of zero or less falls back to 8 bits, giving a logScale of about 2.41. A
			// sample width of 0 in updateLogScale would otherwise lead here with depth 0.
			if (bitDepth <= 0) {
				bitDepth = 8;
			}
			this.bitDepth = bitDepth;
			// The int cast saturates at Integer.MAX_VALUE, so every depth of 31 bits or more gives
			// a logScale of about 9.33.
			this.logScale = -Math.log10(1.0d / ((int) Math.pow(2.0d, bitDepth)));
			this.invLogStep = 1.0d / this.logScale;
		}
	}

	/**
	 * Last size passed to setViewportSize. It is kept only so that a repeated size does not mark a
	 * rebuild.
	 */
	private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Written under lock by setAnalyzerSource. syncFromAnalyzer copies it to a local once per
     * update and treats null as no input.
     */
    private AnalyzerController analyzerSource;
    /**
     * Bit mask of pending rebuilds, consumed by applyChanges. The starting value of -1 sets every
     * bit, so the first applyChanges builds everything; 0 means nothing is pending.
     */
    private int headIndex = -1;
    /**
     * Scale mode for updateLogScale: -1 takes the depth from the sample width, 0 from the band
     * density, and any other value is the bit depth itself.
     */
    private int startIndex = 0;
    /**
     * Selected point, or -1 for none. Level tracking needs a value from 0 to bandLimit - 1, but
     * updateCursor draws a cursor for any value of 0 or more.
     */
    private int selectedIndex = -1;
    /**
     * When true, buildShapes plots into bounds, which follows the viewport's aspect ratio, instead
     * of the square from -1 to 1.
     */
    private boolean animating = false;
    private Orientation orientation = Orientation.Horizontal;
    /**
     * Mirrored mode. The plot is squeezed into the upper half and flipped into the lower half
     * through matrixC and matrixD, and arcs sweep a quarter turn around x 0 instead of a half turn
     * around x 1.
     */
    private boolean dualSided = true;
    private final Object lock;
    /**
     * drawLinesB turns on the held-peak curve textures curveLeft and curveRight. filledB, set by
     * updateLayout, tells drawSegments to draw the line through each point's second vertex.
     */
    private boolean drawLinesB;
    private boolean filledB;
    /**
     * Set by setReversed and read only by computeMatrices. There it picks other corners for the
     * two halves and, in the circular mirrored case, the vertical orientation.
     */
    private boolean dirty = false;
    private CurveFactory curveFactory;
    /**
     * Tracked levels of the selected point. trackSelectedLevel writes them, resetSelectedLevel
     * zeroes them, and getFrameMax and getFrameMaxY return plotRight and plotBottom.
     */
    private float plotLeft;
    private float plotTop;
    private float plotRight;
    private float plotBottom;
    /**
     * Geometry inputs copied into Layout or ArcSegments when updateLayout runs. centerRatio places
     * the axis or base radius, gap scales the inner side and alpha3 scales the outer side.
     */
    private float centerRatio = 0.5f;
    private float gap = 1.0f;
    private float alpha3 = 1.0f;
    /**
     * Multiplies windowSize to give applySecondaryBlend, the number of history rows.
     * setScaleFactor keeps it at 0.1 or more.
     */
    private float lineWidth = 2.0f;
    /**
     * anchorStart and anchorEnd choose, for the inner and outer sides, between live bars (None)
     * and a scrolling history band. anchorTop and anchorBottom add the start and end markers when
     * they are not None. Faded adds vertex colours that fade the band or marker out.
     */
    private AnalyzerOptions.FadeMode anchorStart = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorEnd = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorTop = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorBottom = FadeMode.None;
    /**
     * Where each marker starts. buildShapes turns EdgeLine, OuterExtremeLine, BaseLine and
     * InnerExtremeLine into a radius or a y level, and any other value into 0.
     */
    private AnalyzerOptions.Alignment alignStart = Alignment.BaseLine;
    private AnalyzerOptions.Alignment alignEnd = Alignment.BaseLine;
    /**
     * cornerX and cornerY become the far-end z of the start and end markers, with cornerX negated.
     * cornerScaleX and cornerScaleY scale the far end from the marker's start level or radius.
     */
    private float cornerX = 8.0f;
    private float cornerY = 8.0f;
    private float cornerScaleX = 1.0f;
    private float cornerScaleY = 1.0f;
    /**
     * Turns on the live-level curve textures activeTexture and glowScaleOffset. It also lowers the
     * held-peak bar alpha from 127 to 95 in buildShapes.
     */
    private boolean antialias = true;
    /**
     * Fixed curve colours for paintA and paintB. A value of 0 makes updatePaints draw with the
     * palette gradient instead.
     */
    private int colorA = 0;
    private boolean colorBEnabled = false;
    private int colorB = 0;
    /**
     * ARGB colour of the linear outline layers. A value of 0 means buildShapes creates neither
     * outlineLayer nor altBuffer2.
     */
    private int highlightSize = 0x3F000000;
    /**
     * Main palette, spread across the bands. colorsOpt, when non-empty, replaces it as the level
     * palette in updateColors. Both setters substitute the defaults for null or empty input.
     */
    private int[] colors = AnalyzerOptions.DEFAULT_PALETTE;
    private int[] colorsOpt = AnalyzerOptions.DEFAULT_ALTERNATE_PALETTE;
    /**
     * ARGB colour of the selection cursor line, applied by updateCursor.
     */
    private int alphaLevel = 0x7F7F7F7F;
    /**
     * Selects the palette table builder, the single-colour row builder and the render pass; each
     * of these has its own switch on this field.
     */
    private BlendMode blendMode = BlendMode.AlphaBlend;
    /**
     * Tints laid along the level axis of the palette tables: colorPrimary at alpha at the low end,
     * colorTertiary at alpha2 at the high end. Only the RGB bits of the two colours are used.
     */
    private int colorPrimary = -1;
    private int alpha = 0;
    private int colorTertiary = -1;
    private int alpha2 = 255;
    /**
     * Swapped layout. When true, the main bars use the bit-depth log scale in drawSamples and
     * renderSecondaryPass draws. When false, updateSeries and renderBlendPass run.
     */
    private boolean hasAlphaGradient = false;
    /**
     * Peaks flag returned by isPeaksEnabled. When it is set, buildShapes creates the auxLineA and
     * auxLineB layers.
     */
    private boolean enabled = false;
    /**
     * Gain applied to every mapped level before clamping. It is volatile because
     * setSmoothingFactor writes it without a rebuild and update reads it on each pass.
     */
    private volatile float rate = 1.0f;
    /**
     * Set by render and consumed by the next update, which zeroes gradientPositions. Held peaks
     * therefore cover only the results read since the last drawn frame.
     */
    private boolean clearPending;
    /**
     * Refresh rate used to pace reads: each update takes about windowSize / frameCount results.
     */
    private volatile int frameCount = 60;
    /**
     * Ring-buffer state shared by both strips. position is the last row written and moves down one
     * row per result, wrapping to bufferSize - 1. topBuffer and bottomBuffer keep the pixel
     * buffers so a rebuild can reuse them.
     */
    private ColorState colorMap;
    /**
     * Linear outline layers for the two channels. They are non-null only while highlightSize is
     * non-zero, and in mono both names point to one object.
     */
    private ChannelBars outlineLayer = null;
    private ChannelBars altBuffer2 = null;
    /**
     * Texture width and height of the strips, from MatrixMath.nextPowerOfTwo applied to bandLimit
     * and applySecondaryBlend. Only bandLimit columns by applySecondaryBlend rows of each texture
     * are used.
     */
    private int sampleCount = 128;
    private int bufferSize = 0x200;
    /**
     * Number of history rows shown, equal to windowSize times lineWidth. For example, 1024 times
     * 0.5 gives 512.
     */
    private int applySecondaryBlend = 500;
    /**
     * Copies of the analyzer's windowSize, valuesPerResult, sensorCount and stereo flag. The
     * per-band tables have sensorCount entries, so a result may hold at most sensorCount values in
     * mono and twice that in stereo, where left and right interleave.
     */
    private int applyLayerA = 0;
    private int applyLayerC = 0;
    private int bandLimit = 0;
    private boolean dirty2 = false;
    /**
     * Copied from the analyzer's sampleRate field and used as the band density. It sets the
     * frequency ratio in updateLayout, the bit depth in updateLogScale mode 0, and the curve
     * bitmap width in buildShapes.
     */
    private float angleScale = 0.000f;
    /**
     * Last seen bytes per sample. updateLogScale multiplies it by 8 when startIndex is -1.
     */
    private int drawLightingGradient = 0;
    /**
     * Plot matrices from computeMatrices. markDirty nulls this whenever bit 0 is set, and render
     * returns while it is null, so no draw uses layers from an older geometry.
     */
    private ColorMatrices buildFilteringGradient = null;
    /**
     * Number of analyzer results consumed so far. It is compared with getResultsProcessed to find
     * how many results are new.
     */
    private long lastFrameTime = 0;
    /**
     * Fractional part of the read budget, carried from one update to the next while catching up.
     */
    private double elapsed = 0.0d;
    /**
     * Held peak per value: the highest mapped level since the last render. It has the same length
     * and interleaving as data.
     */
    private float[] gradientPositions = null;
    /**
     * bassBars and glowPrimaryOffset draw the held peaks of the first and second channel;
     * glowSecondary and airBars draw the current levels. In mono the second name of each pair is
     * the same object as the first.
     */
    private ChannelBars bassBars;
    private ChannelBars airBars;
    /**
     * Latest result read from the analyzer, valuesPerResult floats long.
     */
    private float[] data = null;
    private LogScale logScale;
    /**
     * Ring-buffer textures for the first and second channel; in mono colorsB is colorsA.
     */
    private ColorStrip colorsA;
    private ColorStrip colorsB;
    /**
     * Held-peak curve textures drawn when drawLinesB is set; in mono curveRight is curveLeft.
     */
    private CurveSource curveLeft;
    private CurveSource curveRight;
    /**
     * Per-band factor k and its normaliser d for the log10(k·x + 1)·d mapping. updateLayout fills
     * both with bandLimit entries.
     */
    private double[] angleTable = null;
    private double[] curveDerivs = null;
    /**
     * After updateLayout exactly one of arcSegments and layout is non-null, depending on whether
     * the orientation is Circular.
     */
    private ArcSegments arcSegments = null;
    private Layout layout = null;
    /**
     * Live-level curve texture for the second channel; in mono it is activeTexture itself.
     */
    private CurveSource glowScaleOffset;
    /**
     * Viewport-aspect rectangle set by setViewportSize, with top above bottom as in GL
     * coordinates.
     */
    private final RectF bounds = new RectF();
    /**
     * Set by bit 8 in applyChanges. The next update then restarts selection tracking and clears
     * the flag.
     */
    private boolean boundsValid = false;
    /**
     * Constants of the frequency curve in updateLayout. minAngle is spread linearly over the
     * bands, offset is added to every band, and epsilon scales the geometric part.
     */
    private double minAngle = 10.0d;
    private double epsilon = 0.05d;
    private double offset = 0.0d;
    /**
     * Extra per-channel layers, created when peaks are enabled. They draw the level through
     * whichever mapping the main bars do not use.
     */
    private ChannelBars auxLineA;
    private ChannelBars auxLineB;
    private ChannelBars glowPrimaryOffset;
    private ChannelBars glowSecondary;
    /**
     * Set by updateLayout. drawSegments draws the line through each point's first vertex only when
     * the inner side has length, and through the second vertex only when the outer side does.
     */
    private boolean dirtyAxes = false;
    /**
     * Strips drawn with the history or curve textures. getModeB covers the inner side, indicatorB
     * the outer side, indicatorC the start marker and applyBlendMode the end marker; cursorLine is
     * the selection line.
     */
    private LineRenderer getModeB;
    private LineRenderer indicatorB;
    private LineRenderer indicatorC;
    private CurveSource activeTexture;
    private LineRenderer applyBlendMode;
    private LineRenderer cursorLine;
    /**
     * basePalette holds the main palette as ARGB, one entry per band, for bar vertex colours.
     * palette is the level table, looked up as palette[level·paletteSize + paletteStride·band] and
     * written into the textures. blendRowB is palette's ARGB copy, and blendRowC is the
     * channel-swapped copy of basePalette.
     */
    private int[] basePalette;
    private int paletteSize;
    private int paletteStride;
    private int[] palette;
    private int[] blendRowB;
    private int[] blendRowC;
    /**
     * Curve paints with blurred edges. updatePaints sets their shader or colour, and the
     * CurveSource objects hold them by reference, so later changes reach those objects without
     * reconfiguring them.
     */
    private final Paint paintA;
    private final Paint paintB;

    public GlPlotRenderer(Object lock) {
        // The lock is stored and handed out through getLock; within this class only
        // setAnalyzerSource synchronises on it.
        this.lock = lock;

        // A blur radius of 1 softens the live-level curves. paintB's radius of 2 and half alpha
        // soften the held-peak curves more.
        BlurMaskFilter blurMaskFilterA = new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL);
        this.paintA = new Paint();
        this.paintA.setMaskFilter(blurMaskFilterA);

        BlurMaskFilter blurMaskFilterB = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL);
        this.paintB = new Paint();
        this.paintB.setMaskFilter(blurMaskFilterB);
        this.paintB.setAlpha(0x7F);
    }

    /**
     * Builds the single-colour level row for the filtering mode. The colour is painted first, then
     * a ramp from opaque white to transparent is drawn over it along the row, so low levels come
     * out white and high levels in the plain colour. pixels receives ARGB and swizzled the
     * channel-swapped copy.
     */
    private void fillSwizzledRow(int color, int[] pixels, int[] swizzled) {
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPaint(paint);
        int[] segmentData = {-1, 0};
        paint.setColor(Color.BLACK);
        // MIRROR only matters beyond the row's end; within 0 to length the ramp runs once, from
        // the first stop to the second.
        paint.setShader(new LinearGradient(0.0f, 0.0f, (float) pixels.length, 0.0f, segmentData, null, Shader.TileMode.MIRROR));
        canvas.drawPaint(paint);
        bitmap.prepareToDraw();
        bitmap.getPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        // Swap the red and blue channels
        for (int i = 0; i < pixels.length; i++) {
            // Swaps bytes 0 and 2 and keeps alpha and green, turning ARGB into ABGR; for example
            // 0xFF112233 becomes 0xFF332211. Written through a native-order IntBuffer on a
            // little-endian device, the bytes then lie as R, G, B, A, which is what GL_RGBA with
            // GL_UNSIGNED_BYTE reads.
            swizzled[i] = (pixels[i] << 16) & 0x00FF0000 | (pixels[i] & ~0x00FF00FF) | (pixels[i] >> 16) & 0x000000FF;
        }
    }

    /**
     * Builds the 2D level table for a multi-colour palette. Rows are bands (height) and columns
     * are levels (width). The palette colours in pixels are spread down the rows, and the mode
     * then overlays its tint and fade gradients along the level axis.
     */
    private void blendByMode(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        switch (this.blendMode) {
            case AlphaBlend:
                drawAlphaBlend(width, height, pixels, scaledData, tempData);
                break;
            case LightingBlend:
                drawLightingBlend(width, height, pixels, scaledData, tempData);
                break;
            case FilteringBlend:
                drawFilteringBlend(width, height, pixels, scaledData, tempData);
                break;
        }
    }

    /**
     * Alpha-blend table. Tints colour the low and high ends, and a multiply mask fades low levels
     * to transparent.
     */
    private void drawAlphaBlend(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // In the swapped layout the table ignores the palette and the tints: every row is the same
        // black-to-white level ramp.
        if (this.hasAlphaGradient) {
            int[] colorData = new int[]{Color.BLACK, Color.WHITE};
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
        } else {
            // Vertical gradient of the palette colours, so row y takes the palette colour for band
            // y. The horizontal layers below are drawn over it.
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, pixels, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            int[] colorData = null;
            float[] positions = null;
            // With a secondary tint the level axis splits at pos = 1 - alpha2 / 510, so alpha2 255
            // gives 0.5 and alpha2 51 gives 0.9. Below pos the primary tint fades from alpha to
            // clear; from pos up the secondary tint rises from clear to alpha2. The hard stop pair
            // at pos makes the split sharp.
            if (this.alpha2 > 0) {
                int firstColor = this.alpha << 24 | this.colorPrimary & 0x00FFFFFF;
                int secondColor = this.colorPrimary & 0x00FFFFFF;
                int thirdColor = this.alpha2 << 24 | this.colorTertiary & 0x00FFFFFF;
                float pos = 1.0f - ((float) this.alpha2 / 510.0f);
                colorData = new int[]{firstColor, secondColor, this.colorTertiary & 0x00FFFFFF, thirdColor};
                positions = new float[]{0.0f, pos, pos, 1.0f};
                // The MULTIPLY pass multiplies destination colour and alpha by the mask. Where the
                // mask is opaque white, above pos, the table is unchanged; towards level 0, where
                // the mask is transparent, the result fades to fully transparent.
                int[] secondLayer = new int[]{Color.WHITE & 0x00FFFFFF, Color.WHITE, Color.WHITE};
                float[] secondPositions = new float[]{0.0f, pos, 1.0f};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, positions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, secondPositions, Shader.TileMode.MIRROR));
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                canvas.drawPaint(paint);
            } else {
                // Without a secondary tint there is one ramp, the primary tint at alpha fading to
                // clear, and the mask fades alpha linearly from 0 at the low end to opaque at the
                // high end.
                colorData = new int[]{this.alpha << 24 | this.colorPrimary & 0x00FFFFFF, this.colorPrimary & 0x00FFFFFF};
                int[] secondLayer = new int[]{Color.WHITE & 0x00FFFFFF, Color.WHITE};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, null, Shader.TileMode.MIRROR));
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                canvas.drawPaint(paint);
            }
        }
        bitmap.prepareToDraw();
        // getPixels reads the whole bitmap with row stride width, so scaledData and tempData must
        // each hold width × height entries; updateColors allocates 512 × bandLimit.
        bitmap.getPixels(scaledData, 0, width, 0, 0, width, height);
        for (int i = 0; i < scaledData.length; i++) {
            tempData[i] = (scaledData[i] << 16) & 0x00FF0000 | (scaledData[i] & ~0x00FF00FF) | (scaledData[i] >> 16) & 0x000000FF;
        }
    }

    /**
     * Lighting table. The layers match the alpha-blend table, but the tints are white and the low
     * end is darkened rather than made transparent. renderBlendPass draws the resulting history
     * additively.
     */
    private void drawLightingBlend(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (this.hasAlphaGradient) {
            int[] colorData = new int[]{Color.BLACK, Color.WHITE};
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
        } else {
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, pixels, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            int[] colorData = null;
            float[] positions = null;
            if (this.alpha2 > 0) {
                // Only the alpha of each tint applies here; the RGB is always white, so the tints
                // brighten instead of colouring.
                int firstColor = this.alpha << 24 | Color.WHITE & 0x00FFFFFF;
                int secondColor = Color.WHITE & 0x00FFFFFF;
                int thirdColor = this.alpha2 << 24 | Color.WHITE & 0x00FFFFFF;
                float pos = 1.0f - ((float) this.alpha2 / 510.0f);
                colorData = new int[]{firstColor, secondColor, Color.WHITE & 0x00FFFFFF, thirdColor};
                positions = new float[]{0.0f, pos, pos, 1.0f};
                // The black-to-clear cover is drawn with the default transfer mode, so it darkens
                // levels below pos while leaving their alpha opaque.
                int[] secondLayer = new int[]{Color.BLACK, 0};
                float[] secondPositions = new float[]{0.0f, pos};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, positions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, secondPositions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
            } else {
                colorData = new int[]{this.alpha << 24 | Color.WHITE & 0x00FFFFFF, Color.WHITE & 0x00FFFFFF};
                int[] secondLayer = new int[]{Color.BLACK, 0};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, null, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
            }
        }
        bitmap.prepareToDraw();
        bitmap.getPixels(scaledData, 0, width, 0, 0, width, height);
        for (int i = 0; i < scaledData.length; i++) {
            tempData[i] = (scaledData[i] << 16) & 0x00FF0000 | (scaledData[i] & ~0x00FF00FF) | (scaledData[i] >> 16) & 0x000000FF;
        }
    }

    /**
     * Filtering table. The filtering pass multiplies these colours with the destination, so white
     * leaves the scene unchanged and darker entries darken it.
     */
    private void drawFilteringBlend(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (this.hasAlphaGradient) {
            // The swapped ramp runs from white to black here, the reverse of the other two modes.
            int[] colorData = new int[]{Color.WHITE, Color.BLACK};
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
        } else {
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, pixels, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            int[] colorData = null;
            float[] positions = null;
            if (this.alpha2 > 0) {
                // Black tints at the tint alphas darken the table, and the white-to-clear cover
                // then lightens the levels below pos.
                int firstColor = this.alpha << 24 | 0x00000000;
                int secondColor = 0x00000000;
                int thirdColor = this.alpha2 << 24 | 0x00000000;
                float pos = 1.0f - ((float) this.alpha2 / 510.0f);
                colorData = new int[]{firstColor, secondColor, 0x00000000, thirdColor};
                positions = new float[]{0.0f, pos, pos, 1.0f};
                int[] secondLayer = new int[]{Color.WHITE, 0x00FFFFFF};
                float[] secondPositions = new float[]{0.0f, pos};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, positions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, secondPositions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
            } else {
                colorData = new int[]{this.alpha << 24 | 0x00000000, 0x00000000};
                int[] secondLayer = new int[]{Color.WHITE, 0x00FFFFFF};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, null, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
            }
        }
        bitmap.prepareToDraw();
        bitmap.getPixels(scaledData, 0, width, 0, 0, width, height);
        for (int i = 0; i < scaledData.length; i++) {
            tempData[i] = (scaledData[i] << 16) & 0x00FF0000 | (scaledData[i] & ~0x00FF00FF) | (scaledData[i] >> 16) & 0x000000FF;
        }
    }

    /**
     * Samples a horizontal gradient of colorData once per entry of scaledData, and writes the
     * channel-swapped copy into tempData. setPalette and setAlternatePalette replace empty arrays
     * with defaults, so colorData has at least one colour.
     */
    private void buildGradientRow(boolean customAlpha, int[] colorData, int[] scaledData, int[] tempData) {
        if (colorData.length > 1) {
            float[] stepData = null;
            if (customAlpha) {
                stepData = new float[colorData.length];
                float step = 1.0f;
                // customAlpha packs the stops toward the low end, each stop halving the distance
                // below the next. Four colours get positions 0, 0.25, 0.5 and 1; three get 0, 0.5
                // and 1.
                for (int i = stepData.length - 1; i > 0; i--) {
                    stepData[i] = step;
                    step /= 2.0f;
                }
                stepData[0] = 0.0f;
            }
            // A bitmap one pixel high and as wide as scaledData samples the gradient once per
            // entry; for basePalette that is once per band.
            Bitmap bitmap = Bitmap.createBitmap(scaledData.length, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) scaledData.length, 0.0f, colorData, stepData, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            bitmap.prepareToDraw();
            bitmap.getPixels(scaledData, 0, scaledData.length, 0, 0, scaledData.length, 1);
            for (int i = 0; i < scaledData.length; i++) {
                tempData[i] = (scaledData[i] << 16) & 0x00FF0000 | (scaledData[i] & ~0x00FF00FF) | (scaledData[i] >> 16) & 0x000000FF;
            }
        } else {
            // A single colour needs no bitmap: both arrays are filled with it directly, the second
            // one swizzled with the same byte swap.
            for (int i = 0; i < scaledData.length; i++) {
                scaledData[i] = colorData[0];
                tempData[i] = colorData[0] & ~0x00FF00FF | (colorData[0] >> 16) & 0x000000FF | (colorData[0] << 16) & 0x00FF0000;
            }
        }
    }

    /**
     * Builds the per-half plot matrices for the given area. Each matrix maps the unit-space layout
     * (x from 0 to minValue, y from 0 to maxValue) onto one half of the area, in the orientation
     * picked from orientation, dirty and dualSided.
     */
    private GlPlotRenderer.ColorMatrices computeMatrices(RectF rect) {
        GlPlotRenderer.ColorMatrices colorMatrices = new GlPlotRenderer.ColorMatrices();
        CornerCoords.Corner corner1 = null;
        CornerCoords.Corner corner2 = null;
        CornerCoords.Orientation wOrientation = null;
        // Vertical and Horizontal map the source square the same size in both directions, and the
        // reverse flag only changes which corners of the halves are used. The default case covers
        // the other orientations, Circular among them.
        switch (this.orientation) {
            case Vertical:
                colorMatrices.minValue = 1.0f;
                colorMatrices.maxValue = 1.0f;
                wOrientation = CornerCoords.Orientation.Vertical;
                if (this.dirty) {
                    corner1 = CornerCoords.Corner.RightTop;
                    corner2 = CornerCoords.Corner.LeftTop;
                } else {
                    corner1 = CornerCoords.Corner.RightBottom;
                    corner2 = CornerCoords.Corner.LeftBottom;
                }
                break;
            case Horizontal:
                colorMatrices.minValue = 1.0f;
                colorMatrices.maxValue = 1.0f;
                wOrientation = CornerCoords.Orientation.Horizontal;
                if (this.dirty) {
                    corner1 = CornerCoords.Corner.LeftBottom;
                    corner2 = CornerCoords.Corner.RightBottom;
                } else {
                    corner1 = CornerCoords.Corner.RightBottom;
                    corner2 = CornerCoords.Corner.LeftBottom;
                }
                break;
            default:
                if (this.dualSided) {
                    colorMatrices.minValue = 1.0f;
                    colorMatrices.maxValue = 1.0f;
                    corner1 = CornerCoords.Corner.RightBottom;
                    corner2 = CornerCoords.Corner.LeftBottom;
                    if (this.dirty) {
                        wOrientation = CornerCoords.Orientation.Vertical;
                    } else {
                        wOrientation = CornerCoords.Orientation.Horizontal;
                    }
                } else {
                    // A single-sided arc is centred at x 1 and sweeps half a turn, so its
                    // unit-space x range is 0 to 2; src is widened to match. Straight layouts also
                    // read minValue as their x extent.
                    colorMatrices.minValue = 2.0f;
                    colorMatrices.maxValue = 1.0f;
                    wOrientation = CornerCoords.Orientation.Vertical;
                    if (this.dirty) {
                        corner1 = CornerCoords.Corner.RightTop;
                        corner2 = CornerCoords.Corner.LeftTop;
                    } else {
                        corner1 = CornerCoords.Corner.RightBottom;
                        corner2 = CornerCoords.Corner.LeftBottom;
                    }
                }
                break;
        }

        // The four source points are the corners of the unit-space rectangle: (0,0), (minValue,0),
        // (0,maxValue) and (minValue,maxValue).
        float[] src = new float[]{0.0f, 0.0f, colorMatrices.minValue, 0.0f, 0.0f, colorMatrices.maxValue, colorMatrices.minValue, colorMatrices.maxValue};
        float[] dst = new float[8];
        float centerX = rect.centerX();
        // The area is split at its centre x, and each half gets its own matrix. The same vertices
        // are therefore drawn once in each half.
        RectF halfRectLeft = new RectF(rect.left, rect.top, centerX, rect.bottom);
        RectF halfRectRight = new RectF(centerX, rect.top, rect.right, rect.bottom);

        Matrix matrix = new Matrix();
        // CornerCoords.fillCornersFromRect writes eight target coordinates for the half.
        // setPolyToPoly with four point pairs fits a perspective mapping of src onto them, and
        // toGlMatrix stores that mapping as 16 floats for glMultMatrixf.
        CornerCoords.fillCornersFromRect(halfRectLeft, wOrientation, corner1, dst);
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        colorMatrices.matrixA = new float[16];
        CornerCoords.toGlMatrix(matrix, colorMatrices.matrixA);

        // The right half uses corner2 with the same src and the same reused dst array, so it must
        // be filled again before the second fit.
        CornerCoords.fillCornersFromRect(halfRectRight, wOrientation, corner2, dst);
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        colorMatrices.matrixB = new float[16];
        CornerCoords.toGlMatrix(matrix, colorMatrices.matrixB);

        // Multiplying by scale(1, -1, 1) on the left flips the output of matrixA and matrixB
        // across y = 0, which draws the mirrored lower copy. buildShapes first squeezes the area
        // into the upper half, so the two copies meet at the centre line.
        if (this.dualSided) {
            float[] flipMatrix = new float[16];
            android.opengl.Matrix.setIdentityM(flipMatrix, 0);
            android.opengl.Matrix.scaleM(flipMatrix, 0, 1.0f, -1.0f, 1.0f);

            float[] mirroredA = new float[16];
            android.opengl.Matrix.multiplyMM(mirroredA, 0, flipMatrix, 0, colorMatrices.matrixA, 0);
            colorMatrices.matrixC = mirroredA;

            float[] mirroredB = new float[16];
            android.opengl.Matrix.multiplyMM(mirroredB, 0, flipMatrix, 0, colorMatrices.matrixB, 0);
            colorMatrices.matrixD = mirroredB;
        } else {
            colorMatrices.matrixD = null;
            colorMatrices.matrixC = null;
        }
        return colorMatrices;
    }

	/**
	 * Pulls new analyzer results into the layers, about windowSize / frameCount results per call,
	 * more when a backlog builds up. Every result read writes one colour row and raises the held
	 * peaks; only the last result also sets bar geometry. Pending rebuilds are applied before
	 * anything is read, and vertex and texture uploads happen once at the end.
	 */
	private void syncFromAnalyzer() {
		AnalyzerController ac = analyzerSource;
		SpectrumAnalyzer a = ac == null ? null : ac.getAnalyzer();
		// h records whether a rebuild was pending on entry. applyChanges resets headIndex to 0, so
		// it has to be read first.
		final boolean h = headIndex != 0;

		if (a == null) {
			// Without an analyzer, pending changes are still applied and the last data redrawn
			// into the new layers, but only once a result size is known (applyLayerC > 0).
			if (applyLayerC > 0 && h) {
				applyChanges();
				flushRemaining();
			}
			return;
		}

		// A new sample size only marks dirty while startIndex is -1.
		if (drawLightingGradient != a.config.bytesPerSample) {
			drawLightingGradient = a.config.bytesPerSample;
			if (startIndex == -1)
				markDirty(16);
		}

		// Any change of window size, result size, band count or stereo mode invalidates every
		// table and layer sized from them.
		final boolean metricsChanged =
			applyLayerC != a.valuesPerResult || applyLayerA != a.windowSize ||
				bandLimit != a.sensorCount || dirty2 != a.stereo;

		if (metricsChanged) {
			// All metrics are refreshed together, and markDirty(-1) forces every rebuild. data and
			// gradientPositions are resized before applyChanges and readResults use them, and
			// lastFrameTime 0 makes the backlog cap below choose the start point.
			angleScale = a.sampleRate;
			applyLayerA = a.windowSize;
			applyLayerC = a.valuesPerResult;
			bandLimit = a.sensorCount;
			dirty2 = a.stereo;
			markDirty(-1);
			data = new float[applyLayerC];
			gradientPositions = new float[applyLayerC];
			lastFrameTime = 0;
		}

		// Runs after the arrays are resized and before any result is read, so geometry, palette
		// tables and data always agree in size during the loops.
		applyChanges();

		// The code treats results as a ring of resultCount slots, with processed counting every
		// result produced so far.
		final int resultCount = a.resultCount;
		long processed = a.getResultsProcessed();

		// A produced count below the consumed count means the analyzer started counting again, so
		// consumption restarts from zero.
		if (lastFrameTime > processed) {
			lastFrameTime = 0;
			elapsed = 0;
		}

		long sampleDiff = processed - lastFrameTime;
		// The ring keeps only the last resultCount results, so older unread ones are skipped.
		// Example: resultCount 64, processed 200 and lastFrameTime 100 give lastFrameTime 136 and
		// sampleDiff 64.
		if (sampleDiff > resultCount) {
			lastFrameTime = processed - resultCount;
			elapsed = 0;
			sampleDiff = processed - lastFrameTime;
		}

		// Nothing new has arrived. If settings changed, the geometry is rebuilt from the last data
		// so the new layers do not stay in their initial shape.
		if (sampleDiff == 0) {
			if (h)
				flushRemaining();
			return;
		}

		// Slot of the oldest unread result. With resultCount 64, processed 130 and sampleDiff 10:
		// 130 % 64 is 2, minus 10 is -8, wrapped to 56. The loop then reads slots 56 to 63, then 0
		// and 1.
		int readPos = (int) (processed % resultCount) - (int) sampleDiff;
		if (readPos < 0)
			readPos += resultCount;

		// Integer division: windowSize 1024 at 60 frames gives 17 per update, and the max keeps
		// the budget at least 1. frameCount must not be 0.
		double increment = Math.max(applyLayerA / frameCount, 1);
		double temp = elapsed + increment;
		// diff is how far the waiting results exceed two budgets; only then does the code take
		// extra to catch up.
		double diff = sampleDiff - temp - increment;

		// When falling behind, take an extra share of the backlog (1/20 of it) per update.
		long samplesPerUpdate;
		// Example: sampleDiff 100, elapsed 0, increment 17 gives temp 17 and diff 66, so reduce is
		// 3.25 and temp becomes 21.25. The loop reads 21 results and carries 0.25 to the next
		// update. With sampleDiff 20 instead, diff is -14, so it reads 17 and carries nothing.
		if (diff >= 1d) {
			double reduce = (diff - 1d) / 20d;
			temp += reduce + 1d;
			samplesPerUpdate = (long) temp;
			elapsed = temp - samplesPerUpdate;
		} else {
			samplesPerUpdate = (long) temp;
			elapsed = 0;
		}

		// A budget larger than what is waiting reads everything and drops the carry; otherwise
		// only the budget is read and the rest waits for the next update.
		if (samplesPerUpdate > sampleDiff) {
			elapsed = 0;
		} else {
			sampleDiff = samplesPerUpdate;
		}

		// endFrame is the consumed count after this update. The loops advance lastFrameTime one
		// result at a time up to it.
		long endFrame = lastFrameTime + sampleDiff;

		// A frame was drawn since the last update, so held peaks restart from zero and rise again
		// from the results read below.
		if (clearPending) {
			clearPending = false;
			Arrays.fill(gradientPositions, 0);
		}

		// A selection change marked bit 8, so tracking restarts from the current data before the
		// new results are tracked.
		if (boundsValid)
			resetSelectedLevel();

		if (hasAlphaGradient) {
			// Tracking runs only for a selection from 0 to bandLimit - 1. The two loops differ
			// only by that call, so the range test is made once per update instead of once per
			// result.
			if (selectedIndex < 0 || selectedIndex >= bandLimit) {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					// endFrame - ++lastFrameTime is the number of results still to read after this
					// one. The last result therefore passes 0 and builds geometry, while earlier
					// ones pass a positive count and only write colour rows and raise peaks.
					drawSamples((int) (endFrame - ++lastFrameTime));
					if (++readPos >= resultCount)
						readPos = 0;
				}
			} else {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					drawSamples((int) (endFrame - ++lastFrameTime));
					trackSelectedLevel();
					if (++readPos >= resultCount)
						readPos = 0;
				}
			}
			// Uploads happen once per update, after all results are read. Separate second-channel
			// objects exist only in stereo, so mono flushes only the first of each pair.
			if (dirty2) {
				colorsA.flush(); colorsB.flush();
				bassBars.flush();
				glowPrimaryOffset.flush(); glowSecondary.flush();
				airBars.flush();
				if (outlineLayer != null) {
					outlineLayer.flush(); altBuffer2.flush();
				}
				if (auxLineA != null) {
					auxLineA.flush(); auxLineB.flush();
				}
			} else {
				colorsA.flush(); bassBars.flush();
				glowSecondary.flush();
				if (outlineLayer != null)
					outlineLayer.flush();
				if (auxLineA != null)
					auxLineA.flush();
			}
		} else {
			if (selectedIndex < 0 || selectedIndex >= bandLimit) {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					updateSeries((int) (endFrame - ++lastFrameTime));
					if (++readPos >= resultCount)
						readPos = 0;
				}
			} else {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					updateSeries((int) (endFrame - ++lastFrameTime));
					trackSelectedLevel();
					if (++readPos >= resultCount)
						readPos = 0;
				}
			}
			if (dirty2) {
				colorsA.flush(); colorsB.flush();
				bassBars.flush();
				glowPrimaryOffset.flush(); glowSecondary.flush();
				airBars.flush();
				if (outlineLayer != null) {
					outlineLayer.flush(); altBuffer2.flush();
				}
				if (auxLineA != null) {
					auxLineA.flush(); auxLineB.flush();
				}
				// Curve bitmaps are drawn and uploaded only in the unswapped layout; drawSamples
				// never adds points to their paths, so rendering them there would upload empty
				// shapes.
				if (antialias) {
					activeTexture.render(); glowScaleOffset.render();
				}
				if (drawLinesB) {
					curveLeft.render(); curveRight.render();
				}
			} else {
				colorsA.flush(); bassBars.flush();
				glowSecondary.flush();
				if (outlineLayer != null)
					outlineLayer.flush();
				if (auxLineA != null)
					auxLineA.flush();
				if (antialias)
					activeTexture.render();
				if (drawLinesB)
					curveLeft.render();
			}
		}
	}

	/**
	 * Rebuilds layer geometry from the last data without writing a colour row or reading new
	 * results. syncFromAnalyzer calls it when settings changed but no result arrived.
	 */
	private void flushRemaining() {
		// The length check keeps it from running on an array sized for old metrics, and a null
		// data means nothing has been read yet.
		if (data != null && applyLayerC == data.length) {
			if (boundsValid)
				resetSelectedLevel();
			if (hasAlphaGradient) {
				// A mode of -1 skips the colour-row branch and the ring advance, so only geometry
				// and curve paths are updated.
				drawSamples(-1);
				if (dirty2) {
					colorsA.flush(); colorsB.flush();
					bassBars.flush();
					glowPrimaryOffset.flush(); glowSecondary.flush();
					airBars.flush();
					if (outlineLayer != null) {
						outlineLayer.flush(); altBuffer2.flush();
					}
					if (auxLineA != null) {
						auxLineA.flush(); auxLineB.flush();
					}
				} else {
					colorsA.flush(); bassBars.flush();
					glowSecondary.flush();
					if (outlineLayer != null)
						outlineLayer.flush();
					if (auxLineA != null)
						auxLineA.flush();
				}
			} else {
				updateSeries(-1);
				if (dirty2) {
					colorsA.flush(); colorsB.flush();
					bassBars.flush();
					glowPrimaryOffset.flush(); glowSecondary.flush();
					airBars.flush();
					if (outlineLayer != null) {
						outlineLayer.flush(); altBuffer2.flush();
					}
					if (auxLineA != null) {
						auxLineA.flush(); auxLineB.flush();
					}
					if (antialias) {
						activeTexture.render(); glowScaleOffset.render();
					}
					if (drawLinesB) {
						curveLeft.render(); curveRight.render();
					}
				} else {
					colorsA.flush(); bassBars.flush();
					glowSecondary.flush();
					if (outlineLayer != null)
						outlineLayer.flush();
					if (auxLineA != null)
						auxLineA.flush();
					if (antialias)
						activeTexture.render();
					if (drawLinesB)
						curveLeft.render();
				}
			}
		}
	}


    /**
     * Maps data through log10(k·x + 1)·d·rate and spreads the result over the layers. An n above 0
     * writes only the colour row and raises the held peaks. An n of 0 also rebuilds bar geometry
     * and curve paths. An n of -1 rebuilds geometry without writing a row.
     */
    private void updateSeries(int n) {
        float value1;
        float value2;
        float mul1;
        float mul2;
        if (dirty2) {
            // Stereo: samples are interleaved left/right, one bar per pair
            if (n > 0) {
                for (int a = 0, channel = 0; a < applyLayerC; a += 2, channel++) {
                    // Every bar uses log10(k·x + 1)·d·rate. With k 9, x 1 and d 0.5, this
                    // gives 0.5·rate. A sample of zero maps to zero, so there is no lower
                    // clamp here.
                    value1 = (float) (Math.log10(data[a] * angleTable[channel] + 1.0) * curveDerivs[channel]) * rate;
                    value2 = (float) (Math.log10(data[a + 1] * angleTable[channel] + 1.0) * curveDerivs[channel]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    if (value2 > 1.0F) {
                        value2 = 1.0F;
                    }
                    // Palette lookup: with the 1024-entry ramp (stride 0, size 1023), a level of
                    // 0.5 picks entry 511. With the 512-column grid, band 3 at level 0.5 picks 255
                    // + 3·512 = 1791.
                    colorsA.row[channel] = palette[(int) (paletteSize * value1) + paletteStride * channel];
                    colorsB.row[channel] = palette[(int) (paletteSize * value2) + paletteStride * channel];
                    // Held peaks only rise here. They fall back to zero when the next update after
                    // a render clears gradientPositions.
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    if (gradientPositions[a + 1] < value2) {
                        gradientPositions[a + 1] = value2;
                    }
                }
            } else if (arcSegments != null) {
                // Polar layout
                for (int a = 0, channel = 0; a < applyLayerC; a += 2, channel++) {
                    float sample1 = data[a];
                    float sample2 = data[a + 1];
                    value1 = (float) (Math.log10(angleTable[channel] * sample1 + 1.0) * curveDerivs[channel]) * rate;
                    value2 = (float) (Math.log10(angleTable[channel] * sample2 + 1.0) * curveDerivs[channel]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    if (value2 > 1.0F) {
                        value2 = 1.0F;
                    }
                    colorsA.row[channel] = palette[(int) (paletteSize * value1) + paletteStride * channel];
                    colorsB.row[channel] = palette[(int) (paletteSize * value2) + paletteStride * channel];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    if (gradientPositions[a + 1] < value2) {
                        gradientPositions[a + 1] = value2;
                    }
                    float peak1 = gradientPositions[a];
                    float peak2 = gradientPositions[a + 1];

                    // A positive base radius draws each bar from baseRadius - scaleStart·level
                    // inward to baseRadius + scaleEnd·level outward along the point's angle,
                    // offset by the arc centre startX.
                    if (arcSegments.baseRadius > 0.0F) {
                        mul1 = arcSegments.scaleStart * peak1;
                        mul2 = arcSegments.scaleEnd * peak1;
                        bassBars.setSegment(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul1 = arcSegments.scaleStart * peak2;
                        mul2 = arcSegments.scaleEnd * peak2;
                        glowPrimaryOffset.setSegment(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul1 = arcSegments.scaleStart * value1;
                        mul2 = arcSegments.scaleEnd * value1;
                        glowSecondary.setSegment(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul1 = arcSegments.scaleStart * value2;
                        mul2 = arcSegments.scaleEnd * value2;
                        airBars.setSegment(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                    } else {
                        // With a base radius of 0 or less, only the end vertex moves. The start
                        // vertex stays where the ChannelBars constructor put it, at the arc centre
                        // (startX, 0).
                        mul2 = arcSegments.scaleEnd * peak1;
                        bassBars.setEnd(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul2 = arcSegments.scaleEnd * peak2;
                        glowPrimaryOffset.setEnd(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul2 = arcSegments.scaleEnd * value1;
                        glowSecondary.setEnd(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                        mul2 = arcSegments.scaleEnd * value2;
                        airBars.setEnd(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                    }

                    if (auxLineA != null) {
                        // Level on the bit-depth scale, 1 + log10(x) / logScale, so at 16 bits a
                        // sample of 0.01 gives about 0.58. A sample of 0 or less maps to 0, and
                        // the result is clamped to 0..1 after the gain.
                        float log1 = sample1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample1)) * logScale.invLogStep);
                        float log2 = sample2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample2)) * logScale.invLogStep);
                        log1 *= rate;
                        log2 *= rate;
                        if (log1 > 1.0F) {
                            log1 = 1.0F;
                        }
                        if (log2 > 1.0F) {
                            log2 = 1.0F;
                        }
                        if (log1 < 0.0F) {
                            log1 = 0.0F;
                        }
                        if (log2 < 0.0F) {
                            log2 = 0.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * log1;
                            mul2 = log1 * arcSegments.scaleEnd;
                            auxLineA.setSegment(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                            mul1 = arcSegments.scaleStart * log2;
                            mul2 = log2 * arcSegments.scaleEnd;
                            auxLineB.setSegment(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                        } else {
                            mul2 = log1 * arcSegments.scaleEnd;
                            auxLineA.setEnd(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                            mul2 = log2 * arcSegments.scaleEnd;
                            auxLineB.setEnd(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                        }
                    }

                    // The linear mapping is clamped only above. altBuffer2 is used only when
                    // outlineLayer is non-null, so in stereo both must be created together.
                    if (outlineLayer != null) {
                        float linear1 = rate * sample1;
                        float linear2 = sample2 * rate;
                        if (linear1 > 1.0F) {
                            linear1 = 1.0F;
                        }
                        if (linear2 > 1.0F) {
                            linear2 = 1.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * linear1;
                            mul2 = linear1 * arcSegments.scaleEnd;
                            outlineLayer.setSegment(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                            mul1 = arcSegments.scaleStart * linear2;
                            mul2 = linear2 * arcSegments.scaleEnd;
                            altBuffer2.setSegment(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                        } else {
                            mul2 = linear1 * arcSegments.scaleEnd;
                            outlineLayer.setEnd(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);

                            mul2 = linear2 * arcSegments.scaleEnd;
                            altBuffer2.setEnd(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel]);
                        }
                    }

                    // Curve points are (band index, level) in band units. CurveSource's canvas
                    // scale turns them into pixels, and render closes the shape back along y 0.
                    if (antialias) {
                        activeTexture.path.lineTo(channel, value1);
                        glowScaleOffset.path.lineTo(channel, value2);
                    }

                    // Peak curves trace gradientPositions, so they follow the highest level since
                    // the last render, not the current one.
                    if (drawLinesB) {
                        curveLeft.path.lineTo(channel, peak1);
                        curveRight.path.lineTo(channel, peak2);
                    }
                }
            } else if (layout != null) {
                // Straight layout
                for (int a = 0, channel = 0; a < applyLayerC; a += 2, channel++) {
                    float sample1 = data[a];
                    float sample2 = data[a + 1];
                    value1 = (float) (Math.log10(angleTable[channel] * sample1 + 1.0) * curveDerivs[channel]) * rate;
                    value2 = (float) (Math.log10(angleTable[channel] * sample2 + 1.0) * curveDerivs[channel]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    if (value2 > 1.0F) {
                        value2 = 1.0F;
                    }
                    colorsA.row[channel] = palette[(int) (paletteSize * value1) + paletteStride * channel];
                    colorsB.row[channel] = palette[(int) (paletteSize * value2) + paletteStride * channel];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    if (gradientPositions[a + 1] < value2) {
                        gradientPositions[a + 1] = value2;
                    }
                    float peak1 = gradientPositions[a];
                    float peak2 = gradientPositions[a + 1];

                    // A ratio strictly between 0 and 1 draws bars on both sides of the axis. A
                    // ratio of 0 or less draws only the upper side using rightWidth, and a ratio
                    // of 1 or more draws only the lower side using downScale.
                    float ratio = layout.ratio;
                    if (ratio < 1.0F && ratio > 0.0F) {
                        // Example with baseOffset 0.5, downScale 0.5 and endMarker 0.5: a peak of
                        // 0.6 spans y 0.2 to 0.8.
                        bassBars.setYRange(channel,
                                layout.baseOffset - layout.downScale * peak1,
                                layout.baseOffset + layout.endMarker * peak1);
                        glowPrimaryOffset.setYRange(channel,
                                layout.baseOffset - layout.downScale * peak2,
                                layout.baseOffset + layout.endMarker * peak2);
                        glowSecondary.setYRange(channel,
                                layout.baseOffset - layout.downScale * value1,
                                layout.baseOffset + layout.endMarker * value1);
                        airBars.setYRange(channel,
                                layout.baseOffset - layout.downScale * value2,
                                layout.baseOffset + layout.endMarker * value2);
                    } else if (ratio < 1.0F) {
                        // With a ratio of 0 or less only the end y moves; the start vertex stays
                        // at baseOffset, where the ChannelBars constructor placed it.
                        bassBars.setEndY(channel, layout.baseOffset + layout.endMarker * peak1);
                        glowPrimaryOffset.setEndY(channel, layout.baseOffset + layout.endMarker * peak2);
                        glowSecondary.setEndY(channel, layout.baseOffset + layout.endMarker * value1);
                        airBars.setEndY(channel, layout.baseOffset + layout.endMarker * value2);
                    } else if (ratio > 0.0F) {
                        // With a ratio of 1 or more only the start y moves below the axis, and the
                        // end stays at baseOffset.
                        bassBars.setStartY(channel, layout.baseOffset - layout.downScale * peak1);
                        glowPrimaryOffset.setStartY(channel, layout.baseOffset - layout.downScale * peak2);
                        glowSecondary.setStartY(channel, layout.baseOffset - layout.downScale * value1);
                        airBars.setStartY(channel, layout.baseOffset - layout.downScale * value2);
                    }

                    if (auxLineA != null) {
                        float log1 = sample1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample1)) * logScale.invLogStep);
                        float log2 = sample2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample2)) * logScale.invLogStep);
                        log1 *= rate;
                        log2 *= rate;
                        if (log1 > 1.0F) {
                            log1 = 1.0F;
                        }
                        if (log2 > 1.0F) {
                            log2 = 1.0F;
                        }
                        if (log1 < 0.0F) {
                            log1 = 0.0F;
                        }
                        if (log2 < 0.0F) {
                            log2 = 0.0F;
                        }

                        // The log and linear layers use the same three-way split on ratio as
                        // the main bars, so they line up with them.
                        float logRatio = layout.ratio;
                        if (logRatio < 1.0F && logRatio > 0.0F) {
                            auxLineA.setYRange(channel,
                                    layout.baseOffset - layout.downScale * log1,
                                    layout.baseOffset + log1 * layout.endMarker);
                            auxLineB.setYRange(channel,
                                    layout.baseOffset - layout.downScale * log2,
                                    layout.baseOffset + log2 * layout.endMarker);
                        } else if (logRatio < 1.0F) {
                            auxLineA.setEndY(channel, layout.baseOffset + log1 * layout.endMarker);
                            auxLineB.setEndY(channel, layout.baseOffset + log2 * layout.endMarker);
                        } else if (logRatio > 0.0F) {
                            auxLineA.setStartY(channel, layout.baseOffset - log1 * layout.downScale);
                            auxLineB.setStartY(channel, layout.baseOffset - log2 * layout.downScale);
                        }
                    }

                    if (outlineLayer != null) {
                        float linear1 = sample1 * rate;
                        float linear2 = sample2 * rate;
                        if (linear1 > 1.0F) {
                            linear1 = 1.0F;
                        }
                        if (linear2 > 1.0F) {
                            linear2 = 1.0F;
                        }

                        float linearRatio = layout.ratio;
                        if (linearRatio < 1.0F && linearRatio > 0.0F) {
                            outlineLayer.setYRange(channel,
                                    layout.baseOffset - layout.downScale * linear1,
                                    layout.baseOffset + linear1 * layout.endMarker);
                            altBuffer2.setYRange(channel,
                                    layout.baseOffset - layout.downScale * linear2,
                                    layout.baseOffset + linear2 * layout.endMarker);
                        } else if (linearRatio < 1.0F) {
                            outlineLayer.setEndY(channel, layout.baseOffset + linear1 * layout.endMarker);
                            altBuffer2.setEndY(channel, layout.baseOffset + linear2 * layout.endMarker);
                        } else if (linearRatio > 0.0F) {
                            outlineLayer.setStartY(channel, layout.baseOffset - linear1 * layout.downScale);
                            altBuffer2.setStartY(channel, layout.baseOffset - linear2 * layout.downScale);
                        }
                    }

                    if (antialias) {
                        activeTexture.path.lineTo(channel, value1);
                        glowScaleOffset.path.lineTo(channel, value2);
                    }

                    if (drawLinesB) {
                        curveLeft.path.lineTo(channel, peak1);
                        curveRight.path.lineTo(channel, peak2);
                    }
                }
            }

            // Advance the ring buffer row and upload the colours
            if (n > -1) {
                // colorMap.position must start inside 0 to bufferSize - 1. Only the lower bound is
                // wrapped here.
                if (--colorMap.position < 0) {
                    colorMap.position = bufferSize - 1;
                }
                // writeRow copies the row into the pixel buffer at the new position; the GL upload
                // waits for the flush at the end of syncFromAnalyzer.
                colorsA.writeRow(colorMap.position);
                colorsB.writeRow(colorMap.position);
            }
        } else {
            if (n > 0) {
                for (int a = 0; a < applyLayerC; a++) {
                    // In mono every value is its own band, so a, the band index and the palette
                    // row are all the same number.
                    value1 = (float) (Math.log10(data[a] * angleTable[a] + 1.0) * curveDerivs[a]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                }
            } else if (arcSegments != null) {
                // Polar layout
                for (int a = 0; a < applyLayerC; a++) {
                    float sample = data[a];
                    value1 = (float) (Math.log10(angleTable[a] * sample + 1.0) * curveDerivs[a]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    // peak already includes this result's value, so the held bar is never shorter
                    // than the current one.
                    float peak = gradientPositions[a];

                    if (arcSegments.baseRadius > 0.0F) {
                        mul1 = arcSegments.scaleStart * peak;
                        mul2 = arcSegments.scaleEnd * peak;
                        bassBars.setSegment(a,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);

                        mul1 = arcSegments.scaleStart * value1;
                        mul2 = arcSegments.scaleEnd * value1;
                        glowSecondary.setSegment(a,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a],
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                    } else {
                        mul2 = arcSegments.scaleEnd * peak;
                        bassBars.setEnd(a,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);

                        mul2 = arcSegments.scaleEnd * value1;
                        glowSecondary.setEnd(a,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                    }

                    if (auxLineA != null) {
                        float log = (sample <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample)) * logScale.invLogStep)) * rate;
                        if (log > 1.0F) {
                            log = 1.0F;
                        }
                        if (log < 0.0F) {
                            log = 0.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * log;
                            mul2 = log * arcSegments.scaleEnd;
                            auxLineA.setSegment(a,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                        } else {
                            mul2 = log * arcSegments.scaleEnd;
                            auxLineA.setEnd(a,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                        }
                    }

                    if (outlineLayer != null) {
                        float linear = sample * rate;
                        if (linear > 1.0F) {
                            linear = 1.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * linear;
                            mul2 = linear * arcSegments.scaleEnd;
                            outlineLayer.setSegment(a,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a],
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                        } else {
                            mul2 = linear * arcSegments.scaleEnd;
                            outlineLayer.setEnd(a,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a]);
                        }
                    }

                    if (antialias) {
                        activeTexture.path.lineTo(a, value1);
                    }

                    if (drawLinesB) {
                        curveLeft.path.lineTo(a, peak);
                    }
                }
            } else if (layout != null) {
                // Straight layout
                for (int a = 0; a < applyLayerC; a++) {
                    float sample = data[a];
                    value1 = (float) (Math.log10(angleTable[a] * sample + 1.0) * curveDerivs[a]) * rate;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    float peak = gradientPositions[a];

                    // The same three-way split on ratio is applied to the mono bars.
                    float ratio = layout.ratio;
                    if (ratio < 1.0F && ratio > 0.0F) {
                        bassBars.setYRange(a,
                                layout.baseOffset - layout.downScale * peak,
                                layout.baseOffset + layout.endMarker * peak);
                        glowSecondary.setYRange(a,
                                layout.baseOffset - layout.downScale * value1,
                                layout.baseOffset + layout.endMarker * value1);
                    } else if (ratio < 1.0F) {
                        bassBars.setEndY(a, layout.baseOffset + layout.endMarker * peak);
                        glowSecondary.setEndY(a, layout.baseOffset + layout.endMarker * value1);
                    } else if (ratio > 0.0F) {
                        bassBars.setStartY(a, layout.baseOffset - layout.downScale * peak);
                        glowSecondary.setStartY(a, layout.baseOffset - layout.downScale * value1);
                    }

                    if (auxLineA != null) {
                        float log = (sample <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample)) * logScale.invLogStep)) * rate;
                        if (log > 1.0F) {
                            log = 1.0F;
                        }
                        if (log < 0.0F) {
                            log = 0.0F;
                        }

                        float logRatio = layout.ratio;
                        if (logRatio < 1.0F && logRatio > 0.0F) {
                            auxLineA.setYRange(a,
                                    layout.baseOffset - layout.downScale * log,
                                    layout.baseOffset + log * layout.endMarker);
                        } else if (logRatio < 1.0F) {
                            auxLineA.setEndY(a, layout.baseOffset + log * layout.endMarker);
                        } else if (logRatio > 0.0F) {
                            auxLineA.setStartY(a, layout.baseOffset - log * layout.downScale);
                        }
                    }

                    if (outlineLayer != null) {
                        float linear = sample * rate;
                        if (linear > 1.0F) {
                            linear = 1.0F;
                        }

                        float linearRatio = layout.ratio;
                        if (linearRatio < 1.0F && linearRatio > 0.0F) {
                            outlineLayer.setYRange(a,
                                    layout.baseOffset - layout.downScale * linear,
                                    layout.baseOffset + linear * layout.endMarker);
                        } else if (linearRatio < 1.0F) {
                            outlineLayer.setEndY(a, layout.baseOffset + linear * layout.endMarker);
                        } else if (linearRatio > 0.0F) {
                            outlineLayer.setStartY(a, layout.baseOffset - linear * layout.downScale);
                        }
                    }

                    if (antialias) {
                        activeTexture.path.lineTo(a, value1);
                    }

                    if (drawLinesB) {
                        curveLeft.path.lineTo(a, peak);
                    }
                }
            }

            // Advance the ring buffer row and upload the colours
            if (n > -1) {
                if (--colorMap.position < 0) {
                    colorMap.position = bufferSize - 1;
                }
                // Mono writes only colorsA; colorsB is the same object, so a second writeRow would
                // count the row twice.
                colorsA.writeRow(colorMap.position);
            }
        }
    }


    /**
     * Swapped-layout counterpart of updateSeries. The main bars and colour rows use the bit-depth
     * log scale, while the optional aux layers use the log10(k·x + 1) mapping, the reverse of
     * updateSeries. The mode values mean what n means there. No curve paths are built.
     */
    private void drawSamples(int mode) {
        // Stereo data holds left and right levels interleaved
        if (dirty2) {
            if (mode > 0) {
                int idx = 0;
                for (int i = 0; i < applyLayerC; i += 2) {
                    float l1 = data[i];
                    float l2 = data[i + 1];
                    // At 16 bits, a sample of 0.01 gives (4.82 - 2) / 4.82, about 0.58. Values of
                    // 0 or less skip log10 and become 0.
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l2 = l2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l2)) * logScale.invLogStep);


                    l1 *= rate;
                    l2 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l2 > 1.0F) l2 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    if (l2 < 0.0F) l2 = 0.0F;
                    // The clamp to 0..1 above keeps the index from 0 to paletteSize, so it stays
                    // inside the band's palette row.
                    int idxA = (int) (l1 * paletteSize);
                    int idxB = (int) (l2 * paletteSize);

                    colorsA.row[idx] = palette[idxA + paletteStride * idx];
                    colorsB.row[idx] = palette[idxB + paletteStride * idx];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    if (gradientPositions[i + 1] < l2)
                        gradientPositions[i + 1] = l2;
                    idx += 1;
                }
            } else if (arcSegments != null) {
                int idx = 0;
                for (int i = 0; i < applyLayerC; i += 2) {
                    float l1 = data[i];
                    float l2 = data[i + 1];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l2 = l2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l2)) * logScale.invLogStep);
                    l1 *= rate;
                    l2 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l2 > 1.0F) l2 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    if (l2 < 0.0F) l2 = 0.0F;
                    int idxA = (int) (l1 * paletteSize);
                    int idxB = (int) (l2 * paletteSize);
                    colorsA.row[idx] = palette[idxA + paletteStride * idx];
                    colorsB.row[idx] = palette[idxB + paletteStride * idx];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    if (gradientPositions[i + 1] < l2)
                        gradientPositions[i + 1] = l2;
                    float p1 = gradientPositions[i];
                    float p2 = gradientPositions[i + 1];
                    // Held peaks go to the first pair of layers, current levels to the second
                    if (arcSegments.baseRadius > 0.0F) {
                        float rl1s = (arcSegments.scaleStart * p1);
                        float rl1e = (p1 * arcSegments.scaleEnd);
                        bassBars.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                        rl1s = (arcSegments.scaleStart * p2);
                        rl1e = (p2 * arcSegments.scaleEnd);
                        glowPrimaryOffset.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                        rl1s = (arcSegments.scaleStart * l1);
                        rl1e = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                        rl1s = (arcSegments.scaleStart * l2);
                        rl1e = (l2 * arcSegments.scaleEnd);
                        airBars.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                    } else {
                        float rl1 = (p1 * arcSegments.scaleEnd);
                        bassBars.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        rl1 = (p2 * arcSegments.scaleEnd);
                        glowPrimaryOffset.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        rl1 = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        rl1 = (l2 * arcSegments.scaleEnd);
                        airBars.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                    }
                    if (auxLineA != null) {
                        // The aux layers here use the log10(k·x + 1)·d mapping, which is clamped
                        // only above; this keeps them comparable with the main bars of the other
                        // layout.
                        l1 = (float) (Math.log10((data[i] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l2 = (float) (Math.log10((data[(i + 1)] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l1 *= rate;
                        l2 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            float rl1e = (l1 * arcSegments.scaleEnd);
                            auxLineA.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                            rl1s = (arcSegments.scaleStart * l2);
                            rl1e = (l2 * arcSegments.scaleEnd);
                            auxLineB.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]);
                        } else {
                            float rl1 = (l1 * arcSegments.scaleEnd);
                            auxLineA.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            auxLineB.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        }
                    }
                    // The outline layers use the raw level times rate with no log mapping.
                    // This makes them a linear trace, limited only above 1.0.
                    if (outlineLayer != null) {
                        float rl1;
                        // l1 and l2 are reused: the outline reads the raw samples again instead of
                        // the values mapped above.
                        l1 = data[i];
                        l2 = data[i + 1];

                        l1 *= rate;
                        l2 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                            rl1s = (arcSegments.scaleStart * l2);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            altBuffer2.setSegment(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        } else {
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            altBuffer2.setEnd(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]);
                        }
                    }
                    idx += 1;
                }
            } else if (layout != null) {
                // Straight layout: the same values as the arc branch, placed on vertical bars with
                // the three-way ratio split instead of along angles.
                int idx = 0;
                for (int i = 0; i < applyLayerC; i += 2) {
                    float l1 = data[i];
                    float l2 = data[i + 1];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l2 = l2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l2)) * logScale.invLogStep);
                    l1 *= rate;
                    l2 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l2 > 1.0F) l2 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    if (l2 < 0.0F) l2 = 0.0F;
                    int idxA = (int) (l1 * paletteSize);
                    int idxB = (int) (l2 * paletteSize);
                    colorsA.row[idx] = palette[idxA + paletteStride * idx];
                    colorsB.row[idx] = palette[idxB + paletteStride * idx];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    if (gradientPositions[i + 1] < l2)
                        gradientPositions[i + 1] = l2;
                    float p1 = gradientPositions[i];
                    float p2 = gradientPositions[i + 1];
                    // Held peaks go to the first pair of layers, current levels to the second
                    if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                        bassBars.setYRange(idx, layout.baseOffset - p1 * layout.downScale, layout.baseOffset + p1 * layout.endMarker);
                        glowPrimaryOffset.setYRange(idx, layout.baseOffset - p2 * layout.downScale, layout.baseOffset + p2 * layout.endMarker);
                        glowSecondary.setYRange(idx, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                        airBars.setYRange(idx, layout.baseOffset - l2 * layout.downScale, layout.baseOffset + l2 * layout.endMarker);
                    } else if (layout.ratio < 1.0F) {
                        bassBars.setEndY(idx, layout.baseOffset + p1 * layout.endMarker);
                        glowPrimaryOffset.setEndY(idx, layout.baseOffset + p2 * layout.endMarker);
                        glowSecondary.setEndY(idx, layout.baseOffset + l1 * layout.endMarker);
                        airBars.setEndY(idx, layout.baseOffset + l2 * layout.endMarker);
                    } else if (layout.ratio > 0.0F) {
                        bassBars.setStartY(idx, layout.baseOffset - p1 * layout.downScale);
                        glowPrimaryOffset.setStartY(idx, layout.baseOffset - p2 * layout.downScale);
                        glowSecondary.setStartY(idx, layout.baseOffset - l1 * layout.downScale);
                        airBars.setStartY(idx, layout.baseOffset - l2 * layout.downScale);
                    }
                    if (auxLineA != null) {
                        l1 = (float) (Math.log10((data[i] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l2 = (float) (Math.log10((data[(i + 1)] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l1 *= rate;
                        l2 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            auxLineA.setYRange(idx, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                            auxLineB.setYRange(idx, layout.baseOffset - l2 * layout.downScale, layout.baseOffset + l2 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            auxLineA.setEndY(idx, layout.baseOffset + l1 * layout.endMarker);
                            auxLineB.setEndY(idx, layout.baseOffset + l2 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            auxLineA.setStartY(idx, layout.baseOffset - l1 * layout.downScale);
                            auxLineB.setStartY(idx, layout.baseOffset - l2 * layout.downScale);
                        }
                    }
                    if (outlineLayer != null) {
                        l1 = data[i];
                        l2 = data[i + 1];

                        l1 *= rate;
                        l2 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            outlineLayer.setYRange(idx, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                            altBuffer2.setYRange(idx, layout.baseOffset - l2 * layout.downScale, layout.baseOffset + l2 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            outlineLayer.setEndY(idx, layout.baseOffset + l1 * layout.endMarker);
                            altBuffer2.setEndY(idx, layout.baseOffset + l2 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            outlineLayer.setStartY(idx, layout.baseOffset - l1 * layout.downScale);
                            altBuffer2.setStartY(idx, layout.baseOffset - l2 * layout.downScale);
                        }
                    }

                    idx += 1;
                }
            }
            // Only mode -1 skips the row write; mode 0 still writes it, so the last result read
            // adds a history row as well as geometry.
            if (mode > -1) {
                // Step back one row in the color map, wrapping around
                if (--colorMap.position < 0) colorMap.position = bufferSize - 1;
                colorsA.writeRow(colorMap.position);
                colorsB.writeRow(colorMap.position);
            }
        } else {
            // Mono: one value per band. The arc and layout branches below write only the first
            // object of each pair, since the second names share it.
            if (mode > 0) {

                for (int i = 0; i < applyLayerC; i++) {
                    float l1 = data[i];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l1 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    int indexA = ((int) (l1 * paletteSize) + paletteStride * i);
                    colorsA.row[i] = palette[indexA];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                }
            } else if (arcSegments != null) {
                for (int i = 0; i < applyLayerC; i++) {
                    float l1 = data[i];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l1 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    int indexA = ((int) (l1 * paletteSize) + paletteStride * i);
                    colorsA.row[i] = palette[indexA];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    // The held peak drives bassBars and the current level drives glowSecondary, as
                    // in the stereo branch.
                    float p1 = gradientPositions[i];
                    if (arcSegments.baseRadius > 0.0F) {
                        float rl1s = (arcSegments.scaleStart * p1);
                        float rl1e = (p1 * arcSegments.scaleEnd);
                        bassBars.setSegment(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]);
                        rl1s = (arcSegments.scaleStart * l1);
                        rl1e = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setSegment(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]);
                    } else {
                        float rl1 = (p1 * arcSegments.scaleEnd);
                        bassBars.setEnd(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]);
                        rl1 = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setEnd(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]);
                    }
                    if (auxLineA != null) {
                        l1 = (float) (Math.log10((data[i] * angleTable[i] + 1.0)) * curveDerivs[i]);
                        l1 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            float rl1e = (l1 * arcSegments.scaleEnd);
                            auxLineA.setSegment(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]);
                        } else {
                            float rl1 = (l1 * arcSegments.scaleEnd);
                            auxLineA.setEnd(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]);
                        }
                    }
                    if (outlineLayer != null) {
                        float rl1;
                        // The outline multiplies the raw sample by rate and clamps only above, so
                        // it is a linear trace of the level.
                        l1 = (data[i] * rate);
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setSegment(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]);
                        } else {
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setEnd(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]);
                        }
                    }
                }
            } else if (layout != null) {
                for (int i = 0; i < applyLayerC; i++) {
                    float l1 = data[i];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l1 *= rate;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    int indexA = ((int) (l1 * paletteSize) + paletteStride * i);
                    colorsA.row[i] = palette[indexA];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    float p1 = gradientPositions[i];
                    // The ratio test is repeated for every layer, so all layers of one point stay
                    // on the same side of the axis.
                    if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                        bassBars.setYRange(i, layout.baseOffset - p1 * layout.downScale, layout.baseOffset + p1 * layout.endMarker);
                        glowSecondary.setYRange(i, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                    } else if (layout.ratio < 1.0F) {
                        bassBars.setEndY(i, layout.baseOffset + p1 * layout.endMarker);
                        glowSecondary.setEndY(i, layout.baseOffset + l1 * layout.endMarker);
                    } else if (layout.ratio > 0.0F) {
                        bassBars.setStartY(i, layout.baseOffset - p1 * layout.downScale);
                        glowSecondary.setStartY(i, layout.baseOffset - l1 * layout.downScale);
                    }
                    if (auxLineA != null) {
                        l1 = (float) (Math.log10((data[i] * angleTable[i] + 1.0)) * curveDerivs[i]);
                        l1 *= rate;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            auxLineA.setYRange(i, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            auxLineA.setEndY(i, layout.baseOffset + l1 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            auxLineA.setStartY(i, layout.baseOffset - l1 * layout.downScale);
                        }
                    }
                    if (outlineLayer != null) {
                        l1 = (data[i] * rate);
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            outlineLayer.setYRange(i, layout.baseOffset - l1 * layout.downScale, layout.baseOffset + l1 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            outlineLayer.setEndY(i, layout.baseOffset + l1 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            outlineLayer.setStartY(i, layout.baseOffset - l1 * layout.downScale);
                        }
                    }
                }
            }
            if (mode > -1) {
                // Step back one row in the color map, wrapping around
                if (--colorMap.position < 0) colorMap.position = bufferSize - 1;
                colorsA.writeRow(colorMap.position);
            }
        }
    }


    /**
     * Tracks the raw level of the selected point after each result. plotLeft (and plotTop in
     * stereo) rises at once and otherwise halves its distance to the new value; plotRight and
     * plotBottom keep the value of the last rise. Example: from 0.8, levels 0.4 and 0.4 give 0.6
     * and 0.5, then 0.9 sets both fields to 0.9.
     */
    private void trackSelectedLevel()
    {
        if (dirty2)
        {
            // Interleaved left/right values
            int index = selectedIndex * 2;
            float left = data[index];
            float right = data[index + 1];
            // In stereo the left level feeds plotLeft and plotRight, and the right level feeds
            // plotTop and plotBottom.
            if (left > plotLeft)
            {
                plotLeft = left;
                plotRight = left;
            } else
            {
                plotLeft = (plotLeft + left) / 2.0f;
            }
            if (right > plotTop)
            {
                plotTop = right;
                plotBottom = right;
            } else
            {
                plotTop = (plotTop + right) / 2.0f;
            }
        } else
        {
            // In mono one level feeds all four fields, and plotTop simply copies the smoothed
            // plotLeft.
            float level = data[selectedIndex];
            if (level > plotLeft)
            {
                plotLeft = level;
                plotRight = level;
                plotBottom = level;
            } else
            {
                plotLeft = (plotLeft + level) / 2.0f;
            }
            plotTop = plotLeft;
        }
    }

    /**
     * This clears boundsValid and all tracked data before re-seeding from the current frame. The
     * re-seed only happens when the selection is a valid point, so an index of -1 leaves
     * everything at zero.
     */
    private void resetSelectedLevel()
    {
        boundsValid = false;
        plotTop = 0.0f;
        plotLeft = 0.0f;
        plotBottom = 0.0f;
        plotRight = 0.0f;
        if (selectedIndex >= 0 && selectedIndex < bandLimit)
        {
            trackSelectedLevel();
        }
    }

    /**
     * Sets the curve paints. A zero colour picks the palette gradient, or the single palette
     * colour when there is only one; any other value is a fixed colour.
     */
    private void updatePaints()
    {
        LinearGradient gradient;
        if (colors.length > 1)
        {
            // The gradient spans bandLimit pixels in x, one pixel per point. MIRROR reflects it
            // back and forth beyond that range rather than clamping.
            gradient = new LinearGradient(0.0f, 0.0f, bandLimit, 0.0f, colors, null, Shader.TileMode.MIRROR);
        } else
        {
            gradient = null;
        }
        // A color of 0 means the palette is used
        if (colorA == 0)
        {
            if (gradient != null)
            {
                paintA.setShader(gradient);
                // Opaque white lets the shader colours through at full alpha.
                paintA.setColor(-1);
            } else
            {
                paintA.setShader(null);
                paintA.setColor(colors[0]);
            }
        } else
        {
            // A fixed colour clears any shader left from the palette case, or the shader would
            // override the colour.
            paintA.setShader(null);
            paintA.setColor(colorA);
        }
        if (colorB == 0)
        {
            if (gradient != null)
            {
                paintB.setShader(gradient);
                paintB.setColor(-1);
            } else
            {
                paintB.setShader(null);
                paintB.setColor(colors[0]);
            }
        } else
        {
            paintB.setShader(null);
            paintB.setColor(colorB);
        }
    }

    /**
     * Sizes the ring buffer and builds the layout object and the per-band frequency tables.
     * buildShapes calls it first, and every layer built there reads the results.
     */
    private void updateLayout()
    {
        // The float product is truncated; for example, windowSize 1000 with lineWidth 1.5 gives
        // 1500 rows.
        applySecondaryBlend = (int) (applyLayerA * lineWidth);
        sampleCount = MatrixMath.nextPowerOfTwo(bandLimit);
        bufferSize = MatrixMath.nextPowerOfTwo(applySecondaryBlend);
        // A smaller buffer would leave the current row outside the texture, so the position is
        // pulled to the last row. Lower positions keep their place and the history scrolls on from
        // there.
        if (colorMap.position >= bufferSize)
        {
            colorMap.position = bufferSize - 1;
        }
        if (orientation == Orientation.Circular)
        {
            // The arc is built from the current settings in its constructor; its scaleStart and
            // scaleEnd are zero on sides taken by history bands.
            ArcSegments arc = new ArcSegments();
            arcSegments = arc;
            layout = null;
            // A side whose bar length is zero draws no segment line on that side.
            dirtyAxes = arc.scaleStart != 0.0f;
            filledB = arc.scaleEnd != 0.0f;
        } else
        {
            Layout linear = new Layout();
            layout = linear;
            arcSegments = null;
            dirtyAxes = linear.downScale != 0.0f;
            filledB = linear.endMarker != 0.0f;
        }
        // Each point's frequency is a linear part, (i + 1) * step + offset, plus a geometric
        // part, epsilon * ratio^(i + 1). The ratio is one band at angleScale bands per
        // semitone: 2^(1/12) at 1 band. A angleScale of 0 makes the ratio infinite.
        angleTable = new double[bandLimit];
        curveDerivs = new double[bandLimit];
        // With angleScale 3, the ratio is 2^(1/36), about 1.0194 per band.
        double ratio = Math.pow(2.0, 1.0 / (angleScale * 12.0));
        // With minAngle 10 and bandLimit 100, the linear step is 0.1, so point 0 has frequency 0.1
        // + offset + 0.05·ratio.
        double step = minAngle / bandLimit;
        double factor = ratio;
        for (int i = 0; i < bandLimit; i++)
        {
            double frequency = (i + 1) * step + offset + factor * epsilon;
            angleTable[i] = frequency;
            // d normalises the mapping so that a sample of 1 maps to 1 before the gain. For a
            // frequency of 9, d is 1/log10(10) = 1, and a sample of 0.5 maps to log10(5.5), about
            // 0.74.
            curveDerivs[i] = 1.0 / Math.log10(frequency + 1.0);
            factor *= ratio;
        }
    }

    /**
     * A startIndex of -1 takes the depth from the sample width; for example, 2 bytes gives 16
     * bits. A mode of 0 picks 10 to 14 bits from the whole number of bands per semitone, from 1 to
     * 5, and falls back to 8 bits otherwise. Any other value is used directly as the bit depth.
     */
    private void updateLogScale()
    {
        int bits = 8;
        if (startIndex != -1)
        {
            if (startIndex != 0)
            {
                logScale = new LogScale(startIndex);
            } else
            {
                // The cast truncates, so an angleScale of 2.7 counts as 2 and picks 11 bits.
                // Values below 1 or above 5 keep 8 bits.
                switch ((int) angleScale)
                {
                    case 1:
                        bits = 10;
                        break;
                    case 2:
                        bits = 11;
                        break;
                    case 3:
                        bits = 12;
                        break;
                    case 4:
                        bits = 13;
                        break;
                    case 5:
                        bits = 14;
                        break;
                }
                logScale = new LogScale(bits);
            }
        } else
        {
            // Example: 2 bytes per sample gives 16 bits; a width of 0 gives a depth of 0, which
            // LogScale turns into 8 bits.
            logScale = new LogScale(drawLightingGradient * 8);
        }
    }

    /**
     * Rebuilds all geometry after bit 0. It runs updateLayout, computes the plot matrices, assigns
     * the textures from curveFactory, creates fresh bar layers, and builds and uploads the band
     * and marker strips. It needs colorMap and basePalette from updateColors and a live
     * curveFactory, which is why applyChanges runs updateColors first and onSurfaceCreated marks
     * everything dirty.
     */
    private void buildShapes()
    {
        updateLayout();
        // Top 1 and bottom -1, the GL orientation. bounds from setViewportSize uses the same
        // orientation.
        RectF area = new RectF(-1.0f, 1.0f, 1.0f, -1.0f);
        if (animating)
        {
            area.set(bounds);
        }
        // Mirroring keeps only the upper half: the new bottom is the centre y. computeMatrices
        // then flips that half into the lower one.
        if (dualSided)
        {
            area.set(area.left, area.top, area.right, area.centerY());
        }
        buildFilteringGradient = computeMatrices(area);
        float barAlpha;
        // Held-peak bar alpha: 127 alone, 95 with live curves, 95.25 × 0.75 = 71.4375, so 71 as an
        // int, with both curve kinds. The bars fade as more overlays stack on them.
        if (antialias)
        {
            barAlpha = 95.25f;
        } else
        {
            barAlpha = 127.0f;
        }
        if (drawLinesB)
        {
            barAlpha *= 0.75f;
        }
        int visibleCount;
        // Curve bitmap width: bandLimit / angleScale pixels, for example 120 bands at 3 give 40.
        // An angleScale below 1 keeps one pixel per band.
        if (angleScale < 1.0f)
        {
            visibleCount = bandLimit;
        } else
        {
            visibleCount = (int) (bandLimit / angleScale);
        }
        if (dirty2)
        {
            // allocate reuses the stored pixel buffer when its size still fits, so the history
            // survives a rebuild, and the buffer is saved back for the next one.
            colorsA = curveFactory.hue;
            colorsA.allocate(colorMap.topBuffer, bandLimit, sampleCount, bufferSize);
            colorMap.topBuffer = colorsA.pixels;
            colorsB = curveFactory.saturation;
            colorsB.allocate(colorMap.bottomBuffer, bandLimit, sampleCount, bufferSize);
            colorMap.bottomBuffer = colorsB.pixels;
            if (antialias)
            {
                activeTexture = curveFactory.brightness;
                // Each curve bitmap is visibleCount by 100 pixels, with x scaled from bandLimit
                // band units.
                activeTexture.configure(bandLimit, visibleCount, 100, paintA);
                glowScaleOffset = curveFactory.alpha;
                glowScaleOffset.configure(bandLimit, visibleCount, 100, paintA);
            } else
            {
                activeTexture = null;
                glowScaleOffset = null;
            }
            if (drawLinesB)
            {
                curveLeft = curveFactory.gamma;
                curveLeft.configure(bandLimit, visibleCount, 100, paintB);
                curveRight = curveFactory.contrast;
                curveRight.configure(bandLimit, visibleCount, 100, paintB);
            } else
            {
                curveLeft = null;
                curveRight = null;
            }
            int alpha = (int) barAlpha;
            // Fresh bar layers are built every time because the ChannelBars constructor bakes in
            // bandLimit, the layout and basePalette.
            bassBars = new ChannelBars(alpha, false);
            glowPrimaryOffset = new ChannelBars(alpha, false);
            // Current-level layers are opaque, while held-peak layers use barAlpha.
            glowSecondary = new ChannelBars(255, false);
            airBars = new ChannelBars(255, false);
            if (enabled)
            {
                // Aux layers are opaque fills. Stroke colours with barAlpha are set only in the
                // unswapped layout, which is the only place drawStroke is called on them.
                auxLineA = new ChannelBars(255, false);
                auxLineB = new ChannelBars(255, false);
                if (!hasAlphaGradient)
                {
                    auxLineA.setStroke(alpha);
                    auxLineB.setStroke(alpha);
                }
            } else
            {
                auxLineA = null;
                auxLineB = null;
            }
            if (highlightSize == 0)
            {
                outlineLayer = null;
                altBuffer2 = null;
            } else
            {
                // In single-colour mode the constructor argument is the whole ARGB colour, so
                // highlightSize is used as a colour here, not as an alpha.
                outlineLayer = new ChannelBars(highlightSize, true);
                altBuffer2 = new ChannelBars(highlightSize, true);
            }
        } else
        {
            // Mono: both channels share the same objects
            colorsA = curveFactory.hue;
            colorsA.allocate(colorMap.topBuffer, bandLimit, sampleCount, bufferSize);
            colorMap.topBuffer = colorsA.pixels;
            // Sharing one object per pair lets every draw and flush call name both channels; in
            // mono each call then handles the same object twice.
            colorsB = colorsA;
            if (antialias)
            {
                activeTexture = curveFactory.brightness;
                activeTexture.configure(bandLimit, visibleCount, 100, paintA);
                glowScaleOffset = activeTexture;
            } else
            {
                activeTexture = null;
                glowScaleOffset = null;
            }
            if (drawLinesB)
            {
                curveLeft = curveFactory.gamma;
                curveLeft.configure(bandLimit, visibleCount, 100, paintB);
                curveRight = curveLeft;
            } else
            {
                curveLeft = null;
                curveRight = null;
            }
            int alpha = (int) barAlpha;
            bassBars = new ChannelBars(alpha, false);
            glowPrimaryOffset = bassBars;
            glowSecondary = new ChannelBars(255, false);
            airBars = glowSecondary;
            if (enabled)
            {
                ChannelBars peaks = new ChannelBars(255, false);
                auxLineA = peaks;
                auxLineB = peaks;
                if (!hasAlphaGradient)
                {
                    peaks.setStroke(alpha);
                }
            } else
            {
                auxLineA = null;
                auxLineB = null;
            }
            if (highlightSize == 0)
            {
                outlineLayer = null;
                altBuffer2 = null;
            } else
            {
                outlineLayer = new ChannelBars(highlightSize, true);
                altBuffer2 = outlineLayer;
            }
        }
        // These are texture coordinates. The used region is applySecondaryBlend by bandLimit inside the
        // power-of-two texture. halfColumn offsets sampling to the center of the first column.
        float heightRatio = (float) applySecondaryBlend / bufferSize;
        // Example: bandLimit 100 in a 128-wide texture gives widthRatio 0.78125, and 512 used rows
        // in a 512-high texture give heightRatio 1 and rowStep 1/512.
        float widthRatio = (float) bandLimit / sampleCount;
        float rowStep = 1.0f / bufferSize;
        float halfColumn = 1.0f / bandLimit / 2.0f;
        boolean innerFaded = anchorStart == FadeMode.Faded;
        boolean outerFaded = anchorEnd == FadeMode.Faded;
        boolean markerAFaded = anchorTop == FadeMode.Faded;
        boolean markerBFaded = anchorBottom == FadeMode.Faded;
        // Old strips may hold vertex buffer objects; they are deleted before the new strips
        // replace them.
        if (getModeB != null)
        {
            getModeB.deleteBuffer();
        }
        if (indicatorB != null)
        {
            indicatorB.deleteBuffer();
        }
        if (indicatorC != null)
        {
            indicatorC.deleteBuffer();
        }
        if (applyBlendMode != null)
        {
            applyBlendMode.deleteBuffer();
        }
        if (arcSegments != null)
        {
            int count = bandLimit;
            // Arc bands have one pair of vertices per band, between the base radius and the inner
            // or outer extreme.
            getModeB = new LineRenderer(count, innerFaded ? 3 : 2, false);
            indicatorB = new LineRenderer(count, outerFaded ? 3 : 2, false);
            getModeB.setCircleOutline(arcSegments.sweepAngle, arcSegments.startX, 0.0f,
                    arcSegments.baseRadius, arcSegments.baseRadius - arcSegments.scaledRadius);
            // A band of zero width is kept but disabled, and drawBothIfEnabled then skips it.
            getModeB.setEnabled(arcSegments.baseRadius != arcSegments.baseRadius - arcSegments.scaledRadius);
            indicatorB.setCircleOutline(arcSegments.sweepAngle, arcSegments.startX, 0.0f,
                    arcSegments.baseRadius, arcSegments.baseRadius + arcSegments.scaledSpan);
            indicatorB.setEnabled(arcSegments.baseRadius != arcSegments.scaledSpan + arcSegments.baseRadius);
            if (anchorTop != FadeMode.None)
            {
                float radius;
                switch (alignStart)
                {
                    case EdgeLine:
                        radius = 1.0f;
                        break;
                    case OuterExtremeLine:
                        radius = arcSegments.scaledSpan + arcSegments.baseRadius;
                        break;
                    case BaseLine:
                        radius = arcSegments.baseRadius;
                        break;
                    case InnerExtremeLine:
                        radius = arcSegments.baseRadius - arcSegments.scaledRadius;
                        break;
                    default:
                        radius = 0.0f;
                        break;
                }
                // An unknown alignment gives radius 0, and the marker then extends from the center
                // to cornerScaleX.
                float outerRadius = radius == 0.0f ? cornerScaleX * 1.0f : cornerScaleX * radius;
                int markerCount;
                // A marker of zero length, where the radius equals its scaled end (for example
                // with cornerScaleX 1), uses bandLimit / angleScale points, halved when mirrored:
                // 120 bands at 3 give 20. A marker with length uses one point per band.
                if (radius == outerRadius)
                {
                    if (angleScale < 1.0f)
                    {
                        markerCount = bandLimit;
                    } else
                    {
                        markerCount = (int) (bandLimit / angleScale);
                    }
                    if (dualSided)
                    {
                        markerCount /= 2;
                    }
                } else
                {
                    markerCount = count;
                }
                indicatorC = new LineRenderer(markerCount, markerAFaded ? 3 : 2, true);
                // The marker's near edge sits at radius with z 0, and its far edge at outerRadius
                // with z -cornerX.
                indicatorC.setCircleOutline(arcSegments.sweepAngle, arcSegments.startX, 0.0f, radius, outerRadius, 0.0f, -cornerX);
            } else
            {
                indicatorC = null;
            }
            if (anchorBottom != FadeMode.None)
            {
                float radius;
                switch (alignEnd)
                {
                    case EdgeLine:
                        radius = 1.0f;
                        break;
                    case OuterExtremeLine:
                        radius = arcSegments.scaledSpan + arcSegments.baseRadius;
                        break;
                    case BaseLine:
                        radius = arcSegments.baseRadius;
                        break;
                    case InnerExtremeLine:
                        radius = arcSegments.baseRadius - arcSegments.scaledRadius;
                        break;
                    default:
                        radius = 0.0f;
                        break;
                }
                float outerRadius = radius == 0.0f ? cornerScaleY * 1.0f : cornerScaleY * radius;
                int markerCount = count;
                if (radius == outerRadius)
                {
                    markerCount = angleScale < 1.0f ? bandLimit : (int) (bandLimit / angleScale);
                    if (dualSided)
                    {
                        markerCount /= 2;
                    }
                }
                applyBlendMode = new LineRenderer(markerCount, markerBFaded ? 3 : 2, true);
                applyBlendMode.setCircleOutline(arcSegments.sweepAngle, arcSegments.startX, 0.0f, radius, outerRadius, 0.0f, cornerY);
            } else
            {
                applyBlendMode = null;
            }
        } else
        {
            // Straight bands need only two vertex pairs, one at each end of the x range.
            getModeB = new LineRenderer(2, innerFaded ? 3 : 2, false);
            indicatorB = new LineRenderer(2, outerFaded ? 3 : 2, false);
            // Despite the name, this sets vertex positions: x runs from 0 to minValue, the first
            // vertex of each pair lies on the axis and the second at baseOffset - bottom.
            getModeB.setTexCoordRange(buildFilteringGradient.minValue, layout.baseOffset, layout.baseOffset - layout.bottom);
            getModeB.setEnabled(layout.baseOffset != layout.baseOffset - layout.bottom);
            indicatorB.setTexCoordRange(buildFilteringGradient.minValue, layout.baseOffset, layout.rightWidth + layout.baseOffset);
            indicatorB.setEnabled(layout.baseOffset != layout.rightWidth + layout.baseOffset);
            if (anchorTop != FadeMode.None)
            {
                float level;
                switch (alignStart)
                {
                    case EdgeLine:
                        level = 1.0f;
                        break;
                    case OuterExtremeLine:
                        level = layout.rightWidth + layout.baseOffset;
                        break;
                    case BaseLine:
                        level = layout.baseOffset;
                        break;
                    case InnerExtremeLine:
                        level = layout.baseOffset - layout.bottom;
                        break;
                    default:
                        level = 0.0f;
                        break;
                }
                // A level of 0 gives a far end of cornerScaleX instead of 0, so such a marker
                // still has length.
                float extent = level == 0.0f ? cornerScaleX * 1.0f : cornerScaleX * level;
                indicatorC = new LineRenderer(2, markerAFaded ? 3 : 2, true);
                // x spans 0 to minValue; y runs from level to extent, and z from 0 to -cornerX.
                indicatorC.setLine(buildFilteringGradient.minValue, level, extent, 0.0f, -cornerX);
            } else
            {
                indicatorC = null;
            }
            if (anchorBottom != FadeMode.None)
            {
                float level;
                switch (alignEnd)
                {
                    case EdgeLine:
                        level = 1.0f;
                        break;
                    case OuterExtremeLine:
                        level = layout.rightWidth + layout.baseOffset;
                        break;
                    case BaseLine:
                        level = layout.baseOffset;
                        break;
                    case InnerExtremeLine:
                        level = layout.baseOffset - layout.bottom;
                        break;
                    default:
                        level = 0.0f;
                        break;
                }
                float extent = level == 0.0f ? cornerScaleY * 1.0f : cornerScaleY * level;
                applyBlendMode = new LineRenderer(2, markerBFaded ? 3 : 2, true);
                applyBlendMode.setLine(buildFilteringGradient.minValue, level, extent, 0.0f, cornerY);
            } else
            {
                applyBlendMode = null;
            }
        }
        // With no fade the band geometry is still uploaded but drawn fully transparent. getModeB
        // and indicatorB are never null at this point.
        if (anchorStart != FadeMode.None)
        {
            getModeB.setGradientRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (innerFaded)
            {
                // setColors(255, …) gives the first vertex of each pair alpha 255 and the second
                // alpha 0, so the band fades across its width. Filtering uses grey values for this
                // instead, because its blend multiplies by colour.
                getModeB.setColors(255, blendMode != BlendMode.FilteringBlend);
            }
        } else
        {
            // Without a fade the band samples the whole curve texture: u from 0 to 1, v 0 at the
            // first vertex of each pair and 1 at the second.
            getModeB.setGradientCoords(0.0f);
        }
        if (anchorEnd != FadeMode.None)
        {
            indicatorB.setGradientRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (outerFaded)
            {
                indicatorB.setColors(255, blendMode != BlendMode.FilteringBlend);
            }
        } else
        {
            indicatorB.setGradientCoords(0.0f);
        }
        // GL_STATIC_DRAW makes upload create a vertex buffer object, since this geometry changes
        // only on the next rebuild.
        getModeB.upload(GLES20.GL_STATIC_DRAW);
        indicatorB.upload(GLES20.GL_STATIC_DRAW);
        if (indicatorC != null)
        {
            indicatorC.setGradientRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (markerAFaded)
            {
                indicatorC.setColors(255, blendMode != BlendMode.FilteringBlend);
            }
            indicatorC.upload(GLES20.GL_STATIC_DRAW);
        }
        if (applyBlendMode != null)
        {
            applyBlendMode.setGradientRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (markerBFaded)
            {
                applyBlendMode.setColors(255, blendMode != BlendMode.FilteringBlend);
            }
            applyBlendMode.upload(GLES20.GL_STATIC_DRAW);
        }
    }

    /**
     * The cursorLine exists only while there is a selection. It is created lazily and released with
     * its GL curveFactory when the selection is cleared.
     */
    private void updateCursor()
    {
        if (selectedIndex >= 0)
        {
            if (cursorLine == null)
            {
                cursorLine = new LineRenderer(1, 0, false);
            }
            if (arcSegments != null)
            {
                // A line from the arc centre (radius 0) out to radius 1 at the selected point's
                // angle.
                cursorLine.setSegment(arcSegments.angleAt(selectedIndex), arcSegments.startX, 0.0f, 0.0f, 1.0f);
            } else
            {
                // In linear mode the cursor sits at selectedIndex / (bandLimit - 1), giving 0 at
                // the first point and 1 at the last. A bandLimit of 1 divides by zero here.
                float position = 1.0f / (bandLimit - 1) * selectedIndex;
                cursorLine.setPoint(position, 1.0f, 0.0f);
            }
            // Applied on every applyChanges, which is why setCursorColor only needs to mark a
            // change bit.
            cursorLine.setColor(alphaLevel);
            // uploadDefault passes usage 0, so the cursor stays a client-side array without a
            // vertex buffer object.
            cursorLine.uploadDefault();
        } else if (cursorLine != null)
        {
            cursorLine.deleteBuffer();
            cursorLine = null;
        }
    }

    /**
     * Several ramps are built here. The per-point ramps always cover bandLimit entries. The
     * gradient tables are either a 1024-entry ramp, with paletteStride 0, or a grid of 512 rows by
     * bandLimit when the palette has several colors and there is no overlay. paletteSize is
     * always the top row or entry index.
     */
    private void updateColors()
    {
        if (colorMap == null)
        {
            colorMap = new ColorState();
        }
        // basePalette always spreads the main palette over the bands; ChannelBars reads it for
        // vertex colours.
        basePalette = new int[bandLimit];
        blendRowC = new int[bandLimit];
        buildGradientRow(false, colors, basePalette, blendRowC);
        // A non-empty alternate palette takes priority, and the tables become a single 1024-entry
        // ramp shared by every band.
        if (colorsOpt != null && colorsOpt.length > 0)
        {
            blendRowB = new int[1024];
            palette = new int[1024];
            if (colorsOpt.length > 1)
            {
                // Tint packing is skipped in the swapped layout, where the stops are spread evenly
                // instead.
                buildGradientRow(!hasAlphaGradient, colorsOpt, blendRowB, palette);
            } else
            {
                fillRows(colorsOpt[0], blendRowB, palette);
            }
            // Stride 0 makes every band read the same ramp, and a level of 1 reads the last entry,
            // 1023.
            paletteSize = 1023;
            paletteStride = 0;
        } else if (colors.length > 1)
        {
            blendRowB = new int[bandLimit * 512];
            palette = new int[bandLimit * 512];
            // 512 columns of levels by bandLimit rows of bands; a band's row starts at 512·band.
            blendByMode(512, bandLimit, colors, blendRowB, palette);
            paletteSize = 511;
            paletteStride = 512;
        } else
        {
            blendRowB = new int[1024];
            palette = new int[1024];
            fillRows(colors[0], blendRowB, palette);
            paletteSize = 1023;
            paletteStride = 0;
        }
    }


  /**
   * Draws the unswapped layout, picking the blend mode's history blending. Every pass draws the
   * same layers in the same order; they differ only in blend functions.
   */
  private void renderBlendPass() {
    switch (blendMode) {
      case AlphaBlend:
        drawAlphaBlend();
        break;
      case LightingBlend:
        drawLightingBlend();
        break;
      case FilteringBlend:
        drawFilteringBlend();
        break;
    }
  }

  /**
   * Alpha-blend pass: the history strips, then the stroke aux layers, the peak curves, held-peak
   * bars, live curves, current bars, outlines, aux segments and cursor, then the end marker last.
   * The fixed order sets which layer covers which.
   */
  private void drawAlphaBlend() {
    // Texture-space scroll offset: colorMap.position as a fraction of bufferSize, e.g. scroll 96 with
    // bufferSize 256 gives 0.375. A bufferSize of 0 yields an infinite offset.
    float a = 1.0F / bufferSize * colorMap.position;
    // The texture matrix scrolls the history strips; GL_REPEAT on the strip textures wraps the
    // offset around the ring.
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    // History textures are drawn only on sides whose fade mode is not None, and the start marker
    // only when enabled. buildShapes creates indicatorC exactly when anchorTop is not None, and
    // render runs only after that rebuild.
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }

    // The texture matrix is reset so the curve textures below are sampled without the scroll
    // offset.
    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    // Aux strokes are drawn before the bars so the filled bars cover them.
    if (auxLineA != null) {
      drawStrokeBars(auxLineA, auxLineB);
    }
    // Curve bitmaps from Canvas hold premultiplied colour, so they are blended with GL_ONE. The
    // default function is restored after each change, and every pass assumes it on entry.
    if (drawLinesB) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    // Held-peak bars go under the live curves and the current-level bars, so the current level is
    // drawn over the peak.
    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }
    // Current-level bars in both halves, and mirrored when dualSided.
    drawFillBars(glowSecondary, airBars);

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (auxLineA != null) {
      drawSegmentBars(auxLineA, auxLineB);
    }
    // The cursor is drawn after every layer, so it stays visible over the bars.
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    // The end marker scrolls with the history like the bands, so the scroll offset is set again
    // just for it and then cleared.
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);

      glMatrixMode(GL_MODELVIEW);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);

      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  /**
   * Lighting pass: the history strips and end marker are added onto the scene with GL_SRC_ALPHA,
   * GL_ONE, brightening it. Everything else matches the alpha pass.
   */
  private void drawLightingBlend() {
    float a = 1.0F / bufferSize * colorMap.position;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    if (auxLineA != null) {
      drawStrokeBars(auxLineA, auxLineB);
    }
    if (drawLinesB) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }
    drawFillBars(glowSecondary, airBars);

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (auxLineA != null) {
      drawSegmentBars(auxLineA, auxLineB);
    }
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);

      glMatrixMode(GL_MODELVIEW);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  private void drawFilteringBlend() {
    float a = 1.0F / bufferSize * colorMap.position;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    // Filtering pass: GL_DST_COLOR multiplies the history colours with what is already drawn, so
    // the tables' white areas leave the scene unchanged.
    glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    if (auxLineA != null) {
      drawStrokeBars(auxLineA, auxLineB);
    }
    if (drawLinesB) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == FadeMode.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == FadeMode.None) {
        drawBothIfEnabled(indicatorB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }
    drawFillBars(glowSecondary, airBars);

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (auxLineA != null) {
      drawSegmentBars(auxLineA, auxLineB);
    }
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);
      glMatrixMode(GL_MODELVIEW);
      glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  /**
   * Draws the swapped layout, picking the history blending by blend mode. No curve textures are
   * drawn, since drawSamples builds none.
   */
  private void renderSecondaryPass() {
    switch (blendMode) {
      case AlphaBlend:
        drawAlphaBlendSecondary();
        break;
      case LightingBlend:
        drawLightingBlendSecondary();
        break;
      case FilteringBlend:
        drawFilteringSecondary();
        break;
    }
  }

  /**
   * Swapped alpha pass: current levels are drawn as segment lines through the bar ends, and the
   * aux layers as fills, the reverse of the unswapped pass.
   */
  private void drawAlphaBlendSecondary() {
    float a = 1.0F / bufferSize * colorMap.position;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }

    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    drawFillBars(bassBars, glowPrimaryOffset);
    // drawSegments draws lines only on sides with length (dirtyAxes and filledB), so a side
    // covered by history gets no line.
    drawSegmentBars(glowSecondary, airBars);
    if (auxLineA != null) {
      // Aux fills use their fill colours here; stroke colours are never set in the swapped layout.
      drawFillBars(auxLineA, auxLineB);
    }

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);
      glMatrixMode(GL_MODELVIEW);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  /**
   * Swapped lighting pass: history and end marker are additive, and the rest matches
   * drawAlphaBlendSecondary.
   */
  private void drawLightingBlendSecondary() {
    float a = 1.0F / bufferSize * colorMap.position;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    drawFillBars(bassBars, glowPrimaryOffset);
    drawSegmentBars(glowSecondary, airBars);
    if (auxLineA != null) {
      drawFillBars(auxLineA, auxLineB);
    }

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);

      glMatrixMode(GL_MODELVIEW);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  /**
   * Swapped filtering pass: history and end marker multiply with the destination through
   * GL_DST_COLOR.
   */
  private void drawFilteringSecondary() {
    float a = 1.0F / bufferSize * colorMap.position;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
    if (anchorTop != FadeMode.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != FadeMode.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != FadeMode.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    drawFillBars(bassBars, glowPrimaryOffset);
    drawSegmentBars(glowSecondary, airBars);
    if (auxLineA != null) {
      drawFillBars(auxLineA, auxLineB);
    }

    if (outlineLayer != null) {
      drawFillBars(outlineLayer, altBuffer2);
    }
    if (cursorLine != null) {
      cursorLine.drawVertices();
    }
    if (anchorBottom != FadeMode.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);
      glMatrixMode(GL_MODELVIEW);
      glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  /**
   * Draws channel in the left-half matrices and other in the right-half ones. Their mirrors are
   * drawn when matrixC and matrixD are non-null.
   */
  private void drawSegmentBars(ChannelBars channel, ChannelBars other) {
    channel.drawSegments(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawSegments(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  /**
   * The fill counterpart of drawSegmentBars, with the same pairing of layers and halves.
   */
  private void drawFillBars(ChannelBars channel, ChannelBars other) {
    channel.drawFill(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawFill(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  /**
   * The stroke counterpart. Layers in palette mode need setStroke first, since it creates their
   * stroke colour buffer.
   */
  private void drawStrokeBars(ChannelBars channel, ChannelBars other) {
    channel.drawStroke(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawStroke(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  /**
   * Disabled strips are skipped, such as bands of zero width from buildShapes.
   */
  private void drawBothIfEnabled(LineRenderer lineRenderer, int textureA, int textureB) {
    if (lineRenderer.isEnabled()) {
      lineRenderer.drawBoth(textureA, textureB);
    }
  }

  /**
   * Single-colour level row for the blend mode. It fills buffer with ARGB and row with the
   * channel-swapped copy that becomes palette.
   */
  private void fillRows(int color, int[] buffer, int[] row) {
    switch (blendMode) {
      case AlphaBlend:
        fillAlphaRow(color, buffer, row);
        break;
      case LightingBlend:
        fillLightingRow(color, buffer, row);
        break;
      case FilteringBlend:
        fillSwizzledRow(color, buffer, row);
        break;
    }
  }

  /**
   * One-row version of the alpha-blend table. It draws the colour, the tint ramp over it, and then
   * the multiply mask that fades the low end to transparent.
   */
  private void fillAlphaRow(int color, int[] buffer, int[] row) {
    int count = buffer.length;
    Bitmap bitmap = Bitmap.createBitmap(count, 1, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(color);
    canvas.drawPaint(paint);

    int[] colors, maskColors;
    float[] positions, maskPositions;
    int argb;
    // pct is the split point on the level axis, 1 - alpha2 / 510. For example, alpha2 102 gives
    // 0.8.
    if (alpha2 > 0.f) {
      float pct = 1.f - alpha2 / 510.f;
      argb = colorTertiary & 0x00ffffff | alpha2 << 24;
      colors = new int[] {
        colorPrimary & 0x00ffffff | alpha << 24, colorPrimary & 0x00ffffff, colorTertiary & 0x00ffffff, argb
      };
      positions = new float[] { 0.f, pct, pct, 1.f };
      // The mask runs from transparent white to opaque white at pct and stays opaque to the end,
      // so only levels below pct lose alpha.
      maskColors = new int[] { 0x00ffffff, 0xffffffff, 0xffffffff };
      maskPositions = new float[] { 0.f, pct, 1.f };
    } else {
      colors = new int[] { colorPrimary & 0x00ffffff | alpha << 24, colorPrimary & 0x00ffffff };
      maskColors = new int[] { 0x00ffffff, 0xffffffff };
      positions = maskPositions = null;
    }

    // With a shader set, the paint colour contributes only its alpha, 255 here.
    paint.setColor(0xff000000);
    float x = count;

    Shader.TileMode tileMirror = Shader.TileMode.MIRROR;
    paint.setShader(new LinearGradient(0, 0, x, 0, colors, positions, tileMirror));
    canvas.drawPaint(paint);

    paint.setShader(new LinearGradient(0, 0, x, 0, maskColors, maskPositions, tileMirror));
    PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    paint.setXfermode(xfer);
    canvas.drawPaint(paint);
    bitmap.prepareToDraw();

    bitmap.getPixels(buffer, 0, buffer.length, 0, 0, count, 1);

    // swap red and blue channels
    for (int i = 0; i < buffer.length; i++) {
      argb = buffer[i];
      int r = (argb << 16) & 0xff0000;
      int g =  argb & 0xff00ff00;
      int b = (argb >> 16) & 0xff;

      row[i] = r | g | b;
    }
  }

  /**
   * One-row lighting table. Opaque black is drawn over the colour at the low end, fading toward
   * the tint.
   */
  private void fillLightingRow(int color, int[] buffer, int[] row) {
    int count = buffer.length;
    Bitmap bitmap = Bitmap.createBitmap(count, 1, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(color);
    canvas.drawPaint(paint);

    int[] colors;
    float[] positions;
    if (alpha2 > 0) {
      float pct = 1.f - alpha2 / 510.f;
      // The second stop has no alpha bits, so it is a transparent grey of brightness alpha. With a
      // secondary tint, the ramp then jumps at pct to clear white, rising to white at alpha2.
      colors = new int[] { 0xff000000,
        alpha << 16 | alpha << 8 | alpha,
        0x00ffffff, 0x00ffffff | alpha2 << 24
      };
      positions = new float[] { 0.f, pct, pct, 1.f };
    } else {
      colors = new int[] { 0xff000000, alpha << 16 | alpha << 8 | alpha };
      positions = null;
    }
    paint.setColor(0xff000000);
    paint.setShader(new LinearGradient(0, 0, count, 0, colors, positions, Shader.TileMode.MIRROR));
    canvas.drawPaint(paint);
    bitmap.prepareToDraw();

    bitmap.getPixels(buffer, 0, buffer.length, 0, 0, count, 1);

    // swap red and blue channels
    for (int i = 0; i < buffer.length; i++) {
      int argb = buffer[i];
      int r = (argb << 16) & 0xff0000;
      int g = argb & 0xff00ff00;
      int b = (argb >> 16) & 0xff;
      row[i] = r | g | b;
    }
  }

  @Override
  public void setMirrored(boolean value) {
    if (dualSided != value) {
      dualSided = value;
      // Mirroring changes the area and the matrices, so only the geometry is rebuilt.
      markDirty(1);
    }
  }

  @Override
  public void setSelectedIndex(int value) {
    if (selectedIndex != value) {
      selectedIndex = value;
      // Bit 8 makes the next update restart level tracking, and the applyChanges it triggers moves
      // or removes the cursor.
      markDirty(8);
    }
  }

  @Override
  public void setEndMarkerMode(FadeMode value) {
    if (anchorBottom != value) {
      anchorBottom = value;
      // Markers are part of the geometry, so every marker setting marks bit 0.
      markDirty(1);
    }
  }

  @Override
  public void setEndMarkerAlignment(Alignment value) {
    if (alignEnd != value) {
      alignEnd = value;
      markDirty(1);
    }
  }

  @Override
  public void setEndMarkerScale(float value) {
    if (cornerScaleY != value) {
      cornerScaleY = value;
      markDirty(1);
    }
  }

  @Override
  public void setEndMarkerOffset(float value) {
    if (cornerY != value) {
      cornerY = value;
      markDirty(1);
    }
  }

  @Override
  public void setGlowScale(float value) {
    if (alpha3 != value) {
      alpha3 = value;
      markDirty(1);
    }
  }

  // maps a point through the inverted plot matrix of its quadrant to a band index; -1 without matrices
  public int hitTestIndex(PointF point) {
    // Without matrices, meaning before the first build or while a rebuild is pending, or without a
    // point, the result is -1.
    if (buildFilteringGradient != null && point != null) {
      float[] matrix;
      // The quadrant picks the matrix: right of x 0 uses the B matrices, and when mirrored the
      // lower half (y of 0 or less) uses the flipped C and D.
      if (dualSided) {
        if (point.x > 0f) {
          if (point.y > 0f) {
            if (buildFilteringGradient.bufferB == null) {
              android.opengl.Matrix.invertM(
                ( buildFilteringGradient.bufferB = new float[ 16 ] ), 0,
                buildFilteringGradient.matrixB, 0
              );
            }
            matrix = buildFilteringGradient.bufferB;
          } else {
            if (buildFilteringGradient.bufferD == null) {
              android.opengl.Matrix.invertM(
                ( buildFilteringGradient.bufferD = new float[ 16 ] ), 0,
                buildFilteringGradient.matrixD, 0
              );
            }
            matrix = buildFilteringGradient.bufferD;
          }
        } else if (point.y > 0f) {
          if (buildFilteringGradient.bufferA == null) {
            android.opengl.Matrix.invertM(
              ( buildFilteringGradient.bufferA = new float[ 16 ] ), 0,
              buildFilteringGradient.matrixA, 0
            );
          }
          matrix = buildFilteringGradient.bufferA;
        } else {
          if (buildFilteringGradient.bufferC == null) {
            android.opengl.Matrix.invertM(
              ( buildFilteringGradient.bufferC = new float[ 16 ] ), 0,
              buildFilteringGradient.matrixC, 0
            );
          }
          matrix = buildFilteringGradient.bufferC;
        }
      } else if (point.x > 0f) {
        if (buildFilteringGradient.bufferB == null) {
          android.opengl.Matrix.invertM(
            ( buildFilteringGradient.bufferB = new float[ 16 ] ), 0,
            buildFilteringGradient.matrixB, 0
          );
        }
        matrix = buildFilteringGradient.bufferB;
      } else {
        if (buildFilteringGradient.bufferA == null) {
          android.opengl.Matrix.invertM(
            ( buildFilteringGradient.bufferA = new float[ 16 ] ), 0,
            buildFilteringGradient.matrixA, 0
          );
        }
        matrix = buildFilteringGradient.bufferA;
      }
      // The point is mapped back into the layout's unit space through the inverse of the chosen
      // half's matrix.
      Vec3 transform = new Vec3(point.x, point.y, 0f).transform(matrix);

      int i;
      if (orientation == Orientation.Circular) {
        // The angle is measured around the arc centre startX. indexOf rounds to the nearest point;
        // for example, with 10 bands over a quarter turn, 45° gives index 5.
        double dir = Math.atan2(transform.y, transform.x - arcSegments.startX);
        i = arcSegments.indexOf(dir);
      } else {
        // In a straight layout, x from 0 to 1 spans all bands; for example, 0.37 with 64 bands
        // gives index 23.
        i = (int) (transform.x * bandLimit);
      }

      // Out-of-range indices are clamped: anything below 0 becomes 0 and anything at or past
      // bandLimit becomes the last band, so a hit always selects a point.
      return i >= 0 ? ( i < bandLimit ? i : bandLimit - 1 ) : 0;
    }
    return -1;
  }


	@Override
	public void setSecondaryFadeMode(FadeMode m) {
		if (anchorEnd != m) {
			anchorEnd = m;
			markDirty(1);
		}
	}

	@Override
	public void setReversed(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			markDirty(1);
		}
	}

	@Override
	public void setSwappedLayout(boolean s) {
		if (hasAlphaGradient != s) {
			hasAlphaGradient = s;
			// The swapped flag changes the palette tables, stroke colours and layers, so every bit
			// is marked.
			markDirty(-1);
		}
	}

	@Override
	public void setBlendMode(BlendMode a) {
		if (blendMode != a) {
			blendMode = a;
			// The blend mode changes the palette tables and the strip vertex colours, so every bit
			// is marked.
			markDirty(-1);
		}
	}

	@Override
	public void setPrimaryTint(int c) {
		if (colorPrimary != c) {
			colorPrimary = c;
			// A tint affects only the palette tables, so only bit 2 is marked.
			markDirty(2);
		}
	}

	@Override
	public void setPrimaryTintAlpha(int a) {
		// Alphas are clamped to 0..255 before the change test, so out-of-range repeats mark
		// nothing.
		if (a < 0) {
			a = 0;
		}
		if (a > 255) {
			a = 255;
		}
		if (alpha != a) {
			alpha = a;
			markDirty(2);
		}
	}

	@Override
	public void setScaleFactor(float width) {
		// lineWidth is kept at 0.1 or more so the history keeps rows; windowSize 1024 then gives
		// at least 102.
		if (width < 0.1F) {
			width = 0.1F;
		}
		if (lineWidth != width) {
			lineWidth = width;
			markDirty(1);
		}
	}

	@Override
	public void setAlternatePalette(int[] p) {
		if (p == null || p.length == 0) {
			p = AnalyzerOptions.DEFAULT_ALTERNATE_PALETTE;
		}
		// The palette is compared by reference, so changing the contents of the array already set
		// marks nothing.
		if (colorsOpt != p) {
			colorsOpt = p;
			markDirty(2);
		}
	}

	public void selectAt(PointF pt) {
		// A miss, or a call made before the geometry exists, passes -1, which clears the
		// selection.
		setSelectedIndex(hitTestIndex(pt));
	}

	@Override
	public void setSecondaryTint(int s) {
		if (colorTertiary != s) {
			colorTertiary = s;
			markDirty(2);
		}
	}

	@Override
	public void setSecondaryTintAlpha(int a) {
		if (a < 0) {
			a = 0;
		}
		if (a > 255) {
			a = 255;
		}
		if (alpha2 != a) {
			alpha2 = a;
			markDirty(2);
		}
	}

	public void setViewportSize(int surfaceWidth, int surfaceHeight) {
		if (surfaceWidth != this.surfaceWidth || surfaceHeight != this.surfaceHeight) {
			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
			// The shorter side spans -1..1, the longer side is stretched by the aspect ratio.
			float scaleX;
			float scaleY;
			// The shorter side spans -1 to 1 in GL units; for example, 1920 × 1080 gives a scaleX
			// of about 1.78.
			if (surfaceWidth > surfaceHeight) {
				scaleX = (float) surfaceWidth / surfaceHeight;
				scaleY = 1.0F;
			} else {
				scaleY = (float) surfaceHeight / surfaceWidth;
				scaleX = 1.0F;
			}
			// bounds is used only when animating is set, yet the geometry is still marked for
			// rebuild.
			bounds.set(scaleX * -1.0F, scaleY * 1.0F, scaleX * 1.0F, scaleY * -1.0F);
			markDirty(1);
		}
	}

	@Override
	public void setPalette(int[] colors) {
		if (colors == null || colors.length == 0) {
			colors = AnalyzerOptions.DEFAULT_PALETTE;
		}
		// The palette is compared by reference. A new palette changes the tables, paints and bar
		// colours, so every bit is marked.
		if (this.colors != colors) {
			this.colors = colors;
			markDirty(-1);
		}
	}

	@Override
	public void setSmoothingFactor(float rate) {
		// No rebuild is needed: the gain is read during mapping on each update.
		this.rate = rate;
	}

	@Override
	public void setRefreshRate(int n) {
		// frameCount is read on each update to size the read budget, so no rebuild is needed.
		frameCount = n;
	}

	@Override
	public Object getLock() {
		return lock;
	}

	@Override
	public int getRefreshRate() {
		return frameCount;
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		// A new surface size rebuilds everything on the next update.
		markDirty(-1);
	}

	/**
	 * Rebuilds whatever the pending change bits ask for: bit 1 buffers, bit 2 paints,
	 * bit 0 layout, bit 4 scale, bit 3 bounds.
	 */
	protected void applyChanges() {
		// Only the bit-2 test reads this snapshot; the later tests read headIndex directly, so
		// bits added while updateColors runs are still seen in the same pass.
		int snap = headIndex;
		if (snap == 0) {
			return;
		}
		if ((snap & 2) != 0) {
			// updateColors runs first because buildShapes reads colorMap, which updateColors
			// creates, and each new ChannelBars copies basePalette.
			updateColors();
		}
		if ((headIndex & 4) != 0) {
			updatePaints();
		}
		if ((headIndex & 1) != 0) {
			buildShapes();
		}
		if ((headIndex & 0x10) != 0) {
			updateLogScale();
		}
		if ((headIndex & 8) != 0) {
			boundsValid = true;
		}
		// The cursor is refreshed on every pass with changes, so selection, colour and geometry
		// changes all reach it.
		updateCursor();
		// Clearing the mask last means bits set by the rebuild steps themselves are dropped, not
		// repeated.
		headIndex = 0;
	}

	@Override
	public void onSurfaceCreated() {
		// GL objects from an earlier context are deleted before a new set of textures is generated
		// for the new one.
		CurveFactory cache = curveFactory;
		if (cache != null) {
			cache.clear();
			curveFactory = null;
		}
		curveFactory = new CurveFactory();
		// A new context invalidates all GL state, so everything is rebuilt on the next update.
		markDirty(-1);
	}

	public void render() {
		// Nothing is drawn until the first build, or while geometry is being rebuilt after
		// markDirty.
		if (buildFilteringGradient == null) {
			return;
		}
		// The next update will restart held peaks from zero; render itself does not touch them.
		clearPending = true;
		// The swapped layout has its own pass, because drawSamples builds no curve textures and
		// aux strokes exist only in the unswapped one.
		if (hasAlphaGradient) {
			renderSecondaryPass();
		} else {
			renderBlendPass();
		}
	}

	public void update() {
		syncFromAnalyzer();
	}

	@Override
	public float getBandsPerOctave() {
		return angleScale;
	}

	@Override
	public int getBarCount() {
		return bandLimit;
	}

	@Override
	public boolean isPeaksEnabled() {
		return enabled;
	}

	/** Adds change bits; once bit 0 is pending the cached geometry is dropped. */
	@Override
	public void markDirty(int phase) {
		// Passing -1 sets every bit. Once bit 0 is set, buildFilteringGradient is null and render does
		// nothing until the geometry is built again.
		if (((headIndex = phase | headIndex) & 1) != 0) {
			buildFilteringGradient = null;
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public float getFrameMax() {
		// The level at the selected point's last rise: the left channel in stereo, or the only
		// channel in mono.
		return plotRight;
	}

	@Override
	public float getFrameMaxY() {
		// In stereo this is the right channel's last rise; in mono it equals getFrameMax.
		return plotBottom;
	}

	@Override
	public boolean isSwappedLayout() {
		return hasAlphaGradient;
	}

	@Override
	public void setAnalyzerSource(AnalyzerController controller) {
		// The lock guards only this assignment; syncFromAnalyzer reads the field without it, once
		// per update.
		synchronized (lock) {
			if (analyzerSource != controller) {
				analyzerSource = controller;
			}
		}
	}

	@Override
	public void setBarRatio(float ratio) {
		if (centerRatio != ratio) {
			centerRatio = ratio;
			markDirty(1);
		}
	}

	@Override
	public void setPrimaryColor(int size) {
		// A curve colour affects only the paints, so bit 4 is enough.
		if (colorA != size) {
			colorA = size;
			markDirty(4);
		}
	}

	@Override
	public void setPrimaryOutline(boolean f) {
		if (antialias != f) {
			antialias = f;
			markDirty(1);
		}
	}

	@Override
	public void setMixRatio(int w) {
		// highlightSize decides whether the outline layers exist and their colour, so the geometry
		// is rebuilt.
		if (highlightSize != w) {
			highlightSize = w;
			markDirty(1);
		}
	}

	@Override
	public void setScaleMode(int index) {
		// A scale mode change rebuilds only the log scale, bit 16.
		if (startIndex != index) {
			startIndex = index;
			markDirty(16);
		}
	}

	@Override
	public void setPeaksEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			markDirty(1);
		}
	}

	@Override
	public void setStartMarkerMode(FadeMode m) {
		if (anchorTop != m) {
			anchorTop = m;
			markDirty(1);
		}
	}

	@Override
	public void setStartMarkerAlignment(Alignment b) {
		if (alignStart != b) {
			alignStart = b;
			markDirty(1);
		}
	}

	@Override
	public void setStartMarkerScale(float r) {
		if (cornerScaleX != r) {
			cornerScaleX = r;
			markDirty(1);
		}
	}

	@Override
	public void setStartMarkerOffset(float cornerX) {
		if (this.cornerX != cornerX) {
			this.cornerX = cornerX;
			markDirty(1);
		}
	}

	@Override
	public void setBoundsFromViewport(boolean animating) {
		// Switches between the viewport bounds and the unit square as the plot area.
		if (this.animating != animating) {
			this.animating = animating;
			markDirty(1);
		}
	}

	@Override
	public void setSecondaryColor(int s) {
		if (colorB != s) {
			colorB = s;
			markDirty(4);
		}
	}

	@Override
	public void setSecondaryOutline(boolean aa) {
		if (drawLinesB != aa) {
			drawLinesB = aa;
			markDirty(1);
		}
	}

	@Override
	public void setCursorColor(int w) {
		// Bit 8 makes applyChanges run, which calls updateCursor with the new colour; it also
		// restarts selection tracking.
		if (alphaLevel != w) {
			alphaLevel = w;
			markDirty(8);
		}
	}

	@Override
	public void setSpacingRatio(float gap) {
		if (this.gap != gap) {
			this.gap = gap;
			markDirty(1);
		}
	}

	@Override
	public void setPrimaryFadeMode(FadeMode anchorStart) {
		if (this.anchorStart != anchorStart) {
			this.anchorStart = anchorStart;
			markDirty(1);
		}
	}

	@Override
	public void setLayoutMode(Orientation orientation) {
		// Orientation picks arc or straight geometry and the matrix layout, so bit 0 is marked.
		if (this.orientation != orientation) {
			this.orientation = orientation;
			markDirty(1);
		}
	}

	/**
	 * Vertex data for one layer: two vertices per point, stored as (x0, y0, x1, y1).
	 * Colours are either one uniform ARGB value or per-vertex palette colours.
	 */
	protected class ChannelBars {
		/**
		 * Set by every setter and cleared by flush, so unchanged layers are not copied again.
		 */
		private boolean dirty;
		private byte[] strokeColorBytes;
		private ByteBuffer strokeColorBuffer;
		private int fillColor = -1;
		private int strokeColor = -1;
		private boolean singleColor;
		private final int vertexCount;
		private final float[] vertices;
		private final FloatBuffer vertexBuffer;
		private byte[] fillColorBytes;
		private ByteBuffer fillColorBuffer;

		/** {@code colorOrAlpha} is the ARGB colour in single-colour mode, else the alpha for the palette colours. */
		public ChannelBars(int colorOrAlpha, boolean singleColor) {
			this.singleColor = singleColor;
			// The constructor reads bandLimit, arcSegments or layout and basePalette, so it must
			// run after updateLayout and updateColors.
			int points = bandLimit;
			vertexCount = points * 2;
			vertices = new float[points * 4];
			// 16 bytes per point: two vertices of two floats each.
			ByteBuffer buffer = ByteBuffer.allocateDirect(points * 16);
			buffer.order(ByteOrder.nativeOrder());
			vertexBuffer = buffer.asFloatBuffer();
			// Straight x positions: with 5 bands, x is 0, 0.25, 0.5, 0.75 and 1.
			float step = 1.0F / (bandLimit - 1);
			// Arc bars start with both vertices at the arc centre (startX, 0), so bars are
			// invisible until the first geometry update.
			if (arcSegments != null) {
				for (int point = 0; point < bandLimit; point++) {
					int base = point * 4;
					vertices[base] = arcSegments.startX;
					vertices[base + 1] = 0.0F;
					vertices[base + 2] = arcSegments.startX;
					vertices[base + 3] = 0.0F;
				}
			} else if (layout != null) {
				for (int point = 0; point < bandLimit; point++) {
					int base = point * 4;
					float x = vertices[base] = point * step;
					vertices[base + 1] = layout.baseOffset;
					vertices[base + 2] = x;
					vertices[base + 3] = layout.baseOffset;
				}
			}
			// The initial shape is copied into the direct buffer at once, so a layer can be drawn
			// before its first flush.
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);
			// In single-colour mode the argument is a full ARGB colour; otherwise it is the alpha
			// for the palette colours.
			if (this.singleColor) {
				fillColor = colorOrAlpha;
			} else {
				int count = vertexCount;
				fillColorBytes = new byte[count * 4];
				fillColorBuffer = ByteBuffer.allocateDirect(count * 4);
				fillColorBuffer.order(ByteOrder.nativeOrder());
				// Eight bytes per point, RGBA repeated for both vertices, so each bar has one
				// colour along its length.
				for (int point = 0; point < bandLimit; point++) {
					int base = point * 8;
					int rgb = basePalette[point];
					byte red = (byte) (rgb >> 16 & 0xff);
					fillColorBytes[base + 4] = red;
					fillColorBytes[base] = red;
					byte green = (byte) (rgb >> 8 & 0xff);
					fillColorBytes[base + 5] = green;
					fillColorBytes[base + 1] = green;
					byte blue = (byte) (rgb & 0xff);
					fillColorBytes[base + 6] = blue;
					fillColorBytes[base + 2] = blue;
					byte alphaByte = (byte) (colorOrAlpha & 0xff);
					fillColorBytes[base + 7] = alphaByte;
					fillColorBytes[base + 3] = alphaByte;
				}
				fillColorBuffer.put(fillColorBytes);
				((Buffer) fillColorBuffer).position(0);
			}
		}

		/**
		 * Draws vertexCount / 2 vertices, one per point, through the 16-byte stride set by the
		 * caller. It draws again in the mirror matrix when that matrix is given.
		 */
		private void drawLineStrips(float[] matrix, float[] extraMatrix) {
			GLES10.glPushMatrix();
			GLES10.glMultMatrixf(matrix, 0);
			GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, vertexCount / 2);
			GLES10.glPopMatrix();
			if (extraMatrix != null) {
				GLES10.glPushMatrix();
				GLES10.glMultMatrixf(extraMatrix, 0);
				GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, vertexCount / 2);
				GLES10.glPopMatrix();
			}
		}

		/**
		 * A triangle strip over start and end vertices in order fills the ribbon between the line
		 * of bar starts and the line of bar ends.
		 */
		private void drawTriangleStrips(float[] matrix, float[] extraMatrix) {
			GLES10.glPushMatrix();
			GLES10.glMultMatrixf(matrix, 0);
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertexCount);
			GLES10.glPopMatrix();
			if (extraMatrix != null) {
				GLES10.glPushMatrix();
				GLES10.glMultMatrixf(extraMatrix, 0);
				GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertexCount);
				GLES10.glPopMatrix();
			}
		}

		/**
		 * Draws the layer as a filled ribbon, in one colour or with per-vertex palette colours.
		 */
		public void drawFill(float[] matrix, float[] extraMatrix) {
			if (singleColor) {
				int color = fillColor;
				// The ARGB int is split into R, G, B, A bytes, since glColor4ub takes the channels
				// in that order.
				GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
				GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
				drawTriangleStrips(matrix, extraMatrix);
			} else {
				GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
				GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 0, fillColorBuffer);
				GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
				drawTriangleStrips(matrix, extraMatrix);
				GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
			}
		}

		/**
		 * Like drawFill, but with the stroke colour or stroke buffer set by setStroke. In palette
		 * mode setStroke must have been called, or the colour pointer would be null.
		 */
		public void drawStroke(float[] matrix, float[] extraMatrix) {
			if (singleColor) {
				int color = strokeColor;
				GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
				GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
				drawTriangleStrips(matrix, extraMatrix);
			} else {
				GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
				GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 0, strokeColorBuffer);
				GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
				drawTriangleStrips(matrix, extraMatrix);
				GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
			}
		}

		/** Draws the first and/or second vertex of every point as separate line strips. */
		public void drawSegments(float[] matrix, float[] extraMatrix) {
			if (singleColor) {
				int color = fillColor;
				GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
				if (dirtyAxes) {
					// A 16-byte stride skips every second vertex, so the strip visits the first
					// vertex of each point.
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
				}
				if (filledB) {
					((Buffer) vertexBuffer).position(2);
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
					((Buffer) vertexBuffer).position(0);
				}
			} else {
				GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
				// An 8-byte colour stride gives one colour per point, matching the one vertex per
				// point drawn.
				GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 8, fillColorBuffer);
				if (dirtyAxes) {
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
				}
				if (filledB) {
					((Buffer) vertexBuffer).position(2);
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
					((Buffer) vertexBuffer).position(0);
				}
				GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
			}
		}

		/** {@code colorOrAlpha} is the ARGB colour in single-colour mode, else the alpha for the palette colours. */
		public void setStroke(int colorOrAlpha) {
			if (singleColor) {
				strokeColor = colorOrAlpha;
			} else {
				// The stroke colours copy basePalette as it is now, with colorOrAlpha as alpha, in
				// the same byte layout as the fill colours.
				int count = vertexCount;
				strokeColorBytes = new byte[count * 4];
				(strokeColorBuffer = ByteBuffer.allocateDirect(count * 4)).order(ByteOrder.nativeOrder());
				for (int point = 0; point < bandLimit; point++) {
					int base = point * 8;
					int rgb = basePalette[point];
					byte red = (byte) (rgb >> 16 & 0xff);
					strokeColorBytes[base + 4] = red;
					strokeColorBytes[base] = red;
					byte green = (byte) (rgb >> 8 & 0xff);
					strokeColorBytes[base + 5] = green;
					strokeColorBytes[base + 1] = green;
					byte blue = (byte) (rgb & 0xff);
					strokeColorBytes[base + 6] = blue;
					strokeColorBytes[base + 2] = blue;
					byte alphaByte = (byte) (colorOrAlpha & 0xff);
					strokeColorBytes[base + 7] = alphaByte;
					strokeColorBytes[base + 3] = alphaByte;
				}
				strokeColorBuffer.put(strokeColorBytes);
				((Buffer) strokeColorBuffer).position(0);
			}
		}

		/** Uploads the vertices again if any of them changed. */
		public void flush() {
			// Copies the whole vertex array, not only the changed points.
			if (dirty) {
				dirty = false;
				vertexBuffer.put(vertices);
				((Buffer) vertexBuffer).position(0);
			}
		}

		/**
		 * Each point occupies four floats (x0, y0, x1, y1): setStartY writes y0, setEndY y1, and
		 * setEnd x1 and y1.
		 */
		public void setStartY(int point, float y) {
			vertices[point * 4 + 1] = y;
			dirty = true;
		}

		public void setEnd(int point, float x, float y) {
			int base = point * 4;
			vertices[base + 2] = x;
			vertices[base + 3] = y;
			dirty = true;
		}

		public void setEndY(int point, float y) {
			vertices[point * 4 + 3] = y;
			dirty = true;
		}

		/**
		 * Sets both vertices; the arc layouts use it to place the start and end along the point's
		 * angle.
		 */
		public void setSegment(int point, float startX, float startY, float endX, float endY) {
			int base = point * 4;
			vertices[base] = startX;
			vertices[base + 1] = startY;
			vertices[base + 2] = endX;
			vertices[base + 3] = endY;
			dirty = true;
		}

		/**
		 * Sets both y values and keeps both x values, as the straight layouts need.
		 */
		public void setYRange(int point, float startY, float endY) {
			int base = point * 4;
			vertices[base + 1] = startY;
			vertices[base + 3] = endY;
			dirty = true;
		}
	}

	/**
	 * Arc geometry computed from the outer settings at construction, so updateLayout builds a new
	 * instance on each rebuild. It precomputes cosine and sine for each band angle, and both
	 * angleAt and indexOf use the same spacing. The angle step divides by bandLimit - 1, so it
	 * needs at least two points.
	 */
	protected class ArcSegments {
		public double sweepAngle = 0.0;
		public float baseRadius = 0.0F;
		public float startX = 0.0F;
		public float startY = 0.0F;
		public float endX = 0.0F;
		public float endY = 0.0F;
		public float centerX = 0.0F;
		public float scaleStart = 0.0F;
		public float scaleEnd = 0.0F;
		public float scaledRadius = 0.0F;
		public float scaledSpan = 0.0F;
		public float[] sinTable = null;
		public float[] cosTable = null;

		public ArcSegments() {
			// The arc counterpart of Layout: baseRadius is centerRatio, and the inner and outer
			// lengths are scaled by gap and alpha3.
			baseRadius = centerRatio * 1.0F;
			scaledRadius = baseRadius * gap;
			float spanFraction = (1.0F - centerRatio) * 1.0F;
			scaledSpan = spanFraction * alpha3;

			// A side with a history band gets no bar length, matching Layout's downScale and
			// endMarker.
			scaleStart = anchorStart == FadeMode.None ? scaledRadius : 0.0F;
			scaleEnd = anchorEnd == FadeMode.None ? scaledSpan : 0.0F;

			// Mirrored: a quarter turn around the origin, which the two halves and their flips
			// make into a full circle.
			if (dualSided) {
				sweepAngle = Math.PI / 2.0;
				float outerX = baseRadius;
				float outerY = baseRadius;
				startX = 0.0F;
				endX = outerX;
				startY = 0.0F;
				endY = outerY;
				centerX = 0.0F;
			} else {
				// Single-sided: a half turn centred at x 1, which fits the 0 to 2 unit range set
				// by computeMatrices.
				sweepAngle = Math.PI;
				float outer = 1.0F + baseRadius;
				float inner = 1.0F - baseRadius;
				startX = 1.0F;
				startY = inner;
				endX = 0.0F;
				endY = outer;
				centerX = 0.0F;
			}

			// For example, 10 points over half a turn are 20° apart.
			double angleStep = sweepAngle / (bandLimit - 1);

			cosTable = new float[bandLimit];
			sinTable = new float[bandLimit];

			for (int idx = 0; idx < bandLimit; idx++) {
				// Point 0 sits at the full sweep angle and the last point at 0; over half a turn,
				// that is from the left side (180°) to the right side (0°).
				double angle = sweepAngle - idx * angleStep;
				cosTable[idx] = (float) Math.cos(angle);
				sinTable[idx] = (float) Math.sin(angle);
			}
		}

		/** Angle of point {@code i}; point 0 lies at the full sweep angle. */
		public double angleAt(int i) {
			double step = sweepAngle / (bandLimit - 1);
			return sweepAngle - step * i;
		}

		/** Index of the point whose angle is closest to {@code angle}. */
		public int indexOf(double angle) {
			double step = sweepAngle / (bandLimit - 1);
			// The inverse of angleAt, rounded: over a quarter turn with 10 points, 30° gives (90 -
			// 30) / 10 = 6.
			return (int) Math.round((sweepAngle - angle) / step);
		}
	}


    /**
     * Ring-buffer texture of level colours. Rows are written into a direct pixel buffer one per
     * result, counting downward and wrapping. The dirty range is uploaded with glTexSubImage2D.
     * The texture is imageWidth by imageHeight, but only the left width columns are filled.
     */
    protected static class ColorStrip {
        private ByteBuffer readOnlyPixels;
        private IntBuffer intPixels;

        public int textureId;
        public ByteBuffer pixels;
        private int imageHeight;
        private int imageWidth;
        private int width;

        /**
         * The dirty range runs from dirtyStart over dirtyCount rows; since rows are written
         * downward, dirtyStart is always its lowest row.
         */
        private int dirtyStart = -1, dirtyCount = 0;

        /**
         * Staging row filled by the mapping code and copied in by writeRow; it holds width
         * entries.
         */
        public int[] row;

        /**
         * The texture name is generated here; storage is created in allocate.
         */
        public ColorStrip() {
            int[] textures = new int[1];
            GLES10.glGenTextures(1, textures, 0);
            textureId = textures[0];
        }

        /**
         * The read-only view shares the pixel data but has its own position, so an upload does not
         * move intPixels. The position is in bytes: 4 per pixel.
         */
        private void uploadRows(int startRow, int rowCount) {
            ((Buffer) readOnlyPixels).position((width * startRow) << 2);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, startRow, width, rowCount, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, readOnlyPixels);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        /**
         * Prepares the strip for a new size and (re)creates its texture storage. width is the
         * number of bands, and imageWidth and imageHeight are the texture size. The passed buffer
         * is kept when it has the right capacity, so history survives rebuilds of the same size.
         */
        public void allocate(ByteBuffer buffer, int width, int imageWidth, int imageHeight) {
            pixels = buffer;
            this.width = width;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            dirtyStart = -1;
            dirtyCount = 0;
            // Bytes for width columns times imageHeight rows; for example, 100 bands by 512 rows
            // is 204800.
            int capacity = (width * imageHeight) << 2;
            if (pixels == null || pixels.capacity() != capacity) {
                pixels = ByteBuffer.allocateDirect(capacity);
                pixels.order(ByteOrder.nativeOrder());
            }
            intPixels = pixels.asIntBuffer();
            readOnlyPixels = pixels.asReadOnlyBuffer();
            row = new int[this.width];

            // REPEAT on t lets the scrolling texture matrix wrap around the ring; linear filtering
            // blends between rows and columns.
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            // Storage is sized first with no data, then the current buffer contents are uploaded,
            // so kept history shows at once.
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, this.imageWidth, this.imageHeight, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
            GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, this.width, this.imageHeight, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, readOnlyPixels);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        /**
         * Name 0 means already released, so a second call, or the finalizer after clear, does
         * nothing.
         */
        public void release() {
            if (textureId > 0) {
                GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

        /**
         * Uploads the dirty rows and resets the range. A range that does not fit the texture falls
         * back to a full upload.
         */
        public void flush() {
            if (dirtyStart == -1 && dirtyCount == 0) return;
            int startRow, rowCount;
            if (dirtyStart >= 0 && (dirtyStart < imageHeight) && (dirtyCount <= imageHeight)) {
                startRow = dirtyStart;
                rowCount = dirtyCount;
            } else {
                dirtyStart = startRow = 0;
                dirtyCount = rowCount = imageHeight;
            }
            uploadRows(startRow, rowCount);
            dirtyStart = -1;
            dirtyCount = 0;
        }

        /**
         * Copies row into the buffer at dstRow and extends the dirty range downward. Example:
         * writes to rows 5, 4 and 3 leave dirtyStart 3 and dirtyCount 3, uploaded as rows 3 to 5.
         */
        public void writeRow(int dstRow) {
            // A row above dirtyStart means the position wrapped from 0 to the top; the pending
            // range is uploaded first so the range stays contiguous.
            if (dirtyStart != -1 && dstRow > dirtyStart) {
                flush();
            }
            ((Buffer) intPixels).position(width * dstRow);
            intPixels.put(row);
            ++dirtyCount;
            dirtyStart = dstRow;
        }

        /**
         * Releasing here issues a GL call from the finalizer thread unless clear already released
         * the texture.
         */
        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }

    /**
     * Curve texture drawn on the CPU: points are added to path in band and level units, then
     * render fills the closed shape into a bitmap and uploads it into the texture. configure must
     * run before render, since it creates the bitmap, canvas and path.
     */
    protected static class CurveSource {
        private Bitmap bitmap;
        private Canvas canvas;
        private Paint paint;

        public int textureId;

        public Path path;
        private int width, height, sourceWidth;

        public CurveSource() {
            int[] textures = new int[1];
            GLES10.glGenTextures(1, textures, 0);
            textureId = textures[0];
        }

        /**
         * Sets the bitmap size and paint and creates or resizes the texture. sourceWidth is the
         * number of bands, and width and height the bitmap in pixels.
         */
        public void configure(int sourceWidth, int width, int height, Paint paint) {
            this.sourceWidth = sourceWidth;
            this.width = width;
            this.height = height;
            this.paint = paint;
            // The bitmap is recreated only when its size changes; otherwise it and its canvas are
            // reused.
            if (bitmap == null || bitmap.getWidth() != this.width || bitmap.getHeight() != this.height) {
                bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            canvas.setMatrix(null);
            // x is scaled from band units to pixels and y from 0..1 to 0..height. For example, 120
            // bands in a 40-pixel bitmap gives 1/3 pixel per band.
            canvas.scale((float) this.width / this.sourceWidth, this.height);
            // The path is emptied so a rebuild does not keep points from the old layout.
            if (path == null) {
                path = new Path();
            } else {
                path.rewind();
            }

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            // Texture storage only; render fills it with glTexSubImage-style uploads of the same
            // size.
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, this.width, this.height, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        public void release() {
            if (textureId > 0) {
                GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

        /**
         * Closes the current points into a shape, draws it, uploads it and empties the path for
         * the next update.
         */
        public void render() {
            // The path was started without moveTo, so it begins at (0,0); this line back to y 0 at
            // the last band, plus close, makes a shape between the curve and the baseline. The
            // default paint style fills it.
            path.lineTo(sourceWidth, 0);
            path.close();

            // The bitmap is cleared to transparent first, so only the current shape is shown.
            bitmap.eraseColor(0);
            canvas.drawPath(path, paint);
            bitmap.prepareToDraw();

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            // GLUtils.texSubImage2D uploads the bitmap into the texture storage created by
            // configure, so the bitmap size must still match.
            GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
            // The path is emptied after drawing; the next update adds new points from scratch.
            path.rewind();
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }

    /**
     * Strip of vertex pairs drawn as a triangle strip (bands, markers) or as lines (cursor). mode
     * selects extra arrays: 1 vertex colours, 2 texture coordinates, 3 both, 0 neither. Vertices
     * live in a direct buffer, or in a vertex buffer object after upload with a non-zero usage.
     * Draws always use the current plot matrices, so they need buildFilteringGradient to be
     * non-null.
     */
    protected class LineRenderer {
        private final FloatBuffer vertexBuffer;

        private final float[] vertices;
        private final int byteStride, texStride, dimensions, dataStride;
        private final int coordSize, vertexCount, stride, drawCount;
        private int mode = 0;
        private boolean enabled = true, verticesDirty;
        private int usage = 0, bufferId = 0;
        private int color = -1;
        private int firstVertex = 0;
        private byte[] colors;
        private float[] texCoords;
        private int[] texEnvState;

        /**
         * vertexCount counts positions along the strip; each position has an outer and an inner
         * vertex. coords3D adds a z to each vertex.
         */
        public LineRenderer(int vertexCount, int mode, boolean coords3D) {
            coordSize = coords3D ? 3 : 2;

            this.vertexCount = vertexCount;
            this.mode = mode;
            // Two vertices per position; for example, a count of 64 gives 128 vertices and 64
            // triangle-strip pairs.
            drawCount = (vertexCount << 1);
            stride = (coordSize << 1);
            byteStride = 8;
            texStride = 4;
            dimensions = coordSize;
            dataStride = (dimensions + 1);

            vertices = new float[drawCount * dimensions];
            ByteBuffer buffer = ByteBuffer.allocateDirect((drawCount * dimensions) * 4);
            buffer.order(ByteOrder.nativeOrder());
            vertexBuffer = buffer.asFloatBuffer();

            // Per position: byteStride 8 colour bytes (RGBA for both vertices) and texStride 4
            // floats (u, v for both vertices).
            switch (mode) {
                case 1: // per-vertex colors
                    colors = new byte[vertexCount * byteStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * byteStride);
                    buffer.order(ByteOrder.nativeOrder());
                    colorBuffer = buffer;
                    break;
                case 2: // texture coordinates
                    texCoords = new float[vertexCount * texStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * texStride * 4);
                    buffer.order(ByteOrder.nativeOrder());
                    texCoordBuffer = buffer.asFloatBuffer();
                    break;
                case 3: // texture coordinates and per-vertex colors
                    texCoords = new float[vertexCount * texStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * texStride * 4);
                    buffer.order(ByteOrder.nativeOrder());
                    texCoordBuffer = buffer.asFloatBuffer();
                    colors = new byte[vertexCount * byteStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * byteStride);
                    buffer.order(ByteOrder.nativeOrder());
                    colorBuffer = buffer;
                    texEnvState = new int[1];
                    break;
            }
        }

        /**
         * Places pairs along an arc from angle alpha down to 0, with the outer radius first. With
         * 3 positions over a quarter turn, the angles are 90°, 45° and 0°. It needs at least two
         * positions.
         */
        public void setCircleOutline(double alpha, float centerX, float centerY, float outerRadius, float innerRadius) {
            float cos, sin;
            double phi, phiStep;
            int offset;
            phiStep = alpha / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                phi = alpha - phiStep * i;
                cos = (float) Math.cos(phi);
                sin = (float) Math.sin(phi);
                offset = i * stride;
                vertices[offset] = centerX + outerRadius * cos;
                vertices[offset + 1] = centerY + outerRadius * sin;
                vertices[offset + coordSize] = centerX + innerRadius * cos;
                vertices[offset + coordSize + 1] = centerY + innerRadius * sin;
            }

            verticesDirty = true;
        }

        /**
         * Three-dimensional form: as the other overload, with z set to outerZ and innerZ on the
         * two vertices.
         */
        public void setCircleOutline(double alpha, float centerX, float centerY, float outerRadius, float innerRadius, float outerZ, float innerZ) {
            float cos, sin;
            double phi, phiStep;
            int offset;
            phiStep = alpha / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                phi = alpha - phiStep * i;
                cos = (float) Math.cos(phi);
                sin = (float) Math.sin(phi);
                offset = i * stride;
                vertices[offset] = centerX + outerRadius * cos;
                vertices[offset + 1] = centerY + outerRadius * sin;
                vertices[offset + 2] = outerZ;
                vertices[offset + coordSize] = centerX + innerRadius * cos;
                vertices[offset + coordSize + 1] = centerY + innerRadius * sin;
                vertices[offset + coordSize + 2] = innerZ;
            }

            verticesDirty = true;
        }

        /**
         * Writes only the first pair, which is all a one-position cursor has: the first vertex at
         * outerRadius and the second at innerRadius along the angle.
         */
        public void setSegment(double angle, float centerX, float centerY, float outerRadius, float innerRadius) {
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            vertices[0] = centerX + outerRadius * cos;
            vertices[1] = centerY + outerRadius * sin;
            vertices[coordSize] = centerX + innerRadius * cos;
            vertices[coordSize + 1] = centerY + innerRadius * sin;

            verticesDirty = true;
        }

        /**
         * A vertical pair at x, from y1 to y2; the straight cursor runs from 1 down to 0.
         */
        public void setPoint(float x, float y1, float y2) {
            vertices[0] = x;
            vertices[1] = y1;
            vertices[coordSize] = x;
            vertices[coordSize + 1] = y2;

            verticesDirty = true;
        }

        /**
         * Spreads positions from x 0 to x, each pair at y1 and y2 with z1 and z2. Two positions
         * give one quad.
         */
        public void setLine(float x, float y1, float y2, float z1, float z2) {
            float xStep = x / (vertexCount - 1), xPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                xPos = i * xStep;
                offset = i * stride;
                vertices[offset] = xPos;
                vertices[offset + 1] = y1;
                vertices[offset + 2] = z1;
                vertices[offset + coordSize] = xPos;
                vertices[offset + coordSize + 1] = y2;
                vertices[offset + coordSize + 2] = z2;
            }

            verticesDirty = true;
        }

        /**
         * Despite the name, this writes vertex positions: positions from 0 to u in x, pairs at v1
         * and v2. The texture coordinates come from setGradientRect or setGradientCoords.
         */
        public void setTexCoordRange(float u, float v1, float v2) {
            float uStep = u / (vertexCount - 1), uPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                uPos = i * uStep;
                offset = i * stride;
                vertices[offset] = uPos;
                vertices[offset + 1] = v1;
                vertices[offset + coordSize] = uPos;
                vertices[offset + coordSize + 1] = v2;
            }

            verticesDirty = true;
        }

        /**
         * u runs from cx1 to cx2 - cx1 and v is cy1 on one vertex and cy2 - cy1 on the other,
         * keeping half a column and one row off the edges. Example: cx1 1/128, cx2 1 gives u from
         * 0.0078 to 0.9922.
         */
        public void setGradientRect(float cx1, float cy1, float cx2, float cy2) {
            float cxStep = (cx2 - 2 * cx1) / (vertexCount - 1), cxPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                cxPos = i * cxStep + cx1;
                offset = i * texStride;

                texCoords[offset] = cxPos;
                texCoords[offset + 1] = cy1;
                texCoords[offset + 2] = cxPos;
                texCoords[offset + 3] = cy2 - cy1;
            }

            texCoordsDirty = true;
        }

        /**
         * Full-texture coordinates: u from 0 to 1, v cy on the first vertex and 1 - cy on the
         * second.
         */
        public void setGradientCoords(float cy) {
            int offset;
            float cxPos, step = (1.0f) / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                cxPos = i * step;
                offset = i * texStride;

                texCoords[offset] = cxPos;
                texCoords[offset + 1] = cy;
                texCoords[offset + 2] = cxPos;
                texCoords[offset + 3] = 1.0f - cy;
            }

            texCoordsDirty = true;
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Byte 0 of gradient is the alpha of each position's first vertex and byte 1 the alpha of
         * the second; 255 gives 255 and 0. alphaOnly keeps the colour white with GL_MODULATE.
         * Otherwise the bytes become grey levels with GL_COMBINE.
         */
        public void setColors(int gradient, boolean alphaOnly) {
            int offset;
            byte a = (byte) (gradient & 0xff);
            byte b = (byte) ((gradient >> 8) & 0xff);
            if (alphaOnly) {
                for (int i = 0; i < vertexCount; i++) {
                    offset = i * byteStride;
                    colors[offset] = -1;
                    colors[offset + 1] = -1;
                    colors[offset + 2] = -1;
                    colors[offset + 3] = a;
                    colors[offset + 4] = -1;
                    colors[offset + 5] = -1;
                    colors[offset + 6] = -1;
                    colors[offset + 7] = b;
                }
                texEnvMode = GLES11.GL_MODULATE;
            } else {
                for (int i = 0; i < vertexCount; i++) {
                    offset = i * byteStride;
                    colors[offset] = a;
                    colors[offset + 1] = a;
                    colors[offset + 2] = a;
                    colors[offset + 3] = a;
                    colors[offset + 4] = b;
                    colors[offset + 5] = b;
                    colors[offset + 6] = b;
                    colors[offset + 7] = b;
                }
                texEnvMode = GLES11.GL_COMBINE;
            }

            colorsDirty = true;
        }

        /**
         * Usage 0 keeps the vertices in the client-side buffer, deleting a vertex buffer object
         * that an earlier non-zero usage created.
         */
        public void uploadDefault() {
            upload(0);
        }

        /**
         * Copies changed data into the direct buffers. A non-zero usage also creates or updates a
         * vertex buffer object. Nothing is copied for arrays whose dirty flag is clear, so setters
         * must run before this.
         */
        public void upload(int usage) {
            if (verticesDirty) {
                verticesDirty = false;
                vertexBuffer.put(vertices);
                ((Buffer) vertexBuffer).position(0);
                // First upload with a usage creates the buffer object. A different usage
                // reallocates it; the same usage only replaces its contents. If glGenBuffers
                // returns 0, drawing falls back to the client buffer.
                if (usage != 0) {
                    if (bufferId == 0) {
                        int[] bufs = new int[1];
                        GLES11.glGenBuffers(1, bufs, 0);
                        bufferId = bufs[0];
                        if (bufferId > 0) {
                            this.usage = usage;
                            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                            GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, (drawCount * coordSize) * 4, vertexBuffer, this.usage);
                            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                        }
                    } else if (this.usage != usage) {
                        this.usage = usage;
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, (drawCount * coordSize) * 4, vertexBuffer, this.usage);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, (drawCount * coordSize) * 4, vertexBuffer);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    }
                } else if (this.usage != usage) {
                    this.usage = usage;
                    deleteBuffer();
                }
            }

            // Colour and texture arrays always stay client-side, whatever the vertex storage.
            switch (mode) {
                case 1:
                    if (colorsDirty) {
                        colorsDirty = false;
                        colorBuffer.put(colors);
                        ((Buffer) colorBuffer).position(0);
                    }
                    break;
                case 2:
                    if (texCoordsDirty) {
                        texCoordsDirty = false;
                        texCoordBuffer.put(texCoords);
                        ((Buffer) texCoordBuffer).position(0);
                    }
                    break;
                case 3:
                    if (texCoordsDirty) {
                        texCoordsDirty = false;
                        texCoordBuffer.put(texCoords);
                        ((Buffer) texCoordBuffer).position(0);
                    }
                    if (colorsDirty) {
                        colorsDirty = false;
                        colorBuffer.put(colors);
                        ((Buffer) colorBuffer).position(0);
                    }
                    break;
            }
        }

        /**
         * Draws the pairs as one line strip in both halves and their mirrors. The cursor's single
         * pair is one line segment.
         */
        public void drawVertices() {
            GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
            if (bufferId != 0) {
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                drawLines(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                drawLines(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
            } else {
                GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                drawLines(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                drawLines(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
            }
        }

        /**
         * Draws the strip with textureId1 in the left-half matrices and textureId2 in the
         * right-half ones, so each channel's texture lands in its own half. Client state enabled
         * here is disabled again before returning.
         */
        public void drawBoth(int textureId1, int textureId2) {
            GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
            switch (mode) {
                case 3:
                    // The texture environment mode is saved and restored, since setColors chose
                    // MODULATE or COMBINE for this strip only.
                    GLES11.glGetTexEnviv(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvState, 0);
                    GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvMode);
                    GLES10.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glTexCoordPointer(texStride >> 1, GLES11.GL_FLOAT, 0, texCoordBuffer);
                    GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glColorPointer(byteStride >> 1, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawTextured(textureId1, buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawTextured(textureId2, buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawTextured(textureId1, buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawTextured(textureId2, buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                    }
                    GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvState[0]);
                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
                    break;
                case 2:
                    GLES10.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glTexCoordPointer(texStride >> 1, GLES11.GL_FLOAT, 0, texCoordBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawTextured(textureId1, buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawTextured(textureId2, buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawTextured(textureId1, buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawTextured(textureId2, buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                    }
                    GLES10.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
                    break;
                case 1:
                    GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glColorPointer(byteStride >> 1, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawStrip(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawStrip(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawStrip(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawStrip(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                    }
                    GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
                    break;
                default:
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawStrip(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawStrip(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawStrip(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
                        drawStrip(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
                    }
                    break;
            }
        }

        /**
         * Triangle strip over all drawCount vertices, then again in the mirror matrix when there
         * is one.
         */
        private void drawStrip(float[] ltMatrix, float[] gbMatrix) {
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        /**
         * Same as drawStrip but as a line strip.
         */
        private void drawLines(float[] ltMatrix, float[] gbMatrix) {
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        /**
         * Binds the texture, then draws like drawStrip; drawBoth unbinds it afterwards.
         */
        private void drawTextured(int textureId, float[] ltMatrix, float[] gbMatrix) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        private FloatBuffer texCoordBuffer;
        private boolean texCoordsDirty, colorsDirty;
        private ByteBuffer colorBuffer;
        /**
         * The environment mode that drawBoth applies in mode 3; setColors overwrites it.
         */
        private int texEnvMode = GLES11.GL_MODULATE;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        protected void finalize() throws Throwable {
            deleteBuffer();
            super.finalize();
        }

        /**
         * Deletes the vertex buffer object, if any, so later draws use the client-side vertices
         * again.
         */
        public void deleteBuffer() {
            if (bufferId != 0) {
                GLES11.glDeleteBuffers(1, new int[]{bufferId}, 0);
                bufferId = 0;
            }
        }
    }
}
