package app.settings2;

/**
 * Turns the analyzer data into bar geometry, colour rows and curve points for each frame, in
 * either a mono or an interleaved stereo layout.
 */
public class GlPlotRenderer extends AnalyzerOptions {
    private int[] indexTable;
    private int[] palette;
    private int paletteSize;
    private int paletteStride;
    private GlPlotRenderer.LogScale logScale;
    private AnalyzerOptions.ScaleState scaleState;
    private ChannelBars auxLineA;
    private ChannelBars auxLineB;
    private ChannelBars bassBars;
    private ChannelBars glowSecondary;
    private ChannelBars airBars;
    private ChannelBars outlineLayer;
    private ColorStrip colorsA;
    private ColorStrip colorsB;
    private GlPlotRenderer.CurveSource curveLeftPrimary;
    private GlPlotRenderer.CurveSource curveRightPrimary;
    private float blurLeftShader;
    private GlPlotRenderer.CurveSource curveLeft;
    private float blurRightShader;
    private GlPlotRenderer.CurveSource curveRight;
    private float blurLeft;
    private float blurRight;
    private int selectedIndex = -1;
    private int activeIndex = 0;
    private int pendingIndex = -1;
    private boolean animating = false;
    private AnalyzerOptions.Orientation orientation = AnalyzerOptions.Orientation.Horizontal;
    private boolean dualSided = true;
    private boolean headIndex;
    private boolean startIndex;
    /**
     * scaleFactor is volatile and read again at every use, so a change from another thread can
     * take effect partway through a frame.
     */
    private volatile float scaleFactor;
    private ChannelBars altBuffer1;
    private ChannelBars altBuffer2;
    private int bufferSize;
    private int apply;
    private boolean dirty2;
    private float[] gradientPositions;
    private float[] data;
    private double[] angleTable;
    private double[] curveDerivs;
    private GlPlotRenderer.ArcSegments arcSegments;
    private Layout layout;

    /**
     * Plot geometry taken from the options when the layout is built. It is not recomputed later,
     * so a change to the options needs a new Layout.
     */
    protected class Layout {
        public float baseOffset = 0.0F;
        public float minOffset = 0.0F;
        public float baseRatio = 0.0F;
        public float extent = 0.0F;
        public float axisOffset = 0.0F;
        public float downScale = 0.0F;
        public float rightWidth = 0.0F;
        public float downRange = 0.0F;
        public float upRange = 0.0F;

        public Layout() {
            // baseOffset splits the plot into a part below the axis and a part above it. With
            // baseOffset 0.25 and a down range of 1.0, downRange is 0.25 and upRange is 0.75 times
            // the up range.
            downRange = (baseOffset = GlPlotRenderer.baseOffsetOf(GlPlotRenderer.this) * 1.0F) * GlPlotRenderer.downRangeOf(GlPlotRenderer.this);
            upRange = (1.0F - GlPlotRenderer.baseOffsetOf(GlPlotRenderer.this)) * 1.0F * GlPlotRenderer.upRangeOf(GlPlotRenderer.this);
            AnalyzerOptions.EdgeMode downMode = GlPlotRenderer.downModeOf(GlPlotRenderer.this);
            AnalyzerOptions.EdgeMode none = AnalyzerOptions.EdgeMode.None;
            // A side without an edge mode gets its full range
            downScale = downMode == none ? downRange : 0.0F;
            // If the upper side has an edge mode, rightWidth is zero, so every bar that grows
            // upward collapses onto the axis.
            rightWidth = GlPlotRenderer.upModeOf(GlPlotRenderer.this) == none ? upRange : 0.0F;
            minOffset = 0.0F;
            baseRatio = baseOffset;
            extent = GlPlotRenderer.extentOf(GlPlotRenderer.this);
            axisOffset = baseOffset;
        }
    }

