package app.settings2;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLES20;

public class GlPlotRenderer extends AnalyzerOptions
{
    private static final float ABSOLUTE_MARGIN = 1.0f;

    private int[] colorsA;
    private int[] gradientA;
    private int[] colorsB;
    private int[] gradientB;
    private int gradientLastIndex;
    private int gradientRows;
    private LogScale logScale;
    private ResourcePool resources;
    private TextureState textures;
    private ChannelBars peakBarsLeft;
    private ChannelBars peakBarsRight;
    private ChannelBars barsLeft;
    private ChannelBars barsRight;
    private ChannelBars outlineLeft;
    private ChannelBars outlineRight;
    private ColorStrip stripLeft;
    private ColorStrip stripRight;
    private CurveSource curveALeft;
    private CurveSource curveARight;
    private float levelLeft;
    private CurveSource curveBLeft;
    private float levelRight;
    private CurveSource curveBRight;
    private float peakLeft;
    private LineRenderer innerArea;
    private float peakRight;
    private LineRenderer outerArea;
    private LineRenderer markerA;
    private LineRenderer markerB;
    private LineRenderer cursor;
    private int headIndex = -1;
    private int bitDepthMode = 0;
    private int selectedIndex = -1;
    private boolean hasCustomBounds = false;
    private Orientation orientation = Orientation.Horizontal;
    private boolean bilateral = true;
    private boolean dirty = false;
    private float centerRatio = 0.5f;
    private float gap = 1.0f;
    private float outerScale = 1.0f;
    private float historyScale = 2.0f;
    private FadeMode innerFade;
    private FadeMode outerFade;
    private FadeMode markerAFade;
    private FadeMode markerBFade;
    private Alignment markerAAlign;
    private Alignment markerBAlign;
    private float markerAOffset;
    private float markerBOffset;
    private float markerAScale;
    private float markerBScale;
    private boolean curveAEnabled;
    private int colorA;
    private boolean curveBEnabled;
    private int colorB;
    private int glowAlpha;
    private int[] colors;
    private int[] overlayColors;
    private int cursorColor;
    private BlendMode blendMode;
    private boolean hasAlphaGradient;
    private boolean peaksEnabled;
    private ChannelBars glowLeft;
    private ChannelBars glowRight;
    private int textureWidth;
    private int textureHeight;
    private int historyHeight;
    private int historyLength;
    private int pointCount;
    private boolean stereo;
    private float bandsPerSemitone;
    private int sampleBytes;
    private ColorMatrices geometry;
    private long lastFrameTime;
    private float[] levels;
    private double[] frequencies;
    private double[] logWeights;
    private ArcSegments arcSegments;
    private Layout layout;
    private final RectF bounds;
    private boolean levelsReady;
    private double linearSpan;
    private double logBase;
    private double linearOffset;
    private boolean outerSolid;
    private boolean innerSolid;
    private final Object lock;
    private final Paint curveAPaint;
    private final Paint curveBPaint;

    protected class ColorMatrices
    {
        public float[] matrixA;
        public float[] matrixB;
        public float[] matrixC;
        public float[] matrixD;

        public float[] bufferA;
        public float[] bufferB;
        public float[] bufferC;
        public float[] bufferD;

        public float minValue;
        public float maxValue;

        public ColorMatrices()
        {
        }
    }

    protected class Layout
    {
        public float baseOffset = 0;
        public float offset = 0, ratio = 0;
        public float downScale = 0, endMarker = 0;
        public float count = 0, anchor = 0;
        public float bottom = 0, rightWidth = 0;

        public Layout()
        {
            baseOffset = centerRatio * ABSOLUTE_MARGIN;
            bottom = baseOffset * gap;
            rightWidth = (1.0f - centerRatio) * ABSOLUTE_MARGIN * GlPlotRenderer.getOuterScale(GlPlotRenderer.this);
            // Without a fade the spans keep their full size
            downScale = innerFade == FadeMode.None ? bottom : 0;
            endMarker = GlPlotRenderer.getOuterFade(GlPlotRenderer.this) == FadeMode.None ? rightWidth : 0;
            offset = 0;
            ratio = baseOffset;
            count = pointCount;
            anchor = baseOffset;
        }
    }

