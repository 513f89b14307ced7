package app.settings2;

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

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.opengl.Matrix;
import app.render.Vec3;

public class GlPlotRenderer extends AnalyzerOptions {

  private int headIndex = -1;
  private int startIndex = 0;
  private int selectedIndex = -1;

  private Orientation orientation = Orientation.Horizontal;

  /**
   * Holds the four quadrant plot matrices, their lazily computed inverses in the buffer fields,
   * and the value range.
   */
  protected class ColorMatrices {
    public float[] matrixA, matrixB, matrixC, matrixD;
    public float[] bufferA, bufferB, bufferC, bufferD;
    public float minValue, maxValue;

    public ColorMatrices() {
    }
  }

  protected class LogScale {
    public final int bitDepth;
    public final double logScale, invLogStep;

    LogScale(int bitDepthIn) {
      // A non-positive bit depth falls back to 8.
      bitDepth = ( bitDepthIn > 0 ? bitDepthIn : 8 );
      int length = (int) Math.pow(2.0, bitDepth);
      // Equals log10(2^bitDepth), e.g. 8 bits gives log10(256) ≈ 2.408 decades and invLogStep ≈
      // 0.415.
      logScale = -Math.log10(1./length);
      invLogStep = 1.0 / logScale;
    }
  }

  private int drawLightingGradient;

  private final Object lock;
  private boolean dirty2;
  private int bufferSize, bandLimit;
  private int applySecondaryBlend;
  private int applyLayerB, applyLayerA;
  private int applyLayerC;
  private int drawFilteringBlendSecondary;

  private LineRenderer indicatorC, getModeB, indicatorB;
  private LineRenderer cursorLine, applyBlendMode;

  private ColorStrip colorsA, colorsB;
  private CurveSource activeTexture, glowScaleOffset;
  private CurveSource curveLeft, curveRight;

  private final Paint paintA;
  private final Paint paintB;

  private ColorModeConverter anchorStart, anchorEnd, anchorTop, anchorBottom;
  private BlendMode blendMode;
  private ChannelBars bassBars, glowPrimaryOffset;
  private ChannelBars glowSecondary, airBars;
  private ChannelBars auxLineA, auxLineB, outlineLayer;
  private ChannelBars altBuffer2;
  private ColorMatrices buildFilteringGradient;
  private LineStyle alignEnd;
  private ArcSegments arcSegments;
  private double[] scaleValues;

  private boolean dualSided = true;
  private boolean antialias, drawLinesB, filledB;
  private boolean dirtyAxes;
  private float alpha3 = 1.f;
  private float boundsBottom;
  private float angleScale, blurRadius;
  private float cornerX, cornerY;
  private float cornerScaleX, cornerScaleY;
  private float offsetX, offsetY;
  private int colorA, colorB;
  private int colorPrimary, colorTertiary;
  private int alpha, alpha2;
  private int sampleCount, highlightSize;

  private AnalyzerOptions.ScaleState colorMap;

  static boolean isDualSided(GlPlotRenderer renderer) {
    return renderer.dualSided;
  }

  static float getAlpha3(GlPlotRenderer renderer) {
    return renderer.alpha3;
  }

  static ColorModeConverter getAnchorEnd(GlPlotRenderer renderer) {
    return renderer.anchorEnd;
  }

  static boolean isFilledB(GlPlotRenderer renderer) {
    return renderer.filledB;
  }

  static boolean isDirtyAxes(GlPlotRenderer renderer) {
    return renderer.dirtyAxes;
  }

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

  private void drawAlphaBlend() {
    // Texture-space scroll offset: scrollPosition as a fraction of bufferSize, e.g. scroll 96 with
    // bufferSize 256 gives 0.375. A bufferSize of 0 yields an infinite offset.
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }

