package app.settings2;

/**
 * Turns level data into geometry for the bar layers and colors for the color map. Stereo data is
 * interleaved left/right, and mono data is one value per slot.
 */
public class GlPlotRenderer extends AnalyzerOptions {
    private int headIndex = -1;
    private int startIndex = 0;
    private int selectedIndex = -1;
    private boolean animating = false;
    private Orientation orientation = Orientation.Horizontal;
    private boolean dualSided = true;
    /**
     * This field is volatile and is read again for every sample. A change from another thread can
     * therefore take effect partway through one pass.
     */
    private volatile float scaleFactor;
    private int bufferSize;
    private int applyLayerC;
    private boolean dirty2;
    private float[] gradientPositions;
    private float[] data;
    private double[] angleTable;
    private double[] curveDerivs;
    private int[] colorTable;
    private int[] palette;
    private int paletteSize;
    private int paletteStride;
    private LogScale logScale;
    private ScaleState colorMap;
    private ChannelBars auxLineA;
    private ChannelBars auxLineB;
    private ChannelBars bassBars;
    private ChannelBars glowPrimaryOffset;
    private ChannelBars glowSecondary;
    private ChannelBars airBars;
    private ColorStrip colorsA;
    private ColorStrip colorsB;
    private float offsetX;
    private float offsetY;
    private float blurRadius;
    private float boundsBottom;
    private ChannelBars outlineLayer;
    private ChannelBars altBuffer2;
    private ArcSegments arcSegments;
    private Layout layout;

    protected class Layout {
        public float w = 0.0F;
        public float start = 0.0F;
        public float ratio = 0.0F;
        public float rightWidth = 0.0F;
        public float downScale = 0.0F;
        public float endMarker = 0.0F;
        public float count = 0.0F;
        public float anchor = 0.0F;
        public float bottom = 0.0F;

        /**
         * The w, bottom, rightWidth, downScale and endMarker values are fixed when the Layout is
         * built. Later changes to the renderer settings need a new Layout to take effect.
         */
        public Layout() {
            this.w = GlPlotRenderer.getCenterRatio(GlPlotRenderer.this) * 1.0F;
            this.bottom = this.w * GlPlotRenderer.getZoomX(GlPlotRenderer.this);
            this.rightWidth = 1.0F * (1.0F - GlPlotRenderer.getCenterRatio(GlPlotRenderer.this)) * GlPlotRenderer.curveRight(GlPlotRenderer.this);
            // downScale is non-zero only when getFadeLeft reports None. Otherwise the level is
            // multiplied by 0.0 and the downward extent collapses onto w.
            this.downScale = (GlPlotRenderer.getFadeLeft(GlPlotRenderer.this) == ColorModeConverter.None) ? this.bottom : 0.0F;
            // endMarker follows the same rule for the right side, using getModeB.
            this.endMarker = (GlPlotRenderer.getModeB(GlPlotRenderer.this) == ColorModeConverter.None) ? this.rightWidth : 0.0F;
            this.start = 0.0F;
            this.ratio = this.w;
            this.count = GlPlotRenderer.getPointCount(GlPlotRenderer.this);
            this.anchor = this.w;
        }
    }