    protected class LogScale
    {
        /**
         * Number of decades covered by the full range of bitDepth bits: log10(2^bits). For 8 bits
         * that is log10(256), about 2.41, so invLogStep is about 0.415.
         */
        public final double logScale;
        public final double invLogStep;
        public final int bitDepth;

        LogScale(int bitDepth)
        {
            // A zero or negative depth falls back to 8 bits so logScale is never 0 and invLogStep
            // never divides by zero.
            this.bitDepth = bitDepth > 0 ? bitDepth : 8;
            // The cast to int truncates 2^bits; for depths of 31 or more it saturates at
            // Integer.MAX_VALUE, so every such depth maps to the same scale.
            logScale = -Math.log10(1.0 / (int) Math.pow(2.0, this.bitDepth));
            invLogStep = 1.0 / logScale;
        }
    }

    /**
     * Levels rise at once to a new maximum and decay by halving the gap on each call. For example,
     * a stored 0.8 with a new value of 0.2 gives 0.5, then 0.35. The peak only moves on a rise and
     * is cleared only by resetSelectedLevel.
     */
    private void trackSelectedLevel()
    {
        if (stereo)
        {
            // Interleaved left/right values
            int index = selectedIndex * 2;
            float left = levels[index];
            float right = levels[index + 1];
            if (left > levelLeft)
            {
                levelLeft = left;
                peakLeft = left;
            } else
            {
                levelLeft = (levelLeft + left) / 2.0f;
            }
            if (right > levelRight)
            {
                levelRight = right;
                peakRight = right;
            } else
            {
                levelRight = (levelRight + right) / 2.0f;
            }
        } else
        {
            // In mono the single level drives both sides. The right level mirrors the left, and
            // both peaks take the same value.
            float level = levels[selectedIndex];
            if (level > levelLeft)
            {
                levelLeft = level;
                peakLeft = level;
                peakRight = level;
            } else
            {
                levelLeft = (levelLeft + level) / 2.0f;
            }
            levelRight = levelLeft;
        }
    }

    /**
     * This clears levelsReady and all tracked levels before re-seeding from the current frame. The
     * re-seed only happens when the selection is a valid point, so an index of -1 leaves
     * everything at zero.
     */
    private void resetSelectedLevel()
    {
        levelsReady = false;
        levelRight = 0.0f;
        levelLeft = 0.0f;
        peakRight = 0.0f;
        peakLeft = 0.0f;
        if (selectedIndex >= 0 && selectedIndex < pointCount)
        {
            trackSelectedLevel();
        }
    }

    private void updatePaints()
    {
        LinearGradient gradient;
        if (colors.length > 1)
        {
            // The gradient spans pointCount pixels in x, one pixel per point. MIRROR reflects it
            // back and forth beyond that range rather than clamping.
            gradient = new LinearGradient(0.0f, 0.0f, pointCount, 0.0f, colors, null, Shader.TileMode.MIRROR);
        } else
        {
            gradient = null;
        }
        // A color of 0 means the palette is used
        if (colorA == 0)
        {
            if (gradient != null)
            {
                curveAPaint.setShader(gradient);
                // With a shader set, a color of -1 (opaque white) lets the gradient show
                // unmodulated.
                curveAPaint.setColor(-1);
            } else
            {
                curveAPaint.setShader(null);
                curveAPaint.setColor(colors[0]);
            }
        } else
        {
            curveAPaint.setShader(null);
            curveAPaint.setColor(colorA);
        }
        if (colorB == 0)
        {
            if (gradient != null)
            {
                curveBPaint.setShader(gradient);
                curveBPaint.setColor(-1);
            } else
            {
                curveBPaint.setShader(null);
                curveBPaint.setColor(colors[0]);
            }
        } else
        {
            curveBPaint.setShader(null);
            curveBPaint.setColor(colorB);
        }
    }

