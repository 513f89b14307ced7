package app.settings2;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import app.audio.AnalyzerController;
import app.res.CornerCoords;

public class GlPlotRenderer extends AnalyzerOptions {

	protected static class CurveFactory {
		
		public ColorStrip hue;
		public ColorStrip saturation;
		public CurveSource brightness;
		public CurveSource alpha;
		public CurveSource gamma;
		public CurveSource contrast;
		
		public CurveFactory() {
			this.hue = new ColorStrip();
			this.saturation = new ColorStrip();
			this.brightness = new CurveSource();
			this.alpha = new CurveSource();
			this.gamma = new CurveSource();
			this.contrast = new CurveSource();
		}
		
		/**
		 * After this call every field is null, so a second clear() or any later use of the factory
		 * throws a NullPointerException.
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
        	// Each field that reads from the outer renderer needs an outer instance, so a Layout
        	// only reflects the settings that were in place when it was constructed.
        	this.baseOffset = 1.0f * GlPlotRenderer.getCenterRatio(GlPlotRenderer.this);
        	this.bottom = this.baseOffset * GlPlotRenderer.getZoomX(GlPlotRenderer.this);
        	this.rightWidth = (1.0f - GlPlotRenderer.getCenterRatio(GlPlotRenderer.this)) * 1.0f * GlPlotRenderer.getAlphaScale(GlPlotRenderer.this);
            // When there is no fade, the left fade length equals the whole left extent; otherwise
            // it is 0. The right side works the same way through endMarker.
            this.downScale = (GlPlotRenderer.getFadeLeft(GlPlotRenderer.this) == AnalyzerOptions.FadeMode.None ? this.bottom : 0.0f);
            this.endMarker = (GlPlotRenderer.getFadeRight(GlPlotRenderer.this) == AnalyzerOptions.FadeMode.None ? this.rightWidth : 0.0f);
            this.offset = 0.0f;
            this.ratio = this.baseOffset;
            this.count = GlPlotRenderer.getPointCount(GlPlotRenderer.this);
            this.anchor = this.baseOffset;
        }
	}
	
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
	
	protected class LogScale {
		
		public final int bitDepth;
		public final double logScale;
		public final double invLogStep;
		
		LogScale(int bitDepth) {
			// Zero or negative depths fall back to 8 bits so that logScale stays positive and
			// invLogStep never divides by zero.
			if (bitDepth <= 0) {
				bitDepth = 8;
			}
			this.bitDepth = bitDepth;
			// For bitDepth n this is log10(2^n), the decades spanned by an n-bit range, e.g. 8
			// bits gives log10(256) ≈ 2.408. The int cast overflows for bitDepth 31 or more, so
			// the usable range is 1 to 30.
			this.logScale = -Math.log10(1.0d / ((int) Math.pow(2.0d, bitDepth)));
			this.invLogStep = 1.0d / this.logScale;
		}
	}

	private int surfaceWidth;
    private int surfaceHeight;
    private AnalyzerController analyzerSource;
    private int headIndex = -1;
    private int startIndex = 0;
    private int selectedIndex = -1;
    private boolean animating = false;
    private Orientation orientation = Orientation.Horizontal;
    private boolean dualSided = true;
    private final Object lock;
    private boolean drawLinesB;
    private boolean filledB;
    private boolean dirty = false;
    private CurveFactory curveFactory;
    private float plotLeft;
    private float plotTop;
    private float plotRight;
    private float plotBottom;
    private float centerRatio = 0.5f;
    private float gap = 1.0f;
    private float alpha3 = 1.0f;
    private float lineWidth = 2.0f;
    private AnalyzerOptions.FadeMode anchorStart = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorEnd = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorTop = FadeMode.None;
    private AnalyzerOptions.FadeMode anchorBottom = FadeMode.None;
    private AnalyzerOptions.Alignment alignStart = Alignment.BaseLine;
    private AnalyzerOptions.Alignment alignEnd = Alignment.BaseLine;
    private float cornerX = 8.0f;
    private float cornerY = 8.0f;
    private float cornerScaleX = 1.0f;
    private float cornerScaleY = 1.0f;
    private boolean antialias = true;
    private int colorA = 0;
    private boolean colorBEnabled = false;
    private int colorB = 0;
    private int highlightSize = 0x3F000000;
    private int[] colors = AnalyzerOptions.DEFAULT_COLORS;
    private int[] colorsOpt = AnalyzerOptions.DEFAULT_COLORS_OPT;
    private int alphaLevel = 0x7F7F7F7F;
    private BlendMode blendMode = BlendMode.AlphaBlend;
    private int colorPrimary = -1;
    private int alpha = 0;
    private int colorTertiary = -1;
    private int alpha2 = 255;
    private boolean hasAlphaGradient = false;
    private boolean enabled = false;
    private volatile float rate = 1.0f;
    private volatile int frameCount = 60;
    private ColorState colorMap;
    private ChannelBars outlineLayer = null;
    private ChannelBars altBuffer2 = null;
    private int sampleCount = 128;
    private int bufferSize = 0x200;
    private int applySecondaryBlend = 500;
    private int applyLayerA = 0;
    private int applyLayerC = 0;
    private int bandLimit = 0;
    private boolean dirty2 = false;
    private float angleScale = 0.000f;
    private int drawLightingGradient = 0;
    private ColorMatrices buildFilteringGradient = null;
    private long lastFrameTime = 0;
    private double elapsed = 0.0d;
    private float[] gradientPositions = null;
    private ChannelBars bassBars;
    private ChannelBars airBars;
    private float[] data = null;
    private LogScale logScale;
    private ColorStrip colorsA;
    private ColorStrip colorsB;
    private CurveSource curveLeft;
    private CurveSource curveRight;
    private double[] angleTable = null;
    private double[] curveDerivs = null;
    private ArcSegments arcSegments = null;
    private Layout layout = null;
    private CurveSource glowScaleOffset;
    private final RectF bounds = new RectF();
    private boolean boundsValid = false;
    private double minAngle = 10.0d;
    private double epsilon = 0.05d;
    private double offset = 0.0d;
    private ChannelBars auxLineA;
    private ChannelBars auxLineB;
    private ChannelBars glowPrimaryOffset;
    private ChannelBars glowSecondary;
    private boolean dirtyAxes = false;
    private LineRenderer getModeB;
    private LineRenderer indicatorB;
    private LineRenderer indicatorC;
    private CurveSource activeTexture;
    private LineRenderer applyBlendMode;
    private LineRenderer cursorLine;
    private int[] basePalette;
    private int paletteSize;
    private int paletteStride;
    private int[] palette;
    private int[] blendRowB;
    private int[] blendRowC;
    private final Paint paintA;
    private final Paint paintB;

    public GlPlotRenderer(Object lock) {
        this.lock = lock;

        BlurMaskFilter blurMaskFilterA = new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL);
        this.paintA = new Paint();
        this.paintA.setMaskFilter(blurMaskFilterA);

        BlurMaskFilter blurMaskFilterB = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL);
        this.paintB = new Paint();
        this.paintB.setMaskFilter(blurMaskFilterB);
        // 0x7F gives paintB roughly half opacity, and its blur radius is twice that of paintA.
        this.paintB.setAlpha(0x7F);
    }

    private void fillSwizzledRow(int color, int[] pixels, int[] swizzled) {
        // One pixel per entry of "pixels", a single row high; "pixels" is overwritten with the
        // rendered row, and "swizzled" must be at least as long as it.
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPaint(paint);
        int[] segmentData = {-1, 0};
        paint.setColor(Color.BLACK);
        // The two-stop gradient from -1 (opaque white) to 0 (fully transparent) runs across the
        // row width, so the solid color drawn first is overlaid by white that fades out from left
        // to right.
        paint.setShader(new LinearGradient(0.0f, 0.0f, (float) pixels.length, 0.0f, segmentData, null, Shader.TileMode.MIRROR));
        canvas.drawPaint(paint);
        bitmap.prepareToDraw();
        bitmap.getPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        // Swap the red and blue channels
        for (int i = 0; i < pixels.length; i++) {
            // Moves bits 0-7 into 16-23 and bits 16-23 into 0-7, keeping alpha and green, so an
            // ARGB pixel from Bitmap.getPixels becomes ABGR byte order. The mask after ">> 16" is
            // needed because the shift is arithmetic and would otherwise copy the sign bit of the
            // alpha byte into the high bits.
            swizzled[i] = (pixels[i] << 16) & 0x00FF0000 | (pixels[i] & ~0x00FF00FF) | (pixels[i] >> 16) & 0x000000FF;
        }
    }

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

    private void drawAlphaBlend(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (this.hasAlphaGradient) {
            int[] colorData = new int[]{Color.BLACK, Color.WHITE};
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
        } else {
            // The vertical base gradient uses the caller's "pixels" as its color stops, so
            // "pixels" needs at least two entries; the horizontal layers are then drawn over it.
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, pixels, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            int[] colorData = null;
            float[] positions = null;
            if (this.alpha2 > 0) {
                int firstColor = this.alpha << 24 | this.colorPrimary & 0x00FFFFFF;
                int secondColor = this.colorPrimary & 0x00FFFFFF;
                int thirdColor = this.alpha2 << 24 | this.colorTertiary & 0x00FFFFFF;
                // alpha2 runs 0-255, so the split point lies between 1.0 and 0.5; alpha2 = 255
                // gives 1 - 255/510 = 0.5. The two stops at "pos" form a hard edge between the
                // primary ramp and the tertiary ramp.
                float pos = 1.0f - ((float) this.alpha2 / 510.0f);
                // The stop at "pos" is repeated with different colors so the gradient jumps there
                // instead of blending the primary color into the tertiary color.
                colorData = new int[]{firstColor, secondColor, this.colorTertiary & 0x00FFFFFF, thirdColor};
                positions = new float[]{0.0f, pos, pos, 1.0f};
                int[] secondLayer = new int[]{Color.WHITE & 0x00FFFFFF, Color.WHITE, Color.WHITE};
                float[] secondPositions = new float[]{0.0f, pos, 1.0f};
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, positions, Shader.TileMode.MIRROR));
                canvas.drawPaint(paint);
                paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, secondLayer, secondPositions, Shader.TileMode.MIRROR));
                // MULTIPLY with a white overlay whose alpha ramps up keeps the colors and scales
                // the alpha of what is already drawn. The xfermode is set only after the colored
                // layer has been drawn, so that layer is still composited normally.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                canvas.drawPaint(paint);
            } else {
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
        // scaledData must hold at least width * height entries, and tempData at least as many as
        // scaledData, because the loop below indexes tempData up to scaledData.length.
        bitmap.getPixels(scaledData, 0, width, 0, 0, width, height);
        for (int i = 0; i < scaledData.length; i++) {
            tempData[i] = (scaledData[i] << 16) & 0x00FF0000 | (scaledData[i] & ~0x00FF00FF) | (scaledData[i] >> 16) & 0x000000FF;
        }
    }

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
                int firstColor = this.alpha << 24 | Color.WHITE & 0x00FFFFFF;
                int secondColor = Color.WHITE & 0x00FFFFFF;
                int thirdColor = this.alpha2 << 24 | Color.WHITE & 0x00FFFFFF;
                float pos = 1.0f - ((float) this.alpha2 / 510.0f);
                colorData = new int[]{firstColor, secondColor, Color.WHITE & 0x00FFFFFF, thirdColor};
                positions = new float[]{0.0f, pos, pos, 1.0f};
                // The black-to-transparent layer spans 0 to "pos" and is then clamped, so it
                // darkens only the part left of the split point.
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

    private void drawFilteringBlend(int width, int height, int[] pixels, int[] scaledData, int[] tempData) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (this.hasAlphaGradient) {
            int[] colorData = new int[]{Color.WHITE, Color.BLACK};
            paint.setShader(new LinearGradient(0.0f, 0.0f, (float) width, 0.0f, colorData, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
        } else {
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, pixels, null, Shader.TileMode.MIRROR));
            canvas.drawPaint(paint);
            int[] colorData = null;
            float[] positions = null;
            if (this.alpha2 > 0) {
                // ORing with 0x00000000 leaves a pure black color whose only content is the alpha
                // byte, so this layer controls only opacity.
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

    private void buildGradientRow(boolean customAlpha, int[] colorData, int[] scaledData, int[] tempData) {
        // LinearGradient needs at least two colors, so a single color is written directly into
        // every slot. An empty colorData would throw on colorData[0].
        if (colorData.length > 1) {
            float[] stepData = null;
            if (customAlpha) {
                stepData = new float[colorData.length];
                float step = 1.0f;
                // Stop positions halve from the right end, e.g. for 4 colors they are 0, 0.25,
                // 0.5, 1, so the earlier colors are packed toward the left. The first stop is
                // forced to 0 because LinearGradient expects the positions to start there.
                for (int i = stepData.length - 1; i > 0; i--) {
                    stepData[i] = step;
                    step /= 2.0f;
                }
                stepData[0] = 0.0f;
            }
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
            for (int i = 0; i < scaledData.length; i++) {
                scaledData[i] = colorData[0];
                // The same red/blue swap as the bitmap path, written in a different operand order,
                // so both branches give tempData the same byte layout.
                tempData[i] = colorData[0] & ~0x00FF00FF | (colorData[0] >> 16) & 0x000000FF | (colorData[0] << 16) & 0x00FF0000;
            }
        }
    }

    /**
     * Builds a 4x4 GL matrix for each half of rect. Each one maps the unit-like source quad onto
     * that half, with the corner and axis chosen by orientation and the "dirty" flag.
     */
    private GlPlotRenderer.ColorMatrices computeMatrices(RectF rect) {
        GlPlotRenderer.ColorMatrices colorMatrices = new GlPlotRenderer.ColorMatrices();
        CornerCoords.Corner corner1 = null;
        CornerCoords.Corner corner2 = null;
        CornerCoords.Orientation wOrientation = null;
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

        // Four x,y pairs: (0,0), (min,0), (0,max), (min,max). With minValue 2 in the one-sided
        // default case, the source quad is twice as wide, which halves the horizontal scale of the
        // mapped half.
        float[] src = new float[]{0.0f, 0.0f, colorMatrices.minValue, 0.0f, 0.0f, colorMatrices.maxValue, colorMatrices.minValue, colorMatrices.maxValue};
        float[] dst = new float[8];
        float centerX = rect.centerX();
        RectF halfRectLeft = new RectF(rect.left, rect.top, centerX, rect.bottom);
        RectF halfRectRight = new RectF(centerX, rect.top, rect.right, rect.bottom);

        Matrix matrix = new Matrix();
        CornerCoords.fillCornersFromRect(halfRectLeft, wOrientation, corner1, dst);
        // With a count of 4, setPolyToPoly fits a full perspective transform from the four source
        // points to the four corners written into dst.
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        colorMatrices.matrixA = new float[16];
        CornerCoords.toGlMatrix(matrix, colorMatrices.matrixA);

        // dst is reused; it is overwritten here after matrixA has already been copied out, so the
        // order of these steps matters.
        CornerCoords.fillCornersFromRect(halfRectRight, wOrientation, corner2, dst);
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        colorMatrices.matrixB = new float[16];
        CornerCoords.toGlMatrix(matrix, colorMatrices.matrixB);

        if (this.dualSided) {
            float[] flipMatrix = new float[16];
            android.opengl.Matrix.setIdentityM(flipMatrix, 0);
            android.opengl.Matrix.scaleM(flipMatrix, 0, 1.0f, -1.0f, 1.0f);

            float[] mirroredA = new float[16];
            // Multiplying by the flip on the left negates the output y of matrixA, which mirrors
            // that half vertically. matrixC and matrixD are set only when dualSided is true and
            // are null otherwise.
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
}
