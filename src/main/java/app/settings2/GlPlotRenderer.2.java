package app.settings2;

import app.audio.AnalyzerController;
import com.seltenex.spectrolizer.SpectrumAnalyzer;
import java.util.Arrays;

public class GlPlotRenderer extends AnalyzerOptions {

	private boolean clearPending;
	private int[] palette;
	private int[] range;
	private int[] steps;
	private int[] blendRowB;
	private AnalyzerController analyzerSource;
	private ChannelBars auxLineA, auxLineB;
	private ChannelBars bassBars, glowPrimaryOffset, glowSecondary, airBars;
	private ColorStrip colorsA, colorsB;
	private CurveSource activeTexture, glowScaleOffset;
	private CurveSource curveLeft, curveRight;
	private int headIndex = -1;
	private int startIndex = 0;
	private int selectedIndex = -1;
	private boolean antialias;
	private boolean drawLinesB;
	private boolean hasAlphaGradient;
	private volatile int frameCount;
	private ChannelBars outlineLayer, altBuffer2;
	private int applyLayerA;
	private int applyLayerC;
	private int bandLimit;
	private boolean dirty2;
	private float angleScale;
	private int sampleRate;
	private long lastFrameTime;
	private double elapsed;
	private float[] gradientPositions;
	private float[] data;
	private Layout layout;
	private ArcSegments arcSegments;
	private boolean boundsValid;
	private double epsilon;
	private final Object lock;