    /**
     * The texture sizes are rounded up to powers of two. The current row is then clamped so that a
     * smaller history can never leave it past the last texture row.
     */
    private void updateLayout()
    {
        // The history height is truncated toward zero. For example, a length of 100 with a scale
        // of 2.0 gives 200 rows, stored in a 256-row texture.
        historyHeight = (int) (historyLength * historyScale);
        textureWidth = Utils.nextPowerOfTwo(pointCount);
        textureHeight = Utils.nextPowerOfTwo(historyHeight);
        if (textures.currentRow >= textureHeight)
        {
            textures.currentRow = textureHeight - 1;
        }
        if (orientation == Orientation.Circular)
        {
            ArcSegments arc = new ArcSegments();
            arcSegments = arc;
            layout = null;
            // A side counts as solid only when its edge or span is non-zero; with a fade set,
            // Layout zeroes these spans.
            innerSolid = arc.innerEdge != 0.0f;
            outerSolid = arc.outerEdge != 0.0f;
        } else
        {
            Layout linear = new Layout();
            layout = linear;
            arcSegments = null;
            innerSolid = linear.downScale != 0.0f;
            outerSolid = linear.endMarker != 0.0f;
        }
        // Each point's frequency is a linear part, (i + 1) * step + linearOffset, plus a geometric
        // part, logBase * ratio^(i + 1). The ratio is one band at bandsPerSemitone bands per
        // semitone: 2^(1/12) at 1 band. A bandsPerSemitone of 0 makes the ratio infinite.
        frequencies = new double[pointCount];
        logWeights = new double[pointCount];
        double ratio = Math.pow(2.0, 1.0 / (bandsPerSemitone * 12.0));
        double step = linearSpan / pointCount;
        double factor = ratio;
        for (int i = 0; i < pointCount; i++)
        {
            double frequency = (i + 1) * step + linearOffset + factor * logBase;
            frequencies[i] = frequency;
            // The +1 keeps log10 positive for frequencies above 0. A frequency of exactly 0 still
            // yields infinity here.
            logWeights[i] = 1.0 / Math.log10(frequency + 1.0);
            factor *= ratio;
        }
    }