    /**
     * n chooses the work done. If n is above 0, only colours and peaks are updated. If n is 0,
     * geometry and curves are built from arcSegments, or from layout when arcSegments is null. If
     * n is -1 or above, the colour row is committed. If n is below -1, geometry is built but no
     * row is written.
     */
    private void updateSeries(int n) {
        float value1;
        float value2;
        float mul1;
        float mul2;
        // dirty2 means data holds interleaved left/right samples. apply is the count of samples,
        // so it must be even, and per-bar tables are indexed by channel, which equals a / 2.
        if (dirty2) {
            // Stereo: samples are interleaved left/right, one bar per pair
            if (n > 0) {
                for (int a = 0, channel = 0; a < apply; a += 2, channel++) {
                    // Every bar uses log10(k·x + 1)·d·scaleFactor. With k 9, x 1 and d 0.5, this
                    // gives 0.5·scaleFactor. A sample of zero maps to zero, so there is no lower
                    // clamp here.
                    value1 = (float) (Math.log10(data[a] * angleTable[channel] + 1.0) * curveDerivs[channel]) * scaleFactor;
                    value2 = (float) (Math.log10(data[a + 1] * angleTable[channel] + 1.0) * curveDerivs[channel]) * scaleFactor;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    if (value2 > 1.0F) {
                        value2 = 1.0F;
                    }
                    // The index runs from 0 to paletteSize inclusive, because value1 can be
                    // exactly 1.0. Each bar's palette block therefore needs paletteStride of at
                    // least paletteSize + 1. With paletteSize 255 and a value of 0.5, the entry is
                    // 127 + paletteStride·channel.
                    colorsA.row[channel] = palette[(int) (paletteSize * value1) + paletteStride * channel];
                    colorsB.row[channel] = palette[(int) (paletteSize * value2) + paletteStride * channel];
                    // gradientPositions keeps the highest value seen for each sample. This method
                    // only ever raises it, so any decay has to happen outside this method.
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    if (gradientPositions[a + 1] < value2) {
                        gradientPositions[a + 1] = value2;
                    }
                }
            } else if (arcSegments != null) {
                // Polar layout
                for (int a = 0, channel = 0; a < apply; a += 2, channel++) {
                    float sample1 = data[a];
                    float sample2 = data[a + 1];
                    value1 = (float) (Math.log10(angleTable[channel] * sample1 + 1.0) * curveDerivs[channel]) * scaleFactor;
                    value2 = (float) (Math.log10(angleTable[channel] * sample2 + 1.0) * curveDerivs[channel]) * scaleFactor;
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
                    // Read after the update above, so the held peak is never below the current
                    // value.
                    float peak1 = gradientPositions[a];
                    float peak2 = gradientPositions[a + 1];

                    // A positive base radius draws each bar as a segment that reaches inward by
                    // scaleStart and outward by scaleEnd. Otherwise only the outer vertex moves.
                    if (arcSegments.baseRadius > 0.0F) {
                        mul1 = arcSegments.scaleStart * peak1;
                        mul2 = arcSegments.scaleEnd * peak1;
                        // Peaks go into bassBars and glowSecondary, and current values go into
                        // airBars and outlineLayer. Left and right stay in separate buffers, so
                        // the four layers must not be swapped.
                        bassBars.setQuad(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul1 = arcSegments.scaleStart * peak2;
                        mul2 = arcSegments.scaleEnd * peak2;
                        glowSecondary.setQuad(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul1 = arcSegments.scaleStart * value1;
                        mul2 = arcSegments.scaleEnd * value1;
                        airBars.setQuad(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul1 = arcSegments.scaleStart * value2;
                        mul2 = arcSegments.scaleEnd * value2;
                        outlineLayer.setQuad(channel,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                    } else {
                        mul2 = arcSegments.scaleEnd * peak1;
                        bassBars.setV(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul2 = arcSegments.scaleEnd * peak2;
                        glowSecondary.setV(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul2 = arcSegments.scaleEnd * value1;
                        airBars.setV(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                        mul2 = arcSegments.scaleEnd * value2;
                        outlineLayer.setV(channel,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                    }

                    // In stereo, auxLineB is written whenever auxLineA is present, so both must
                    // exist together.
                    if (auxLineA != null) {
                        // This is a decibel-style mapping. Samples of zero or below are set to 0
                        // before log10, which would otherwise give -Infinity or NaN. With logScale
                        // 3, invLogStep 1/3 and a sample of 0.01, the result is (3 − 2)/3 ≈ 0.33.
                        float log1 = sample1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample1)) * logScale.invLogStep);
                        float log2 = sample2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample2)) * logScale.invLogStep);
                        log1 *= scaleFactor;
                        log2 *= scaleFactor;
                        if (log1 > 1.0F) {
                            log1 = 1.0F;
                        }
                        if (log2 > 1.0F) {
                            log2 = 1.0F;
                        }
                        // log10 of a small sample can push the result below 0, so unlike the other
                        // mappings this one is clamped on both ends.
                        if (log1 < 0.0F) {
                            log1 = 0.0F;
                        }
                        if (log2 < 0.0F) {
                            log2 = 0.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * log1;
                            mul2 = log1 * arcSegments.scaleEnd;
                            auxLineA.setQuad(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                            mul1 = arcSegments.scaleStart * log2;
                            mul2 = log2 * arcSegments.scaleEnd;
                            auxLineB.setQuad(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                        } else {
                            mul2 = log1 * arcSegments.scaleEnd;
                            auxLineA.setV(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                            mul2 = log2 * arcSegments.scaleEnd;
                            auxLineB.setV(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                        }
                    }

                    // The linear mapping is clamped only above. altBuffer2 is used only when
                    // altBuffer1 is non-null, so in stereo both must be created together.
                    if (altBuffer1 != null) {
                        float linear1 = scaleFactor * sample1;
                        float linear2 = sample2 * scaleFactor;
                        if (linear1 > 1.0F) {
                            linear1 = 1.0F;
                        }
                        if (linear2 > 1.0F) {
                            linear2 = 1.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * linear1;
                            mul2 = linear1 * arcSegments.scaleEnd;
                            altBuffer1.setQuad(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                            mul1 = arcSegments.scaleStart * linear2;
                            mul2 = linear2 * arcSegments.scaleEnd;
                            altBuffer2.setQuad(channel,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[channel],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                        } else {
                            mul2 = linear1 * arcSegments.scaleEnd;
                            altBuffer1.setV(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);

                            mul2 = linear2 * arcSegments.scaleEnd;
                            altBuffer2.setV(channel,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[channel] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[channel]);
                        }
                    }

                    // The curve x coordinate is the bar index and y is the normalised level from 0
                    // to 1. Any scaling to screen space must be applied by the path's owner.
                    if (headIndex) {
                        curveLeftPrimary.path.lineTo(channel, value1);
                        curveRightPrimary.path.lineTo(channel, value2);
                    }

                    if (startIndex) {
                        curveLeft.path.lineTo(channel, peak1);
                        curveRight.path.lineTo(channel, peak2);
                    }
                }
            } else if (layout != null) {
                // Straight layout
                for (int a = 0, channel = 0; a < apply; a += 2, channel++) {
                    float sample1 = data[a];
                    float sample2 = data[a + 1];
                    value1 = (float) (Math.log10(angleTable[channel] * sample1 + 1.0) * curveDerivs[channel]) * scaleFactor;
                    value2 = (float) (Math.log10(angleTable[channel] * sample2 + 1.0) * curveDerivs[channel]) * scaleFactor;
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

                    // A baseRatio strictly between 0 and 1 draws bars on both sides of the axis. A
                    // ratio of 0 or less draws only the upper side using rightWidth, and a ratio
                    // of 1 or more draws only the lower side using downScale.
                    float ratio = layout.baseRatio;
                    if (ratio < 1.0F && ratio > 0.0F) {
                        // The lower edge moves down by downScale and the upper edge moves up by
                        // rightWidth, both scaled by the same level.
                        bassBars.setYQuad(channel,
                                layout.baseOffset - layout.downScale * peak1,
                                layout.baseOffset + layout.rightWidth * peak1);
                        glowSecondary.setYQuad(channel,
                                layout.baseOffset - layout.downScale * peak2,
                                layout.baseOffset + layout.rightWidth * peak2);
                        airBars.setYQuad(channel,
                                layout.baseOffset - layout.downScale * value1,
                                layout.baseOffset + layout.rightWidth * value1);
                        outlineLayer.setYQuad(channel,
                                layout.baseOffset - layout.downScale * value2,
                                layout.baseOffset + layout.rightWidth * value2);
                    } else if (ratio < 1.0F) {
                        bassBars.setXQuad(channel, layout.baseOffset + layout.rightWidth * peak1);
                        glowSecondary.setXQuad(channel, layout.baseOffset + layout.rightWidth * peak2);
                        airBars.setXQuad(channel, layout.baseOffset + layout.rightWidth * value1);
                        outlineLayer.setXQuad(channel, layout.baseOffset + layout.rightWidth * value2);
                    } else if (ratio > 0.0F) {
                        bassBars.setYBottom(channel, layout.baseOffset - layout.downScale * peak1);
                        glowSecondary.setYBottom(channel, layout.baseOffset - layout.downScale * peak2);
                        airBars.setYBottom(channel, layout.baseOffset - layout.downScale * value1);
                        outlineLayer.setYBottom(channel, layout.baseOffset - layout.downScale * value2);
                    }

                    if (auxLineA != null) {
                        float log1 = sample1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample1)) * logScale.invLogStep);
                        float log2 = sample2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample2)) * logScale.invLogStep);
                        log1 *= scaleFactor;
                        log2 *= scaleFactor;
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

                        // The log and linear layers use the same three-way split on baseRatio as
                        // the main bars, so they line up with them.
                        float logRatio = layout.baseRatio;
                        if (logRatio < 1.0F && logRatio > 0.0F) {
                            auxLineA.setYQuad(channel,
                                    layout.baseOffset - layout.downScale * log1,
                                    layout.baseOffset + log1 * layout.rightWidth);
                            auxLineB.setYQuad(channel,
                                    layout.baseOffset - layout.downScale * log2,
                                    layout.baseOffset + log2 * layout.rightWidth);
                        } else if (logRatio < 1.0F) {
                            auxLineA.setXQuad(channel, layout.baseOffset + log1 * layout.rightWidth);
                            auxLineB.setXQuad(channel, layout.baseOffset + log2 * layout.rightWidth);
                        } else if (logRatio > 0.0F) {
                            auxLineA.setYBottom(channel, layout.baseOffset - log1 * layout.downScale);
                            auxLineB.setYBottom(channel, layout.baseOffset - log2 * layout.downScale);
                        }
                    }

                    if (altBuffer1 != null) {
                        float linear1 = sample1 * scaleFactor;
                        float linear2 = sample2 * scaleFactor;
                        if (linear1 > 1.0F) {
                            linear1 = 1.0F;
                        }
                        if (linear2 > 1.0F) {
                            linear2 = 1.0F;
                        }

                        float linearRatio = layout.baseRatio;
                        if (linearRatio < 1.0F && linearRatio > 0.0F) {
                            altBuffer1.setYQuad(channel,
                                    layout.baseOffset - layout.downScale * linear1,
                                    layout.baseOffset + linear1 * layout.rightWidth);
                            altBuffer2.setYQuad(channel,
                                    layout.baseOffset - layout.downScale * linear2,
                                    layout.baseOffset + linear2 * layout.rightWidth);
                        } else if (linearRatio < 1.0F) {
                            altBuffer1.setXQuad(channel, layout.baseOffset + linear1 * layout.rightWidth);
                            altBuffer2.setXQuad(channel, layout.baseOffset + linear2 * layout.rightWidth);
                        } else if (linearRatio > 0.0F) {
                            altBuffer1.setYBottom(channel, layout.baseOffset - linear1 * layout.downScale);
                            altBuffer2.setYBottom(channel, layout.baseOffset - linear2 * layout.downScale);
                        }
                    }

                    if (headIndex) {
                        curveLeftPrimary.path.lineTo(channel, value1);
                        curveRightPrimary.path.lineTo(channel, value2);
                    }

                    if (startIndex) {
                        curveLeft.path.lineTo(channel, peak1);
                        curveRight.path.lineTo(channel, peak2);
                    }
                }
            }

            // Advance the ring buffer row and upload the colours
            if (n > -1) {
                // scaleState.index must start inside 0 to bufferSize - 1. Only the lower bound is
                // wrapped here.
                if (--scaleState.index < 0) {
                    scaleState.index = bufferSize - 1;
                }
                // Both colour strips share one index, so left and right rows stay aligned in time.
                colorsA.writeRow(scaleState.index);
                colorsB.writeRow(scaleState.index);
            }
        } else {
            // The mono path uses one sample per bar, so a indexes data, the tables and the bar
            // buffers alike.
            if (n > 0) {
                for (int a = 0; a < apply; a++) {
                    value1 = (float) (Math.log10(data[a] * angleTable[a] + 1.0) * curveDerivs[a]) * scaleFactor;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    // The range and stride rule is the same as in stereo: the index can reach
                    // paletteSize.
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                }
            } else if (arcSegments != null) {
                // Polar layout
                for (int a = 0; a < apply; a++) {
                    float sample = data[a];
                    value1 = (float) (Math.log10(angleTable[a] * sample + 1.0) * curveDerivs[a]) * scaleFactor;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    // The peak is read after the update, so the held bar is never shorter than the
                    // live bar.
                    float peak = gradientPositions[a];

                    // Mono fills only the first and third layers, bassBars and airBars. The
                    // stereo-only layers are left untouched.
                    if (arcSegments.baseRadius > 0.0F) {
                        mul1 = arcSegments.scaleStart * peak;
                        mul2 = arcSegments.scaleEnd * peak;
                        bassBars.setQuad(a,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);

                        mul1 = arcSegments.scaleStart * value1;
                        mul2 = arcSegments.scaleEnd * value1;
                        airBars.setQuad(a,
                                (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a],
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                    } else {
                        mul2 = arcSegments.scaleEnd * peak;
                        bassBars.setV(a,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);

                        mul2 = arcSegments.scaleEnd * value1;
                        airBars.setV(a,
                                (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                    }

                    if (auxLineA != null) {
                        // The sign guard and the two-sided clamp are the same as in the stereo log
                        // mapping.
                        float log = (sample <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample)) * logScale.invLogStep)) * scaleFactor;
                        if (log > 1.0F) {
                            log = 1.0F;
                        }
                        if (log < 0.0F) {
                            log = 0.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * log;
                            mul2 = log * arcSegments.scaleEnd;
                            auxLineA.setQuad(a,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                        } else {
                            mul2 = log * arcSegments.scaleEnd;
                            auxLineA.setV(a,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                        }
                    }

                    if (altBuffer1 != null) {
                        float linear = sample * scaleFactor;
                        if (linear > 1.0F) {
                            linear = 1.0F;
                        }

                        if (arcSegments.baseRadius > 0.0F) {
                            mul1 = arcSegments.scaleStart * linear;
                            mul2 = linear * arcSegments.scaleEnd;
                            altBuffer1.setQuad(a,
                                    (arcSegments.baseRadius - mul1) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius - mul1) * arcSegments.cosTable[a],
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                        } else {
                            mul2 = linear * arcSegments.scaleEnd;
                            altBuffer1.setV(a,
                                    (arcSegments.baseRadius + mul2) * arcSegments.sinTable[a] + arcSegments.startX,
                                    (arcSegments.baseRadius + mul2) * arcSegments.cosTable[a]);
                        }
                    }

                    if (headIndex) {
                        curveLeftPrimary.path.lineTo(a, value1);
                    }

                    if (startIndex) {
                        curveLeft.path.lineTo(a, peak);
                    }
                }
            } else if (layout != null) {
                // Straight layout
                for (int a = 0; a < apply; a++) {
                    float sample = data[a];
                    value1 = (float) (Math.log10(angleTable[a] * sample + 1.0) * curveDerivs[a]) * scaleFactor;
                    if (value1 > 1.0F) {
                        value1 = 1.0F;
                    }
                    int colorIndex = (int) (paletteSize * value1);
                    colorsA.row[a] = palette[colorIndex + paletteStride * a];
                    if (gradientPositions[a] < value1) {
                        gradientPositions[a] = value1;
                    }
                    float peak = gradientPositions[a];

                    // The same three-way split on baseRatio is applied to the mono bars.
                    float ratio = layout.baseRatio;
                    if (ratio < 1.0F && ratio > 0.0F) {
                        bassBars.setYQuad(a,
                                layout.baseOffset - layout.downScale * peak,
                                layout.baseOffset + layout.rightWidth * peak);
                        airBars.setYQuad(a,
                                layout.baseOffset - layout.downScale * value1,
                                layout.baseOffset + layout.rightWidth * value1);
                    } else if (ratio < 1.0F) {
                        bassBars.setXQuad(a, layout.baseOffset + layout.rightWidth * peak);
                        airBars.setXQuad(a, layout.baseOffset + layout.rightWidth * value1);
                    } else if (ratio > 0.0F) {
                        bassBars.setYBottom(a, layout.baseOffset - layout.downScale * peak);
                        airBars.setYBottom(a, layout.baseOffset - layout.downScale * value1);
                    }

                    if (auxLineA != null) {
                        float log = (sample <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(sample)) * logScale.invLogStep)) * scaleFactor;
                        if (log > 1.0F) {
                            log = 1.0F;
                        }
                        if (log < 0.0F) {
                            log = 0.0F;
                        }

                        float logRatio = layout.baseRatio;
                        if (logRatio < 1.0F && logRatio > 0.0F) {
                            auxLineA.setYQuad(a,
                                    layout.baseOffset - layout.downScale * log,
                                    layout.baseOffset + log * layout.rightWidth);
                        } else if (logRatio < 1.0F) {
                            auxLineA.setXQuad(a, layout.baseOffset + log * layout.rightWidth);
                        } else if (logRatio > 0.0F) {
                            auxLineA.setYBottom(a, layout.baseOffset - log * layout.downScale);
                        }
                    }

                    if (altBuffer1 != null) {
                        float linear = sample * scaleFactor;
                        if (linear > 1.0F) {
                            linear = 1.0F;
                        }

                        float linearRatio = layout.baseRatio;
                        if (linearRatio < 1.0F && linearRatio > 0.0F) {
                            altBuffer1.setYQuad(a,
                                    layout.baseOffset - layout.downScale * linear,
                                    layout.baseOffset + linear * layout.rightWidth);
                        } else if (linearRatio < 1.0F) {
                            altBuffer1.setXQuad(a, layout.baseOffset + linear * layout.rightWidth);
                        } else if (linearRatio > 0.0F) {
                            altBuffer1.setYBottom(a, layout.baseOffset - linear * layout.downScale);
                        }
                    }

                    if (headIndex) {
                        curveLeftPrimary.path.lineTo(a, value1);
                    }

                    if (startIndex) {
                        curveLeft.path.lineTo(a, peak);
                    }
                }
            }

            // Advance the ring buffer row and upload the colours
            if (n > -1) {
                if (--scaleState.index < 0) {
                    scaleState.index = bufferSize - 1;
                }
                colorsA.writeRow(scaleState.index);
            }
        }
    }
}