    // The texture matrix is reset before the bar and curve layers so that only the color strip
    // draws scroll; anything drawn before this reset inherits the translation.
    glMatrixMode(GL_TEXTURE);
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    if (auxLineA != null) {
      drawStrokeBars(auxLineA, auxLineB);
    }
    if (drawLinesB) {
      // Curves are drawn with GL_ONE as source factor, which expects premultiplied alpha; the
      // default SRC_ALPHA / ONE_MINUS_SRC_ALPHA blend is restored afterwards because later passes
      // rely on it.
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      // Curve textures go only on renderers whose anchor mode is None; renderers with an anchor
      // mode already got the color strip textures above, so each renderer is textured once.
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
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
    // The bottom strip is drawn last, over everything else, so it repeats the scroll translation
    // and resets the texture matrix again when done.
    if (anchorBottom != ColorModeConverter.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);

      glMatrixMode(GL_MODELVIEW);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);

      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  private void drawLightingBlend() {
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    // Lighting mode adds source color onto the destination (GL_ONE destination factor) for the
    // color strips, then restores normal alpha blending before the remaining layers.
    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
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
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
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
    if (anchorBottom != ColorModeConverter.None) {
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
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    // Filtering mode multiplies the strip color into what is already in the framebuffer
    // (GL_DST_COLOR source factor), so strips darken rather than cover.
    glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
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
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, curveLeft.textureId, curveRight.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
        drawBothIfEnabled(indicatorB, curveLeft.textureId, curveRight.textureId);
      }
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    drawFillBars(bassBars, glowPrimaryOffset);
    if (antialias) {
      glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
      if (anchorStart == ColorModeConverter.None) {
        drawBothIfEnabled(getModeB, activeTexture.textureId, glowScaleOffset.textureId);
      }
      if (anchorEnd == ColorModeConverter.None) {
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
    if (anchorBottom != ColorModeConverter.None) {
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
   * Same layer order as renderBlendPass, except the glow layer is drawn as segments and the aux
   * bars as fills with no stroke pass, and there are no curve or antialias overlays.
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

  private void drawAlphaBlendSecondary() {
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorB, colorsA.textureId, colorsB.textureId);
    }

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
    if (anchorBottom != ColorModeConverter.None) {
      glMatrixMode(GL_TEXTURE);
      glTranslatef(0f, a, 0f);
      glMatrixMode(GL_MODELVIEW);
      drawBothIfEnabled(applyBlendMode, colorsA.textureId, colorsB.textureId);
      glMatrixMode(GL_TEXTURE);
      glLoadIdentity();
      glMatrixMode(GL_MODELVIEW);
    }
  }

  private void drawLightingBlendSecondary() {
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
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
    if (anchorBottom != ColorModeConverter.None) {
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

  private void drawFilteringSecondary() {
    float a = 1.0F / bufferSize * colorMap.scrollPosition;
    glMatrixMode(GL_TEXTURE);
    glTranslatef(0f, a, 0f);

    glMatrixMode(GL_MODELVIEW);
    glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA);
    if (anchorTop != ColorModeConverter.None) {
      drawBothIfEnabled(indicatorC, colorsA.textureId, colorsB.textureId);
    }
    if (anchorStart != ColorModeConverter.None) {
      drawBothIfEnabled(getModeB, colorsA.textureId, colorsB.textureId);
    }
    if (anchorEnd != ColorModeConverter.None) {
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
    if (anchorBottom != ColorModeConverter.None) {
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
   * Both helpers pair the first channel with matrices A and C and the second with B and D,
   * matching the left/right quadrants used by hitTestIndex.
   */
  private void drawSegmentBars(ChannelBars channel, ChannelBars other) {
    channel.drawSegments(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawSegments(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  private void drawFillBars(ChannelBars channel, ChannelBars other) {
    channel.drawFill(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawFill(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  private void drawStrokeBars(ChannelBars channel, ChannelBars other) {
    channel.drawStroke(buildFilteringGradient.matrixA, buildFilteringGradient.matrixC);
    other.drawStroke(buildFilteringGradient.matrixB, buildFilteringGradient.matrixD);
  }

  /**
   * Skips disabled renderers so callers can pass every line renderer without checking state.
   */
  private void drawBothIfEnabled(LineRenderer lineRenderer, int textureA, int textureB) {
    if (lineRenderer.isEnabled()) {
      lineRenderer.drawBoth(textureA, textureB);
    }
  }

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
    // With a secondary alpha the gradient splits at pct: the primary color fades from alpha to
    // transparent up to pct, then the tertiary color ramps to alpha2. For example alpha2 = 255
    // gives pct = 1 - 255/510 = 0.5.
    if (alpha2 > 0.f) {
      float pct = 1.f - alpha2 / 510.f;
      argb = colorTertiary & 0x00ffffff | alpha2 << 24;
      colors = new int[] {
        colorPrimary & 0x00ffffff | alpha << 24, colorPrimary & 0x00ffffff, colorTertiary & 0x00ffffff, argb
      };
      positions = new float[] { 0.f, pct, pct, 1.f };
      // The mask gradient is multiplied over the color gradient, so the row starts transparent and
      // is fully kept from pct on.
      maskColors = new int[] { 0x00ffffff, 0xffffffff, 0xffffffff };
      maskPositions = new float[] { 0.f, pct, 1.f };
    } else {
      colors = new int[] { colorPrimary & 0x00ffffff | alpha << 24, colorPrimary & 0x00ffffff };
      maskColors = new int[] { 0x00ffffff, 0xffffffff };
      positions = maskPositions = null;
    }

    paint.setColor(0xff000000);
    float x = count;

    Shader.TileMode tileMirror = Shader.TileMode.MIRROR;
    // MIRROR tiling only matters beyond x = count; the gradient spans exactly the bitmap width.
    paint.setShader(new LinearGradient(0, 0, x, 0, colors, positions, tileMirror));
    canvas.drawPaint(paint);

    paint.setShader(new LinearGradient(0, 0, x, 0, maskColors, maskPositions, tileMirror));
    PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    paint.setXfermode(xfer);
    canvas.drawPaint(paint);
    bitmap.prepareToDraw();

    // Reads the finished row back into buffer, which also fixes the row width to buffer.length;
    // row must be at least as long as buffer.
    bitmap.getPixels(buffer, 0, buffer.length, 0, 0, count, 1);

    // swap red and blue channels
    for (int i = 0; i < buffer.length; i++) {
      argb = buffer[i];
      // Red moves to bit 16, blue to bit 0, and alpha and green stay in place, turning ARGB into
      // ABGR for upload as GL RGBA bytes on little-endian memory.
      int r = (argb << 16) & 0xff0000;
      int g =  argb & 0xff00ff00;
      int b = (argb >> 16) & 0xff;

      row[i] = r | g | b;
    }
  }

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
      // Lighting rows ramp from opaque black to a gray of level alpha, and with alpha2 set they
      // end in white at alpha2 past the same pct split.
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
  public void setDualSided(boolean value) {
    if (dualSided != value) {
      dualSided = value;
      // Setters only mark dirty when the value actually changes, to avoid needless rebuilds;
      // selection uses flag 8, the layout settings flag 1.
      markDirty(1);
    }
  }

  @Override
  public void setSelectedIndex(int value) {
    if (selectedIndex != value) {
      selectedIndex = value;
      markDirty(8);
    }
  }

  @Override
  public void setAnchorBottomMode(ColorModeConverter value) {
    if (anchorBottom != value) {
      anchorBottom = value;
      markDirty(1);
    }
  }

  @Override
  public void setAlignStyle(LineStyle value) {
    if (alignEnd != value) {
      alignEnd = value;
      markDirty(1);
    }
  }

  @Override
  public void setCornerScaleY(float value) {
    if (cornerScaleY != value) {
      cornerScaleY = value;
      markDirty(1);
    }
  }

  @Override
  public void setCornerY(float value) {
    if (cornerY != value) {
      cornerY = value;
      markDirty(1);
    }
  }

  @Override
  public void setAlpha3(float value) {
    if (alpha3 != value) {
      alpha3 = value;
      markDirty(1);
    }
  }

  // maps a point through the inverted plot matrix of its quadrant to a band index; -1 without matrices
  public int hitTestIndex(PointF point) {
    if (buildFilteringGradient != null && point != null) {
      float[] matrix;
      // In dual-sided mode the sign of x picks the left or right half and the sign of y picks the
      // upper or lower half, giving four matrices; single-sided uses only the sign of x. Points
      // exactly on an axis (0) fall to the left or lower side.
      if (dualSided) {
        if (point.x > 0f) {
          if (point.y > 0f) {
            // Each inverse is computed once on first use and cached in the matching buffer field;
            // the cache is kept only while these buffers stay null, so they must be cleared
            // whenever the matching matrix changes.
            if (buildFilteringGradient.bufferB == null) {
              Matrix.invertM(
                ( buildFilteringGradient.bufferB = new float[ 16 ] ), 0,
                buildFilteringGradient.matrixB, 0
              );
            }
            matrix = buildFilteringGradient.bufferB;
          } else {
            if (buildFilteringGradient.bufferD == null) {
              Matrix.invertM(
                ( buildFilteringGradient.bufferD = new float[ 16 ] ), 0,
                buildFilteringGradient.matrixD, 0
              );
            }
            matrix = buildFilteringGradient.bufferD;
          }
        } else if (point.y > 0f) {
          if (buildFilteringGradient.bufferA == null) {
            Matrix.invertM(
              ( buildFilteringGradient.bufferA = new float[ 16 ] ), 0,
              buildFilteringGradient.matrixA, 0
            );
          }
          matrix = buildFilteringGradient.bufferA;
        } else {
          if (buildFilteringGradient.bufferC == null) {
            Matrix.invertM(
              ( buildFilteringGradient.bufferC = new float[ 16 ] ), 0,
              buildFilteringGradient.matrixC, 0
            );
          }
          matrix = buildFilteringGradient.bufferC;
        }
      } else if (point.x > 0f) {
        if (buildFilteringGradient.bufferB == null) {
          Matrix.invertM(
            ( buildFilteringGradient.bufferB = new float[ 16 ] ), 0,
            buildFilteringGradient.matrixB, 0
          );
        }
        matrix = buildFilteringGradient.bufferB;
      } else {
        if (buildFilteringGradient.bufferA == null) {
          Matrix.invertM(
            ( buildFilteringGradient.bufferA = new float[ 16 ] ), 0,
            buildFilteringGradient.matrixA, 0
          );
        }
        matrix = buildFilteringGradient.bufferA;
      }
      Vec3 transform = new Vec3(point.x, point.y, 0f).transform(matrix);

      int i;
      if (orientation == Orientation.Circular) {
        // The angle is measured from arcSegments.startX on the x axis, not from the origin, and
        // arcSegments.indexOf turns that angle into a band index.
        double dir = Math.atan2(transform.y, transform.x - arcSegments.startX);
        i = arcSegments.indexOf(dir);
      } else {
        // The inverted matrix maps the plot to a unit span in x, so x times bandLimit gives the
        // band; e.g. x = 0.37 with bandLimit 64 gives (int) 23.68 = 23.
        i = (int) (transform.x * bandLimit);
      }

      // Clamps the computed index into [0, bandLimit - 1], so a point left of or below the plot
      // maps to band 0 and one past the end maps to the last band; -1 is returned only when there
      // are no matrices or no point.
      return i >= 0 ? ( i < bandLimit ? i : bandLimit - 1 ) : 0;
    }
    return -1;
  }

}