    /**
     * A bitDepthMode of -1 takes the depth from the sample width; for example, 2 bytes gives 16
     * bits. A mode of 0 picks 10 to 14 bits from the whole number of bands per semitone, from 1 to
     * 5, and falls back to 8 bits otherwise. Any other value is used directly as the bit depth.
     */
    private void updateLogScale()
    {
        int bits = 8;
        if (bitDepthMode != -1)
        {
            if (bitDepthMode != 0)
            {
                logScale = new LogScale(bitDepthMode);
            } else
            {
                switch ((int) bandsPerSemitone)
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
            logScale = new LogScale(sampleBytes * 8);
        }
    }

    /**
     * updateLayout must run first, because the texture sizes, arcSegments and layout it sets are
     * all read below.
     */
    private void buildShapes()
    {
        updateLayout();
        RectF area = new RectF(-1.0f, 1.0f, 1.0f, -1.0f);
        // The default area is full clip space with top = 1 and bottom = -1, so y grows upward.
        if (hasCustomBounds)
        {
            area.set(bounds);
        }
        // Bilateral plots use only the upper half of the area, from the top down to its vertical
        // center.
        if (bilateral)
        {
            area.set(area.left, area.top, area.right, area.centerY());
        }
        geometry = createGeometry(area);
        // The bar alpha is halved-ish when curves are drawn over it: 127 alone, 95.25 with curve
        // A, and 71.4375 with both curves. It is truncated to 71 when cast to int.
        float barAlpha;
        if (curveAEnabled)
        {
            barAlpha = 95.25f;
        } else
        {
            barAlpha = 127.0f;
        }
        if (curveBEnabled)
        {
            barAlpha *= 0.75f;
        }
        int visibleCount;
        // Below one band per semitone every point is visible. Otherwise the count is divided by
        // the band density; for example, 240 points at 2 bands give 120.
        if (bandsPerSemitone < 1.0f)
        {
            visibleCount = pointCount;
        } else
        {
            visibleCount = (int) (pointCount / bandsPerSemitone);
        }
        if (stereo)
        {
            stripLeft = resources.stripLeft;
            // allocate receives the previously stored texture, and the result is written back, so
            // the texture handle carries over between rebuilds.
            stripLeft.allocate(textures.leftTexture, pointCount, textureWidth, textureHeight);
            textures.leftTexture = stripLeft.texture;
            stripRight = resources.stripRight;
            stripRight.allocate(textures.rightTexture, pointCount, textureWidth, textureHeight);
            textures.rightTexture = stripRight.texture;
            if (curveAEnabled)
            {
                curveALeft = resources.curveALeft;
                curveALeft.configure(pointCount, visibleCount, 100, curveAPaint);
                curveARight = resources.curveARight;
                curveARight.configure(pointCount, visibleCount, 100, curveAPaint);
            } else
            {
                curveALeft = null;
                curveARight = null;
            }
            if (curveBEnabled)
            {
                curveBLeft = resources.curveBLeft;
                curveBLeft.configure(pointCount, visibleCount, 100, curveBPaint);
                curveBRight = resources.curveBRight;
                curveBRight.configure(pointCount, visibleCount, 100, curveBPaint);
            } else
            {
                curveBLeft = null;
                curveBRight = null;
            }
            int alpha = (int) barAlpha;
            barsLeft = new ChannelBars(alpha, false);
            barsRight = new ChannelBars(alpha, false);
            outlineLeft = new ChannelBars(255, false);
            outlineRight = new ChannelBars(255, false);
            if (peaksEnabled)
            {
                peakBarsLeft = new ChannelBars(255, false);
                peakBarsRight = new ChannelBars(255, false);
                // Without an alpha gradient the peak bars use the same alpha as the body bars, not
                // full opacity.
                if (!hasAlphaGradient)
                {
                    peakBarsLeft.setAlpha(alpha);
                    peakBarsRight.setAlpha(alpha);
                }
            } else
            {
                peakBarsLeft = null;
                peakBarsRight = null;
            }
            if (glowAlpha == 0)
            {
                glowLeft = null;
                glowRight = null;
            } else
            {
                glowLeft = new ChannelBars(glowAlpha, true);
                glowRight = new ChannelBars(glowAlpha, true);
            }
        } else
        {
            // Mono: both channels share the same objects
            stripLeft = resources.stripLeft;
            stripLeft.allocate(textures.leftTexture, pointCount, textureWidth, textureHeight);
            textures.leftTexture = stripLeft.texture;
            stripRight = stripLeft;
            if (curveAEnabled)
            {
                curveALeft = resources.curveALeft;
                curveALeft.configure(pointCount, visibleCount, 100, curveAPaint);
                curveARight = curveALeft;
            } else
            {
                curveALeft = null;
                curveARight = null;
            }
            if (curveBEnabled)
            {
                curveBLeft = resources.curveBLeft;
                curveBLeft.configure(pointCount, visibleCount, 100, curveBPaint);
                curveBRight = curveBLeft;
            } else
            {
                curveBLeft = null;
                curveBRight = null;
            }
            int alpha = (int) barAlpha;
            barsLeft = new ChannelBars(alpha, false);
            barsRight = barsLeft;
            outlineLeft = new ChannelBars(255, false);
            outlineRight = outlineLeft;
            if (peaksEnabled)
            {
                ChannelBars peaks = new ChannelBars(255, false);
                peakBarsLeft = peaks;
                peakBarsRight = peaks;
                if (!hasAlphaGradient)
                {
                    peaks.setAlpha(alpha);
                }
            } else
            {
                peakBarsLeft = null;
                peakBarsRight = null;
            }
            if (glowAlpha == 0)
            {
                glowLeft = null;
                glowRight = null;
            } else
            {
                glowLeft = new ChannelBars(glowAlpha, true);
                glowRight = glowLeft;
            }
        }
        // These are texture coordinates. The used region is historyHeight by pointCount inside the
        // power-of-two texture. halfColumn offsets sampling to the center of the first column.
        float heightRatio = (float) historyHeight / textureHeight;
        float widthRatio = (float) pointCount / textureWidth;
        float rowStep = 1.0f / textureHeight;
        float halfColumn = 1.0f / pointCount / 2.0f;
        boolean innerFaded = innerFade == FadeMode.Faded;
        boolean outerFaded = outerFade == FadeMode.Faded;
        boolean markerAFaded = markerAFade == FadeMode.Faded;
        boolean markerBFaded = markerBFade == FadeMode.Faded;
        // The old renderers are released before being replaced, so their GL buffers are not
        // leaked.
        if (innerArea != null)
        {
            innerArea.cleanup();
        }
        if (outerArea != null)
        {
            outerArea.cleanup();
        }
        if (markerA != null)
        {
            markerA.cleanup();
        }
        if (markerB != null)
        {
            markerB.cleanup();
        }
        if (arcSegments != null)
        {
            int count = pointCount;
            innerArea = new LineRenderer(count, innerFaded ? 3 : 2, false);
            outerArea = new LineRenderer(count, outerFaded ? 3 : 2, false);
            innerArea.setArcBand(arcSegments.sweepAngle, arcSegments.rotation, 0.0f,
                    arcSegments.baseRadius, arcSegments.baseRadius - arcSegments.innerSpan);
            // A band of zero width is hidden rather than drawn.
            innerArea.setVisible(arcSegments.baseRadius != arcSegments.baseRadius - arcSegments.innerSpan);
            outerArea.setArcBand(arcSegments.sweepAngle, arcSegments.rotation, 0.0f,
                    arcSegments.baseRadius, arcSegments.baseRadius + arcSegments.outerSpan);
            outerArea.setVisible(arcSegments.baseRadius != arcSegments.outerSpan + arcSegments.baseRadius);
            if (markerAFade != FadeMode.None)
            {
                float radius;
                switch (markerAAlign)
                {
                    case EdgeLine:
                        radius = 1.0f;
                        break;
                    case OuterExtremeLine:
                        radius = arcSegments.outerSpan + arcSegments.baseRadius;
                        break;
                    case BaseLine:
                        radius = arcSegments.baseRadius;
                        break;
                    case InnerExtremeLine:
                        radius = arcSegments.baseRadius - arcSegments.innerSpan;
                        break;
                    default:
                        radius = 0.0f;
                        break;
                }
                // An unknown alignment gives radius 0, and the marker then extends from the center
                // to markerAScale.
                float outerRadius = radius == 0.0f ? markerAScale * 1.0f : markerAScale * radius;
                int markerCount;
                // When the marker has no radial length (scale 1), it is drawn with one segment per
                // visible band, halved for bilateral plots. Otherwise it uses one segment per
                // point.
                if (radius == outerRadius)
                {
                    if (bandsPerSemitone < 1.0f)
                    {
                        markerCount = pointCount;
                    } else
                    {
                        markerCount = (int) (pointCount / bandsPerSemitone);
                    }
                    if (bilateral)
                    {
                        markerCount /= 2;
                    }
                } else
                {
                    markerCount = count;
                }
                markerA = new LineRenderer(markerCount, markerAFaded ? 3 : 2, true);
                // Marker A takes a negated offset while marker B takes the offset as given, so
                // positive offsets move the two markers in opposite directions.
                markerA.setArc(arcSegments.sweepAngle, arcSegments.rotation, 0.0f, radius, outerRadius, 0.0f, -markerAOffset);
            } else
            {
                markerA = null;
            }
            if (markerBFade != FadeMode.None)
            {
                float radius;
                switch (markerBAlign)
                {
                    case EdgeLine:
                        radius = 1.0f;
                        break;
                    case OuterExtremeLine:
                        radius = arcSegments.outerSpan + arcSegments.baseRadius;
                        break;
                    case BaseLine:
                        radius = arcSegments.baseRadius;
                        break;
                    case InnerExtremeLine:
                        radius = arcSegments.baseRadius - arcSegments.innerSpan;
                        break;
                    default:
                        radius = 0.0f;
                        break;
                }
                float outerRadius = radius == 0.0f ? markerBScale * 1.0f : markerBScale * radius;
                int markerCount = count;
                if (radius == outerRadius)
                {
                    markerCount = bandsPerSemitone < 1.0f ? pointCount : (int) (pointCount / bandsPerSemitone);
                    if (bilateral)
                    {
                        markerCount /= 2;
                    }
                }
                markerB = new LineRenderer(markerCount, markerBFaded ? 3 : 2, true);
                markerB.setArc(arcSegments.sweepAngle, arcSegments.rotation, 0.0f, radius, outerRadius, 0.0f, markerBOffset);
            } else
            {
                markerB = null;
            }
        } else
        {
            // The linear bands are plain two-point lines along the x range starting at
            // geometry.minValue. The inner band extends downward from baseOffset and the outer
            // band upward.
            innerArea = new LineRenderer(2, innerFaded ? 3 : 2, false);
            outerArea = new LineRenderer(2, outerFaded ? 3 : 2, false);
            innerArea.setBand(geometry.minValue, layout.baseOffset, layout.baseOffset - layout.bottom);
            innerArea.setVisible(layout.baseOffset != layout.baseOffset - layout.bottom);
            outerArea.setBand(geometry.minValue, layout.baseOffset, layout.rightWidth + layout.baseOffset);
            outerArea.setVisible(layout.baseOffset != layout.rightWidth + layout.baseOffset);
            if (markerAFade != FadeMode.None)
            {
                float level;
                switch (markerAAlign)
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
                float extent = level == 0.0f ? markerAScale * 1.0f : markerAScale * level;
                markerA = new LineRenderer(2, markerAFaded ? 3 : 2, true);
                markerA.setLine(geometry.minValue, level, extent, 0.0f, -markerAOffset);
            } else
            {
                markerA = null;
            }
            if (markerBFade != FadeMode.None)
            {
                float level;
                switch (markerBAlign)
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
                float extent = level == 0.0f ? markerBScale * 1.0f : markerBScale * level;
                markerB = new LineRenderer(2, markerBFaded ? 3 : 2, true);
                markerB.setLine(geometry.minValue, level, extent, 0.0f, markerBOffset);
            } else
            {
                markerB = null;
            }
        }
        // With no fade the band geometry is still uploaded but drawn fully transparent. innerArea
        // and outerArea are never null at this point.
        if (innerFade != FadeMode.None)
        {
            innerArea.setTextureRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (innerFaded)
            {
                // The second argument is false only under FilteringBlend.
                innerArea.setFade(255, blendMode != BlendMode.FilteringBlend);
            }
        } else
        {
            innerArea.setOpacity(0.0f);
        }
        if (outerFade != FadeMode.None)
        {
            outerArea.setTextureRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (outerFaded)
            {
                outerArea.setFade(255, blendMode != BlendMode.FilteringBlend);
            }
        } else
        {
            outerArea.setOpacity(0.0f);
        }
        innerArea.upload(GLES20.GL_STATIC_DRAW);
        outerArea.upload(GLES20.GL_STATIC_DRAW);
        if (markerA != null)
        {
            markerA.setTextureRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (markerAFaded)
            {
                markerA.setFade(255, blendMode != BlendMode.FilteringBlend);
            }
            markerA.upload(GLES20.GL_STATIC_DRAW);
        }
        if (markerB != null)
        {
            markerB.setTextureRect(halfColumn, rowStep, widthRatio, heightRatio);
            if (markerBFaded)
            {
                markerB.setFade(255, blendMode != BlendMode.FilteringBlend);
            }
            markerB.upload(GLES20.GL_STATIC_DRAW);
        }
    }

    /**
     * The cursor exists only while there is a selection. It is created lazily and released with
     * its GL resources when the selection is cleared.
     */
    private void updateCursor()
    {
        if (selectedIndex >= 0)
        {
            if (cursor == null)
            {
                cursor = new LineRenderer(1, 0, false);
            }
            if (arcSegments != null)
            {
                cursor.setRadialCursor(arcSegments.angleAt(selectedIndex), arcSegments.rotation, 0.0f, 0.0f, 1.0f);
            } else
            {
                // In linear mode the cursor sits at selectedIndex / (pointCount - 1), giving 0 at
                // the first point and 1 at the last. A pointCount of 1 divides by zero here.
                float position = 1.0f / (pointCount - 1) * selectedIndex;
                cursor.setLinearCursor(position, 1.0f, 0.0f);
            }
            cursor.setColor(cursorColor);
            cursor.uploadDefault();
        } else if (cursor != null)
        {
            cursor.cleanup();
            cursor = null;
        }
    }

    /**
     * Several ramps are built here. The per-point ramps always cover pointCount entries. The
     * gradient tables are either a 1024-entry ramp, with gradientRows 0, or a grid of 512 rows by
     * pointCount when the palette has several colors and there is no overlay. gradientLastIndex is
     * always the top row or entry index.
     */
    private void updateColors()
    {
        if (textures == null)
        {
            textures = new TextureState();
        }
        colorsA = new int[pointCount];
        colorsB = new int[pointCount];
        createColorRamp(false, colors, colorsA, colorsB);
        if (overlayColors != null && overlayColors.length > 0)
        {
            gradientA = new int[1024];
            gradientB = new int[1024];
            if (overlayColors.length > 1)
            {
                // The first argument is true only when hasAlphaGradient is false.
                createColorRamp(!hasAlphaGradient, overlayColors, gradientA, gradientB);
            } else
            {
                fillSolidColor(overlayColors[0], gradientA, gradientB);
            }
            gradientLastIndex = 1023;
            gradientRows = 0;
        } else if (colors.length > 1)
        {
            gradientA = new int[pointCount * 512];
            gradientB = new int[pointCount * 512];
            createColorGrid(512, pointCount, colors, gradientA, gradientB);
            gradientLastIndex = 511;
            gradientRows = 512;
        } else
        {
            gradientA = new int[1024];
            gradientB = new int[1024];
            // A single palette color still fills full 1024-entry tables, so readers can index them
            // the same way as a ramp.
            fillSolidColor(colors[0], gradientA, gradientB);
            gradientLastIndex = 1023;
            gradientRows = 0;
        }
    }

    static int[] getColorsA(GlPlotRenderer renderer) {
        return renderer.colorsA;
    }

    static float getCenterRatio(GlPlotRenderer renderer) {
        return renderer.centerRatio;
    }

    static ArcSegments getCurveState(GlPlotRenderer renderer) {
        return renderer.arcSegments;
    }

    static int getPointCount(GlPlotRenderer renderer) {
        return renderer.pointCount;
    }

    static float getZoomX(GlPlotRenderer renderer) {
        return renderer.gap;
    }

    static FadeMode getInnerFade(GlPlotRenderer renderer) {
        return renderer.innerFade;
    }

    static ColorMatrices getGeometry(GlPlotRenderer renderer) {
        return renderer.geometry;
    }

    static Layout getLinearMetrics(GlPlotRenderer renderer) {
        return renderer.layout;
    }

}