	private void syncFromAnalyzer() {
		AnalyzerController ac = analyzerSource;
		SpectrumAnalyzer a = ac == null ? null : ac.getAnalyzer();
		final boolean h = headIndex != 0;

		if (a == null) {
			// With no analyzer, flush only if one was seen before (applyLayerC > 0) and headIndex
			// is not 0.
			if (applyLayerC > 0 && h) {
				applyChanges();
				flushRemaining();
			}
			return;
		}

		// A new sample rate only marks dirty while startIndex is -1.
		if (sampleRate != a.config.sampleRate) {
			sampleRate = a.config.sampleRate;
			if (startIndex == -1)
				markDirty(16);
		}

		final boolean metricsChanged =
			applyLayerC != a.valuesPerResult || applyLayerA != a.windowSize ||
				bandLimit != a.sensorCount || dirty2 != a.stereo;

		if (metricsChanged) {
			angleScale = a.sampleRate;
			applyLayerA = a.windowSize;
			applyLayerC = a.valuesPerResult;
			bandLimit = a.sensorCount;
			dirty2 = a.stereo;
			markDirty(-1);
			// Both buffers are sized to valuesPerResult. flushRemaining relies on data.length
			// matching applyLayerC.
			data = new float[applyLayerC];
			gradientPositions = new float[applyLayerC];
			lastFrameTime = 0;
		}

		// Changes are applied before reading, so a metrics change marked above takes effect for
		// this batch.
		applyChanges();

		final int resultCount = a.resultCount;
		long processed = a.getResultsProcessed();

		// The processed count went backwards, as after an analyzer restart, so start counting
		// again from zero.
		if (lastFrameTime > processed) {
			lastFrameTime = 0;
			elapsed = 0;
		}

		long sampleDiff = processed - lastFrameTime;
		// A backlog larger than the ring means older results have already been overwritten. Skip
		// ahead to the oldest result still held and drop the fractional carry.
		if (sampleDiff > resultCount) {
			lastFrameTime = processed - resultCount;
			elapsed = 0;
			sampleDiff = processed - lastFrameTime;
		}

		if (sampleDiff == 0) {
			if (h)
				flushRemaining();
			return;
		}

		// processed % resultCount is the ring slot after the newest result, so stepping back
		// sampleDiff gives the oldest unread one. With resultCount 100, processed 1005 and
		// sampleDiff 10, this gives 5 - 10 = -5, which wraps to 95.
		int readPos = (int) (processed % resultCount) - (int) sampleDiff;
		if (readPos < 0)
			readPos += resultCount;

		// This is integer division, so frameCount must be nonzero or it throws
		// ArithmeticException. The result is at least 1 per update. With windowSize 1024 and
		// frameCount 60, it is 17.
		double increment = Math.max(applyLayerA / frameCount, 1);
		double temp = elapsed + increment;
		// diff is the backlog still left after this step plus one more step.
		double diff = sampleDiff - temp - increment;

		// When falling behind, take an extra share of the backlog (1/20 of it) per update.
		long samplesPerUpdate;
		if (diff >= 1d) {
			// With sampleDiff 60, elapsed 0 and increment 17, temp is 17 and diff is 26. That
			// gives reduce 1.25 and temp 19.25, so 19 results are consumed and 0.25 carries into
			// elapsed.
			double reduce = (diff - 1d) / 20d;
			temp += reduce + 1d;
			samplesPerUpdate = (long) temp;
			elapsed = temp - samplesPerUpdate;
		} else {
			samplesPerUpdate = (long) temp;
			elapsed = 0;
		}

		// Never consume more than is available. If the step exceeds it, take everything and drop
		// the carry.
		if (samplesPerUpdate > sampleDiff) {
			elapsed = 0;
		} else {
			sampleDiff = samplesPerUpdate;
		}

		long endFrame = lastFrameTime + sampleDiff;

		// The clear is applied once, before drawing, so the new results start from zeroed
		// positions.
		if (clearPending) {
			clearPending = false;
			Arrays.fill(gradientPositions, 0);
		}

		if (boundsValid)
			updateExtremes();

		if (hasAlphaGradient) {
			if (selectedIndex < 0 || selectedIndex >= bandLimit) {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					// The argument is the number of results still to come in this batch, so the
					// last one gets 0. flushRemaining passes -1 when there is no new result.
					drawSamples((int) (endFrame - ++lastFrameTime));
					if (++readPos >= resultCount)
						readPos = 0;
				}
			} else {
				while (lastFrameTime < endFrame) {
					a.readResults(readPos, data);
					drawSamples((int) (endFrame - ++lastFrameTime));
					// The selected band is refreshed after every result, not once per batch, so it
					// sees each one.
					updateSelectedBand();
					if (++readPos >= resultCount)
						readPos = 0;
				}
			}
			// In stereo, the second-channel layers are committed as well. Mono commits only the
			// first set.
			if (dirty2) {
				colorsA.commit(); colorsB.commit();
				bassBars.update();
				glowPrimaryOffset.update(); glowSecondary.update();
				airBars.update();
				if (outlineLayer != null) {
					outlineLayer.update(); altBuffer2.update();
				}
				if (auxLineA != null) {
					auxLineA.update(); auxLineB.update();
				}
			} else {
				colorsA.commit(); bassBars.update();
				glowSecondary.update();
				if (outlineLayer != null)
					outlineLayer.update();
				if (auxLineA != null)
					auxLineA.update();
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
					updateSelectedBand();
					if (++readPos >= resultCount)
						readPos = 0;
				}
			}
			if (dirty2) {
				colorsA.commit(); colorsB.commit();
				bassBars.update();
				glowPrimaryOffset.update(); glowSecondary.update();
				airBars.update();
				if (outlineLayer != null) {
					outlineLayer.update(); altBuffer2.update();
				}
				if (auxLineA != null) {
					auxLineA.update(); auxLineB.update();
				}
				if (antialias) {
					activeTexture.commit(); glowScaleOffset.commit();
				}
				if (drawLinesB) {
					curveLeft.commit(); curveRight.commit();
				}
			} else {
				colorsA.commit(); bassBars.update();
				glowSecondary.update();
				if (outlineLayer != null)
					outlineLayer.update();
				if (auxLineA != null)
					auxLineA.update();
				if (antialias)
					activeTexture.commit();
				if (drawLinesB)
					curveLeft.commit();
			}
		}
	}

	private void flushRemaining() {
		// This skips flushing before the first sync with an analyzer, or while the buffer size
		// disagrees with the current metrics.
		if (data != null && applyLayerC == data.length) {
			if (boundsValid)
				updateExtremes();
			if (hasAlphaGradient) {
				drawSamples(-1);
				if (dirty2) {
					colorsA.commit(); colorsB.commit();
					bassBars.update();
					glowPrimaryOffset.update(); glowSecondary.update();
					airBars.update();
					if (outlineLayer != null) {
						outlineLayer.update(); altBuffer2.update();
					}
					if (auxLineA != null) {
						auxLineA.update(); auxLineB.update();
					}
				} else {
					colorsA.commit(); bassBars.update();
					glowSecondary.update();
					if (outlineLayer != null)
						outlineLayer.update();
					if (auxLineA != null)
						auxLineA.update();
				}
			} else {
				updateSeries(-1);
				if (dirty2) {
					colorsA.commit(); colorsB.commit();
					bassBars.update();
					glowPrimaryOffset.update(); glowSecondary.update();
					airBars.update();
					if (outlineLayer != null) {
						outlineLayer.update(); altBuffer2.update();
					}
					if (auxLineA != null) {
						auxLineA.update(); auxLineB.update();
					}
					if (antialias) {
						activeTexture.commit(); glowScaleOffset.commit();
					}
					if (drawLinesB) {
						curveLeft.commit(); curveRight.commit();
					}
				} else {
					colorsA.commit(); bassBars.update();
					glowSecondary.update();
					if (outlineLayer != null)
						outlineLayer.update();
					if (auxLineA != null)
						auxLineA.update();
					if (antialias)
						activeTexture.commit();
					if (drawLinesB)
						curveLeft.commit();
				}
			}
		}
	}
}
