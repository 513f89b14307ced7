package app.settings2;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLES11;

import app.audio.AnalyzerController;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the analyzer plot with OpenGL ES 1.x.
 */
public class GlPlotRenderer extends AnalyzerOptions {
	private boolean clearPending;
	private int cachedWidth;
	private int cachedHeight;
	private Precision precision;
	private CurveFactory curveFactory;
	private ColorState colorMap;
	private AnalyzerController analyzerSource; // guarded by lock
	private ChannelBars highlightTrailLayer;
	private ChannelBars fillLayer;
	private ChannelBars glowPrimary;
	private ChannelBars glowSecondary;
	private ChannelBars baseLayer;
	private ChannelBars peakLayer;
	private ColorStrip colorsA;
	private ColorStrip colorsB;
	private CurveSource primaryCurve;
	private float offsetX;
	private CurveSource secondaryCurve;
	private float offsetY;
	private CurveSource tertiaryCurve;
	private float blurRadius;
	private StripLayer innerStrip;
	private float boundsBottom;
	private StripLayer outerStrip;
	private StripLayer innerFillStrip;
	private StripLayer outerFillStrip;
	private int viewWidth;
	private int viewHeight;
	/** Pending change bits, consumed by {@link #applyChanges()}. */
	private int headIndex = -1;
	private int startIndex = 0;
	private int selectedIndex = -1;
	private boolean clockwise = false;
	private Orientation orientation = Orientation.Horizontal;
	private boolean showFrame = true;
	private boolean showGrid = false;
	private float centerRatio = 0.5F;
	private float cornerX = 1.0F;
	private float cornerY = 1.0F;
	private float lineWidth = 2.0F;
	private FadeMode baseScale;
	private FadeMode primaryScale;
	private FadeMode secondaryScale;
	private FadeMode outerScale;
	private Alignment alignStart;
	private Alignment alignEnd;
	private float startAngle;
	private float endAngle;
	private float radius;
	private float innerRadius;
	private boolean filled;
	private int markerSize;
	private boolean antialias;
	private int labelSize;
	private int strokeWidth;
	private int[] colors;
	private int[] palette;
	private int borderWidth;
	private BlendMode blendMode;
	private int tickCount;
	private int alpha;
	private int spacing;
	private int shadowAlpha;
	private boolean hasAlphaGradient;
	private boolean enabled;
	private volatile float progress;
	private volatile int frameCount;
	private ChannelBars overlayPrimary;
	private ChannelBars overlaySecondary;
	private int bandCount;
	private int bandLimit;
	private float lineScale;
	private Geometry blurMatrix;
	private double[] samples;
	private ArcSegments arcSegments;
	private final RectF bounds;
	private boolean boundsValid;
	private double minValue;
	private double maxValue;
	private double valueStep;
	private boolean rangeValid;
	private final Object lock;

	/** Number of decimal decades that a given bit count can resolve. */
	protected class Precision {
		public final int bits;
		public final double decades;
		public final double inverseDecades;

		Precision(int bits) {
			// A count of zero or less falls back to 8 bits, which gives about 2.41 decades.
			if (bits <= 0) {
				bits = 8;
			}
			this.bits = bits;
			// decades is log10(2^bits); 16 bits give 65536 steps, about 4.82 decades. The int cast
			// saturates at Integer.MAX_VALUE, so for 31 bits or more the result stays near 9.33.
			decades = -Math.log10(1.0 / (int) Math.pow(2.0, bits));
			inverseDecades = 1.0 / decades;
		}
	}

	@Override
	public void setPrimaryScale(FadeMode m) {
		if (primaryScale != m) {
			primaryScale = m;
			markDirty(1);
		}
	}

	@Override
	public void setShowGrid(boolean showGrid) {
		if (this.showGrid != showGrid) {
			this.showGrid = showGrid;
			markDirty(1);
		}
	}

	@Override
	public void setLabelsVisible(boolean s) {
		if (hasAlphaGradient != s) {
			hasAlphaGradient = s;
			markDirty(-1);
		}
	}