    /**
     * A mode above 0 only computes colors and held peaks. A mode of 0 or below also builds arc or
     * linear geometry. Any mode above -1 then writes the color row, so -1 or lower skips the color
     * map.
     */
    private void drawSamples(int mode) {
        // Stereo data holds left and right levels interleaved
        if (dirty2) {
            if (mode > 0) {
                int idx = 0;
                // The loop walks pairs, and idx is i / 2. applyLayerC counts values, not pairs, so
                // it must be even here or data[i + 1] reads past the last pair.
                for (int i = 0; i < applyLayerC; i += 2) {
                    float l1 = data[i];
                    float l2 = data[i + 1];
                    // This maps a level to a log scale: (logScale + log10(x)) * invLogStep. For
                    // example, with logScale 3 and invLogStep 1/3, a level of 0.01 gives (3 - 2) /
                    // 3 = 0.333. Levels of 0 or below would make log10 undefined, so they map
                    // straight to 0.
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l2 = l2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l2)) * logScale.invLogStep);


                    l1 *= scaleFactor;
                    l2 *= scaleFactor;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l2 > 1.0F) l2 = 1.0F;
                    // The lower clamp catches levels below the floor of the log range, where log10
                    // makes the sum negative. The palette index must not go negative.
                    if (l1 < 0.0F) l1 = 0.0F;
                    if (l2 < 0.0F) l2 = 0.0F;
                    // The palette lookup is (int)(level * paletteSize) + paletteStride * idx. A
                    // level of exactly 1.0 gives paletteSize itself, so each palette row needs
                    // paletteSize + 1 entries within its stride. For example, with paletteSize
                    // 255, stride 256, idx 2 and level 0.5, the index is 127 + 512 = 639.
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
                    l1 *= scaleFactor;
                    l2 *= scaleFactor;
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
                        bassBars.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                        rl1s = (arcSegments.scaleStart * p2);
                        rl1e = (p2 * arcSegments.scaleEnd);
                        glowPrimaryOffset.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                        rl1s = (arcSegments.scaleStart * l1);
                        rl1e = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                        rl1s = (arcSegments.scaleStart * l2);
                        rl1e = (l2 * arcSegments.scaleEnd);
                        airBars.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                    } else {
                        float rl1 = (p1 * arcSegments.scaleEnd);
                        bassBars.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        rl1 = (p2 * arcSegments.scaleEnd);
                        glowPrimaryOffset.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        rl1 = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        rl1 = (l2 * arcSegments.scaleEnd);
                        airBars.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                    }
                    if (auxLineA != null) {
                        // The auxiliary curve uses log10(x * angleTable + 1) * curveDerivs instead
                        // of the log scale. The + 1 keeps the argument at 1 or more for
                        // non-negative x, so only the upper limit is clamped.
                        l1 = (float) (Math.log10((data[i] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l2 = (float) (Math.log10((data[(i + 1)] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l1 *= scaleFactor;
                        l2 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            float rl1e = (l1 * arcSegments.scaleEnd);
                            auxLineA.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                            rl1s = (arcSegments.scaleStart * l2);
                            rl1e = (l2 * arcSegments.scaleEnd);
                            auxLineB.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[idx]);
                        } else {
                            float rl1 = (l1 * arcSegments.scaleEnd);
                            auxLineA.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            auxLineB.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        }
                    }
                    // The outline layers use the raw level times scaleFactor with no log mapping.
                    // This makes them a linear trace, limited only above 1.0.
                    if (outlineLayer != null) {
                        // rl1 is declared here so both branches below can share it as the outer
                        // offset.
                        float rl1;
                        l1 = data[i];
                        l2 = data[i + 1];

                        l1 *= scaleFactor;
                        l2 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                            rl1s = (arcSegments.scaleStart * l2);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            altBuffer2.setQuad(idx, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[idx]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[idx], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        } else {
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                            rl1 = (l2 * arcSegments.scaleEnd);
                            altBuffer2.setXY(idx, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[idx]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[idx]);
                        }
                    }
                    idx += 1;
                }
            } else if (layout != null) {
                int idx = 0;
                for (int i = 0; i < applyLayerC; i += 2) {
                    float l1 = data[i];
                    float l2 = data[i + 1];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l2 = l2 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l2)) * logScale.invLogStep);
                    l1 *= scaleFactor;
                    l2 *= scaleFactor;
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
                        bassBars.setYW(idx, layout.w - p1 * layout.downScale, layout.w + p1 * layout.endMarker);
                        glowPrimaryOffset.setYW(idx, layout.w - p2 * layout.downScale, layout.w + p2 * layout.endMarker);
                        glowSecondary.setYW(idx, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                        airBars.setYW(idx, layout.w - l2 * layout.downScale, layout.w + l2 * layout.endMarker);
                    } else if (layout.ratio < 1.0F) {
                        bassBars.setW(idx, layout.w + p1 * layout.endMarker);
                        glowPrimaryOffset.setW(idx, layout.w + p2 * layout.endMarker);
                        glowSecondary.setW(idx, layout.w + l1 * layout.endMarker);
                        airBars.setW(idx, layout.w + l2 * layout.endMarker);
                    } else if (layout.ratio > 0.0F) {
                        bassBars.setY(idx, layout.w - p1 * layout.downScale);
                        glowPrimaryOffset.setY(idx, layout.w - p2 * layout.downScale);
                        glowSecondary.setY(idx, layout.w - l1 * layout.downScale);
                        airBars.setY(idx, layout.w - l2 * layout.downScale);
                    }
                    // Same curve as in the arc branch, but placed with the linear layout rules.
                    if (auxLineA != null) {
                        l1 = (float) (Math.log10((data[i] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l2 = (float) (Math.log10((data[(i + 1)] * angleTable[idx] + 1.0)) * curveDerivs[idx]);
                        l1 *= scaleFactor;
                        l2 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            auxLineA.setYW(idx, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                            auxLineB.setYW(idx, layout.w - l2 * layout.downScale, layout.w + l2 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            auxLineA.setW(idx, layout.w + l1 * layout.endMarker);
                            auxLineB.setW(idx, layout.w + l2 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            auxLineA.setY(idx, layout.w - l1 * layout.downScale);
                            auxLineB.setY(idx, layout.w - l2 * layout.downScale);
                        }
                    }
                    // This is the linear trace of raw levels, placed with the same three layout
                    // cases.
                    if (outlineLayer != null) {
                        l1 = data[i];
                        l2 = data[i + 1];

                        l1 *= scaleFactor;
                        l2 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (l2 > 1.0F) l2 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            outlineLayer.setYW(idx, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                            altBuffer2.setYW(idx, layout.w - l2 * layout.downScale, layout.w + l2 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            outlineLayer.setW(idx, layout.w + l1 * layout.endMarker);
                            altBuffer2.setW(idx, layout.w + l2 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            outlineLayer.setY(idx, layout.w - l1 * layout.downScale);
                            altBuffer2.setY(idx, layout.w - l2 * layout.downScale);
                        }
                    }

                    idx += 1;
                }
            }
            // colorsA holds left levels and colorsB holds right levels. Both are written to the
            // same color map row so the two channels stay aligned.
            if (mode > -1) {
                // Step back one row in the color map, wrapping around
                if (--colorMap.index < 0) colorMap.index = bufferSize - 1;
                colorsA.writeRow(colorMap.index);
                colorsB.writeRow(colorMap.index);
            }
        } else {
            if (mode > 0) {

                // In mono, each value is its own bar, so i indexes data, palette rows, colors and
                // peaks directly, and applyLayerC is the bar count.
                for (int i = 0; i < applyLayerC; i++) {
                    float l1 = data[i];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l1 *= scaleFactor;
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
                    l1 *= scaleFactor;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    int indexA = ((int) (l1 * paletteSize) + paletteStride * i);
                    colorsA.row[i] = palette[indexA];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    // Mono uses only bassBars for the held peak and glowSecondary for the current
                    // level. The other two bar layers are not touched.
                    float p1 = gradientPositions[i];
                    if (arcSegments.baseRadius > 0.0F) {
                        float rl1s = (arcSegments.scaleStart * p1);
                        float rl1e = (p1 * arcSegments.scaleEnd);
                        bassBars.setQuad(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]);
                        rl1s = (arcSegments.scaleStart * l1);
                        rl1e = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setQuad(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]);
                    } else {
                        float rl1 = (p1 * arcSegments.scaleEnd);
                        bassBars.setXY(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]);
                        rl1 = (l1 * arcSegments.scaleEnd);
                        glowSecondary.setXY(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]);
                    }
                    if (auxLineA != null) {
                        // In mono, angleTable and curveDerivs are indexed by i, so they need at
                        // least applyLayerC entries. In stereo they need applyLayerC / 2.
                        l1 = (float) (Math.log10((data[i] * angleTable[i] + 1.0)) * curveDerivs[i]);
                        l1 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            float rl1e = (l1 * arcSegments.scaleEnd);
                            auxLineA.setQuad(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1e) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1e) * arcSegments.cosTable[i]);
                        } else {
                            float rl1 = (l1 * arcSegments.scaleEnd);
                            auxLineA.setXY(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]);
                        }
                    }
                    if (outlineLayer != null) {
                        float rl1;
                        // As in stereo, the outline gets the linear level with only an upper
                        // limit. A negative raw value passes through and draws on the other side
                        // of the base.
                        l1 = (data[i] * scaleFactor);
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (arcSegments.baseRadius > 0.0F) {
                            float rl1s = (arcSegments.scaleStart * l1);
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setQuad(i, arcSegments.startX + ((arcSegments.baseRadius - rl1s) * arcSegments.sinTable[i]), (arcSegments.baseRadius - rl1s) * arcSegments.cosTable[i], arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]);
                        } else {
                            rl1 = (l1 * arcSegments.scaleEnd);
                            outlineLayer.setXY(i, arcSegments.startX + ((arcSegments.baseRadius + rl1) * arcSegments.sinTable[i]), (arcSegments.baseRadius + rl1) * arcSegments.cosTable[i]);
                        }
                    }
                }
            } else if (layout != null) {
                for (int i = 0; i < applyLayerC; i++) {
                    float l1 = data[i];
                    l1 = l1 <= 0.0F ? 0.0F : (float) ((logScale.logScale + Math.log10(l1)) * logScale.invLogStep);
                    l1 *= scaleFactor;
// Limit levels
                    if (l1 > 1.0F) l1 = 1.0F;
                    if (l1 < 0.0F) l1 = 0.0F;
                    int indexA = ((int) (l1 * paletteSize) + paletteStride * i);
                    colorsA.row[i] = palette[indexA];
                    // Keep the highest level seen
                    if (gradientPositions[i] < l1) gradientPositions[i] = l1;
                    // The held peak p1 is read after this sample's level has raised it, so it is
                    // never below the current level l1.
                    float p1 = gradientPositions[i];
                    if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                        bassBars.setYW(i, layout.w - p1 * layout.downScale, layout.w + p1 * layout.endMarker);
                        glowSecondary.setYW(i, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                    } else if (layout.ratio < 1.0F) {
                        bassBars.setW(i, layout.w + p1 * layout.endMarker);
                        glowSecondary.setW(i, layout.w + l1 * layout.endMarker);
                    } else if (layout.ratio > 0.0F) {
                        bassBars.setY(i, layout.w - p1 * layout.downScale);
                        glowSecondary.setY(i, layout.w - l1 * layout.downScale);
                    }
                    if (auxLineA != null) {
                        l1 = (float) (Math.log10((data[i] * angleTable[i] + 1.0)) * curveDerivs[i]);
                        l1 *= scaleFactor;
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            auxLineA.setYW(i, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            auxLineA.setW(i, layout.w + l1 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            auxLineA.setY(i, layout.w - l1 * layout.downScale);
                        }
                    }
                    if (outlineLayer != null) {
                        l1 = (data[i] * scaleFactor);
                        if (l1 > 1.0F) l1 = 1.0F;
                        if (layout.ratio < 1.0F && layout.ratio > 0.0F) {
                            outlineLayer.setYW(i, layout.w - l1 * layout.downScale, layout.w + l1 * layout.endMarker);
                        } else if (layout.ratio < 1.0F) {
                            outlineLayer.setW(i, layout.w + l1 * layout.endMarker);
                        } else if (layout.ratio > 0.0F) {
                            outlineLayer.setY(i, layout.w - l1 * layout.downScale);
                        }
                    }
                }
            }
            // Mono writes only colorsA. colorsB is left as it was.
            if (mode > -1) {
                // Step back one row in the color map, wrapping around
                if (--colorMap.index < 0) colorMap.index = bufferSize - 1;
                colorsA.writeRow(colorMap.index);
            }
        }
    }
}
