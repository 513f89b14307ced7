/*
 * Turns SpectrumAnalyzer results into a GL spectrum display. Per-bar levels are read from the
 * analyzer's result ring and scaled to 0..1. Each level is then looked up in a colour table and
 * written both as a row of a scrolling history texture and into bar, peak and glow meshes, which
 * are drawn with one of three blend modes. Setters only store values and OR bits into dirtyFlags.
 * applyDirtyFlags runs from update before any result is read and rebuilds, in order, colour
 * tables, paints, layout meshes, the log scale and the cursor. update consumes a paced batch of
 * new results and uploads them; render draws the current meshes and flags the batch maxima for
 * reset on the next update. In mono each bottom buffer aliases its top buffer; in stereo, left and
 * right values feed separate buffers, and swappedLayout picks a log-scale path without outline
 * bitmaps instead of the frequency-mapped path.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.audio.AnalyzerController;
import app.render.BaseMesh;
import app.render.ShaderPrograms;
import app.render.TexturedMesh;
import app.render.Vec3;
import app.res.CornerCoords;

import com.seltenex.spectrolizer.SpectrumAnalyzer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class SpectrumRenderer2 extends AnalyzerOptions {
   /**
    * Object supplied by the owner; setAnalyzerSource synchronises on it and getLock hands it out
    * so callers can coordinate with the same monitor.
    */
   private final Object lock;
   private final Paint primaryPaint;
   private final Paint secondaryPaint;
   /**
    * Set by render and consumed by the next updateFromAnalyzer, which zeroes peakLevels so the low
    * bars show the maximum reached since the last drawn frame rather than since start-up.
    */
   private boolean peaksReset;
   /**
    * Bit set of pending rebuilds: 1 layout, 2 colour tables, 4 outline paints, 8 peak reset and
    * cursor, 16 log scale; -1 sets every bit. It starts at -1 so the first applyDirtyFlags builds
    * everything.
    */
   private int dirtyFlags;
   private int lastWidth;
   private int lastHeight;
   /**
    * Chooses the LogScale depth in updateLogScale: -1 derives the bit count from the source sample
    * size, 0 from bandsPerOctave, and any other value is used as the bit count itself.
    */
   private int scaleMode;
   /**
    * Bar under the cursor, or -1 for none; updatePeaks and resetPeaks only read levels while it
    * lies in 0..barCount-1, and updateCursor only creates the line while it is non-negative.
    */
   private int selectedIndex;
   /**
    * Decaying peak of the selected bar's raw level, left channel in stereo; peakValueY is the
    * right channel, or a copy of peakValue in mono.
    */
   private float peakValue;
   private float peakValueY;
   /**
    * Last raw level that raised the matching peak value; frameMaxY does the same for the right
    * channel. Both are zeroed by resetPeaks and exposed through getters.
    */
   private float frameMax;
   private float frameMaxY;
   /**
    * When set, rebuildLayout starts from viewportRect, which keeps the surface aspect ratio,
    * instead of the fixed -1..1 square.
    */
   private boolean boundsFromViewport;
   private AnalyzerOptions.Orientation layoutMode;
   private boolean mirrored;
   private boolean reversed;
   /**
    * Position of the base line within the unit span; both layout classes turn it, with
    * spacingRatio and glowScale, into the base position and the lengths bars may grow inward and
    * outward.
    */
   private float barRatio;
   private float spacingRatio;
   private float glowScale;
   private float scaleFactor;
   /**
    * FadeMode.None lets bars grow on that side of the base; any other mode zeroes growth on that
    * side and shows the scrolling history texture there instead through a curve layer.
    */
   private AnalyzerOptions.FadeMode primaryFadeMode;
   private AnalyzerOptions.FadeMode secondaryFadeMode;
   /**
    * A marker mode other than None adds a history-textured layer at the radius chosen by the
    * matching alignment; Faded also selects a fading shader for it.
    */
   private AnalyzerOptions.FadeMode startMarkerMode;
   private AnalyzerOptions.FadeMode endMarkerMode;
   private AnalyzerOptions.Alignment startMarkerAlign;
   private AnalyzerOptions.Alignment endMarkerAlign;
   private float startMarkerOffset;
   private float endMarkerOffset;
   private float startMarkerScale;
   private float endMarkerScale;
   /**
    * Enables the filled outline bitmaps built from the current levels; each enabled outline or
    * halo also scales the low-bar alpha by 0.75 in rebuildLayout.
    */
   private boolean primaryOutline;
   /**
    * Zero means the outline paint takes the palette gradient; any other value is used as a flat
    * colour. secondaryColor works the same for the halo paint.
    */
   private int primaryColor;
   private boolean secondaryOutline;
   private int secondaryColor;
   /**
    * Passed whole as the glow bars' uniform colour; zero leaves glowTop and glowBottom null, and
    * every glow step checks for that.
    */
   private int mixRatio;
   /**
    * Colours spread across the bars and, when no alternate palette applies, across the per-bar
    * colour tables; setPalette keeps it non-empty by substituting the default.
    */
   private int[] palette;
   private int[] alternatePalette;
   private int cursorColor;
   private AnalyzerOptions.BlendMode blendMode;
   /**
    * Tint colour and alpha at the low end of the level ramp in the blend tables; the secondary
    * pair covers the high end, and secondaryTintAlpha also sets where the two ramps meet.
    */
   private int primaryTint;
   private int primaryTintAlpha;
   private int secondaryTint;
   private int secondaryTintAlpha;
   /**
    * Selects pushFrameScaled and drawFrame instead of pushFrameMapped and drawFrameByBlend; it
    * also changes how colour tables are built, so changing it rebuilds everything.
    */
   private boolean swappedLayout;
   private boolean peaksEnabled;
   /**
    * Volatile because setters may run on another thread; read on each pushed value without any
    * rebuild, it multiplies each mapped level before the clamp to 1.
    */
   private volatile float smoothingFactor;
   /**
    * Target draws per second; updateFromAnalyzer divides sampleRate by it with integer division,
    * so it must not be zero.
    */
   private volatile int refreshRate;
   /**
    * GL textures owned for the current surface; textureTop, outlineTop and the other texture
    * fields point into it after rebuildLayout.
    */
   private SpectrumRenderer2.TextureSet textureSet;
   private SpectrumRenderer2.TextureBuffer textureTop;
   private SpectrumRenderer2.TextureBuffer textureBottom;
   /**
    * Low bars show peakLevels, the maximum since the last render, and high bars the newest result;
    * in mono each Bottom field aliases its Top.
    */
   private BarBuffer lowBarsTop;
   private BarBuffer lowBarsBottom;
   private BarBuffer highBarsTop;
   private BarBuffer highBarsBottom;
   /**
    * Null unless mixRatio is non-zero; peakTop and peakBottom are likewise null unless
    * peaksEnabled, so each use checks the Top field first.
    */
   private BarBuffer glowTop;
   private BarBuffer glowBottom;
   private BarBuffer peakTop;
   private BarBuffer peakBottom;
   /**
    * Outline and halo bitmaps receive path points only from pushFrameMapped, so on the swapped
    * path they are neither fed nor drawn.
    */
   private SpectrumRenderer2.PathTexture outlineTop;
   private SpectrumRenderer2.PathTexture outlineBottom;
   private SpectrumRenderer2.PathTexture haloTop;
   private SpectrumRenderer2.PathTexture haloBottom;
   /**
    * Curves on the inner (primary) and outer (secondary) side of the base; they show either the
    * scrolling history texture or, when unfaded, the outline and halo textures.
    */
   private SpectrumRenderer2.LineBuffer primaryCurve;
   private SpectrumRenderer2.LineBuffer secondaryCurve;
   private SpectrumRenderer2.LineBuffer startMarkerLayer;
   private SpectrumRenderer2.LineBuffer endMarkerLayer;
   private SpectrumRenderer2.FillBuffer cursorLine;
   /**
    * Texture dimensions for the history: textureWidth holds barCount texels per row plus padding,
    * and historyLength of the textureHeight rows fall inside the sampled range.
    */
   private int textureWidth;
   private int textureHeight;
   /**
    * Holds the current write row of the history ring and the pixel buffers handed back by
    * TextureBuffer.allocate so they can be reused across rebuilds.
    */
   private AnalyzerOptions.ColorState historyRing;
   private int historyLength;
   /**
    * Copied from the analyzer's windowSize; used as results per second when pacing reads and to
    * size the history.
    */
   private int sampleRate;
   /**
    * Values per analyzer result; in stereo these are interleaved left/right pairs, two per bar.
    */
   private int bandCount;
   private int barCount;
   private boolean stereo;
   /**
    * Filled from the analyzer's sampleRate field and used as bands per octave for the frequency
    * curve, the log-scale depth, curve segment counts and outline bitmap width.
    */
   private float bandsPerOctave;
   /**
    * Bytes per analyzer sample; only the -1 scale mode depends on it.
    */
   private int sourceLength;
   private SpectrumRenderer2.GradientMatrices gradientMatrices;
   /**
    * rawColors holds one palette colour per bar for the bar meshes and tints; swappedColors is the
    * red/blue swapped copy.
    */
   private int[] rawColors;
   private int[] swappedColors;
   /**
    * Level-to-colour lookup tables: lutRowStride entries per bar, of which indices 0..lutMaxIndex
    * are used. lutSecondary, the channel-swapped copy, is what goes into the history texture.
    */
   private int[] lutPrimary;
   private int[] lutSecondary;
   private int lutMaxIndex;
   private int lutRowStride;
   private SpectrumRenderer2.LogScale logScale;
   /**
    * Count of analyzer results already consumed; fractionalCarry keeps the fraction of a result
    * not yet consumed while catching up on a backlog.
    */
   private long lastSampleIndex;
   private double fractionalCarry;
   /**
    * Largest scaled value per entry of levels since it was last cleared; it feeds the low bars and
    * the halo path.
    */
   private float[] peakLevels;
   private AnalyzerController analyzerSource;
   private float[] levels;
   /**
    * Per-bar frequency weight and the reciprocal of log10(weight + 1), so log10(level * weight +
    * 1) * logScale maps a level of 1 to exactly 1.
    */
   private double[] frequencyScales;
   private double[] logScales;
   /**
    * After computeLayoutParams exactly one of these is non-null, matching layoutMode; push code
    * branches on which one exists.
    */
   private SpectrumRenderer2.CircularLayout circularLayout;
   private SpectrumRenderer2.LinearLayout2 linearLayout;
   private final RectF viewportRect;
   /**
    * Raised by dirty flag 8; the next push path calls resetPeaks before reading results.
    */
   private boolean needsPeakReset;
   /**
    * Parameters of the per-bar frequency curve: frequencySpan is divided evenly across bars,
    * frequencyOffset is added, and frequencyStep scales the geometric term.
    */
   private double frequencySpan;
   private double frequencyStep;
   private double frequencyOffset;
   /**
    * Tell BarBuffer.drawGlow which endpoint passes have room to show; set from the layout's growth
    * lengths in computeLayoutParams.
    */
   private boolean hasInnerOffset;
   private boolean hasOuterOffset;

   /**
    * Defaults give a mirrored horizontal layout with a primary outline, alpha blending and no
    * peaks, and dirtyFlags -1 so the first applyDirtyFlags builds every table and mesh. The two
    * paints carry blur mask filters of 1 and 2 pixels for rasterising outline and halo paths; the
    * halo paint is also drawn at about half alpha.
    */
   public SpectrumRenderer2(Object lock) {
      this.dirtyFlags = -1;
      this.scaleMode = 0;
      this.selectedIndex = -1;
      this.boundsFromViewport = false;
      this.layoutMode = AnalyzerOptions.Orientation.Horizontal;
      this.mirrored = true;
      this.reversed = false;
      this.barRatio = 0.5F;
      this.spacingRatio = 1.0F;
      this.glowScale = 1.0F;
      this.scaleFactor = 2.0F;
      this.primaryFadeMode = AnalyzerOptions.FadeMode.None;
      this.secondaryFadeMode = AnalyzerOptions.FadeMode.None;
      this.startMarkerMode = AnalyzerOptions.FadeMode.None;
      this.endMarkerMode = AnalyzerOptions.FadeMode.None;
      this.startMarkerAlign = AnalyzerOptions.Alignment.BaseLine;
      this.endMarkerAlign = AnalyzerOptions.Alignment.BaseLine;
      this.startMarkerOffset = 8.0F;
      this.endMarkerOffset = 8.0F;
      this.startMarkerScale = 1.0F;
      this.endMarkerScale = 1.0F;
      this.primaryOutline = true;
      this.primaryColor = 0;
      this.secondaryOutline = false;
      this.secondaryColor = 0;
      this.mixRatio = 1056964608;
      this.palette = AnalyzerOptions.DEFAULT_PALETTE;
      this.alternatePalette = AnalyzerOptions.DEFAULT_ALTERNATE_PALETTE;
      this.cursorColor = 2139062143;
      this.blendMode = AnalyzerOptions.BlendMode.AlphaBlend;
      this.primaryTint = -1;
      this.primaryTintAlpha = 0;
      this.secondaryTint = -1;
      this.secondaryTintAlpha = 255;
      this.swappedLayout = false;
      this.peaksEnabled = false;
      this.smoothingFactor = 1.0F;
      this.refreshRate = 60;
      this.glowTop = null;
      this.glowBottom = null;
      this.textureWidth = 128;
      this.textureHeight = 512;
      this.historyLength = 500;
      this.sampleRate = 0;
      this.bandCount = 0;
      this.barCount = 0;
      this.stereo = false;
      this.bandsPerOctave = 0.0F;
      this.sourceLength = 0;
      this.gradientMatrices = null;
      this.lastSampleIndex = 0L;
      this.fractionalCarry = 0.0D;
      this.peakLevels = null;
      this.levels = null;
      this.frequencyScales = null;
      this.logScales = null;
      this.circularLayout = null;
      this.linearLayout = null;
      this.viewportRect = new RectF();
      this.needsPeakReset = false;
      this.frequencySpan = 10.0D;
      this.frequencyStep = 0.05D;
      this.frequencyOffset = 0.0D;
      this.hasInnerOffset = false;
      this.hasOuterOffset = false;
      this.lock = lock;
      BlurMaskFilter primaryBlur = new BlurMaskFilter(1.0F, BlurMaskFilter.Blur.NORMAL);
      this.primaryPaint = new Paint();
      this.primaryPaint.setMaskFilter(primaryBlur);
      BlurMaskFilter secondaryBlur = new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL);
      this.secondaryPaint = new Paint();
      this.secondaryPaint.setMaskFilter(secondaryBlur);
      this.secondaryPaint.setAlpha(127);
   }

   /**
    * Builds a one-row FilteringBlend table from a single colour: the background colour is painted,
    * then a mirrored ramp between the two entries of white is drawn across the width. Pixels are
    * read back into colors, which sets the size and is also the output, and result receives the
    * swapped copy for GL; both arrays must be the same length.
    */
   private void buildFilterTable(int backgroundColor, int[] colors, int[] result) {
      Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setColor(backgroundColor);
      canvas.drawPaint(paint);

      int[] white = new int[]{-1, 0};
      paint.setColor(-16777216);
      // setColor only fixes full paint alpha; the shader supplies the colour, and MIRROR tiling
      // reflects it beyond the width.
      paint.setShader(new LinearGradient(0.0F, 0.0F, (float)colors.length, 0.0F, white, (float[])null, Shader.TileMode.MIRROR));
      canvas.drawPaint(paint);
      bitmap.prepareToDraw();
      bitmap.getPixels(colors, 0, colors.length, 0, 0, colors.length, 1);

      // Swap the red and blue channels for the GL texture layout.
      for(int i = 0; i < colors.length; ++i) {
         int value = colors[i];
         result[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * Builds the two-dimensional table used when the palette has several colours: width columns of
    * level by height rows of bar. Any blend mode other than the three listed leaves both arrays
    * untouched.
    */
   private void buildBlendedColors(int width, int height, int[] colors, int[] result, int[] normalTexture) {
      switch(this.blendMode) {
         case AlphaBlend:
            this.buildAlphaBlend(width, height, colors, result, normalTexture);
            break;
         case LightingBlend:
            this.buildLightingBlend(width, height, colors, result, normalTexture);
            break;
         case FilteringBlend:
            this.buildFilteringBlend(width, height, colors, result, normalTexture);
            break;
         default:
            break;
      }
   }

   /**
    * Paints the palette down the rows, one row per bar, then a horizontal tint ramp over the level
    * columns masked by a multiply pass. In swapped layout only a mirrored horizontal ramp between
    * the two black entries is drawn and the palette is ignored. result and normalTexture must each
    * hold width * height entries.
    */
   private void buildAlphaBlend(int width, int height, int[] colors, int[] result, int[] normalTexture) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      if (this.swappedLayout) {
         int[] black = new int[]{-16777216, -1};
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, black, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
      } else {
         paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float)height, colors, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         int tintAlpha = this.secondaryTintAlpha;
         int[] gradientColors;
         int[] filterColors;
         float[] stops;
         float[] filterStops;
         // t marks where the primary ramp ends and the secondary begins: t = 1 - tintAlpha / 510,
         // so tintAlpha 255 gives 0.5 and 51 gives 0.9, leaving the secondary tint the last tenth.
         if (tintAlpha > 0.0F) {
            int primaryRgb = this.primaryTint & 16777215;
            int primaryColorFull = this.primaryTintAlpha << 24 | primaryRgb;
            int secondaryRgb = this.secondaryTint & 16777215;
            float t = 1.0F - (float)tintAlpha / 510.0F;
            // Primary tint fades from primaryTintAlpha to transparent at t; the secondary tint
            // then rises from transparent at t to tintAlpha at the right edge.
            gradientColors = new int[]{primaryColorFull, primaryRgb, secondaryRgb, tintAlpha << 24 | secondaryRgb};
            stops = new float[]{0.0F, t, t, 1.0F};
            // Mask for the multiply pass: white whose alpha climbs from zero at the left to full
            // at t and stays full.
            filterColors = new int[]{16777215, -1, -1};
            filterStops = new float[]{0.0F, t, 1.0F};
         } else {
            int primaryRgb = this.primaryTint & 16777215;
            gradientColors = new int[]{this.primaryTintAlpha << 24 | primaryRgb, primaryRgb};
            filterColors = new int[]{16777215, -1};
            stops = null;
            filterStops = null;
         }

         // The tint ramp uses the default source-over mode; only then is MULTIPLY set, so the mask
         // scales what the palette and tint have already produced.
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, gradientColors, stops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, filterColors, filterStops, Shader.TileMode.MIRROR));
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
         canvas.drawPaint(paint);
      }

      bitmap.prepareToDraw();
      bitmap.getPixels(result, 0, width, 0, 0, width, height);

      for(int i = 0; i < result.length; ++i) {
         int value = result[i];
         normalTexture[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * Same table layout as buildAlphaBlend with lighting ramps: white layers whose alpha falls from
    * primaryTintAlpha to zero at t and rises to tintAlpha at the end, then a black ramp fading out
    * by t. Swapped layout again draws only a mirrored horizontal ramp.
    */
   private void buildLightingBlend(int width, int height, int[] colors, int[] result, int[] normalTexture) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      if (this.swappedLayout) {
         int[] black = new int[]{-16777216, -1};
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, black, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
      } else {
         paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float)height, colors, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         int tintAlpha = this.secondaryTintAlpha;
         int[] gradientColors;
         int[] filterColors;
         float[] stops;
         float[] filterStops;
         if (tintAlpha > 0.0F) {
            // RGB stays white throughout; only the alpha changes along the ramp.
            int primary = this.primaryTintAlpha << 24 | 16777215;
            float t = 1.0F - (float)tintAlpha / 510.0F;
            gradientColors = new int[]{primary, 16777215, 16777215, tintAlpha << 24 | 16777215};
            stops = new float[]{0.0F, t, t, 1.0F};
            // Opaque black at the left fading to transparent at t darkens the low-level columns;
            // without a secondary tint it spans the full width.
            filterColors = new int[]{-16777216, 0};
            filterStops = new float[]{0.0F, t};
         } else {
            gradientColors = new int[]{this.primaryTintAlpha << 24 | 16777215, 16777215};
            filterColors = new int[]{-16777216, 0};
            filterStops = null;
            stops = null;
         }

         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, gradientColors, stops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, filterColors, filterStops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
      }

      bitmap.prepareToDraw();
      bitmap.getPixels(result, 0, width, 0, 0, width, height);

      for(int i = 0; i < result.length; ++i) {
         int value = result[i];
         normalTexture[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * FilteringBlend variant: the tint ramps are black carrying only alpha, then a white ramp
    * fading to transparent white by t is drawn over them. Swapped layout draws a mirrored
    * horizontal ramp from the white array.
    */
   private void buildFilteringBlend(int width, int height, int[] colors, int[] result, int[] normalTexture) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      if (this.swappedLayout) {
         int[] white = new int[]{-1, -16777216};
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, white, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
      } else {
         paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float)height, colors, (float[])null, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         int tintAlpha = this.secondaryTintAlpha;
         int[] gradientColors;
         int[] filterColors;
         float[] stops;
         float[] filterStops;
         if (tintAlpha > 0.0F) {
            // Shifting the alpha into the top byte with no RGB gives black at that alpha.
            int primary = this.primaryTintAlpha << 24;
            float t = 1.0F - (float)tintAlpha / 510.0F;
            gradientColors = new int[]{primary, 0, 0, tintAlpha << 24};
            stops = new float[]{0.0F, t, t, 1.0F};
            filterColors = new int[]{-1, 16777215};
            filterStops = new float[]{0.0F, t};
         } else {
            gradientColors = new int[]{this.primaryTintAlpha << 24, 0};
            filterColors = new int[]{-1, 16777215};
            filterStops = null;
            stops = null;
         }

         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, gradientColors, stops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)width, 0.0F, filterColors, filterStops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
      }

      bitmap.prepareToDraw();
      bitmap.getPixels(result, 0, width, 0, 0, width, height);

      for(int i = 0; i < result.length; ++i) {
         int value = result[i];
         normalTexture[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * Fills result with a horizontal gradient of colors across its length and normalTexture with
    * the channel-swapped copy. With halvingStops each stop sits at half the next, so four colours
    * get stops 0, 0.25, 0.5 and 1 and the last transition takes the upper half. colors must hold
    * at least one entry; a single colour is copied directly without a bitmap.
    */
   private void fillGradientColors(boolean halvingStops, int[] colors, int[] result, int[] normalTexture) {
      if (colors.length > 1) {
         float[] stops = null;
         if (halvingStops) {
            stops = new float[colors.length];
            float value = 1.0F;

            // Walks from the last stop down, halving each time; stops[0] is then forced to 0 so
            // the first colour starts at the left edge.
            for(int i = colors.length - 1; i > 0; --i) {
               stops[i] = value;
               value /= 2.0F;
            }

            stops[0] = 0.0F;
         }

         Bitmap bitmap = Bitmap.createBitmap(result.length, 1, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint();
         paint.setShader(new LinearGradient(0.0F, 0.0F, (float)result.length, 0.0F, colors, stops, Shader.TileMode.MIRROR));
         canvas.drawPaint(paint);
         bitmap.prepareToDraw();
         bitmap.getPixels(result, 0, result.length, 0, 0, result.length, 1);

         for(int i = 0; i < result.length; ++i) {
            int value = result[i];
            normalTexture[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
         }
      } else {
         // One colour: no gradient to render, so every entry is that colour and the swap is done
         // inline.
         int color = colors[0];

         for(int i = 0; i < result.length; ++i) {
            result[i] = color;
            normalTexture[i] = -16711936 & color | color >> 16 & 255 | color << 16 & 16711680;
         }
      }

   }

   /**
    * Computes the matrices that place mesh space into the two halves of bounds: topHalf, the left
    * half, for top buffers and the right half for bottom buffers, with destination corners picked
    * by layoutMode and reversed. scaleX widens the source square to 2 for the non-mirrored circle,
    * whose arc is centred at x 1. When mirrored, each matrix also gets a copy with y negated,
    * drawn as a second pass.
    */
   private SpectrumRenderer2.GradientMatrices createGradientMatrices(RectF bounds) {
      SpectrumRenderer2.GradientMatrices result = new SpectrumRenderer2.GradientMatrices();
      CornerCoords.Corner corner1;
      CornerCoords.Corner corner2;
      CornerCoords.Orientation orientation;
      switch(this.layoutMode) {
         case Horizontal:
            result.scaleX = 1.0F;
            result.scaleY = 1.0F;
            orientation = CornerCoords.Orientation.Horizontal;
            if (this.reversed) {
               corner1 = CornerCoords.Corner.LeftBottom;
               corner2 = CornerCoords.Corner.RightBottom;
            } else {
               corner1 = CornerCoords.Corner.RightBottom;
               corner2 = CornerCoords.Corner.LeftBottom;
            }
            break;
         case Vertical:
            result.scaleX = 1.0F;
            result.scaleY = 1.0F;
            orientation = CornerCoords.Orientation.Vertical;
            if (this.reversed) {
               corner1 = CornerCoords.Corner.RightTop;
               corner2 = CornerCoords.Corner.LeftTop;
            } else {
               corner1 = CornerCoords.Corner.RightBottom;
               corner2 = CornerCoords.Corner.LeftBottom;
            }
            break;
         default:
            if (this.mirrored) {
               result.scaleX = 1.0F;
               result.scaleY = 1.0F;
               corner1 = CornerCoords.Corner.RightBottom;
               corner2 = CornerCoords.Corner.LeftBottom;
               if (this.reversed) {
                  orientation = CornerCoords.Orientation.Horizontal;
               } else {
                  orientation = CornerCoords.Orientation.Vertical;
               }
            } else {
               result.scaleX = 2.0F;
               result.scaleY = 1.0F;
               orientation = CornerCoords.Orientation.Vertical;
               if (this.reversed) {
                  corner1 = CornerCoords.Corner.RightTop;
                  corner2 = CornerCoords.Corner.LeftTop;
               } else {
                  corner1 = CornerCoords.Corner.RightBottom;
                  corner2 = CornerCoords.Corner.LeftBottom;
               }
            }
            break;
      }

      // setPolyToPoly maps these four points onto the four written by
      // CornerCoords.fillCornersFromRect for the chosen corner and orientation.
      float[] sourceVertices = new float[]{0.0F, 0.0F, result.scaleX, 0.0F, 0.0F, result.scaleY, result.scaleX, result.scaleY};
      float[] corners = new float[8];
      float midX = bounds.centerX();
      // Split at the horizontal centre: despite the names, topHalf is the left half of bounds and
      // bottomHalf the right half.
      RectF topHalf = new RectF(bounds.left, bounds.top, midX, bounds.bottom);
      RectF bottomHalf = new RectF(midX, bounds.top, bounds.right, bounds.bottom);
      Matrix transform = new Matrix();
      CornerCoords.fillCornersFromRect(topHalf, orientation, corner1, corners);
      transform.setPolyToPoly(sourceVertices, 0, corners, 0, 4);
      result.topMatrix = new float[16];
      CornerCoords.toGlMatrix(transform, result.topMatrix);
      CornerCoords.fillCornersFromRect(bottomHalf, orientation, corner2, corners);
      transform.setPolyToPoly(sourceVertices, 0, corners, 0, 4);
      result.bottomMatrix = new float[16];
      CornerCoords.toGlMatrix(transform, result.bottomMatrix);
      // The flip is multiplied after the placement, so points land reflected across y = 0; with
      // default bounds halved to 1..0 by rebuildLayout, the copy covers 0..-1.
      if (this.mirrored) {
         float[] flipScale = new float[16];
         android.opengl.Matrix.setIdentityM(flipScale, 0);
         android.opengl.Matrix.scaleM(flipScale, 0, 1.0F, -1.0F, 1.0F);
         result.topFlippedMatrix = new float[16];
         android.opengl.Matrix.multiplyMM(result.topFlippedMatrix, 0, flipScale, 0, result.topMatrix, 0);
         result.bottomFlippedMatrix = new float[16];
         android.opengl.Matrix.multiplyMM(result.bottomFlippedMatrix, 0, flipScale, 0, result.bottomMatrix, 0);
      } else {
         result.topFlippedMatrix = null;
         result.bottomFlippedMatrix = null;
      }

      return result;
   }

   /**
    * Consumes new analyzer results into the history texture and meshes, then uploads the changes;
    * update calls it. Shape fields are synced and dirty flags applied first, so buffers match the
    * analyzer before reading. Each call takes about sampleRate / refreshRate results plus a small
    * catch-up share when a backlog forms, keeping the display moving at a steady rate.
    */
   private void updateFromAnalyzer() {
      AnalyzerController source = this.analyzerSource;
      SpectrumAnalyzer analyzer;
      if (source == null) {
         analyzer = null;
      } else {
         analyzer = source.getAnalyzer();
      }

      boolean refresh = this.dirtyFlags != 0;
      // With no analyzer, existing levels are redrawn once after settings change so the new look
      // shows; with no bands yet there is nothing to draw.
      if (analyzer == null) {
         if (this.bandCount > 0 && refresh) {
            this.applyDirtyFlags();
            this.drawIfReady();
         }

         return;
      }

      int analyzerSourceLength = analyzer.config.bytesPerSample;
      // A different sample size only matters to the -1 scale mode, whose bit depth is bytes times
      // 8.
      if (this.sourceLength != analyzerSourceLength) {
         this.sourceLength = analyzerSourceLength;
         if (this.scaleMode == -1) {
            this.markDirty(16);
         }
      }

      // Any change of result shape reallocates the level arrays, restarts consumption from zero
      // and rebuilds everything.
      if (this.bandCount != analyzer.valuesPerResult || this.sampleRate != analyzer.windowSize || this.barCount != analyzer.sensorCount || this.stereo != analyzer.stereo) {
         // bandsPerOctave takes the analyzer's sampleRate field and sampleRate takes windowSize;
         // the rest of the class uses them under these names.
         this.bandsPerOctave = analyzer.sampleRate;
         this.sampleRate = analyzer.windowSize;
         this.bandCount = analyzer.valuesPerResult;
         this.barCount = analyzer.sensorCount;
         this.stereo = analyzer.stereo;
         this.markDirty(-1);
         this.levels = new float[this.bandCount];
         this.peakLevels = new float[this.bandCount];
         this.lastSampleIndex = 0L;
      }

      // Runs before reading so colour tables, meshes and textures are sized for the current
      // bandCount and barCount.
      this.applyDirtyFlags();
      // Number of slots in the analyzer's result ring; reads index it modulo this size.
      int resultCount = analyzer.resultCount;
      long available = analyzer.getResultsProcessed();
      // The processed count went backwards, so the analyzer restarted; consumption starts over.
      if (this.lastSampleIndex > available) {
         this.lastSampleIndex = 0L;
         this.fractionalCarry = 0.0D;
      }

      long deltaFrames = available - this.lastSampleIndex;
      // More new results than the ring holds means the oldest are overwritten, so the index jumps
      // to the oldest retained one. Example: resultCount 16, available 100 and lastSampleIndex 50
      // give lastSampleIndex 84 and deltaFrames 16.
      if (deltaFrames > (long)resultCount) {
         this.lastSampleIndex = available - (long)resultCount;
         this.fractionalCarry = 0.0D;
         deltaFrames = available - this.lastSampleIndex;
      }

      // Nothing new to consume; redraw from held levels only if settings changed.
      if (deltaFrames == 0L) {
         if (refresh) {
            this.drawIfReady();
         }

         return;
      }

      // Ring slot of the first unread result. Example: resultCount 16, available 37, deltaFrames
      // 7: 37 % 16 = 5, 5 - 7 = -2, wrapped to 14.
      int offset = (int)(available % (long)resultCount) - (int)deltaFrames;
      if (offset < 0) {
         offset += resultCount;
      }

      // Results per draw, by integer division and at least 1. Example: sampleRate 3000 and
      // refreshRate 60 give 50.
      double renderStep = (double)Math.max(this.sampleRate / this.refreshRate, 1);
      double accumulated = this.fractionalCarry + renderStep;
      // What would remain after consuming this draw's share and the next one.
      double backlog = (double)deltaFrames - accumulated - renderStep;
      long jumps;
      // Example with step 50 and no carry: 200 pending gives backlog 100 and batchJump 50 + 99 /
      // 20 + 1 = 55.95, so 55 are consumed and 0.95 carried. 60 pending gives backlog -40, so
      // exactly 50 are consumed.
      if (backlog >= 1.0D) {
         // Catch up gradually when frames pile up.
         double batchJump = accumulated + ((backlog - 1.0D) / 20.0D + 1.0D);
         jumps = (long)batchJump;
         this.fractionalCarry = batchJump - (double)jumps;
      } else {
         jumps = (long)accumulated;
         this.fractionalCarry = 0.0D;
      }

      // A step larger than what is pending consumes everything pending and drops the carry; for
      // example 30 pending with step 50 consumes 30.
      if (jumps > deltaFrames) {
         this.fractionalCarry = 0.0D;
      } else {
         deltaFrames = jumps;
      }

      long newLast = this.lastSampleIndex + deltaFrames;
      // render sets peaksReset, so peakLevels restart with each drawn frame and the low bars show
      // the maximum of the results consumed since.
      if (this.peaksReset) {
         this.peaksReset = false;
         Arrays.fill(this.peakLevels, 0.0F);
      }

      if (this.needsPeakReset) {
         this.resetPeaks();
      }

      // Each pass reads one result into levels and pushes it; pushIndex counts down to 0 on the
      // last result, so only that one rebuilds geometry. Example: lastSampleIndex 10 and newLast
      // 13 give pushIndex 2, 1, 0.
      if (this.swappedLayout) {
         if (this.selectedIndex >= 0 && this.selectedIndex < this.barCount) {
            // updatePeaks follows every consumed result, but only while selectedIndex names a
            // valid bar.
            while(this.lastSampleIndex < newLast) {
               analyzer.readResults(offset, this.levels);
               this.pushFrameScaled((int)(newLast - ++this.lastSampleIndex));
               this.updatePeaks();
               // The read slot wraps with the ring so it stays in step with lastSampleIndex.
               if (++offset >= resultCount) {
                  offset = 0;
               }
            }
         } else {
            while(this.lastSampleIndex < newLast) {
               analyzer.readResults(offset, this.levels);
               this.pushFrameScaled((int)(newLast - ++this.lastSampleIndex));
               if (++offset >= resultCount) {
                  offset = 0;
               }
            }
         }

         // Upload the history rows and mesh data written above; separate bottom buffers exist only
         // in stereo, and the optional glow and peak buffers are skipped when null.
         if (this.stereo) {
            this.textureTop.flush();
            this.textureBottom.flush();
            this.lowBarsTop.flush();
            this.lowBarsBottom.flush();
            this.highBarsTop.flush();
            this.highBarsBottom.flush();
            if (this.glowTop != null) {
               this.glowTop.flush();
               this.glowBottom.flush();
            }

            if (this.peakTop != null) {
               this.peakTop.flush();
               this.peakBottom.flush();
            }
         } else {
            this.textureTop.flush();
            this.lowBarsTop.flush();
            this.highBarsTop.flush();
            if (this.glowTop != null) {
               this.glowTop.flush();
            }

            if (this.peakTop != null) {
               this.peakTop.flush();
            }
         }
      } else {
         if (this.selectedIndex >= 0 && this.selectedIndex < this.barCount) {
            while(this.lastSampleIndex < newLast) {
               analyzer.readResults(offset, this.levels);
               this.pushFrameMapped((int)(newLast - ++this.lastSampleIndex));
               this.updatePeaks();
               if (++offset >= resultCount) {
                  offset = 0;
               }
            }
         } else {
            while(this.lastSampleIndex < newLast) {
               analyzer.readResults(offset, this.levels);
               this.pushFrameMapped((int)(newLast - ++this.lastSampleIndex));
               if (++offset >= resultCount) {
                  offset = 0;
               }
            }
         }

         if (this.stereo) {
            this.textureTop.flush();
            this.textureBottom.flush();
            this.lowBarsTop.flush();
            this.lowBarsBottom.flush();
            this.highBarsTop.flush();
            this.highBarsBottom.flush();
            if (this.glowTop != null) {
               this.glowTop.flush();
               this.glowBottom.flush();
            }

            if (this.peakTop != null) {
               this.peakTop.flush();
               this.peakBottom.flush();
            }

            // Outline and halo bitmaps are rasterised from the paths built by the last push and
            // uploaded as textures; each draw2 also rewinds its path.
            if (this.primaryOutline) {
               this.outlineTop.draw2();
               this.outlineBottom.draw2();
            }

            if (this.secondaryOutline) {
               this.haloTop.draw2();
               this.haloBottom.draw2();
            }
         } else {
            this.textureTop.flush();
            this.lowBarsTop.flush();
            this.highBarsTop.flush();
            if (this.glowTop != null) {
               this.glowTop.flush();
            }

            if (this.peakTop != null) {
               this.peakTop.flush();
            }

            if (this.primaryOutline) {
               this.outlineTop.draw2();
            }

            if (this.secondaryOutline) {
               this.haloTop.draw2();
            }
         }
      }
   }

   /**
    * Redraws from the levels already held without consuming results: pushIndex -1 rebuilds
    * geometry but writes no history row. Skipped until levels exist and match bandCount.
    */
   private void drawIfReady() {
      if (this.levels != null && this.bandCount == this.levels.length) {
         if (this.needsPeakReset) {
            this.resetPeaks();
         }

         if (this.swappedLayout) {
            this.pushFrameScaled(-1);
            if (this.stereo) {
               this.textureTop.flush();
               this.textureBottom.flush();
               this.lowBarsTop.flush();
               this.lowBarsBottom.flush();
               this.highBarsTop.flush();
               this.highBarsBottom.flush();
               if (this.glowTop != null) {
                  this.glowTop.flush();
                  this.glowBottom.flush();
               }

               if (this.peakTop != null) {
                  this.peakTop.flush();
                  this.peakBottom.flush();
               }
            } else {
               this.textureTop.flush();
               this.lowBarsTop.flush();
               this.highBarsTop.flush();
               if (this.glowTop != null) {
                  this.glowTop.flush();
               }

               if (this.peakTop != null) {
                  this.peakTop.flush();
               }
            }
         } else {
            this.pushFrameMapped(-1);
            if (this.stereo) {
               this.textureTop.flush();
               this.textureBottom.flush();
               this.lowBarsTop.flush();
               this.lowBarsBottom.flush();
               this.highBarsTop.flush();
               this.highBarsBottom.flush();
               if (this.glowTop != null) {
                  this.glowTop.flush();
                  this.glowBottom.flush();
               }

               if (this.peakTop != null) {
                  this.peakTop.flush();
                  this.peakBottom.flush();
               }

               if (this.primaryOutline) {
                  this.outlineTop.draw2();
                  this.outlineBottom.draw2();
               }

               if (this.secondaryOutline) {
                  this.haloTop.draw2();
                  this.haloBottom.draw2();
               }
            } else {
               this.textureTop.flush();
               this.lowBarsTop.flush();
               this.highBarsTop.flush();
               if (this.glowTop != null) {
                  this.glowTop.flush();
               }

               if (this.peakTop != null) {
                  this.peakTop.flush();
               }

               if (this.primaryOutline) {
                  this.outlineTop.draw2();
               }

               if (this.secondaryOutline) {
                  this.haloTop.draw2();
               }
            }
         }

      }
   }

   /**
    * Pushes one result from levels using frequency weighting: each value becomes log10(level *
    * weight + 1) * logScale times smoothingFactor, capped at 1. Every call writes a colour into
    * the texture row buffer and raises peakLevels. pushIndex > 0 stops there; 0 and -1 also
    * rebuild bar, peak and glow vertices and extend the outline paths; pushIndex > -1 writes the
    * row into the history ring.
    */
   private void pushFrameMapped(int pushIndex) {
      int i = 0;
      if (this.stereo) {
         if (pushIndex > 0) {
            int band = 0;

            // i steps over left/right pairs and band counts bars, so bandCount / 2 must not exceed
            // barCount, the length of the per-bar arrays.
            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftMapped = (float)(Math.log10(left * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
               float rightMapped = (float)(Math.log10(right * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
               float scaledLeft = leftMapped * this.smoothingFactor;
               float scaledRight = rightMapped * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               // Colour lookup: row band of the table plus the level scaled to lutMaxIndex.
               // Example: lutMaxIndex 511, stride 512, band 3 and level 0.5 give 1536 + 255 =
               // 1791; with stride 0 all bars share one row.
               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               // Each channel's slot keeps the largest scaled value since peakLevels was last
               // cleared.
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               ++band;
            }
         } else if (this.circularLayout != null) {
            int band = 0;

            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftMapped = (float)(Math.log10(this.frequencyScales[band] * (double)left + 1.0D) * this.logScales[band]);
               float rightMapped = (float)(Math.log10(this.frequencyScales[band] * (double)right + 1.0D) * this.logScales[band]);
               float scaledLeft = leftMapped * this.smoothingFactor;
               float scaledRight = rightMapped * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               float leftPeak = this.peakLevels[i];
               float rightPeak = this.peakLevels[rightIndex];
               SpectrumRenderer2.CircularLayout layout = this.circularLayout;
               float base = layout.innerRadius;
               float centerX = layout.centerX;
               float cos = layout.cosValues[band];
               float sin = layout.sinValues[band];
               float innerFade = layout.innerFade;
               float outerFade = layout.outerFade;
               // With a positive base radius both endpoints move along the bar's angle: inward by
               // innerFade * level and outward by outerFade * level. Example: base 0.5, both fades
               // 0.5 and level 0.4 give radii 0.3 and 0.7.
               if (base > 0.0F) {
                  this.lowBarsTop.setVertexPairXY(band, (base - innerFade * leftPeak) * cos + centerX, (base - innerFade * leftPeak) * sin, (base + outerFade * leftPeak) * cos + centerX, (base + outerFade * leftPeak) * sin);
                  this.lowBarsBottom.setVertexPairXY(band, (base - innerFade * rightPeak) * cos + centerX, (base - innerFade * rightPeak) * sin, (base + outerFade * rightPeak) * cos + centerX, (base + outerFade * rightPeak) * sin);
                  this.highBarsTop.setVertexPairXY(band, (base - innerFade * scaledLeft) * cos + centerX, (base - innerFade * scaledLeft) * sin, (base + outerFade * scaledLeft) * cos + centerX, (base + outerFade * scaledLeft) * sin);
                  this.highBarsBottom.setVertexPairXY(band, (base - innerFade * scaledRight) * cos + centerX, (base - innerFade * scaledRight) * sin, (base + outerFade * scaledRight) * cos + centerX, (base + outerFade * scaledRight) * sin);
               } else {
                  this.lowBarsTop.setVertexPairX(band, (base + outerFade * leftPeak) * cos + centerX, (base + outerFade * leftPeak) * sin);
                  this.lowBarsBottom.setVertexPairX(band, (base + outerFade * rightPeak) * cos + centerX, (base + outerFade * rightPeak) * sin);
                  this.highBarsTop.setVertexPairX(band, (base + outerFade * scaledLeft) * cos + centerX, (base + outerFade * scaledLeft) * sin);
                  this.highBarsBottom.setVertexPairX(band, (base + outerFade * scaledRight) * cos + centerX, (base + outerFade * scaledRight) * sin);
               }

               // Peak markers use the LogScale mapping: (bits * log10 2 + log10 level) / (bits *
               // log10 2), clamped to 0..1. With 8 bits, level 1 gives 1, level 1/256 gives 0, and
               // smaller levels clamp to 0.
               if (this.peakTop != null) {
                  float leftLog = left <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)left)) * this.logScale.logMax);
                  float rightLog = right <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)right)) * this.logScale.logMax);
                  float peakLeft = leftLog * this.smoothingFactor;
                  float peakRight = rightLog * this.smoothingFactor;
                  if (peakLeft > 1.0F) {
                     peakLeft = 1.0F;
                  }

                  if (peakRight > 1.0F) {
                     peakRight = 1.0F;
                  }

                  if (peakLeft < 0.0F) {
                     peakLeft = 0.0F;
                  }

                  if (peakRight < 0.0F) {
                     peakRight = 0.0F;
                  }

                  if (base > 0.0F) {
                     this.peakTop.setVertexPairXY(band, (base - innerFade * peakLeft) * cos + centerX, (base - innerFade * peakLeft) * sin, (base + outerFade * peakLeft) * cos + centerX, (base + outerFade * peakLeft) * sin);
                     this.peakBottom.setVertexPairXY(band, (base - innerFade * peakRight) * cos + centerX, (base - innerFade * peakRight) * sin, (base + outerFade * peakRight) * cos + centerX, (base + outerFade * peakRight) * sin);
                  } else {
                     this.peakTop.setVertexPairX(band, (base + outerFade * peakLeft) * cos + centerX, (base + outerFade * peakLeft) * sin);
                     this.peakBottom.setVertexPairX(band, (base + outerFade * peakRight) * cos + centerX, (base + outerFade * peakRight) * sin);
                  }
               }

               // Glow bars take the raw level times smoothingFactor with no log mapping, capped at
               // 1.
               if (this.glowTop != null) {
                  float glowLeft = this.smoothingFactor * left;
                  float glowRight = right * this.smoothingFactor;
                  if (glowLeft > 1.0F) {
                     glowLeft = 1.0F;
                  }

                  if (glowRight > 1.0F) {
                     glowRight = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.glowTop.setVertexPairXY(band, (base - innerFade * glowLeft) * cos + centerX, (base - innerFade * glowLeft) * sin, (base + outerFade * glowLeft) * cos + centerX, (base + outerFade * glowLeft) * sin);
                     this.glowBottom.setVertexPairXY(band, (base - innerFade * glowRight) * cos + centerX, (base - innerFade * glowRight) * sin, (base + outerFade * glowRight) * cos + centerX, (base + outerFade * glowRight) * sin);
                  } else {
                     this.glowTop.setVertexPairX(band, (base + outerFade * glowLeft) * cos + centerX, (base + outerFade * glowLeft) * sin);
                     this.glowBottom.setVertexPairX(band, (base + outerFade * glowRight) * cos + centerX, (base + outerFade * glowRight) * sin);
                  }
               }

               // Path points are in bar units on x and level on y, which PathTexture scales to its
               // bitmap; the outline traces current levels and the halo the batch maxima.
               if (this.primaryOutline) {
                  this.outlineTop.path.lineTo((float)band, scaledLeft);
                  this.outlineBottom.path.lineTo((float)band, scaledRight);
               }

               if (this.secondaryOutline) {
                  this.haloTop.path.lineTo((float)band, leftPeak);
                  this.haloBottom.path.lineTo((float)band, rightPeak);
               }

               ++band;
            }
         } else if (this.linearLayout != null) {
            int band = 0;

            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftMapped = (float)(Math.log10(this.frequencyScales[band] * (double)left + 1.0D) * this.logScales[band]);
               float rightMapped = (float)(Math.log10(this.frequencyScales[band] * (double)right + 1.0D) * this.logScales[band]);
               float scaledLeft = leftMapped * this.smoothingFactor;
               float scaledRight = rightMapped * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               float leftPeak = this.peakLevels[i];
               float rightPeak = this.peakLevels[rightIndex];
               SpectrumRenderer2.LinearLayout2 layout = this.linearLayout;
               float baseY = layout.baseY;
               float baseLevel = layout.baseLevel;
               float lowerSpan = layout.lowerSpan;
               float upperSpan = layout.upperSpan;
               // Branch on where the base sits: strictly between 0 and 1 both ends move; at or
               // below 0 only the upper end; at or above 1 only the lower end. Example: baseY 0.5,
               // both spans 0.5 and level 0.4 give y 0.3 and 0.7.
               if (baseLevel < 1.0F && baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexPairY(band, baseY - lowerSpan * leftPeak, baseY + upperSpan * leftPeak);
                  this.lowBarsBottom.setVertexPairY(band, baseY - lowerSpan * rightPeak, baseY + upperSpan * rightPeak);
                  this.highBarsTop.setVertexPairY(band, baseY - lowerSpan * scaledLeft, baseY + upperSpan * scaledLeft);
                  this.highBarsBottom.setVertexPairY(band, baseY - lowerSpan * scaledRight, baseY + upperSpan * scaledRight);
               } else if (baseLevel < 1.0F) {
                  this.lowBarsTop.setVertexSecondY(band, baseY + upperSpan * leftPeak);
                  this.lowBarsBottom.setVertexSecondY(band, baseY + upperSpan * rightPeak);
                  this.highBarsTop.setVertexSecondY(band, baseY + upperSpan * scaledLeft);
                  this.highBarsBottom.setVertexSecondY(band, baseY + upperSpan * scaledRight);
               } else if (baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexFirstY(band, baseY - lowerSpan * leftPeak);
                  this.lowBarsBottom.setVertexFirstY(band, baseY - lowerSpan * rightPeak);
                  this.highBarsTop.setVertexFirstY(band, baseY - lowerSpan * scaledLeft);
                  this.highBarsBottom.setVertexFirstY(band, baseY - lowerSpan * scaledRight);
               }

               if (this.peakTop != null) {
                  float leftLog = left <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)left)) * this.logScale.logMax);
                  float rightLog = right <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)right)) * this.logScale.logMax);
                  float peakLeft = leftLog * this.smoothingFactor;
                  float peakRight = rightLog * this.smoothingFactor;
                  if (peakLeft > 1.0F) {
                     peakLeft = 1.0F;
                  }

                  if (peakRight > 1.0F) {
                     peakRight = 1.0F;
                  }

                  if (peakLeft < 0.0F) {
                     peakLeft = 0.0F;
                  }

                  if (peakRight < 0.0F) {
                     peakRight = 0.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.peakTop.setVertexPairY(band, baseY - lowerSpan * peakLeft, baseY + peakLeft * upperSpan);
                     this.peakBottom.setVertexPairY(band, baseY - lowerSpan * peakRight, baseY + peakRight * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.peakTop.setVertexSecondY(band, baseY + peakLeft * upperSpan);
                     this.peakBottom.setVertexSecondY(band, baseY + peakRight * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.peakTop.setVertexFirstY(band, baseY - peakLeft * lowerSpan);
                     this.peakBottom.setVertexFirstY(band, baseY - peakRight * lowerSpan);
                  }
               }

               if (this.glowTop != null) {
                  float glowLeft = left * this.smoothingFactor;
                  float glowRight = right * this.smoothingFactor;
                  if (glowLeft > 1.0F) {
                     glowLeft = 1.0F;
                  }

                  if (glowRight > 1.0F) {
                     glowRight = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.glowTop.setVertexPairY(band, baseY - lowerSpan * glowLeft, baseY + glowLeft * upperSpan);
                     this.glowBottom.setVertexPairY(band, baseY - lowerSpan * glowRight, baseY + glowRight * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.glowTop.setVertexSecondY(band, baseY + glowLeft * upperSpan);
                     this.glowBottom.setVertexSecondY(band, baseY + glowRight * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.glowTop.setVertexFirstY(band, baseY - glowLeft * lowerSpan);
                     this.glowBottom.setVertexFirstY(band, baseY - glowRight * lowerSpan);
                  }
               }

               if (this.primaryOutline) {
                  this.outlineTop.path.lineTo((float)band, scaledLeft);
                  this.outlineBottom.path.lineTo((float)band, scaledRight);
               }

               if (this.secondaryOutline) {
                  this.haloTop.path.lineTo((float)band, leftPeak);
                  this.haloBottom.path.lineTo((float)band, rightPeak);
               }

               ++band;
            }
         }

         // The ring moves down one row per pushed result, wrapping from 0 to textureHeight - 1;
         // the draw code offsets texture coordinates by the same position so the newest row stays
         // in place on screen.
         if (pushIndex > -1) {
            if (--this.historyRing.position < 0) {
               this.historyRing.position = this.textureHeight - 1;
            }

            this.textureTop.writeRow(this.historyRing.position);
            this.textureBottom.writeRow(this.historyRing.position);
         }
      } else {
         // Mono: one value per bar, so i indexes levels, per-bar arrays and texture columns alike.
         if (pushIndex > 0) {
            for(; i < this.bandCount; ++i) {
               float scaled = (float)(Math.log10((double)this.levels[i] * this.frequencyScales[i] + 1.0D) * this.logScales[i]) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               // Mapped values are only capped above; log10(x + 1) is non-negative for
               // non-negative levels, which keeps the index at or after the row start.
               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }
            }
         } else if (this.circularLayout != null) {
            for(; i < this.bandCount; ++i) {
               float level = this.levels[i];
               float scaled = (float)(Math.log10(this.frequencyScales[i] * (double)level + 1.0D) * this.logScales[i]) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }

               float peak = this.peakLevels[i];
               SpectrumRenderer2.CircularLayout layout = this.circularLayout;
               float base = layout.innerRadius;
               float centerX = layout.centerX;
               float cos = layout.cosValues[i];
               float sin = layout.sinValues[i];
               float innerFade = layout.innerFade;
               float outerFade = layout.outerFade;
               if (base > 0.0F) {
                  this.lowBarsTop.setVertexPairXY(i, (base - innerFade * peak) * cos + centerX, (base - innerFade * peak) * sin, (base + outerFade * peak) * cos + centerX, (base + outerFade * peak) * sin);
                  this.highBarsTop.setVertexPairXY(i, (base - innerFade * scaled) * cos + centerX, (base - innerFade * scaled) * sin, (base + outerFade * scaled) * cos + centerX, (base + outerFade * scaled) * sin);
               } else {
                  this.lowBarsTop.setVertexPairX(i, (base + outerFade * peak) * cos + centerX, (base + outerFade * peak) * sin);
                  this.highBarsTop.setVertexPairX(i, (base + outerFade * scaled) * cos + centerX, (base + outerFade * scaled) * sin);
               }

               // Peak markers use the LogScale mapping, floored at 0 because log10 of small levels
               // is negative.
               if (this.peakTop != null) {
                  float peakLevel = (level <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)level)) * this.logScale.logMax)) * this.smoothingFactor;
                  if (peakLevel > 1.0F) {
                     peakLevel = 1.0F;
                  }

                  if (peakLevel < 0.0F) {
                     peakLevel = 0.0F;
                  }

                  if (base > 0.0F) {
                     this.peakTop.setVertexPairXY(i, (base - innerFade * peakLevel) * cos + centerX, (base - innerFade * peakLevel) * sin, (base + peakLevel * outerFade) * cos + centerX, (base + peakLevel * outerFade) * sin);
                  } else {
                     this.peakTop.setVertexPairX(i, (base + peakLevel * outerFade) * cos + centerX, (base + peakLevel * outerFade) * sin);
                  }
               }

               if (this.glowTop != null) {
                  float glowLevel = level * this.smoothingFactor;
                  if (glowLevel > 1.0F) {
                     glowLevel = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.glowTop.setVertexPairXY(i, (base - innerFade * glowLevel) * cos + centerX, (base - innerFade * glowLevel) * sin, (base + glowLevel * outerFade) * cos + centerX, (base + glowLevel * outerFade) * sin);
                  } else {
                     this.glowTop.setVertexPairX(i, (base + glowLevel * outerFade) * cos + centerX, (base + glowLevel * outerFade) * sin);
                  }
               }

               if (this.primaryOutline) {
                  this.outlineTop.path.lineTo((float)i, scaled);
               }

               if (this.secondaryOutline) {
                  this.haloTop.path.lineTo((float)i, peak);
               }
            }
         } else if (this.linearLayout != null) {
            for(; i < this.bandCount; ++i) {
               float level = this.levels[i];
               float scaled = (float)(Math.log10(this.frequencyScales[i] * (double)level + 1.0D) * this.logScales[i]) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }

               float peak = this.peakLevels[i];
               SpectrumRenderer2.LinearLayout2 layout = this.linearLayout;
               float baseY = layout.baseY;
               float baseLevel = layout.baseLevel;
               float lowerSpan = layout.lowerSpan;
               float upperSpan = layout.upperSpan;
               if (baseLevel < 1.0F && baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexPairY(i, baseY - lowerSpan * peak, baseY + upperSpan * peak);
                  this.highBarsTop.setVertexPairY(i, baseY - lowerSpan * scaled, baseY + upperSpan * scaled);
               } else if (baseLevel < 1.0F) {
                  this.lowBarsTop.setVertexSecondY(i, baseY + upperSpan * peak);
                  this.highBarsTop.setVertexSecondY(i, baseY + upperSpan * scaled);
               } else if (baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexFirstY(i, baseY - lowerSpan * peak);
                  this.highBarsTop.setVertexFirstY(i, baseY - lowerSpan * scaled);
               }

               if (this.peakTop != null) {
                  float peakLevel = (level <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)level)) * this.logScale.logMax)) * this.smoothingFactor;
                  if (peakLevel > 1.0F) {
                     peakLevel = 1.0F;
                  }

                  if (peakLevel < 0.0F) {
                     peakLevel = 0.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.peakTop.setVertexPairY(i, baseY - lowerSpan * peakLevel, baseY + peakLevel * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.peakTop.setVertexSecondY(i, baseY + peakLevel * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.peakTop.setVertexFirstY(i, baseY - peakLevel * lowerSpan);
                  }
               }

               if (this.glowTop != null) {
                  float glowLevel = level * this.smoothingFactor;
                  if (glowLevel > 1.0F) {
                     glowLevel = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.glowTop.setVertexPairY(i, baseY - lowerSpan * glowLevel, baseY + glowLevel * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.glowTop.setVertexSecondY(i, baseY + glowLevel * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.glowTop.setVertexFirstY(i, baseY - glowLevel * lowerSpan);
                  }
               }

               if (this.primaryOutline) {
                  this.outlineTop.path.lineTo((float)i, scaled);
               }

               if (this.secondaryOutline) {
                  this.haloTop.path.lineTo((float)i, peak);
               }
            }
         }

         if (pushIndex > -1) {
            if (--this.historyRing.position < 0) {
               this.historyRing.position = this.textureHeight - 1;
            }

            this.textureTop.writeRow(this.historyRing.position);
         }
      }

   }

   /**
    * Swapped-layout counterpart of pushFrameMapped: texture rows and bars use the LogScale
    * mapping, clamped to 0..1 with levels at or below 0 treated as 0, while peak markers use the
    * frequency-weighted mapping instead. pushIndex has the same meaning as there. No outline or
    * halo path points are added on this path.
    */
   private void pushFrameScaled(int pushIndex) {
      int i = 0;
      if (this.stereo) {
         if (pushIndex > 0) {
            int band = 0;

            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftLog = left <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)left)) * this.logScale.logMax);
               float rightLog = right <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)right)) * this.logScale.logMax);
               float scaledLeft = leftLog * this.smoothingFactor;
               float scaledRight = rightLog * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               // The lower clamp matters here: any level below 2^-bits maps negative and would
               // index before the start of the bar's table row.
               if (scaledLeft < 0.0F) {
                  scaledLeft = 0.0F;
               }

               if (scaledRight < 0.0F) {
                  scaledRight = 0.0F;
               }

               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               ++band;
            }
         } else if (this.circularLayout != null) {
            int band = 0;

            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftLog = left <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)left)) * this.logScale.logMax);
               float rightLog = right <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)right)) * this.logScale.logMax);
               float scaledLeft = leftLog * this.smoothingFactor;
               float scaledRight = rightLog * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               if (scaledLeft < 0.0F) {
                  scaledLeft = 0.0F;
               }

               if (scaledRight < 0.0F) {
                  scaledRight = 0.0F;
               }

               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               float leftPeak = this.peakLevels[i];
               float rightPeak = this.peakLevels[rightIndex];
               SpectrumRenderer2.CircularLayout layout = this.circularLayout;
               float base = layout.innerRadius;
               float centerX = layout.centerX;
               float cos = layout.cosValues[band];
               float sin = layout.sinValues[band];
               float innerFade = layout.innerFade;
               float outerFade = layout.outerFade;
               if (base > 0.0F) {
                  this.lowBarsTop.setVertexPairXY(band, (base - innerFade * leftPeak) * cos + centerX, (base - innerFade * leftPeak) * sin, (base + outerFade * leftPeak) * cos + centerX, (base + outerFade * leftPeak) * sin);
                  this.lowBarsBottom.setVertexPairXY(band, (base - innerFade * rightPeak) * cos + centerX, (base - innerFade * rightPeak) * sin, (base + outerFade * rightPeak) * cos + centerX, (base + outerFade * rightPeak) * sin);
                  this.highBarsTop.setVertexPairXY(band, (base - innerFade * scaledLeft) * cos + centerX, (base - innerFade * scaledLeft) * sin, (base + outerFade * scaledLeft) * cos + centerX, (base + outerFade * scaledLeft) * sin);
                  this.highBarsBottom.setVertexPairXY(band, (base - innerFade * scaledRight) * cos + centerX, (base - innerFade * scaledRight) * sin, (base + outerFade * scaledRight) * cos + centerX, (base + outerFade * scaledRight) * sin);
               } else {
                  this.lowBarsTop.setVertexPairX(band, (base + outerFade * leftPeak) * cos + centerX, (base + outerFade * leftPeak) * sin);
                  this.lowBarsBottom.setVertexPairX(band, (base + outerFade * rightPeak) * cos + centerX, (base + outerFade * rightPeak) * sin);
                  this.highBarsTop.setVertexPairX(band, (base + outerFade * scaledLeft) * cos + centerX, (base + outerFade * scaledLeft) * sin);
                  this.highBarsBottom.setVertexPairX(band, (base + outerFade * scaledRight) * cos + centerX, (base + outerFade * scaledRight) * sin);
               }

               // Peak markers here take the frequency-weighted mapping, capped at 1 only.
               if (this.peakTop != null) {
                  float leftMapped = (float)(Math.log10(left * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
                  float rightMapped = (float)(Math.log10(right * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
                  float peakLeft = leftMapped * this.smoothingFactor;
                  float peakRight = rightMapped * this.smoothingFactor;
                  if (peakLeft > 1.0F) {
                     peakLeft = 1.0F;
                  }

                  if (peakRight > 1.0F) {
                     peakRight = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.peakTop.setVertexPairXY(band, (base - innerFade * peakLeft) * cos + centerX, (base - innerFade * peakLeft) * sin, (base + peakLeft * outerFade) * cos + centerX, (base + peakLeft * outerFade) * sin);
                     this.peakBottom.setVertexPairXY(band, (base - innerFade * peakRight) * cos + centerX, (base - innerFade * peakRight) * sin, (base + peakRight * outerFade) * cos + centerX, (base + peakRight * outerFade) * sin);
                  } else {
                     this.peakTop.setVertexPairX(band, (base + peakLeft * outerFade) * cos + centerX, (base + peakLeft * outerFade) * sin);
                     this.peakBottom.setVertexPairX(band, (base + peakRight * outerFade) * cos + centerX, (base + peakRight * outerFade) * sin);
                  }
               }

               if (this.glowTop != null) {
                  float glowLeft = this.smoothingFactor * left;
                  float glowRight = this.smoothingFactor * right;
                  if (glowLeft > 1.0F) {
                     glowLeft = 1.0F;
                  }

                  if (glowRight > 1.0F) {
                     glowRight = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.glowTop.setVertexPairXY(band, (base - innerFade * glowLeft) * cos + centerX, (base - innerFade * glowLeft) * sin, (base + glowLeft * outerFade) * cos + centerX, (base + glowLeft * outerFade) * sin);
                     this.glowBottom.setVertexPairXY(band, (base - innerFade * glowRight) * cos + centerX, (base - innerFade * glowRight) * sin, (base + glowRight * outerFade) * cos + centerX, (base + glowRight * outerFade) * sin);
                  } else {
                     this.glowTop.setVertexPairX(band, (base + glowLeft * outerFade) * cos + centerX, (base + glowLeft * outerFade) * sin);
                     this.glowBottom.setVertexPairX(band, (base + glowRight * outerFade) * cos + centerX, (base + glowRight * outerFade) * sin);
                  }
               }

               ++band;
            }
         } else if (this.linearLayout != null) {
            int band = 0;

            for(; i < this.bandCount; i += 2) {
               int rightIndex = i + 1;
               float left = this.levels[i];
               float right = this.levels[rightIndex];
               float leftLog = left <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)left)) * this.logScale.logMax);
               float rightLog = right <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)right)) * this.logScale.logMax);
               float scaledLeft = leftLog * this.smoothingFactor;
               float scaledRight = rightLog * this.smoothingFactor;
               if (scaledLeft > 1.0F) {
                  scaledLeft = 1.0F;
               }

               if (scaledRight > 1.0F) {
                  scaledRight = 1.0F;
               }

               if (scaledLeft < 0.0F) {
                  scaledLeft = 0.0F;
               }

               if (scaledRight < 0.0F) {
                  scaledRight = 0.0F;
               }

               int rowStart = this.lutRowStride * band;
               this.textureTop.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledLeft) + rowStart];
               this.textureBottom.rowBuffer[band] = this.lutSecondary[(int)((float)this.lutMaxIndex * scaledRight) + rowStart];
               if (this.peakLevels[i] < scaledLeft) {
                  this.peakLevels[i] = scaledLeft;
               }

               if (this.peakLevels[rightIndex] < scaledRight) {
                  this.peakLevels[rightIndex] = scaledRight;
               }

               float leftPeak = this.peakLevels[i];
               float rightPeak = this.peakLevels[rightIndex];
               SpectrumRenderer2.LinearLayout2 layout = this.linearLayout;
               float baseY = layout.baseY;
               float baseLevel = layout.baseLevel;
               float lowerSpan = layout.lowerSpan;
               float upperSpan = layout.upperSpan;
               if (baseLevel < 1.0F && baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexPairY(band, baseY - lowerSpan * leftPeak, baseY + leftPeak * upperSpan);
                  this.lowBarsBottom.setVertexPairY(band, baseY - lowerSpan * rightPeak, baseY + rightPeak * upperSpan);
                  this.highBarsTop.setVertexPairY(band, baseY - lowerSpan * scaledLeft, baseY + scaledLeft * upperSpan);
                  this.highBarsBottom.setVertexPairY(band, baseY - lowerSpan * scaledRight, baseY + scaledRight * upperSpan);
               } else if (baseLevel < 1.0F) {
                  this.lowBarsTop.setVertexSecondY(band, baseY + leftPeak * upperSpan);
                  this.lowBarsBottom.setVertexSecondY(band, baseY + rightPeak * upperSpan);
                  this.highBarsTop.setVertexSecondY(band, baseY + scaledLeft * upperSpan);
                  this.highBarsBottom.setVertexSecondY(band, baseY + scaledRight * upperSpan);
               } else if (baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexFirstY(band, baseY - leftPeak * lowerSpan);
                  this.lowBarsBottom.setVertexFirstY(band, baseY - rightPeak * lowerSpan);
                  this.highBarsTop.setVertexFirstY(band, baseY - scaledLeft * lowerSpan);
                  this.highBarsBottom.setVertexFirstY(band, baseY - scaledRight * lowerSpan);
               }

               if (this.peakTop != null) {
                  float leftMapped = (float)(Math.log10(left * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
                  float rightMapped = (float)(Math.log10(right * this.frequencyScales[band] + 1.0D) * this.logScales[band]);
                  float peakLeft = leftMapped * this.smoothingFactor;
                  float peakRight = rightMapped * this.smoothingFactor;
                  if (peakLeft > 1.0F) {
                     peakLeft = 1.0F;
                  }

                  if (peakRight > 1.0F) {
                     peakRight = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.peakTop.setVertexPairY(band, baseY - lowerSpan * peakLeft, baseY + peakLeft * upperSpan);
                     this.peakBottom.setVertexPairY(band, baseY - lowerSpan * peakRight, baseY + peakRight * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.peakTop.setVertexSecondY(band, baseY + peakLeft * upperSpan);
                     this.peakBottom.setVertexSecondY(band, baseY + peakRight * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.peakTop.setVertexFirstY(band, baseY - peakLeft * lowerSpan);
                     this.peakBottom.setVertexFirstY(band, baseY - peakRight * lowerSpan);
                  }
               }

               if (this.glowTop != null) {
                  float glowLeft = this.smoothingFactor * left;
                  float glowRight = right * this.smoothingFactor;
                  if (glowLeft > 1.0F) {
                     glowLeft = 1.0F;
                  }

                  if (glowRight > 1.0F) {
                     glowRight = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.glowTop.setVertexPairY(band, baseY - lowerSpan * glowLeft, baseY + glowLeft * upperSpan);
                     this.glowBottom.setVertexPairY(band, baseY - lowerSpan * glowRight, baseY + glowRight * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.glowTop.setVertexSecondY(band, baseY + glowLeft * upperSpan);
                     this.glowBottom.setVertexSecondY(band, baseY + glowRight * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.glowTop.setVertexFirstY(band, baseY - glowLeft * lowerSpan);
                     this.glowBottom.setVertexFirstY(band, baseY - glowRight * lowerSpan);
                  }
               }

               ++band;
            }
         }

         // Same ring step as the mapped path; both channels share the row index.
         if (pushIndex > -1) {
            if (--this.historyRing.position < 0) {
               this.historyRing.position = this.textureHeight - 1;
            }

            this.textureTop.writeRow(this.historyRing.position);
            this.textureBottom.writeRow(this.historyRing.position);
         }
      } else {
         // Mono: one value per bar; the branches mirror the stereo ones with i as the bar index.
         if (pushIndex > 0) {
            for(; i < this.bandCount; ++i) {
               float level = this.levels[i];
               float scaled = (level <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)level)) * this.logScale.logMax)) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               if (scaled < 0.0F) {
                  scaled = 0.0F;
               }

               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }
            }
         } else if (this.circularLayout != null) {
            for(; i < this.bandCount; ++i) {
               float level = this.levels[i];
               float scaled = (level <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)level)) * this.logScale.logMax)) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               if (scaled < 0.0F) {
                  scaled = 0.0F;
               }

               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }

               float peak = this.peakLevels[i];
               SpectrumRenderer2.CircularLayout layout = this.circularLayout;
               float base = layout.innerRadius;
               float centerX = layout.centerX;
               float cos = layout.cosValues[i];
               float sin = layout.sinValues[i];
               float innerFade = layout.innerFade;
               float outerFade = layout.outerFade;
               if (base > 0.0F) {
                  this.lowBarsTop.setVertexPairXY(i, (base - innerFade * peak) * cos + centerX, (base - innerFade * peak) * sin, (base + peak * outerFade) * cos + centerX, (base + peak * outerFade) * sin);
                  this.highBarsTop.setVertexPairXY(i, (base - innerFade * scaled) * cos + centerX, (base - innerFade * scaled) * sin, (base + scaled * outerFade) * cos + centerX, (base + scaled * outerFade) * sin);
               } else {
                  this.lowBarsTop.setVertexPairX(i, (base + peak * outerFade) * cos + centerX, (base + peak * outerFade) * sin);
                  this.highBarsTop.setVertexPairX(i, (base + scaled * outerFade) * cos + centerX, (base + scaled * outerFade) * sin);
               }

               if (this.peakTop != null) {
                  // Mapped peak value for the swapped path, capped at 1 only.
                  float peakLevel = (float)(Math.log10(level * this.frequencyScales[i] + 1.0D) * this.logScales[i]) * this.smoothingFactor;
                  if (peakLevel > 1.0F) {
                     peakLevel = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.peakTop.setVertexPairXY(i, (base - innerFade * peakLevel) * cos + centerX, (base - innerFade * peakLevel) * sin, (base + peakLevel * outerFade) * cos + centerX, (base + peakLevel * outerFade) * sin);
                  } else {
                     this.peakTop.setVertexPairX(i, (base + peakLevel * outerFade) * cos + centerX, (base + peakLevel * outerFade) * sin);
                  }
               }

               if (this.glowTop != null) {
                  float glowLevel = level * this.smoothingFactor;
                  if (glowLevel > 1.0F) {
                     glowLevel = 1.0F;
                  }

                  if (base > 0.0F) {
                     this.glowTop.setVertexPairXY(i, (base - innerFade * glowLevel) * cos + centerX, (base - innerFade * glowLevel) * sin, (base + glowLevel * outerFade) * cos + centerX, (base + glowLevel * outerFade) * sin);
                  } else {
                     this.glowTop.setVertexPairX(i, (base + glowLevel * outerFade) * cos + centerX, (base + glowLevel * outerFade) * sin);
                  }
               }
            }
         } else if (this.linearLayout != null) {
            for(; i < this.bandCount; ++i) {
               float level = this.levels[i];
               float scaled = (level <= 0.0F ? 0.0F : (float)((this.logScale.bandCount + Math.log10((double)level)) * this.logScale.logMax)) * this.smoothingFactor;
               if (scaled > 1.0F) {
                  scaled = 1.0F;
               }

               if (scaled < 0.0F) {
                  scaled = 0.0F;
               }

               int targetIndex = (int)((float)this.lutMaxIndex * scaled);
               this.textureTop.rowBuffer[i] = this.lutSecondary[targetIndex + this.lutRowStride * i];
               if (this.peakLevels[i] < scaled) {
                  this.peakLevels[i] = scaled;
               }

               float peak = this.peakLevels[i];
               SpectrumRenderer2.LinearLayout2 layout = this.linearLayout;
               float baseY = layout.baseY;
               float baseLevel = layout.baseLevel;
               float lowerSpan = layout.lowerSpan;
               float upperSpan = layout.upperSpan;
               if (baseLevel < 1.0F && baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexPairY(i, baseY - lowerSpan * peak, baseY + peak * upperSpan);
                  this.highBarsTop.setVertexPairY(i, baseY - lowerSpan * scaled, baseY + scaled * upperSpan);
               } else if (baseLevel < 1.0F) {
                  this.lowBarsTop.setVertexSecondY(i, baseY + peak * upperSpan);
                  this.highBarsTop.setVertexSecondY(i, baseY + scaled * upperSpan);
               } else if (baseLevel > 0.0F) {
                  this.lowBarsTop.setVertexFirstY(i, baseY - peak * lowerSpan);
                  this.highBarsTop.setVertexFirstY(i, baseY - scaled * lowerSpan);
               }

               if (this.peakTop != null) {
                  float peakLevel = (float)(Math.log10(level * this.frequencyScales[i] + 1.0D) * this.logScales[i]) * this.smoothingFactor;
                  if (peakLevel > 1.0F) {
                     peakLevel = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.peakTop.setVertexPairY(i, baseY - lowerSpan * peakLevel, baseY + peakLevel * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.peakTop.setVertexSecondY(i, baseY + peakLevel * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.peakTop.setVertexFirstY(i, baseY - peakLevel * lowerSpan);
                  }
               }

               if (this.glowTop != null) {
                  float glowLevel = level * this.smoothingFactor;
                  if (glowLevel > 1.0F) {
                     glowLevel = 1.0F;
                  }

                  if (baseLevel < 1.0F && baseLevel > 0.0F) {
                     this.glowTop.setVertexPairY(i, baseY - lowerSpan * glowLevel, baseY + glowLevel * upperSpan);
                  } else if (baseLevel < 1.0F) {
                     this.glowTop.setVertexSecondY(i, baseY + glowLevel * upperSpan);
                  } else if (baseLevel > 0.0F) {
                     this.glowTop.setVertexFirstY(i, baseY - glowLevel * lowerSpan);
                  }
               }
            }
         }

         if (pushIndex > -1) {
            if (--this.historyRing.position < 0) {
               this.historyRing.position = this.textureHeight - 1;
            }

            this.textureTop.writeRow(this.historyRing.position);
         }
      }

   }

   /**
    * Tracks the selected bar's raw level with instant rise and halving decay: a higher level
    * replaces peakValue and frameMax, otherwise peakValue moves halfway toward it. Example: peak
    * 0.8 with level 0.2 gives 0.5, then 0.35. Stereo reads left at selectedIndex * 2 and right at
    * the next index; callers check the index range.
    */
   private void updatePeaks() {
      if (this.stereo) {
         int index = this.selectedIndex * 2;
         float left = this.levels[index];
         float right = this.levels[index + 1];
         if (left > this.peakValue) {
            this.peakValue = left;
            this.frameMax = left;
         } else {
            this.peakValue = (this.peakValue + left) / 2.0F;
         }

         if (right > this.peakValueY) {
            this.peakValueY = right;
            this.frameMaxY = right;
         } else {
            this.peakValueY = (this.peakValueY + right) / 2.0F;
         }
      } else {
         float level = this.levels[this.selectedIndex];
         if (level > this.peakValue) {
            this.peakValue = level;
            this.frameMax = level;
            this.frameMaxY = level;
         } else {
            this.peakValue = (this.peakValue + level) / 2.0F;
         }

         // Mono has one channel, so the Y value simply follows peakValue.
         this.peakValueY = this.peakValue;
      }

   }

   /**
    * Clears all peak tracking and, when a valid bar is selected, seeds it straight from the levels
    * held now so the values show at once instead of rising from zero.
    */
   private void resetPeaks() {
      this.needsPeakReset = false;
      this.peakValueY = 0.0F;
      this.peakValue = 0.0F;
      this.frameMaxY = 0.0F;
      this.frameMax = 0.0F;
      if (this.selectedIndex >= 0 && this.selectedIndex < this.barCount) {
         this.updatePeaks();
      }

   }

   /**
    * Sets the outline and halo paints. With colour 0 they take a mirrored palette gradient across
    * barCount units, matching PathTexture's canvas scaled to bar units; a one-entry palette uses
    * that colour flat. A non-zero colour overrides the palette, and colour -1 under a shader keeps
    * full paint alpha.
    */
   private void updateGradientPaints() {
      LinearGradient gradient = null;
      if (this.palette.length > 1) {
         gradient = new LinearGradient(0.0F, 0.0F, (float)this.barCount, 0.0F, this.palette, (float[])null, Shader.TileMode.MIRROR);
      }

      if (this.primaryColor == 0) {
         if (gradient != null) {
            this.primaryPaint.setShader(gradient);
            this.primaryPaint.setColor(-1);
         } else {
            this.primaryPaint.setShader((Shader)null);
            this.primaryPaint.setColor(this.palette[0]);
         }
      } else {
         this.primaryPaint.setShader((Shader)null);
         this.primaryPaint.setColor(this.primaryColor);
      }

      if (this.secondaryColor == 0) {
         if (gradient != null) {
            this.secondaryPaint.setShader(gradient);
            this.secondaryPaint.setColor(-1);
         } else {
            this.secondaryPaint.setShader((Shader)null);
            this.secondaryPaint.setColor(this.palette[0]);
         }
      } else {
         this.secondaryPaint.setShader((Shader)null);
         this.secondaryPaint.setColor(this.secondaryColor);
      }

   }

   /**
    * Derives sizes, layout geometry and per-bar frequency weights from the current analyzer shape
    * and settings. historyLength is sampleRate * scaleFactor rows, e.g. 300 with scaleFactor 2
    * gives 600, and both texture sizes come from MatrixMath.nextPowerOfTwo.
    */
   private void computeLayoutParams() {
      this.historyLength = (int)((float)this.sampleRate * this.scaleFactor);
      this.textureWidth = MatrixMath.nextPowerOfTwo(this.barCount);
      this.textureHeight = MatrixMath.nextPowerOfTwo(this.historyLength);
      // A smaller texture could leave the write row past its end, so it is clamped to the last
      // row.
      if (this.historyRing.position >= this.textureHeight) {
         this.historyRing.position = this.textureHeight - 1;
      }

      // Layout objects read barRatio, spacingRatio, glowScale, the fade modes and mirrored when
      // constructed, so a fresh one is built on every layout rebuild.
      if (this.layoutMode == AnalyzerOptions.Orientation.Circular) {
         this.circularLayout = new SpectrumRenderer2.CircularLayout();
         this.linearLayout = null;
         // Stored as named: hasOuterOffset follows the inward length and hasInnerOffset the
         // outward one, and drawGlow uses them to pick its endpoint passes.
         this.hasOuterOffset = this.circularLayout.innerFade != 0.0F;
         this.hasInnerOffset = this.circularLayout.outerFade != 0.0F;
      } else {
         this.linearLayout = new SpectrumRenderer2.LinearLayout2();
         this.circularLayout = null;
         this.hasOuterOffset = this.linearLayout.lowerSpan != 0.0F;
         this.hasInnerOffset = this.linearLayout.upperSpan != 0.0F;
      }

      this.frequencyScales = new double[this.barCount];
      this.logScales = new double[this.barCount];
      // Semitone ratio for the given number of bands per octave.
      double multiplier = Math.pow(2.0D, 1.0D / ((double)this.bandsPerOctave * 12.0D));
      double step = this.frequencyStep;
      double pitch = this.frequencySpan / (double)this.barCount;
      double offset = this.frequencyOffset;
      double factor = multiplier;

      // freq = (i + 1) * pitch + offset + multiplier^(i + 1) * step, a linear rise over
      // frequencySpan plus a geometric term. With the defaults, barCount 10 and bandsPerOctave 1,
      // bar 0 gets 1 + 1.0595 * 0.05 ≈ 1.053 and logScale 1 / log10(2.053) ≈ 3.19. A
      // bandsPerOctave of 0 makes the exponent 1/0, so the multiplier becomes infinite.
      for(int i = 0; i < this.barCount; ++i) {
         double freq = (double)(i + 1) * pitch + offset + factor * step;
         this.frequencyScales[i] = freq;
         this.logScales[i] = 1.0D / Math.log10(freq + 1.0D);
         factor *= multiplier;
      }

   }

   /**
    * Chooses the bit depth of logScale, which sets the quietest level that still maps above 0.
    * Mode -1 uses sourceLength * 8, so 2 bytes give 16 bits; mode 0 maps bandsPerOctave 1 to 5,
    * truncated, onto 10 to 14 and anything else to 8. Other modes are the bit count itself, and
    * LogScale turns zero or negative counts into 8.
    */
   private void updateLogScale() {
      switch(this.scaleMode) {
         case -1:
            this.logScale = new SpectrumRenderer2.LogScale(this.sourceLength * 8);
            return;
         case 0:
            byte segments = 8;
            switch((int)this.bandsPerOctave) {
               case 1:
                  segments = 10;
                  break;
               case 2:
                  segments = 11;
                  break;
               case 3:
                  segments = 12;
                  break;
               case 4:
                  segments = 13;
                  break;
               case 5:
                  segments = 14;
            }

            this.logScale = new SpectrumRenderer2.LogScale(segments);
            return;
         default:
            this.logScale = new SpectrumRenderer2.LogScale(this.scaleMode);
      }
   }

   /**
    * Rebuilds texture allocations, bar meshes, outline bitmaps and line layers after
    * layout-affecting settings change. computeLayoutParams runs first because everything below
    * reads its sizes and layout object, and rawColors must already exist since the BarBuffer
    * constructors copy it. Old line layers release their GL buffers before being replaced.
    */
   private void rebuildLayout() {
      this.computeLayoutParams();
      // Default bounds span -1..1 with top above bottom; mirroring keeps only the upper half, 1
      // down to 0, leaving the flipped copy to fill the lower half.
      RectF bounds = new RectF(-1.0F, 1.0F, 1.0F, -1.0F);
      if (this.boundsFromViewport) {
         bounds.set(this.viewportRect);
      }

      if (this.mirrored) {
         bounds.set(bounds.left, bounds.top, bounds.right, bounds.centerY());
      }

      this.gradientMatrices = this.createGradientMatrices(bounds);
      // Alpha for the low bars and the peak tint, reduced by 0.75 per enabled outline: one gives
      // 95 and both give 71.
      float rangeFactor = 127.0F;
      if (this.primaryOutline) {
         rangeFactor *= 0.75F;
      }

      if (this.secondaryOutline) {
         rangeFactor *= 0.75F;
      }

      int bandSpan;
      // Pixel width of the outline bitmaps: barCount divided by bandsPerOctave, e.g. 120 bars at 3
      // gives 40; below 1 the full bar count is used.
      if (this.bandsPerOctave < 1.0F) {
         bandSpan = this.barCount;
      } else {
         bandSpan = (int)((float)this.barCount / this.bandsPerOctave);
      }

      // History buffers go through historyRing so allocate can reuse them when the size is
      // unchanged and the scrolled contents survive a layout rebuild.
      if (this.stereo) {
         this.textureTop = this.textureSet.topBars;
         this.textureTop.allocate(this.historyRing.topBuffer, this.barCount, this.textureWidth, this.textureHeight);
         this.historyRing.topBuffer = this.textureTop.pixelBuffer;
         this.textureBottom = this.textureSet.bottomBars;
         this.textureBottom.allocate(this.historyRing.bottomBuffer, this.barCount, this.textureWidth, this.textureHeight);
         this.historyRing.bottomBuffer = this.textureBottom.pixelBuffer;
         if (this.primaryOutline) {
            this.outlineTop = this.textureSet.outlineTop;
            this.outlineTop.configure(this.barCount, bandSpan, 100, this.primaryPaint);
            this.outlineBottom = this.textureSet.outlineBottom;
            this.outlineBottom.configure(this.barCount, bandSpan, 100, this.primaryPaint);
         } else {
            this.outlineTop = null;
            this.outlineBottom = null;
         }

         if (this.secondaryOutline) {
            this.haloTop = this.textureSet.haloTop;
            this.haloTop.configure(this.barCount, bandSpan, 100, this.secondaryPaint);
            this.haloBottom = this.textureSet.haloBottom;
            this.haloBottom.configure(this.barCount, bandSpan, 100, this.secondaryPaint);
         } else {
            this.haloTop = null;
            this.haloBottom = null;
         }

         this.lowBarsTop = new BarBuffer((int)rangeFactor, false);
         this.lowBarsBottom = new BarBuffer((int)rangeFactor, false);
         this.highBarsTop = new BarBuffer(255, false);
         this.highBarsBottom = new BarBuffer(255, false);
         if (this.peaksEnabled) {
            this.peakTop = new BarBuffer(255, false);
            this.peakBottom = new BarBuffer(255, false);
            // The low-bar alpha becomes the peak tint only on the mapped path, the one that draws
            // peaks with drawBarsInverse.
            if (!this.swappedLayout) {
               this.peakTop.setTint((int)rangeFactor);
               this.peakBottom.setTint((int)rangeFactor);
            }
         } else {
            this.peakTop = null;
            this.peakBottom = null;
         }

         if (this.mixRatio == 0) {
            this.glowTop = null;
            this.glowBottom = null;
         } else {
            this.glowTop = new BarBuffer(this.mixRatio, true);
            this.glowBottom = new BarBuffer(this.mixRatio, true);
         }
      } else {
         this.textureTop = this.textureSet.topBars;
         this.textureTop.allocate(this.historyRing.topBuffer, this.barCount, this.textureWidth, this.textureHeight);
         this.historyRing.topBuffer = this.textureTop.pixelBuffer;
         // Mono: each Bottom field aliases its Top, so draw code that handles both halves draws
         // the same data into the second half.
         this.textureBottom = this.textureTop;
         if (this.primaryOutline) {
            this.outlineTop = this.textureSet.outlineTop;
            this.outlineTop.configure(this.barCount, bandSpan, 100, this.primaryPaint);
            this.outlineBottom = this.outlineTop;
         } else {
            this.outlineTop = null;
            this.outlineBottom = null;
         }

         if (this.secondaryOutline) {
            this.haloTop = this.textureSet.haloTop;
            this.haloTop.configure(this.barCount, bandSpan, 100, this.secondaryPaint);
            this.haloBottom = this.haloTop;
         } else {
            this.haloTop = null;
            this.haloBottom = null;
         }

         this.lowBarsTop = new BarBuffer((int)rangeFactor, false);
         this.lowBarsBottom = this.lowBarsTop;
         this.highBarsTop = new BarBuffer(255, false);
         this.highBarsBottom = this.highBarsTop;
         if (this.peaksEnabled) {
            this.peakTop = new BarBuffer(255, false);
            this.peakBottom = this.peakTop;
            if (!this.swappedLayout) {
               this.peakTop.setTint((int)rangeFactor);
            }
         } else {
            this.peakTop = null;
            this.peakBottom = null;
         }

         if (this.mixRatio == 0) {
            this.glowTop = null;
            this.glowBottom = null;
         } else {
            this.glowTop = new BarBuffer(this.mixRatio, true);
            this.glowBottom = this.glowTop;
         }
      }

      // Texture coordinate bounds for the history: the Hi values are the used share of the padded
      // texture, e.g. barCount 100 in width 128 gives 0.78125; rangeLo is one row and domainLo
      // half a bar.
      float rangeHi = (float)this.historyLength / (float)this.textureHeight;
      float domainHi = (float)this.barCount / (float)this.textureWidth;
      float rangeLo = 1.0F / (float)this.textureHeight;
      float domainLo = 1.0F / (float)this.barCount / 2.0F;
      if (this.primaryCurve != null) {
         this.primaryCurve.releaseBuffer();
      }

      if (this.secondaryCurve != null) {
         this.secondaryCurve.releaseBuffer();
      }

      if (this.startMarkerLayer != null) {
         this.startMarkerLayer.releaseBuffer();
      }

      if (this.endMarkerLayer != null) {
         this.endMarkerLayer.releaseBuffer();
      }

      boolean filtering = this.blendMode == AnalyzerOptions.BlendMode.FilteringBlend;
      if (this.circularLayout != null) {
         // Ring resolution of the circular curves: twice as many segments for the half turn as for
         // the mirrored quarter turn, one more when bandsPerOctave is at least 1.
         int segments;
         if (this.bandsPerOctave < 1.0F) {
            segments = this.mirrored ? 30 : 60;
         } else {
            segments = this.mirrored ? 31 : 61;
         }

         this.primaryCurve = new SpectrumRenderer2.LineBuffer(segments, false, this.primaryFadeMode == AnalyzerOptions.FadeMode.Faded, filtering);
         this.secondaryCurve = new SpectrumRenderer2.LineBuffer(segments, false, this.secondaryFadeMode == AnalyzerOptions.FadeMode.Faded, filtering);
         this.primaryCurve.setRing(this.circularLayout.sweepAngle, this.circularLayout.centerX, 0.0F, this.circularLayout.innerRadius, this.circularLayout.innerRadius - this.circularLayout.innerLength);
         // A curve with no length on its side is hidden, so drawLayer skips the inner one when
         // innerLength is 0 and the outer one when outerLength is 0.
         this.primaryCurve.setVisible(this.circularLayout.innerRadius != this.circularLayout.innerRadius - this.circularLayout.innerLength);
         this.secondaryCurve.setRing(this.circularLayout.sweepAngle, this.circularLayout.centerX, 0.0F, this.circularLayout.innerRadius, this.circularLayout.innerRadius + this.circularLayout.outerLength);
         this.secondaryCurve.setVisible(this.circularLayout.innerRadius != this.circularLayout.outerLength + this.circularLayout.innerRadius);
         if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
            float markerRadius = 0.0F;
            // Marker radius by alignment: EdgeLine 1, OuterExtremeLine the outer tip, BaseLine the
            // base, InnerExtremeLine the inner tip; any other value leaves 0.
            switch(this.startMarkerAlign) {
               case EdgeLine:
                  markerRadius = 1.0F;
                  break;
               case OuterExtremeLine:
                  markerRadius = this.circularLayout.innerRadius + this.circularLayout.outerLength;
                  break;
               case BaseLine:
                  markerRadius = this.circularLayout.innerRadius;
                  break;
               case InnerExtremeLine:
                  markerRadius = this.circularLayout.innerRadius - this.circularLayout.innerLength;
                  break;
               default:
                  break;
            }

            // A zero radius falls back to the scale times 1 so the marker still has a size.
            float scaledRadius = markerRadius == 0.0F ? this.startMarkerScale * 1.0F : this.startMarkerScale * markerRadius;
            this.startMarkerLayer = new SpectrumRenderer2.LineBuffer(segments, true, this.startMarkerMode == AnalyzerOptions.FadeMode.Faded, filtering);
            // Start markers take the negated offset and end markers the positive one, putting them
            // on opposite sides of the chosen line.
            this.startMarkerLayer.setArcVertices(this.circularLayout.sweepAngle, this.circularLayout.centerX, 0.0F, markerRadius, scaledRadius, 0.0F, -this.startMarkerOffset);
         } else {
            this.startMarkerLayer = null;
         }

         if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
            float markerRadius = 0.0F;
            switch(this.endMarkerAlign) {
               case EdgeLine:
                  markerRadius = 1.0F;
                  break;
               case OuterExtremeLine:
                  markerRadius = this.circularLayout.innerRadius + this.circularLayout.outerLength;
                  break;
               case BaseLine:
                  markerRadius = this.circularLayout.innerRadius;
                  break;
               case InnerExtremeLine:
                  markerRadius = this.circularLayout.innerRadius - this.circularLayout.innerLength;
                  break;
               default:
                  break;
            }

            float scaledRadius = markerRadius == 0.0F ? this.endMarkerScale * 1.0F : this.endMarkerScale * markerRadius;
            this.endMarkerLayer = new SpectrumRenderer2.LineBuffer(segments, true, this.endMarkerMode == AnalyzerOptions.FadeMode.Faded, filtering);
            this.endMarkerLayer.setArcVertices(this.circularLayout.sweepAngle, this.circularLayout.centerX, 0.0F, markerRadius, scaledRadius, 0.0F, this.endMarkerOffset);
         } else {
            this.endMarkerLayer = null;
         }
      } else {
         // Linear layout: curves are two-segment strips from baseY to the extent on each side,
         // sized by scaleX so they span the whole source width.
         this.primaryCurve = new SpectrumRenderer2.LineBuffer(2, false, this.primaryFadeMode == AnalyzerOptions.FadeMode.Faded, filtering);
         this.secondaryCurve = new SpectrumRenderer2.LineBuffer(2, false, this.secondaryFadeMode == AnalyzerOptions.FadeMode.Faded, filtering);
         this.primaryCurve.setHorizontalLine(this.gradientMatrices.scaleX, this.linearLayout.baseY, this.linearLayout.baseY - this.linearLayout.lowerExtent);
         this.primaryCurve.setVisible(this.linearLayout.baseY != this.linearLayout.baseY - this.linearLayout.lowerExtent);
         this.secondaryCurve.setHorizontalLine(this.gradientMatrices.scaleX, this.linearLayout.baseY, this.linearLayout.upperExtent + this.linearLayout.baseY);
         this.secondaryCurve.setVisible(this.linearLayout.baseY != this.linearLayout.upperExtent + this.linearLayout.baseY);
         if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
            float markerRadius = 0.0F;
            switch(this.startMarkerAlign) {
               case EdgeLine:
                  markerRadius = 1.0F;
                  break;
               case OuterExtremeLine:
                  markerRadius = this.linearLayout.baseY + this.linearLayout.upperExtent;
                  break;
               case BaseLine:
                  markerRadius = this.linearLayout.baseY;
                  break;
               case InnerExtremeLine:
                  markerRadius = this.linearLayout.baseY - this.linearLayout.lowerExtent;
                  break;
               default:
                  break;
            }

            float scaledRadius = markerRadius == 0.0F ? this.startMarkerScale * 1.0F : this.startMarkerScale * markerRadius;
            this.startMarkerLayer = new SpectrumRenderer2.LineBuffer(2, true, this.startMarkerMode == AnalyzerOptions.FadeMode.Faded, filtering);
            this.startMarkerLayer.setSegment(this.gradientMatrices.scaleX, markerRadius, scaledRadius, 0.0F, -this.startMarkerOffset);
         } else {
            this.startMarkerLayer = null;
         }

         if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
            float markerRadius = 0.0F;
            switch(this.endMarkerAlign) {
               case EdgeLine:
                  markerRadius = 1.0F;
                  break;
               case OuterExtremeLine:
                  markerRadius = this.linearLayout.baseY + this.linearLayout.upperExtent;
                  break;
               case BaseLine:
                  markerRadius = this.linearLayout.baseY;
                  break;
               case InnerExtremeLine:
                  markerRadius = this.linearLayout.baseY - this.linearLayout.lowerExtent;
                  break;
               default:
                  break;
            }

            float scaledRadius = markerRadius == 0.0F ? this.endMarkerScale * 1.0F : this.endMarkerScale * markerRadius;
            this.endMarkerLayer = new SpectrumRenderer2.LineBuffer(2, true, this.endMarkerMode == AnalyzerOptions.FadeMode.Faded, filtering);
            this.endMarkerLayer.setSegment(this.gradientMatrices.scaleX, markerRadius, scaledRadius, 0.0F, this.endMarkerOffset);
         } else {
            this.endMarkerLayer = null;
         }
      }

      // Faded curves sample the history texture over its used area; unfaded curves get fixed
      // vertical coordinates for the outline and halo textures.
      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.primaryCurve.setRangeTexCoords(domainLo, rangeLo, domainHi, rangeHi);
      } else {
         this.primaryCurve.setVerticalTexCoords(0.0F);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.secondaryCurve.setRangeTexCoords(domainLo, rangeLo, domainHi, rangeHi);
      } else {
         this.secondaryCurve.setVerticalTexCoords(0.0F);
      }

      // Uploaded once here; these layers change only on the next layout rebuild.
      this.primaryCurve.upload(35044);
      this.secondaryCurve.upload(35044);
      if (this.startMarkerLayer != null) {
         this.startMarkerLayer.setRangeTexCoords(domainLo, rangeLo, domainHi, rangeHi);
         this.startMarkerLayer.upload(35044);
      }

      if (this.endMarkerLayer != null) {
         this.endMarkerLayer.setRangeTexCoords(domainLo, rangeLo, domainHi, rangeHi);
         this.endMarkerLayer.upload(35044);
      }

   }

   /**
    * Creates, positions and uploads the selection line while selectedIndex is non-negative, and
    * frees it when the selection is cleared. Circular layouts place it along the bar's angle;
    * linear ones at x = index / (barCount - 1), e.g. bar 5 of 11 at 0.5.
    */
   private void updateCursor() {
      if (this.selectedIndex >= 0) {
         if (this.cursorLine == null) {
            this.cursorLine = new SpectrumRenderer2.FillBuffer(1, false);
         }

         if (this.circularLayout != null) {
            this.cursorLine.setCirclePoint(this.circularLayout.angleAt(this.selectedIndex), this.circularLayout.centerX, 0.0F, 0.0F, 1.0F);
         } else {
            float cx = 1.0F / (float)(this.barCount - 1) * (float)this.selectedIndex;
            this.cursorLine.setPoint(cx, 1.0F, 0.0F);
         }

         this.cursorLine.setColor(this.cursorColor);
         this.cursorLine.flush();
      } else if (this.cursorLine != null) {
         this.cursorLine.releaseBuffer();
         this.cursorLine = null;
      }

   }

   /**
    * Rebuilds per-bar colours and the level lookup table. An alternate palette gives one
    * 1024-entry row shared by all bars (stride 0), built as a gradient or, for a single colour, a
    * blend table. Otherwise a multi-colour palette gets a 512-column row per bar (stride 512) so
    * each bar has its own ramp, and a single colour a 1024-entry blend table.
    */
   private void rebuildColorTables() {
      if (this.historyRing == null) {
         this.historyRing = new AnalyzerOptions.ColorState();
      }

      this.rawColors = new int[this.barCount];
      this.swappedColors = new int[this.barCount];
      this.fillGradientColors(false, this.palette, this.rawColors, this.swappedColors);
      if (this.alternatePalette != null && this.alternatePalette.length > 0) {
         this.lutPrimary = new int[1024];
         this.lutSecondary = new int[1024];
         if (this.alternatePalette.length > 1) {
            // Halving stops are used only on the mapped path, giving the last colour transition
            // the upper half of the level range.
            this.fillGradientColors(!this.swappedLayout, this.alternatePalette, this.lutPrimary, this.lutSecondary);
         } else {
            this.fillBlendTable(this.alternatePalette[0], this.lutPrimary, this.lutSecondary);
         }

         this.lutMaxIndex = 1023;
         this.lutRowStride = 0;
      } else if (this.palette.length > 1) {
         this.lutPrimary = new int[this.barCount * 512];
         this.lutSecondary = new int[this.barCount * 512];
         this.buildBlendedColors(512, this.barCount, this.palette, this.lutPrimary, this.lutSecondary);
         this.lutMaxIndex = 511;
         this.lutRowStride = 512;
      } else {
         this.lutPrimary = new int[1024];
         this.lutSecondary = new int[1024];
         this.fillBlendTable(this.palette[0], this.lutPrimary, this.lutSecondary);
         this.lutMaxIndex = 1023;
         this.lutRowStride = 0;
      }

   }

   /**
    * Dispatches the one-colour table builders on blendMode; other modes leave both arrays
    * untouched.
    */
   private void fillBlendTable(int fill, int[] colors, int[] result) {
      switch(this.blendMode) {
         case AlphaBlend:
            this.buildAlphaTable(fill, colors, result);
            break;
         case LightingBlend:
            this.buildLightingTable(fill, colors, result);
            break;
         case FilteringBlend:
            this.buildFilterTable(fill, colors, result);
            break;
         default:
            break;
      }
   }

   /**
    * One-row version of buildAlphaBlend for a single fill colour: the colour is painted, the
    * two-part tint ramp drawn across, and the multiply mask applied. Pixels go back into colors
    * and the swapped copy into result.
    */
   private void buildAlphaTable(int backgroundColor, int[] colors, int[] result) {
      Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setColor(backgroundColor);
      canvas.drawPaint(paint);
      int tintAlpha = this.secondaryTintAlpha;
      int[] gradientColors;
      int[] filterColors;
      float[] stops;
      float[] filterStops;
      if (tintAlpha > 0.0F) {
         int primaryRgb = this.primaryTint & 16777215;
         int primaryColorFull = this.primaryTintAlpha << 24 | primaryRgb;
         int secondaryRgb = this.secondaryTint & 16777215;
         float t = 1.0F - (float)tintAlpha / 510.0F;
         gradientColors = new int[]{primaryColorFull, primaryRgb, secondaryRgb, tintAlpha << 24 | secondaryRgb};
         stops = new float[]{0.0F, t, t, 1.0F};
         filterColors = new int[]{16777215, -1, -1};
         filterStops = new float[]{0.0F, t, 1.0F};
      } else {
         int primaryRgb = this.primaryTint & 16777215;
         gradientColors = new int[]{this.primaryTintAlpha << 24 | primaryRgb, primaryRgb};
         filterColors = new int[]{16777215, -1};
         stops = null;
         filterStops = null;
      }

      // The paint colour is opaque so only the shader decides the drawn colour; the Xfermode is
      // set after the tint pass so only the mask multiplies.
      paint.setColor(-16777216);
      paint.setShader(new LinearGradient(0.0F, 0.0F, (float)colors.length, 0.0F, gradientColors, stops, Shader.TileMode.MIRROR));
      canvas.drawPaint(paint);
      paint.setShader(new LinearGradient(0.0F, 0.0F, (float)colors.length, 0.0F, filterColors, filterStops, Shader.TileMode.MIRROR));
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
      canvas.drawPaint(paint);
      bitmap.prepareToDraw();
      bitmap.getPixels(colors, 0, colors.length, 0, 0, colors.length, 1);

      for(int i = 0; i < colors.length; ++i) {
         int value = colors[i];
         result[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * Lighting table for one colour: over the fill, a ramp from opaque black to a transparent grey
    * at t, then from transparent white to white at tintAlpha. The grey is built from
    * primaryTintAlpha in the three RGB bytes only, so its alpha byte is zero.
    */
   private void buildLightingTable(int backgroundColor, int[] colors, int[] result) {
      Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setColor(backgroundColor);
      canvas.drawPaint(paint);
      int tintAlpha = this.secondaryTintAlpha;
      int[] gradientColors;
      float[] stops;
      if (tintAlpha > 0) {
         int grey = this.primaryTintAlpha;
         float t = 1.0F - (float)tintAlpha / 510.0F;
         gradientColors = new int[]{-16777216, grey | (grey << 16 | grey << 8), 16777215, tintAlpha << 24 | 16777215};
         stops = new float[]{0.0F, t, t, 1.0F};
      } else {
         int grey = this.primaryTintAlpha;
         gradientColors = new int[]{-16777216, grey | (grey << 16 | grey << 8)};
         stops = null;
      }

      paint.setColor(-16777216);
      paint.setShader(new LinearGradient(0.0F, 0.0F, (float)colors.length, 0.0F, gradientColors, stops, Shader.TileMode.MIRROR));
      canvas.drawPaint(paint);
      bitmap.prepareToDraw();
      bitmap.getPixels(colors, 0, colors.length, 0, 0, colors.length, 1);

      for(int i = 0; i < colors.length; ++i) {
         int value = colors[i];
         result[i] = value << 16 & 16711680 | -16711936 & value | value >> 16 & 255;
      }

   }

   /**
    * Draw entry for the mapped path; nothing is drawn for blend modes outside the three listed.
    */
   private void drawFrameByBlend() {
      switch(this.blendMode) {
         case AlphaBlend:
            this.drawAlphaBlend();
            break;
         case LightingBlend:
            this.drawLightingBlend();
            break;
         case FilteringBlend:
            this.drawFilteringBlend();
            break;
         default:
            break;
      }
   }

   /**
    * Mapped-path draw order with alpha blending: start marker and faded curves with the scroll
    * offset, then peak tints, halo, low bars, outline, high bars, glow, peak lines, cursor and end
    * marker. Later layers cover earlier ones, so reordering changes what shows on top.
    */
   private void drawAlphaBlend() {
      // Sampling follows the ring write row: position 256 in a 512-row texture shifts by 0.5, so
      // the newest row appears in the same place.
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      // Bars and outline textures do not scroll, so the offset is cleared before them.
      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      if (this.peakTop != null) {
         this.drawBarsInverse(this.peakTop, this.peakBottom);
      }

      if (this.secondaryOutline) {
         // Halo and outline textures are drawn with source factor 1; the 770/771 pair that the
         // other draws here rely on is restored right after.
         GLES20.glBlendFunc(1, 771);
         // Outline and halo textures go onto unfaded curves only; faded sides already show the
         // history texture.
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      if (this.primaryOutline) {
         GLES20.glBlendFunc(1, 771);
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.highBarsTop, this.highBarsBottom);
      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.peakTop != null) {
         this.drawBarsAdditive(this.peakTop, this.peakBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Same layer order as drawAlphaBlend; the history layers (start marker, faded curves, end
    * marker) use blend pair 770/1, and 770/771 is restored before the bars.
    */
   private void drawLightingBlend() {
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      GLES20.glBlendFunc(770, 1);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      GLES20.glBlendFunc(770, 771);
      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      if (this.peakTop != null) {
         this.drawBarsInverse(this.peakTop, this.peakBottom);
      }

      if (this.secondaryOutline) {
         GLES20.glBlendFunc(1, 771);
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      if (this.primaryOutline) {
         GLES20.glBlendFunc(1, 771);
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.highBarsTop, this.highBarsBottom);
      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.peakTop != null) {
         this.drawBarsAdditive(this.peakTop, this.peakBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         GLES20.glBlendFunc(770, 1);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         GLES20.glBlendFunc(770, 771);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Same layer order again; the history layers use blend pair 774/771 and 770/771 is restored
    * before the bars.
    */
   private void drawFilteringBlend() {
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      GLES20.glBlendFunc(774, 771);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      GLES20.glBlendFunc(770, 771);
      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      if (this.peakTop != null) {
         this.drawBarsInverse(this.peakTop, this.peakBottom);
      }

      if (this.secondaryOutline) {
         GLES20.glBlendFunc(1, 771);
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.haloTop.textureId, this.haloBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      if (this.primaryOutline) {
         GLES20.glBlendFunc(1, 771);
         if (this.primaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.primaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         if (this.secondaryFadeMode == AnalyzerOptions.FadeMode.None) {
            this.drawLayer(this.secondaryCurve, this.outlineTop.textureId, this.outlineBottom.textureId);
         }

         GLES20.glBlendFunc(770, 771);
      }

      this.drawBarsNormal(this.highBarsTop, this.highBarsBottom);
      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.peakTop != null) {
         this.drawBarsAdditive(this.peakTop, this.peakBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         GLES20.glBlendFunc(774, 771);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         GLES20.glBlendFunc(770, 771);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Draw entry for swappedLayout; nothing is drawn for blend modes outside the three listed.
    */
   private void drawFrame() {
      switch(this.blendMode) {
         case AlphaBlend:
            this.drawAlphaFrame();
            break;
         case LightingBlend:
            this.drawLightingFrame();
            break;
         case FilteringBlend:
            this.drawFilteringFrame();
            break;
         default:
            break;
      }
   }

   /**
    * Swapped-path order: history layers, then low bars filled, high bars as endpoint lines, peaks
    * filled, glow bars, cursor and end marker. No outline or halo layers are drawn here.
    */
   private void drawAlphaFrame() {
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      // High bars use drawGlow and peaks drawFill, the reverse of their roles on the mapped path.
      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      this.drawBarsAdditive(this.highBarsTop, this.highBarsBottom);
      if (this.peakTop != null) {
         this.drawBarsNormal(this.peakTop, this.peakBottom);
      }

      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Swapped-path order with the history layers drawn using blend pair 770/1.
    */
   private void drawLightingFrame() {
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      GLES20.glBlendFunc(770, 1);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      GLES20.glBlendFunc(770, 771);
      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      this.drawBarsAdditive(this.highBarsTop, this.highBarsBottom);
      if (this.peakTop != null) {
         this.drawBarsNormal(this.peakTop, this.peakBottom);
      }

      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         GLES20.glBlendFunc(770, 1);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         GLES20.glBlendFunc(770, 771);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Swapped-path order with the history layers drawn using blend pair 774/771.
    */
   private void drawFilteringFrame() {
      float scrollOffset = 1.0F / (float)this.textureHeight * (float)this.historyRing.position;
      ShaderPrograms.setTexOffset(0.0F, scrollOffset);
      GLES20.glBlendFunc(774, 771);
      if (this.startMarkerMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.startMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.primaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.primaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      if (this.secondaryFadeMode != AnalyzerOptions.FadeMode.None) {
         this.drawLayer(this.secondaryCurve, this.textureTop.textureId, this.textureBottom.textureId);
      }

      GLES20.glBlendFunc(770, 771);
      ShaderPrograms.setTexOffset(0.0F, 0.0F);
      this.drawBarsNormal(this.lowBarsTop, this.lowBarsBottom);
      this.drawBarsAdditive(this.highBarsTop, this.highBarsBottom);
      if (this.peakTop != null) {
         this.drawBarsNormal(this.peakTop, this.peakBottom);
      }

      if (this.glowTop != null) {
         this.drawBarsNormal(this.glowTop, this.glowBottom);
      }

      if (this.cursorLine != null) {
         this.cursorLine.draw();
      }

      if (this.endMarkerMode != AnalyzerOptions.FadeMode.None) {
         ShaderPrograms.setTexOffset(0.0F, scrollOffset);
         GLES20.glBlendFunc(774, 771);
         this.drawLayer(this.endMarkerLayer, this.textureTop.textureId, this.textureBottom.textureId);
         GLES20.glBlendFunc(770, 771);
         ShaderPrograms.setTexOffset(0.0F, 0.0F);
      }

   }

   /**
    * Each helper draws the top buffer with the top matrices and the bottom buffer with the bottom
    * ones; flipped matrices are null unless mirrored, which skips the reflected pass.
    */
   private void drawBarsAdditive(BarBuffer top, BarBuffer bottom) {
      top.drawGlow(this.gradientMatrices.topMatrix, this.gradientMatrices.topFlippedMatrix);
      bottom.drawGlow(this.gradientMatrices.bottomMatrix, this.gradientMatrices.bottomFlippedMatrix);
   }

   private void drawBarsNormal(BarBuffer top, BarBuffer bottom) {
      top.drawFill(this.gradientMatrices.topMatrix, this.gradientMatrices.topFlippedMatrix);
      bottom.drawFill(this.gradientMatrices.bottomMatrix, this.gradientMatrices.bottomFlippedMatrix);
   }

   private void drawBarsInverse(BarBuffer top, BarBuffer bottom) {
      top.drawTint(this.gradientMatrices.topMatrix, this.gradientMatrices.topFlippedMatrix);
      bottom.drawTint(this.gradientMatrices.bottomMatrix, this.gradientMatrices.bottomFlippedMatrix);
   }

   /**
    * Hidden layers, such as zero-length curves, are skipped; the marker must be non-null whenever
    * its mode is set, which rebuildLayout arranges.
    */
   private void drawLayer(SpectrumRenderer2.LineBuffer marker, int texTop, int texBottom) {
      if (!marker.isVisible()) {
         return;
      }

      marker.drawPair(texTop, texBottom);
   }

   /**
    * Setters compare before marking dirty, so repeated calls with the same value cost nothing; bit
    * 1 also drops gradientMatrices, so render draws nothing until the next update rebuilds the
    * layout.
    */
   @Override
   public void setMirrored(boolean mirrored) {
      if (this.mirrored != mirrored) {
         this.mirrored = mirrored;
         this.markDirty(1);
      }
   }

   /**
    * Flag 8 re-seeds peak tracking and moves the cursor on the next update.
    */
   @Override
   public void setSelectedIndex(int index) {
      if (this.selectedIndex != index) {
         this.selectedIndex = index;
         this.markDirty(8);
      }
   }

   @Override
   public void setEndMarkerMode(AnalyzerOptions.FadeMode mode) {
      if (this.endMarkerMode != mode) {
         this.endMarkerMode = mode;
         this.markDirty(1);
      }
   }

   @Override
   public void setEndMarkerAlignment(AnalyzerOptions.Alignment alignment) {
      if (this.endMarkerAlign != alignment) {
         this.endMarkerAlign = alignment;
         this.markDirty(1);
      }
   }

   @Override
   public void setEndMarkerScale(float scale) {
      if (this.endMarkerScale != scale) {
         this.endMarkerScale = scale;
         this.markDirty(1);
      }
   }

   @Override
   public void setEndMarkerOffset(float offset) {
      if (this.endMarkerOffset != offset) {
         this.endMarkerOffset = offset;
         this.markDirty(1);
      }
   }

   @Override
   public void setGlowScale(float glowScale) {
      if (this.glowScale != glowScale) {
         this.glowScale = glowScale;
         this.markDirty(1);
      }
   }

   /**
    * Maps a point in the matrices' target space to a bar index by undoing the placement of the
    * half it falls in and, when mirrored, of its side of the x axis. Returns -1 before the first
    * layout or for a null point; otherwise the result is clamped to 0..barCount-1. Inverses are
    * computed on first use and cached on the GradientMatrices, which rebuildLayout replaces.
    */
   public int indexAt(PointF point) {
      SpectrumRenderer2.GradientMatrices matrices = this.gradientMatrices;
      if (matrices != null && point != null) {
         int result = 0;
         float[] inverse;
         if (this.mirrored) {
            // x > 0 is the right half, drawn by bottom buffers; y at or below 0 is the flipped
            // copy.
            if (point.x > 0.0F) {
               if (point.y > 0.0F) {
                  if (matrices.bottomInverse == null) {
                     matrices.bottomInverse = new float[16];
                     android.opengl.Matrix.invertM(matrices.bottomInverse, 0, matrices.bottomMatrix, 0);
                  }

                  inverse = matrices.bottomInverse;
               } else {
                  if (matrices.bottomFlippedInverse == null) {
                     matrices.bottomFlippedInverse = new float[16];
                     android.opengl.Matrix.invertM(matrices.bottomFlippedInverse, 0, matrices.bottomFlippedMatrix, 0);
                  }

                  inverse = matrices.bottomFlippedInverse;
               }
            } else if (point.y > 0.0F) {
               if (matrices.topInverse == null) {
                  matrices.topInverse = new float[16];
                  android.opengl.Matrix.invertM(matrices.topInverse, 0, matrices.topMatrix, 0);
               }

               inverse = matrices.topInverse;
            } else {
               if (matrices.topFlippedInverse == null) {
                  matrices.topFlippedInverse = new float[16];
                  android.opengl.Matrix.invertM(matrices.topFlippedInverse, 0, matrices.topFlippedMatrix, 0);
               }

               inverse = matrices.topFlippedInverse;
            }
         } else if (point.x > 0.0F) {
            if (matrices.bottomInverse == null) {
               matrices.bottomInverse = new float[16];
               android.opengl.Matrix.invertM(matrices.bottomInverse, 0, matrices.bottomMatrix, 0);
            }

            inverse = matrices.bottomInverse;
         } else {
            if (matrices.topInverse == null) {
               matrices.topInverse = new float[16];
               android.opengl.Matrix.invertM(matrices.topInverse, 0, matrices.topMatrix, 0);
            }

            inverse = matrices.topInverse;
         }

         // local is in mesh space: x runs 0..1 across bars in linear layouts, and circular bars
         // radiate from (centerX, 0).
         Vec3 local = new Vec3(point.x, point.y, 0.0F).transform(inverse);
         int index;
         if (this.layoutMode == AnalyzerOptions.Orientation.Circular) {
            double angle = Math.atan2((double)local.y, (double)(local.x - this.circularLayout.centerX));
            index = this.circularLayout.indexAtAngle(angle);
         } else {
            // Example: barCount 64 and local x 0.5 give bar 32; negative indices leave result at 0
            // and indices past the end clamp to 63.
            index = (int)(local.x * (float)this.barCount);
         }

         if (index >= 0) {
            result = index >= this.barCount ? this.barCount - 1 : index;
         }

         return result;
      } else {
         return -1;
      }
   }

   @Override
   public void setSecondaryFadeMode(AnalyzerOptions.FadeMode mode) {
      if (this.secondaryFadeMode != mode) {
         this.secondaryFadeMode = mode;
         this.markDirty(1);
      }
   }

   @Override
   public void setReversed(boolean reversed) {
      if (this.reversed != reversed) {
         this.reversed = reversed;
         this.markDirty(1);
      }
   }

   /**
    * Swapping switches the push and draw paths and the colour-table shape, so everything is
    * rebuilt.
    */
   @Override
   public void setSwappedLayout(boolean swapped) {
      if (this.swappedLayout != swapped) {
         this.swappedLayout = swapped;
         this.markDirty(-1);
      }
   }

   /**
    * Blend mode drives colour tables and line shaders, so everything is rebuilt.
    */
   @Override
   public void setBlendMode(AnalyzerOptions.BlendMode mode) {
      if (this.blendMode != mode) {
         this.blendMode = mode;
         this.markDirty(-1);
      }
   }

   @Override
   public void setPrimaryTint(int color) {
      if (this.primaryTint != color) {
         this.primaryTint = color;
         this.markDirty(2);
      }
   }

   @Override
   public void setPrimaryTintAlpha(int alpha) {
      // Clamped to 0..255 because the value is shifted into the alpha byte of the tint colours.
      if (alpha < 0) {
         alpha = 0;
      }

      if (alpha > 255) {
         alpha = 255;
      }

      if (this.primaryTintAlpha != alpha) {
         this.primaryTintAlpha = alpha;
         this.markDirty(2);
      }
   }

   @Override
   public void setScaleFactor(float scaleFactor) {
      // The 0.1 floor keeps historyLength, sampleRate * scaleFactor, from shrinking to nothing.
      if (scaleFactor < 0.1F) {
         scaleFactor = 0.1F;
      }

      if (this.scaleFactor != scaleFactor) {
         this.scaleFactor = scaleFactor;
         this.markDirty(1);
      }
   }

   /**
    * Null or empty falls back to the default; the comparison is by array identity, so editing the
    * current array in place and passing it again marks nothing.
    */
   @Override
   public void setAlternatePalette(int[] colors) {
      if (colors == null || colors.length == 0) {
         colors = AnalyzerOptions.DEFAULT_ALTERNATE_PALETTE;
      }

      if (this.alternatePalette != colors) {
         this.alternatePalette = colors;
         this.markDirty(2);
      }
   }

   /**
    * Selects the bar under the point; a null point or missing layout passes -1, which clears the
    * selection.
    */
   public void selectAt(PointF point) {
      this.setSelectedIndex(this.indexAt(point));
   }

   @Override
   public void setSecondaryTint(int color) {
      if (this.secondaryTint != color) {
         this.secondaryTint = color;
         this.markDirty(2);
      }
   }

   @Override
   public void setSecondaryTintAlpha(int alpha) {
      if (alpha < 0) {
         alpha = 0;
      }

      if (alpha > 255) {
         alpha = 255;
      }

      if (this.secondaryTintAlpha != alpha) {
         this.secondaryTintAlpha = alpha;
         this.markDirty(2);
      }
   }

   /**
    * Builds bounds that keep the aspect ratio by stretching the longer side: 1920x1080 gives x
    * from -1.78 to 1.78 and y from 1 to -1. Used only while boundsFromViewport is set.
    */
   public void setViewportSize(int width, int height) {
      if (width != this.lastWidth || height != this.lastHeight) {
         this.lastWidth = width;
         this.lastHeight = height;
         float scaleX;
         float scaleY;
         if (width > height) {
            scaleX = (float)width / (float)height;
            scaleY = 1.0F;
         } else {
            scaleY = (float)height / (float)width;
            scaleX = 1.0F;
         }

         this.viewportRect.set(scaleX * -1.0F, scaleY * 1.0F, scaleX * 1.0F, scaleY * -1.0F);
         this.markDirty(1);
      }
   }

   /**
    * Null or empty falls back to the default; as with the alternate palette, only a different
    * array reference marks it dirty.
    */
   @Override
   public void setPalette(int[] colors) {
      if (colors == null || colors.length == 0) {
         colors = AnalyzerOptions.DEFAULT_PALETTE;
      }

      if (this.palette != colors) {
         this.palette = colors;
         this.markDirty(-1);
      }
   }

   /**
    * Takes effect from the next pushed result without any rebuild.
    */
   @Override
   public void setSmoothingFactor(float factor) {
      this.smoothingFactor = factor;
   }

   @Override
   public void setRefreshRate(int rate) {
      this.refreshRate = rate;
   }

   @Override
   public Object getLock() {
      return this.lock;
   }

   @Override
   public int getRefreshRate() {
      return this.refreshRate;
   }

   /**
    * Any surface size change rebuilds everything.
    */
   @Override
   public void onSurfaceChanged(int width, int height) {
      this.markDirty(-1);
   }

   /**
    * Runs the rebuilds requested since the last call in dependency order: colour tables first
    * since bar meshes copy rawColors, paints before layout since outline textures take the paints,
    * then layout, log scale and the peak reset request. The cursor is refreshed on every non-empty
    * call and the flags are cleared last.
    */
   protected void applyDirtyFlags() {
      int flags = this.dirtyFlags;
      if (flags == 0) {
         return;
      }

      if ((flags & 2) != 0) {
         this.rebuildColorTables();
      }

      if ((this.dirtyFlags & 4) != 0) {
         this.updateGradientPaints();
      }

      if ((this.dirtyFlags & 1) != 0) {
         this.rebuildLayout();
      }

      if ((this.dirtyFlags & 16) != 0) {
         this.updateLogScale();
      }

      if ((this.dirtyFlags & 8) != 0) {
         this.needsPeakReset = true;
      }

      this.updateCursor();
      this.dirtyFlags = 0;
   }

   /**
    * Old texture ids belong to the lost context, so the set is released and a new one made, whose
    * constructors generate GL textures; this needs the new context current. All flags are set so
    * allocations and uploads happen again.
    */
   @Override
   public void onSurfaceCreated() {
      SpectrumRenderer2.TextureSet previous = this.textureSet;
      if (previous != null) {
         previous.release();
         this.textureSet = null;
      }

      this.textureSet = new SpectrumRenderer2.TextureSet();
      this.markDirty(-1);
   }

   /**
    * Draws nothing until a layout exists. Setting peaksReset makes the next update restart the
    * low-bar maxima.
    */
   public void render() {
      if (this.gradientMatrices == null) {
         return;
      }

      this.peaksReset = true;
      if (this.swappedLayout) {
         this.drawFrame();
      } else {
         this.drawFrameByBlend();
      }
   }

   /**
    * Drives consumption and uploads; it is expected on the GL thread, as it writes textures and
    * rasterises outlines.
    */
   public void update() {
      this.updateFromAnalyzer();
   }

   @Override
   public float getBandsPerOctave() {
      return this.bandsPerOctave;
   }

   @Override
   public int getBarCount() {
      return this.barCount;
   }

   @Override
   public boolean isPeaksEnabled() {
      return this.peaksEnabled;
   }

   /**
    * ORs in the requested bits; layout changes also clear gradientMatrices so render and indexAt
    * stop using the old placement until it is rebuilt.
    */
   @Override
   public void markDirty(int flags) {
      this.dirtyFlags |= flags;
      if ((this.dirtyFlags & 1) != 0) {
         this.gradientMatrices = null;
      }
   }

   @Override
   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   @Override
   public float getFrameMax() {
      return this.frameMax;
   }

   @Override
   public float getFrameMaxY() {
      return this.frameMaxY;
   }

   @Override
   public boolean isSwappedLayout() {
      return this.swappedLayout;
   }

   /**
    * Swapped under the shared lock; updateFromAnalyzer picks the new source up on its next call.
    */
   @Override
   public void setAnalyzerSource(AnalyzerController source) {
      synchronized(this.lock) {
         if (this.analyzerSource != source) {
            this.analyzerSource = source;
         }
      }
   }

   @Override
   public void setBarRatio(float ratio) {
      if (this.barRatio != ratio) {
         this.barRatio = ratio;
         this.markDirty(1);
      }
   }

   @Override
   public void setPrimaryColor(int color) {
      if (this.primaryColor != color) {
         this.primaryColor = color;
         this.markDirty(4);
      }
   }

   @Override
   public void setPrimaryOutline(boolean enabled) {
      if (this.primaryOutline != enabled) {
         this.primaryOutline = enabled;
         this.markDirty(1);
      }
   }

   /**
    * Glow buffers are created in rebuildLayout from this colour, so a change needs a layout
    * rebuild.
    */
   @Override
   public void setMixRatio(int value) {
      if (this.mixRatio != value) {
         this.mixRatio = value;
         this.markDirty(1);
      }
   }

   /**
    * Only the log scale depends on the mode.
    */
   @Override
   public void setScaleMode(int mode) {
      if (this.scaleMode != mode) {
         this.scaleMode = mode;
         this.markDirty(16);
      }
   }

   @Override
   public void setPeaksEnabled(boolean enabled) {
      if (this.peaksEnabled != enabled) {
         this.peaksEnabled = enabled;
         this.markDirty(1);
      }
   }

   @Override
   public void setStartMarkerMode(AnalyzerOptions.FadeMode mode) {
      if (this.startMarkerMode != mode) {
         this.startMarkerMode = mode;
         this.markDirty(1);
      }
   }

   @Override
   public void setStartMarkerAlignment(AnalyzerOptions.Alignment alignment) {
      if (this.startMarkerAlign != alignment) {
         this.startMarkerAlign = alignment;
         this.markDirty(1);
      }
   }

   @Override
   public void setStartMarkerScale(float scale) {
      if (this.startMarkerScale != scale) {
         this.startMarkerScale = scale;
         this.markDirty(1);
      }
   }

   @Override
   public void setStartMarkerOffset(float offset) {
      if (this.startMarkerOffset != offset) {
         this.startMarkerOffset = offset;
         this.markDirty(1);
      }
   }

   @Override
   public void setBoundsFromViewport(boolean enabled) {
      if (this.boundsFromViewport != enabled) {
         this.boundsFromViewport = enabled;
         this.markDirty(1);
      }
   }

   @Override
   public void setSecondaryColor(int color) {
      if (this.secondaryColor != color) {
         this.secondaryColor = color;
         this.markDirty(4);
      }
   }

   @Override
   public void setSecondaryOutline(boolean enabled) {
      if (this.secondaryOutline != enabled) {
         this.secondaryOutline = enabled;
         this.markDirty(1);
      }
   }

   /**
    * Cursor colour is applied in updateCursor, which the flag 8 pass reaches.
    */
   @Override
   public void setCursorColor(int color) {
      if (this.cursorColor != color) {
         this.cursorColor = color;
         this.markDirty(8);
      }
   }

   @Override
   public void setSpacingRatio(float ratio) {
      if (this.spacingRatio != ratio) {
         this.spacingRatio = ratio;
         this.markDirty(1);
      }
   }

   @Override
   public void setPrimaryFadeMode(AnalyzerOptions.FadeMode mode) {
      if (this.primaryFadeMode != mode) {
         this.primaryFadeMode = mode;
         this.markDirty(1);
      }
   }

   @Override
   public void setLayoutMode(AnalyzerOptions.Orientation mode) {
      if (this.layoutMode != mode) {
         this.layoutMode = mode;
         this.markDirty(1);
      }
   }

   /**
    * Mesh of two points per bar, drawn as a strip for filled bars or as one point per bar for line
    * passes, with either one uniform colour or per-vertex palette colours. The push methods move
    * the points through TexturedMesh setters; the constructor only lays out resting positions. It
    * reads barCount, rawColors and the layout from the renderer, so it must be built after those
    * are rebuilt.
    */
   protected class BarBuffer extends TexturedMesh {
      private float[] tintColors;
      private FloatBuffer tintColorBuffer;
      private int color = -1;
      private final float[] colorComponents = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
      private int tintColor = -1;
      private final float[] tintComponents = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
      private final boolean uniformColor;
      private final BarBuffer.ColorBinder binder;

      public BarBuffer(int color, boolean uniformColor) {
         // Per-vertex colours are allocated only when the colour is not uniform.
         super(SpectrumRenderer2.this.barCount, false, !uniformColor, false);
         this.uniformColor = uniformColor;
         this.binder = uniformColor ? new UniformColorBinder() : new VertexColorBinder();
         // Example: 5 bars are spaced at x 0, 0.25, 0.5, 0.75 and 1.
         float step = 1.0F / (float)(SpectrumRenderer2.this.barCount - 1);
         // Resting positions: circular bars start collapsed at the centre, linear bars as
         // zero-height segments on the base line.
         if (SpectrumRenderer2.this.circularLayout != null) {
            for(int i = 0; i < SpectrumRenderer2.this.barCount; ++i) {
               int base = i * 4;
               this.vertices[base] = SpectrumRenderer2.this.circularLayout.centerX;
               this.vertices[base + 1] = 0.0F;
               this.vertices[base + 2] = SpectrumRenderer2.this.circularLayout.centerX;
               this.vertices[base + 3] = 0.0F;
            }
         } else if (SpectrumRenderer2.this.linearLayout != null) {
            for(int i = 0; i < SpectrumRenderer2.this.barCount; ++i) {
               int base = i * 4;
               float x = this.vertices[base] = (float)i * step;
               this.vertices[base + 1] = SpectrumRenderer2.this.linearLayout.baseY;
               this.vertices[base + 2] = x;
               this.vertices[base + 3] = SpectrumRenderer2.this.linearLayout.baseY;
            }
         }

         this.vertexBuffer.put(this.vertices);
         ((Buffer)this.vertexBuffer).position(0);
         // Uniform: the whole ARGB value becomes the colour, so a zero alpha byte makes it
         // transparent.
         if (this.uniformColor) {
            this.color = color;
            this.colorComponents[0] = (float)(color >> 16 & 255) / 255.0F;
            this.colorComponents[1] = (float)(color >> 8 & 255) / 255.0F;
            this.colorComponents[2] = (float)(color & 255) / 255.0F;
            this.colorComponents[3] = (float)(color >> 24 & 255) / 255.0F;
         } else {
            // Two vertices per bar share the palette colour; the argument is the alpha.
            for(int i = 0; i < SpectrumRenderer2.this.barCount; ++i) {
               int base = i * 8;
               int rgb = SpectrumRenderer2.this.rawColors[i];
               float red = (float)(rgb >> 16 & 255) / 255.0F;
               this.colorArray[base + 4] = red;
               this.colorArray[base] = red;
               float green = (float)(rgb >> 8 & 255) / 255.0F;
               this.colorArray[base + 5] = green;
               this.colorArray[base + 1] = green;
               float blue = (float)(rgb & 255) / 255.0F;
               this.colorArray[base + 6] = blue;
               this.colorArray[base + 2] = blue;
               // Example: an argument of 95 gives alpha about 0.37 on both vertices of every bar.
               float alpha = (float)(color & 255) / 255.0F;
               this.colorArray[base + 7] = alpha;
               this.colorArray[base + 3] = alpha;
            }

            this.colorBuffer.put(this.colorArray);
            ((Buffer)this.colorBuffer).position(0);
         }

      }

      /**
       * Draws all points with matrix, then again with mirrorMatrix when present for the reflected
       * half.
       */
      private void drawStrip(float[] matrix, float[] mirrorMatrix) {
         ShaderPrograms.uploadTransformedMvpMatrix(matrix);
         GLES20.glDrawArrays(5, 0, this.totalPoints);
         if (mirrorMatrix != null) {
            ShaderPrograms.uploadTransformedMvpMatrix(mirrorMatrix);
            GLES20.glDrawArrays(5, 0, this.totalPoints);
         }

      }

      /**
       * Draws half the points, since each drawGlow pass reads one point per bar.
       */
      private void drawLines(float[] matrix, float[] mirrorMatrix) {
         ShaderPrograms.uploadTransformedMvpMatrix(matrix);
         GLES20.glDrawArrays(3, 0, this.totalPoints / 2);
         if (mirrorMatrix != null) {
            ShaderPrograms.uploadTransformedMvpMatrix(mirrorMatrix);
            GLES20.glDrawArrays(3, 0, this.totalPoints / 2);
         }

      }

      public void drawFill(float[] matrix, float[] mirrorMatrix) {
         this.binder.bindFill();
         ShaderPrograms.setVertexPointer(this.dimension, this.byteStride, this.vertexBuffer);
         this.drawStrip(matrix, mirrorMatrix);
      }

      public void drawTint(float[] matrix, float[] mirrorMatrix) {
         this.binder.bindTint();
         ShaderPrograms.setVertexPointer(this.dimension, this.byteStride, this.vertexBuffer);
         this.drawStrip(matrix, mirrorMatrix);
      }

      /**
       * A 16-byte stride steps a whole bar, four floats, at a time, so each pass reads one end of
       * every bar: offset 0 the first end, offset 2 floats the second. The flags pick which ends
       * have room to grow, and the position is reset so later strip draws start at 0.
       */
      public void drawGlow(float[] matrix, float[] mirrorMatrix) {
         this.binder.bindGlow();
         if (SpectrumRenderer2.this.hasOuterOffset) {
            ShaderPrograms.setVertexPointer(this.dimension, 16, this.vertexBuffer);
            this.drawLines(matrix, mirrorMatrix);
         }

         if (SpectrumRenderer2.this.hasInnerOffset) {
            ((Buffer)this.vertexBuffer).position(2);
            ShaderPrograms.setVertexPointer(this.dimension, 16, this.vertexBuffer);
            this.drawLines(matrix, mirrorMatrix);
            ((Buffer)this.vertexBuffer).position(0);
         }

      }

      /**
       * Sets the colour used by drawTint: uniform buffers store the ARGB value; others get a
       * second per-vertex array with each bar's palette colour and the tint's low byte as alpha.
       */
      public void setTint(int tint) {
         if (this.uniformColor) {
            this.tintColor = tint;
            this.tintComponents[0] = (float)(tint >> 16 & 255) / 255.0F;
            this.tintComponents[1] = (float)(tint >> 8 & 255) / 255.0F;
            this.tintComponents[2] = (float)(tint & 255) / 255.0F;
            this.tintComponents[3] = (float)(tint >> 24 & 255) / 255.0F;
         } else {
            int count = this.totalPoints;
            this.tintColors = new float[count * 4];
            ByteBuffer buffer = ByteBuffer.allocateDirect(count * 16);
            buffer.order(ByteOrder.nativeOrder());
            this.tintColorBuffer = buffer.asFloatBuffer();

            for(int i = 0; i < SpectrumRenderer2.this.barCount; ++i) {
               int base = i * 8;
               int rgb = SpectrumRenderer2.this.rawColors[i];
               float red = (float)(rgb >> 16 & 255) / 255.0F;
               this.tintColors[base + 4] = red;
               this.tintColors[base] = red;
               float green = (float)(rgb >> 8 & 255) / 255.0F;
               this.tintColors[base + 5] = green;
               this.tintColors[base + 1] = green;
               float blue = (float)(rgb & 255) / 255.0F;
               this.tintColors[base + 6] = blue;
               this.tintColors[base + 2] = blue;
               float alpha = (float)(tint & 255) / 255.0F;
               this.tintColors[base + 7] = alpha;
               this.tintColors[base + 3] = alpha;
            }

            this.tintColorBuffer.put(this.tintColors);
            ((Buffer)this.tintColorBuffer).position(0);
         }

      }

      /**
       * Solid-colour program for every style; tint uses the tint components, fill and glow the
       * main colour.
       */
      private class UniformColorBinder extends BarBuffer.ColorBinder {
         @Override
         public void bindFill() {
            ShaderPrograms.useSolidColorProgram();
            ShaderPrograms.setColor(BarBuffer.this.colorComponents);
         }

         @Override
         public void bindTint() {
            ShaderPrograms.useSolidColorProgram();
            ShaderPrograms.setColor(BarBuffer.this.tintComponents);
         }

         @Override
         public void bindGlow() {
            ShaderPrograms.useSolidColorProgram();
            ShaderPrograms.setColor(BarBuffer.this.colorComponents);
         }
      }

      /**
       * Per-vertex colour program reading from the fill or tint colour buffer.
       */
      private class VertexColorBinder extends BarBuffer.ColorBinder {
         @Override
         public void bindFill() {
            ShaderPrograms.useVertexColorProgram();
            ShaderPrograms.setColorPointer(4, 16, BarBuffer.this.colorBuffer);
         }

         @Override
         public void bindTint() {
            ShaderPrograms.useVertexColorProgram();
            ShaderPrograms.setColorPointer(4, 16, BarBuffer.this.tintColorBuffer);
         }

         @Override
         public void bindGlow() {
            ShaderPrograms.useVertexColorProgram();
            // A 32-byte stride takes one colour per bar, matching the one-point-per-bar vertex
            // stride in drawGlow.
            ShaderPrograms.setColorPointer(4, 32, BarBuffer.this.colorBuffer);
         }
      }

      /**
       * Shader and colour source for each draw style, fixed per buffer when it is built.
       */
      private abstract class ColorBinder {
         public abstract void bindFill();

         public abstract void bindTint();

         public abstract void bindGlow();
      }
   }

   /**
    * Placement matrices for one layout: top and bottom for the two halves, flipped copies when
    * mirrored and null otherwise, and inverses that indexAt fills in on first use.
    */
   protected static class GradientMatrices {
      public float scaleX;
      public float scaleY;
      public float[] topMatrix;
      public float[] bottomMatrix;
      public float[] topFlippedMatrix;
      public float[] bottomFlippedMatrix;
      public float[] topInverse;
      public float[] bottomInverse;
      public float[] topFlippedInverse;
      public float[] bottomFlippedInverse;

      public GradientMatrices() {
      }
   }

   /**
    * Circular geometry built from the settings at the time: bars radiate from (centerX, 0) at
    * angles from sweepAngle down to 0. Base radius is barRatio, inward length barRatio *
    * spacingRatio and outward length (1 - barRatio) * glowScale, and each fade length is zeroed
    * when its side is faded. Mirrored uses a quarter turn about x 0, otherwise a half turn about x
    * 1.
    */
   protected class CircularLayout {
      public double sweepAngle = 0.0D;
      public float innerRadius = 0.0F;
      public float centerX = 0.0F;
      public float boundsLeft = 0.0F;
      public float boundsTop = 0.0F;
      public float boundsRight = 0.0F;
      public float boundsBottom = 0.0F;
      public float innerFade = 0.0F;
      public float outerFade = 0.0F;
      public float innerLength = 0.0F;
      public float outerLength = 0.0F;
      public float[] sinValues = null;
      public float[] cosValues = null;

      public CircularLayout() {
         this.innerLength = (this.innerRadius = SpectrumRenderer2.this.barRatio * 1.0F) * SpectrumRenderer2.this.spacingRatio;
         this.outerLength = (1.0F - SpectrumRenderer2.this.barRatio) * 1.0F * SpectrumRenderer2.this.glowScale;
         this.innerFade = SpectrumRenderer2.this.primaryFadeMode == AnalyzerOptions.FadeMode.None ? this.innerLength : 0.0F;
         this.outerFade = SpectrumRenderer2.this.secondaryFadeMode == AnalyzerOptions.FadeMode.None ? this.outerLength : 0.0F;
         if (SpectrumRenderer2.this.mirrored) {
            this.sweepAngle = 1.5707963267948966D;
            this.centerX = 0.0F;
            this.boundsLeft = 0.0F;
            this.boundsRight = this.boundsTop = this.innerRadius;
            this.boundsBottom = 0.0F;
         } else {
            this.sweepAngle = 3.141592653589793D;
            this.centerX = 1.0F;
            this.boundsLeft = 1.0F - this.innerRadius;
            this.boundsTop = 0.0F;
            this.boundsRight = 1.0F + this.innerRadius;
            this.boundsBottom = 0.0F;
         }

         // Bar 0 sits at sweepAngle and the last bar at 0; barCount must exceed 1 for a finite
         // step. Example: 7 bars over a half turn are 30 degrees apart.
         double step = this.sweepAngle / (double)(SpectrumRenderer2.this.barCount - 1);
         this.cosValues = new float[SpectrumRenderer2.this.barCount];
         this.sinValues = new float[SpectrumRenderer2.this.barCount];

         for(int i = 0; i < SpectrumRenderer2.this.barCount; ++i) {
            double angle = this.sweepAngle - (double)i * step;
            this.cosValues[i] = (float)Math.cos(angle);
            this.sinValues[i] = (float)Math.sin(angle);
         }

      }

      public double angleAt(int index) {
         double step = this.sweepAngle / (double)(SpectrumRenderer2.this.barCount - 1);
         return this.sweepAngle - step * (double)index;
      }

      /**
       * Inverse of angleAt rounded to the nearest bar; the result can fall outside 0..barCount-1,
       * which indexAt clamps. Example: 7 bars, half turn, angle pi/2 gives (pi - pi/2) / (pi/6) =
       * 3.
       */
      public int indexAtAngle(double angle) {
         double step = this.sweepAngle / (double)(SpectrumRenderer2.this.barCount - 1);
         return (int)Math.round((this.sweepAngle - angle) / step);
      }
   }

   /**
    * Straight-layout geometry in mesh space: bars stand on baseY = barRatio and may extend down by
    * lowerSpan and up by upperSpan, each zeroed on a faded side. The defaults give baseY 0.5 and
    * both extents 0.5.
    */
   protected class LinearLayout2 {
      public float baseY = 0.0F;
      public float startX = 0.0F;
      public float baseLevel = 0.0F;
      public float endX = 0.0F;
      public float endY = 0.0F;
      public float lowerSpan = 0.0F;
      public float upperSpan = 0.0F;
      public float lowerExtent = 0.0F;
      public float upperExtent = 0.0F;

      public LinearLayout2() {
         this.lowerExtent = (this.baseY = SpectrumRenderer2.this.barRatio * 1.0F) * SpectrumRenderer2.this.spacingRatio;
         this.upperExtent = (1.0F - SpectrumRenderer2.this.barRatio) * 1.0F * SpectrumRenderer2.this.glowScale;
         this.lowerSpan = SpectrumRenderer2.this.primaryFadeMode == AnalyzerOptions.FadeMode.None ? this.lowerExtent : 0.0F;
         this.upperSpan = SpectrumRenderer2.this.secondaryFadeMode == AnalyzerOptions.FadeMode.None ? this.upperExtent : 0.0F;
         this.startX = 0.0F;
         this.baseLevel = this.baseY;
         this.endX = (float)SpectrumRenderer2.this.barCount;
         this.endY = this.baseY;
      }
   }

   /**
    * GL textures for one surface; the member constructors generate texture ids, so building a set
    * needs a current GL context. release deletes them and drops the references.
    */
   protected static class TextureSet {
      public SpectrumRenderer2.TextureBuffer topBars = new SpectrumRenderer2.TextureBuffer();
      public SpectrumRenderer2.TextureBuffer bottomBars = new SpectrumRenderer2.TextureBuffer();
      public SpectrumRenderer2.PathTexture outlineTop = new SpectrumRenderer2.PathTexture();
      public SpectrumRenderer2.PathTexture outlineBottom = new SpectrumRenderer2.PathTexture();
      public SpectrumRenderer2.PathTexture haloTop = new SpectrumRenderer2.PathTexture();
      public SpectrumRenderer2.PathTexture haloBottom = new SpectrumRenderer2.PathTexture();

      public TextureSet() {
      }

      public void release() {
         this.topBars.release();
         this.bottomBars.release();
         this.outlineTop.release();
         this.outlineBottom.release();
         this.haloTop.release();
         this.haloBottom.release();
         this.topBars = null;
         this.bottomBars = null;
         this.outlineTop = null;
         this.outlineBottom = null;
         this.haloTop = null;
         this.haloBottom = null;
      }
   }

   /**
    * Scrolling history texture: rowCount rows of rowWidth RGBA texels held in a direct buffer,
    * with writes tracked as one contiguous dirty range so flush uploads only the changed rows.
    */
   protected static class TextureBuffer {
      private int rowWidth;
      private int textureWidth;
      private int rowCount;
      public int[] rowBuffer;
      public ByteBuffer pixelBuffer;
      private IntBuffer pixelInts;
      private ByteBuffer uploadView;
      private int dirtyRow = -1;
      private int dirtyRows = 0;
      public int textureId;

      public TextureBuffer() {
         int[] ids = new int[1];
         GLES20.glGenTextures(1, ids, 0);
         this.textureId = ids[0];
      }

      /**
       * Uploads rows starting at byte rowWidth * firstRow * 4 of the read-only view; the rows must
       * be contiguous.
       */
      private void uploadRows(int firstRow, int rows) {
         ((Buffer)this.uploadView).position(this.rowWidth * firstRow * 4);
         GLES20.glBindTexture(3553, this.textureId);
         GLES20.glTexSubImage2D(3553, 0, 0, firstRow, this.rowWidth, rows, 6408, 5121, this.uploadView);
         GLES20.glBindTexture(3553, 0);
      }

      /**
       * Reuses buffer when its capacity is exactly rowWidth * rowCount * 4 bytes, keeping its
       * rows; otherwise a new zero-filled buffer is allocated. The texture is created textureWidth
       * wide, but only the first rowWidth columns are uploaded, and rebuildLayout limits sampling
       * to that share.
       */
      public void allocate(ByteBuffer buffer, int rowWidth, int textureWidth, int rowCount) {
         this.pixelBuffer = buffer;
         this.rowWidth = rowWidth;
         this.textureWidth = textureWidth;
         this.rowCount = rowCount;
         this.dirtyRow = -1;
         this.dirtyRows = 0;
         int size = rowWidth * rowCount * 4;
         if (buffer == null || buffer.capacity() != size) {
            this.pixelBuffer = ByteBuffer.allocateDirect(size);
            this.pixelBuffer.order(ByteOrder.nativeOrder());
         }

         // Int view, one int per texel, used by writeRow to copy rowBuffer in.
         this.pixelInts = this.pixelBuffer.asIntBuffer();
         // Read-only view over the same memory with its own position, so setting the upload
         // position does not move the write view.
         this.uploadView = this.pixelBuffer.asReadOnlyBuffer();
         this.rowBuffer = new int[this.rowWidth];
         GLES20.glBindTexture(3553, this.textureId);
         GLES20.glTexParameteri(3553, 10242, 10497);
         GLES20.glTexParameteri(3553, 10243, 10497);
         GLES20.glTexParameteri(3553, 10240, 9729);
         GLES20.glTexParameteri(3553, 10241, 9729);
         GLES20.glTexImage2D(3553, 0, 6408, this.textureWidth, this.rowCount, 0, 6408, 5121, (Buffer)null);
         GLES20.glTexSubImage2D(3553, 0, 0, 0, this.rowWidth, this.rowCount, 6408, 5121, this.uploadView);
         GLES20.glBindTexture(3553, 0);
      }

      public void release() {
         int id = this.textureId;
         if (id > 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            this.textureId = 0;
         }

      }

      /**
       * Uploads the dirty range and clears it. A range starting past the end or longer than the
       * texture, or a count with no start row, uploads all rows instead.
       */
      public void flush() {
         int start = this.dirtyRow;
         if (start == -1 && this.dirtyRows == 0) {
            return;
         }

         if (start >= 0) {
            if (start >= this.rowCount || this.dirtyRows > this.rowCount) {
               this.dirtyRow = 0;
               this.dirtyRows = this.rowCount;
            }
         } else {
            this.dirtyRow = 0;
            this.dirtyRows = this.rowCount;
         }

         this.uploadRows(this.dirtyRow, this.dirtyRows);
         this.dirtyRow = -1;
         this.dirtyRows = 0;
      }

      /**
       * Copies rowBuffer into row and extends the dirty range down to it. Example: writes 5, 4, 3
       * leave start 3 and count 3, uploading rows 3 to 5; after reaching 0, a write of the last
       * row is above the start, so the range is flushed first.
       */
      public void writeRow(int row) {
         int start = this.dirtyRow;
         // Rows are written downwards; flush when the ring wraps around.
         if (start != -1 && row > start) {
            this.flush();
         }

         ((Buffer)this.pixelInts).position(this.rowWidth * row);
         this.pixelInts.put(this.rowBuffer);
         this.dirtyRow = row;
         ++this.dirtyRows;
      }

      @Override
      protected void finalize() throws Throwable {
         this.release();
         super.finalize();
      }
   }

   /**
    * Rasterises a filled path into a bitmap and uploads it as a texture. configure sizes the
    * bitmap and scales the canvas so path x runs in bar units 0..pointCount and y over 0..1 of the
    * bitmap height; the push methods add one lineTo per bar and draw2 closes, draws and resets.
    */
   protected static class PathTexture {
      public Path path;
      private int pointCount;
      private int bitmapWidth;
      private int bitmapHeight;
      private Paint paint;
      private Bitmap bitmap;
      private Canvas canvas;
      public int textureId;

      public PathTexture() {
         int[] ids = new int[1];
         GLES20.glGenTextures(1, ids, 0);
         this.textureId = ids[0];
      }

      public void configure(int pointCount, int width, int height, Paint paint) {
         this.pointCount = pointCount;
         this.bitmapWidth = width;
         this.bitmapHeight = height;
         this.paint = paint;
         Bitmap current = this.bitmap;
         // Bitmap and canvas are kept when the size matches, so reconfiguring only resets the
         // matrix, path and texture storage.
         if (current == null || current.getWidth() != this.bitmapWidth || this.bitmap.getHeight() != this.bitmapHeight) {
            this.bitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);
         }

         this.canvas.setMatrix((Matrix)null);
         // Example: width 40 for 120 points gives an x scale of one third, and height 100 maps
         // level 1 to the bottom row.
         this.canvas.scale((float)this.bitmapWidth / (float)this.pointCount, (float)this.bitmapHeight);
         Path current2 = this.path;
         if (current2 == null) {
            this.path = new Path();
         } else {
            current2.rewind();
         }

         GLES20.glBindTexture(3553, this.textureId);
         GLES20.glTexParameteri(3553, 10242, 33071);
         GLES20.glTexParameteri(3553, 10243, 33071);
         GLES20.glTexParameteri(3553, 10240, 9729);
         GLES20.glTexParameteri(3553, 10241, 9729);
         GLES20.glTexImage2D(3553, 0, 6408, this.bitmapWidth, this.bitmapHeight, 0, 6408, 5121, (Buffer)null);
         GLES20.glBindTexture(3553, 0);
      }

      public void release() {
         int id = this.textureId;
         if (id > 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            this.textureId = 0;
         }

      }

      /**
       * Closing with a line to (pointCount, 0) brings the shape back to level 0; the path has no
       * moveTo, so it begins at the origin and the fill covers the area under the levels.
       * Rewinding leaves it empty for the next frame's lineTo calls.
       */
      public void draw2() {
         this.path.lineTo((float)this.pointCount, 0.0F);
         this.path.close();
         this.bitmap.eraseColor(0);
         this.canvas.drawPath(this.path, this.paint);
         this.bitmap.prepareToDraw();
         GLES20.glBindTexture(3553, this.textureId);
         GLUtils.texSubImage2D(3553, 0, 0, 0, this.bitmap);
         GLES20.glBindTexture(3553, 0);
         this.path.rewind();
      }

      @Override
      protected void finalize() throws Throwable {
         this.release();
         super.finalize();
      }
   }

   /**
    * Log mapping for a bit depth: bandCount is bits * log10 2 (8 bits give about 2.408) and logMax
    * its reciprocal, so (bandCount + log10 level) * logMax maps 2^-bits to 0 and 1 to 1.
    */
   protected static class LogScale {
      public final int bits;
      public final double bandCount;
      public final double logMax;

      LogScale(int bits) {
         if (bits <= 0) {
            bits = 8;
         }

         this.bits = bits;
         this.bandCount = -Math.log10(1.0D / (double)((int)Math.pow(2.0D, (double)bits)));
         this.logMax = 1.0D / this.bandCount;
      }
   }

   /**
    * Textured strip for the curves and markers. fades selects a faded shader and filtering a
    * separate faded variant for FilteringBlend; geometry and texture coordinates come from
    * TexturedMesh setters called in rebuildLayout.
    */
   protected class LineBuffer extends TexturedMesh {
      private boolean visible = true;
      private final LineBuffer.ProgramBinder binder;

      public LineBuffer(int segmentCount, boolean transient_, boolean fades, boolean filtering) {
         super(segmentCount, transient_, false, true);
         if (fades) {
            if (filtering) {
               this.binder = new FadedFilterBinder();
            } else {
               this.binder = new FadedBinder();
            }
         } else {
            this.binder = new PlainBinder();
         }

      }

      private void drawTexture(int textureId, float[] matrix, float[] mirrorMatrix) {
         GLES20.glBindTexture(3553, textureId);
         ShaderPrograms.uploadTransformedMvpMatrix(matrix);
         GLES20.glDrawArrays(5, 0, this.totalPoints);
         if (mirrorMatrix != null) {
            ShaderPrograms.uploadTransformedMvpMatrix(mirrorMatrix);
            GLES20.glDrawArrays(5, 0, this.totalPoints);
         }

      }

      public void setVisible(boolean visible) {
         this.visible = visible;
      }

      /**
       * Uses the transformed program only when the mesh's texture scale differs from 1, then draws
       * the top texture with the top matrices and the bottom texture with the bottom ones, from
       * the uploaded vertex buffer when one exists.
       */
      public void drawPair(int texTop, int texBottom) {
         if (this.scaleX == 1.0F && this.scaleY == 1.0F) {
            this.binder.bindPlain();
         } else {
            this.binder.bindTransformed();
         }

         ShaderPrograms.setTextureUnit(0);
         ShaderPrograms.setTexCoordPointer(2, 8, this.texCoordBuffer);
         SpectrumRenderer2.GradientMatrices matrices = SpectrumRenderer2.this.gradientMatrices;
         int vbo = this.vertexBufferId;
         if (vbo != 0) {
            GLES20.glBindBuffer(34962, vbo);
            ShaderPrograms.setVertexPointerOffset(this.dimension, this.byteStride);
            this.drawTexture(texTop, matrices.topMatrix, matrices.topFlippedMatrix);
            this.drawTexture(texBottom, matrices.bottomMatrix, matrices.bottomFlippedMatrix);
            GLES20.glBindBuffer(34962, 0);
         } else {
            ShaderPrograms.setVertexPointer(this.dimension, this.byteStride, this.vertexBuffer);
            this.drawTexture(texTop, matrices.topMatrix, matrices.topFlippedMatrix);
            this.drawTexture(texBottom, matrices.bottomMatrix, matrices.bottomFlippedMatrix);
         }

         GLES20.glBindTexture(3553, 0);
      }

      public boolean isVisible() {
         return this.visible;
      }

      /**
       * Both faded variants bind the sampler and, when transformed, pass the mesh's scale and step
       * to the shader.
       */
      private class FadedFilterBinder extends LineBuffer.ProgramBinder {
         @Override
         public void bindPlain() {
            ShaderPrograms.useFadedFilterProgram();
            ShaderPrograms.bindSampler();
         }

         @Override
         public void bindTransformed() {
            ShaderPrograms.useFadedFilterTransformProgram();
            ShaderPrograms.bindSampler();
            ShaderPrograms.setTexTransform(LineBuffer.this.scaleX, LineBuffer.this.scaleY, LineBuffer.this.step);
         }
      }

      private abstract class ProgramBinder {
         public abstract void bindPlain();

         public abstract void bindTransformed();
      }

      private class FadedBinder extends LineBuffer.ProgramBinder {
         @Override
         public void bindPlain() {
            ShaderPrograms.useFadedProgram();
            ShaderPrograms.bindSampler();
         }

         @Override
         public void bindTransformed() {
            ShaderPrograms.useFadedTransformProgram();
            ShaderPrograms.bindSampler();
            ShaderPrograms.setTexTransform(LineBuffer.this.scaleX, LineBuffer.this.scaleY, LineBuffer.this.step);
         }
      }

      private class PlainBinder extends LineBuffer.ProgramBinder {
         @Override
         public void bindPlain() {
            ShaderPrograms.useOffsetTexturedProgram();
         }

         @Override
         public void bindTransformed() {
            ShaderPrograms.useTextureTransformProgram();
            ShaderPrograms.bindSampler();
            ShaderPrograms.setTexTransform(LineBuffer.this.scaleX, LineBuffer.this.scaleY, LineBuffer.this.step);
         }
      }
   }

   /**
    * Single-colour mesh for the selection line, drawn in both halves and, when mirrored, their
    * flipped copies.
    */
   protected class FillBuffer extends BaseMesh {
      private int color = -1;
      private final float[] colorComponents = new float[]{1.0F, 1.0F, 1.0F, 1.0F};

      public FillBuffer(int count, boolean dynamic) {
         super(count, dynamic);
      }

      private void drawLines(float[] matrix, float[] mirrorMatrix) {
         ShaderPrograms.uploadTransformedMvpMatrix(matrix);
         GLES20.glDrawArrays(3, 0, this.totalPoints);
         if (mirrorMatrix != null) {
            ShaderPrograms.uploadTransformedMvpMatrix(mirrorMatrix);
            GLES20.glDrawArrays(3, 0, this.totalPoints);
         }

      }

      public void draw() {
         ShaderPrograms.useSolidColorProgram();
         ShaderPrograms.setColor(this.colorComponents);
         SpectrumRenderer2.GradientMatrices matrices = SpectrumRenderer2.this.gradientMatrices;
         int vbo = this.vertexBufferId;
         if (vbo != 0) {
            GLES20.glBindBuffer(34962, vbo);
            ShaderPrograms.setVertexPointerOffset(this.dimension, this.byteStride);
            this.drawLines(matrices.topMatrix, matrices.topFlippedMatrix);
            this.drawLines(matrices.bottomMatrix, matrices.bottomFlippedMatrix);
            GLES20.glBindBuffer(34962, 0);
         } else {
            ShaderPrograms.setVertexPointer(this.dimension, this.byteStride, this.vertexBuffer);
            this.drawLines(matrices.topMatrix, matrices.topFlippedMatrix);
            this.drawLines(matrices.bottomMatrix, matrices.bottomFlippedMatrix);
         }

      }

      /**
       * Components are recomputed only when the colour value changes.
       */
      public void setColor(int color) {
         if (this.color != color) {
            this.color = color;
            this.colorComponents[0] = (float)(color >> 16 & 255) / 255.0F;
            this.colorComponents[1] = (float)(color >> 8 & 255) / 255.0F;
            this.colorComponents[2] = (float)(color & 255) / 255.0F;
            this.colorComponents[3] = (float)(color >> 24 & 255) / 255.0F;
         }

      }
   }
}