	@Override
	public void setAnchor(BlendMode a) {
		if (blendMode != a) {
			blendMode = a;
			markDirty(-1);
		}
	}

	@Override
	public void setTickCount(int c) {
		if (tickCount != c) {
			tickCount = c;
			markDirty(2);
		}
	}

	@Override
	public void setAlpha(int a) {
		// Alpha is clamped to 0..255 so it fits the single colour byte it ends up in.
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
	public void setLineWidth(float width) {
		// Widths below 0.1 are raised to 0.1 so a line never collapses to zero width.
		if (width < 0.1F) {
			width = 0.1F;
		}
		if (lineWidth != width) {
			lineWidth = width;
			markDirty(1);
		}
	}

	@Override
	public void setPalette(int[] p) {
		// Compares by reference. Repeated null or empty input maps to the same default array and
		// marks nothing, but a new array with the same contents still marks bit 2.
		if (p == null || p.length == 0) {
			p = AnalyzerOptions.DEFAULT_PALETTE;
		}
		if (palette != p) {
			palette = p;
			markDirty(2);
		}
	}

	public void selectAt(PointF pt) {
		selectIndex(indexAt(pt));
	}

	@Override
	public void setSpacing(int s) {
		if (spacing != s) {
			spacing = s;
			markDirty(2);
		}
	}

	@Override
	public void setShadowAlpha(int a) {
		if (a < 0) {
			a = 0;
		}
		if (a > 255) {
			a = 255;
		}
		if (shadowAlpha != a) {
			shadowAlpha = a;
			markDirty(2);
		}
	}

	/**
	 * The shorter side spans -1..1 and the longer side grows by the aspect ratio; for 800x400 the
	 * bounds become left -2, top 1, right 2, bottom -1. Top is kept above bottom so y points up,
	 * and bit 0 is marked because the layout depends on these bounds.
	 */
	public void setViewSize(int viewWidth, int viewHeight) {
		if (viewWidth != this.viewWidth || viewHeight != this.viewHeight) {
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			// The shorter side spans -1..1, the longer side is stretched by the aspect ratio.
			float scaleX;
			float scaleY;
			if (viewWidth > viewHeight) {
				scaleX = (float) viewWidth / viewHeight;
				scaleY = 1.0F;
			} else {
				scaleY = (float) viewHeight / viewWidth;
				scaleX = 1.0F;
			}
			bounds.set(scaleX * -1.0F, scaleY * 1.0F, scaleX * 1.0F, scaleY * -1.0F);
			markDirty(1);
		}
	}

	@Override
	public void setColorList(int[] colors) {
		// Compares by reference, as in setPalette; any new array marks everything dirty.
		if (colors == null || colors.length == 0) {
			colors = AnalyzerOptions.DEFAULT_COLORS;
		}
		if (this.colors != colors) {
			this.colors = colors;
			markDirty(-1);
		}
	}

	@Override
	public void setProgress(float progress) {
		// Neither progress nor the frame count marks anything dirty; both are volatile so other
		// threads see the latest value.
		this.progress = progress;
	}

	@Override
	public void setFrameCount(int n) {
		frameCount = n;
	}

	@Override
	public Object getLock() {
		return lock;
	}

	@Override
	public int getFrameCount() {
		return frameCount;
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		// The new size is ignored here; marking every bit forces a full rebuild on the next pass.
		markDirty(-1);
	}

	/**
	 * Rebuilds whatever the pending change bits ask for: bit 1 buffers, bit 2 paints,
	 * bit 0 layout, bit 4 scale, bit 3 bounds.
	 */
	protected void applyChanges() {
		// Only the bit-2 test reads this snapshot; the later tests read headIndex directly, so
		// bits added while allocateData runs are still seen in the same pass.
		int snap = headIndex;
		if (snap == 0) {
			return;
		}
		if ((snap & 2) != 0) {
			allocateData();
		}
		if ((headIndex & 4) != 0) {
			updatePaints();
		}
		if ((headIndex & 1) != 0) {
			layoutLines();
		}
		if ((headIndex & 0x10) != 0) {
			computeScale();
		}
		if ((headIndex & 8) != 0) {
			boundsValid = true;
		}
		// The cursor is updated on every pass that has pending bits, and clearing all bits
		// afterwards means a later markDirty starts from zero. The initial value -1 has every bit
		// set, so the first pass rebuilds everything.
		updateCursor();
		headIndex = 0;
	}

	@Override
	public void recreateCache() {
		// The old cache is released before the new one is created, and every bit is marked so
		// nothing keeps using curves from the released cache.
		CurveFactory cache = curveFactory;
		if (cache != null) {
			cache.clear();
			curveFactory = null;
		}
		curveFactory = new CurveFactory();
		markDirty(-1);
	}

	public void refreshCurve() {
		if (blurMatrix == null) {
			return;
		}
		clearPending = true;
		// Which blend gets rebuilt depends on whether labels are visible; clearPending is set
		// first so the rebuild runs with a clear queued.
		if (hasAlphaGradient) {
			rebuildSecondaryBlend();
		} else {
			rebuildBlend();
		}
	}

	public void rebuild() {
		syncFromAnalyzer();
	}

	@Override
	public float getLineScale() {
		return lineScale;
	}

	@Override
	public int getMaxTicks() {
		return bandLimit;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/** Adds change bits; once bit 0 is pending the cached geometry is dropped. */
	@Override
	public void markDirty(int phase) {
		// Passing -1 sets every bit. Once bit 0 is set, blurMatrix is null and refreshCurve does
		// nothing until the geometry is built again.
		if (((headIndex = phase | headIndex) & 1) != 0) {
			blurMatrix = null;
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public float getWidth() {
		return blurRadius;
	}

	@Override
	public float getHeight() {
		return boundsBottom;
	}

	@Override
	public boolean isLabelsVisibleState() {
		return hasAlphaGradient;
	}

	@Override
	public void setColorSource(AnalyzerController controller) {
		// The source is swapped under the same lock that getLock exposes, so readers holding that
		// lock see a consistent controller.
		synchronized (lock) {
			if (analyzerSource != controller) {
				analyzerSource = controller;
			}
		}
	}

	@Override
	public void setInnerRatio(float ratio) {
		if (centerRatio != ratio) {
			centerRatio = ratio;
			markDirty(1);
		}
	}

	@Override
	public void setMarkerSize(int size) {
		if (markerSize != size) {
			markerSize = size;
			markDirty(4);
		}
	}

	@Override
	public void setFilled(boolean f) {
		if (filled != f) {
			filled = f;
			markDirty(1);
		}
	}

	@Override
	public void setStrokeWidth(int w) {
		if (strokeWidth != w) {
			strokeWidth = w;
			markDirty(1);
		}
	}

	@Override
	public void setHighlight(int index) {
		if (startIndex != index) {
			startIndex = index;
			markDirty(16);
		}
	}

	@Override
	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			markDirty(1);
		}
	}

	@Override
	public void setSecondaryScale(FadeMode m) {
		if (secondaryScale != m) {
			secondaryScale = m;
			markDirty(1);
		}
	}

	@Override
	public void setBackground(Alignment b) {
		if (alignStart != b) {
			alignStart = b;
			markDirty(1);
		}
	}

	@Override
	public void setRadius(float r) {
		if (radius != r) {
			radius = r;
			markDirty(1);
		}
	}

	@Override
	public void setStartAngle(float startAngle) {
		if (this.startAngle != startAngle) {
			this.startAngle = startAngle;
			markDirty(1);
		}
	}

	@Override
	public void setClockwise(boolean clockwise) {
		if (this.clockwise != clockwise) {
			this.clockwise = clockwise;
			markDirty(1);
		}
	}

	@Override
	public void setLabelSize(int s) {
		if (labelSize != s) {
			labelSize = s;
			markDirty(4);
		}
	}

	@Override
	public void setAntialias(boolean aa) {
		if (antialias != aa) {
			antialias = aa;
			markDirty(1);
		}
	}

	@Override
	public void setBorderWidth(int w) {
		if (borderWidth != w) {
			borderWidth = w;
			markDirty(8);
		}
	}

	@Override
	public void setCornerX(float cornerX) {
		if (this.cornerX != cornerX) {
			this.cornerX = cornerX;
			markDirty(1);
		}
	}

	@Override
	public void setBaseScale(FadeMode baseScale) {
		if (this.baseScale != baseScale) {
			this.baseScale = baseScale;
			markDirty(1);
		}
	}

	@Override
	public void setOrientation(Orientation orientation) {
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
			// Each point takes two vertices of two floats, which is 16 bytes per point. For 64
			// points that is 128 vertices, 256 floats and 1024 bytes.
			int points = GlPlotRenderer.getPointCount(GlPlotRenderer.this);
			vertexCount = points * 2;
			vertices = new float[points * 4];
			ByteBuffer buffer = ByteBuffer.allocateDirect(points * 16);
			buffer.order(ByteOrder.nativeOrder());
			vertexBuffer = buffer.asFloatBuffer();
			// The x step spreads the points evenly over 0..1, so point 0 sits at 0 and the last
			// point sits at 1.
			float step = 1.0F / (GlPlotRenderer.getPointCount(GlPlotRenderer.this) - 1);
			// In arc mode both vertices of every point start at the arc start x with y 0.
			// Otherwise both start at the layout base offset, which gives a band of zero height.
			if (GlPlotRenderer.getArcSegments(GlPlotRenderer.this) != null) {
				for (int point = 0; point < GlPlotRenderer.getPointCount(GlPlotRenderer.this); point++) {
					int base = point * 4;
					vertices[base] = GlPlotRenderer.getArcSegments(GlPlotRenderer.this).startX;
					vertices[base + 1] = 0.0F;
					vertices[base + 2] = GlPlotRenderer.getArcSegments(GlPlotRenderer.this).startX;
					vertices[base + 3] = 0.0F;
				}
			} else if (GlPlotRenderer.getLayout(GlPlotRenderer.this) != null) {
				for (int point = 0; point < GlPlotRenderer.getPointCount(GlPlotRenderer.this); point++) {
					int base = point * 4;
					float x = vertices[base] = point * step;
					vertices[base + 1] = GlPlotRenderer.getLayout(GlPlotRenderer.this).baseOffset;
					vertices[base + 2] = x;
					vertices[base + 3] = GlPlotRenderer.getLayout(GlPlotRenderer.this).baseOffset;
				}
			}
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);
			if (this.singleColor) {
				fillColor = colorOrAlpha;
			} else {
				int count = vertexCount;
				// Each vertex takes four colour bytes (RGBA), which is 8 bytes per point. Both
				// vertices of a point get the same colour, so the colour array needs at least one
				// entry per point.
				fillColorBytes = new byte[count * 4];
				fillColorBuffer = ByteBuffer.allocateDirect(count * 4);
				fillColorBuffer.order(ByteOrder.nativeOrder());
				for (int point = 0; point < GlPlotRenderer.getPointCount(GlPlotRenderer.this); point++) {
					int base = point * 8;
					int rgb = GlPlotRenderer.getColors(GlPlotRenderer.this)[point];
					byte red = (byte) (rgb >> 16 & 0xff);
					fillColorBytes[base + 4] = red;
					fillColorBytes[base] = red;
					byte green = (byte) (rgb >> 8 & 0xff);
					fillColorBytes[base + 5] = green;
					fillColorBytes[base + 1] = green;
					byte blue = (byte) (rgb & 0xff);
					fillColorBytes[base + 6] = blue;
					fillColorBytes[base + 2] = blue;
					// Only the low byte of colorOrAlpha is used here as the alpha of every palette
					// colour.
					byte alphaByte = (byte) (colorOrAlpha & 0xff);
					fillColorBytes[base + 7] = alphaByte;
					fillColorBytes[base + 3] = alphaByte;
				}
				fillColorBuffer.put(fillColorBytes);
				((Buffer) fillColorBuffer).position(0);
			}
		}

		private void drawLineStrips(float[] matrix, float[] extraMatrix) {
			GLES10.glPushMatrix();
			GLES10.glMultMatrixf(matrix, 0);
			// With the 16-byte stride set by drawSegments, each strip reads one vertex per point,
			// so the count is points rather than vertexCount.
			GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, vertexCount / 2);
			GLES10.glPopMatrix();
			if (extraMatrix != null) {
				GLES10.glPushMatrix();
				GLES10.glMultMatrixf(extraMatrix, 0);
				GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, vertexCount / 2);
				GLES10.glPopMatrix();
			}
		}

		private void drawTriangleStrips(float[] matrix, float[] extraMatrix) {
			GLES10.glPushMatrix();
			GLES10.glMultMatrixf(matrix, 0);
			// The strip alternates start and end vertices, which fills the band between the two
			// edges of every point.
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertexCount);
			GLES10.glPopMatrix();
			if (extraMatrix != null) {
				GLES10.glPushMatrix();
				GLES10.glMultMatrixf(extraMatrix, 0);
				GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertexCount);
				GLES10.glPopMatrix();
			}
		}

		public void drawFill(float[] matrix, float[] extraMatrix) {
			if (singleColor) {
				int color = fillColor;
				// Splits the ARGB int into the R, G, B, A order that glColor4ub expects; each byte
				// cast keeps only the low 8 bits of the shift.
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
				if (GlPlotRenderer.showsInnerEdge(GlPlotRenderer.this)) {
					// A 16-byte stride skips every other vertex, so this strip follows only the
					// first vertex of each point.
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
				}
				if (GlPlotRenderer.showsOuterEdge(GlPlotRenderer.this)) {
					((Buffer) vertexBuffer).position(2);
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
					((Buffer) vertexBuffer).position(0);
				}
			} else {
				GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
				// An 8-byte colour stride picks one colour per point to match the vertex stride.
				// This works because both vertices of a point share the same colour.
				GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 8, fillColorBuffer);
				if (GlPlotRenderer.showsInnerEdge(GlPlotRenderer.this)) {
					GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 16, vertexBuffer);
					drawLineStrips(matrix, extraMatrix);
				}
				if (GlPlotRenderer.showsOuterEdge(GlPlotRenderer.this)) {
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
				int count = vertexCount;
				// The stroke colour arrays are allocated again on every call in palette mode.
				// Single-colour mode only stores the ARGB value.
				strokeColorBytes = new byte[count * 4];
				(strokeColorBuffer = ByteBuffer.allocateDirect(count * 4)).order(ByteOrder.nativeOrder());
				for (int point = 0; point < GlPlotRenderer.getPointCount(GlPlotRenderer.this); point++) {
					int base = point * 8;
					int rgb = GlPlotRenderer.getColors(GlPlotRenderer.this)[point];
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
			if (dirty) {
				dirty = false;
				// put writes from position 0, which every earlier upload reset, so this replaces
				// the whole buffer.
				vertexBuffer.put(vertices);
				((Buffer) vertexBuffer).position(0);
			}
		}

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

		public void setSegment(int point, float startX, float startY, float endX, float endY) {
			int base = point * 4;
			vertices[base] = startX;
			vertices[base + 1] = startY;
			vertices[base + 2] = endX;
			vertices[base + 3] = endY;
			dirty = true;
		}

		public void setYRange(int point, float startY, float endY) {
			int base = point * 4;
			vertices[base + 1] = startY;
			vertices[base + 3] = endY;
			dirty = true;
		}
	}

	protected class Geometry {
		public float baseValue;
		public float rangeValue;
		public float[] startX;
		public float[] startY;
		public float[] endX;
		public float[] endY;
		public float[] fillStartX;
		public float[] fillStartY;
		public float[] fillEndX;
		public float[] fillEndY;

		public Geometry() {}
	}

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
			baseRadius = GlPlotRenderer.getCenterRatio(GlPlotRenderer.this) * 1.0F;
			scaledRadius = baseRadius * GlPlotRenderer.getZoomX(GlPlotRenderer.this);
			float spanFraction = (1.0F - GlPlotRenderer.getCenterRatio(GlPlotRenderer.this)) * 1.0F;
			scaledSpan = spanFraction * GlPlotRenderer.getZoomY(GlPlotRenderer.this);

			// A fade edge of None keeps the full scaled extent; any other fade mode starts that
			// edge at 0.
			scaleStart = GlPlotRenderer.getFadeLeft(GlPlotRenderer.this) == FadeMode.None ? scaledRadius : 0.0F;
			scaleEnd = GlPlotRenderer.getFadeRight(GlPlotRenderer.this) == FadeMode.None ? scaledSpan : 0.0F;

			if (GlPlotRenderer.isQuarterSweep(GlPlotRenderer.this)) {
				sweepAngle = Math.PI / 2.0;
				float outerX = baseRadius;
				float outerY = baseRadius;
				startX = 0.0F;
				endX = outerX;
				startY = 0.0F;
				endY = outerY;
				centerX = 0.0F;
			} else {
				sweepAngle = Math.PI;
				float outer = 1.0F + baseRadius;
				float inner = 1.0F - baseRadius;
				startX = 1.0F;
				startY = inner;
				endX = 0.0F;
				endY = outer;
				centerX = 0.0F;
			}

			// The angles run down from the full sweep to 0. With 5 points and a half sweep, the
			// step is π/4 and point 2 lies at π/2.
			double angleStep = sweepAngle / (GlPlotRenderer.getPointCount(GlPlotRenderer.this) - 1);

			cosTable = new float[GlPlotRenderer.getPointCount(GlPlotRenderer.this)];
			sinTable = new float[GlPlotRenderer.getPointCount(GlPlotRenderer.this)];

			for (int idx = 0; idx < GlPlotRenderer.getPointCount(GlPlotRenderer.this); idx++) {
				double angle = sweepAngle - idx * angleStep;
				cosTable[idx] = (float) Math.cos(angle);
				sinTable[idx] = (float) Math.sin(angle);
			}
		}

		/** Angle of point {@code i}; point 0 lies at the full sweep angle. */
		public double angleAt(int i) {
			double step = sweepAngle / (GlPlotRenderer.getPointCount(GlPlotRenderer.this) - 1);
			return sweepAngle - step * i;
		}

		/** Index of the point whose angle is closest to {@code angle}. */
		public int indexOf(double angle) {
			double step = sweepAngle / (GlPlotRenderer.getPointCount(GlPlotRenderer.this) - 1);
			// This is the inverse of angleAt: with 5 points and a half sweep, an angle of π/2 maps
			// to index 2. The result is not clamped, so angles outside the sweep give indices
			// outside 0..points-1.
			return (int) Math.round((sweepAngle - angle) / step);
		}
	}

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
			bottom = (baseOffset = GlPlotRenderer.getCenterRatio(GlPlotRenderer.this) * 1.0F) * GlPlotRenderer.getZoomX(GlPlotRenderer.this);
			rightWidth = (1.0F - GlPlotRenderer.getCenterRatio(GlPlotRenderer.this)) * 1.0F * GlPlotRenderer.getZoomY(GlPlotRenderer.this);
			// This uses the same rule as the arc layout: an edge with no fade keeps its scaled
			// extent, and a faded edge starts at 0.
			downScale = GlPlotRenderer.getFadeLeft(GlPlotRenderer.this) == FadeMode.None ? bottom : 0.0F;
			endMarker = GlPlotRenderer.getFadeRight(GlPlotRenderer.this) == FadeMode.None ? rightWidth : 0.0F;
			offset = 0.0F;
			ratio = baseOffset;
			count = GlPlotRenderer.getPointCount(GlPlotRenderer.this);
			anchor = baseOffset;
		}
	}

	protected static class CurveFactory {
		public ColorStrip hue = new ColorStrip();
		public ColorStrip saturation = new ColorStrip();
		public CurveSource brightness = new CurveSource();
		public CurveSource alpha = new CurveSource();
		public CurveSource gamma = new CurveSource();
		public CurveSource contrast = new CurveSource();

		public CurveFactory() {}

		public void clear() {
			// Each member is released before it is set to null; after this call the factory holds
			// nothing and is not reused.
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
}
