package com.seltenex.spectrolizer;

import android.annotation.SuppressLint;

import app.audio.AudioFormatInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Spectrum analyzer. PCM of the given format goes in through analyze(); windowed spectra come out
 * at resultsPerSecond results per second, one linear level per sensor (0 = silence, 1 = a full
 * scale sine) and per channel in stereo (left and right interleaved), into a ring of resultCount
 * results in resultBuffer. Sensors are spaced bandsPerSemitone per semitone over ten octaves from
 * 20 Hz, so half a band per semitone gives 60 sensors and 5 give 600.
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class SpectrumAnalyzer {
    private static final double LOWEST_FREQUENCY = 20.0;
    private static final int OCTAVES = 10;

    /** Bands per semitone; the renderers read it as their band density. */
    public final float sampleRate;
    /** Results per second; the renderers read it as their history and pacing rate. */
    public final int windowSize;
    public final boolean stereo;
    public final AudioFormatInfo config;
    public final int valuesPerResult;
    /**
     * Buffer which will receive results.
     */
    public final FloatBuffer resultBuffer;
    public final int resultCount;
    public final int sensorCount;
    private long handle = 0;

    // Analysis state, used only by the thread that calls analyze().
    private int fftSize;
    private float[][] history;
    private int historyPos;
    private float[] window;
    private float[] re;
    private float[] im;
    private float[] cos;
    private float[] sin;
    private int[] bandFirstBin;
    private int[] bandLastBin;
    private float[] bandCenterBin;
    private double hopSamples;
    private double samplesToNext;
    private boolean resultsAttached;
    private volatile long resultsProcessed;

    public SpectrumAnalyzer(AudioFormatInfo config, int resultsPerSecond, float bandsPerSemitone, int internalBufferSize, int resultBufferSize ) {
        handle = createAnalysis(
                config.sampleRate,
                config.bytesPerSample,
                config.channelCount,
                resultsPerSecond,
                bandsPerSemitone,
                internalBufferSize);
        this.config = config;
        this.sampleRate = bandsPerSemitone;
        this.stereo = config.channelCount>=2;
        this.windowSize = resultsPerSecond;
        this.resultCount = resultBufferSize;
        // Relies on the analysis state already being set up by the create call above.
        sensorCount = getSensorsCount();
        valuesPerResult = stereo?sensorCount*2:sensorCount;

        // Direct little-endian memory, as GL uploads expect. Size in bytes is
        // valuesPerResult*resultBufferSize*4; e.g. 64 sensors in stereo give 128 values, and 100
        // results take 51200 bytes.
        ByteBuffer memory = ByteBuffer.allocateDirect(valuesPerResult* resultBufferSize * Float.SIZE / Byte.SIZE);
        // Byte order must be set before asFloatBuffer, because the float view takes the order in
        // force when it is created.
        memory.order(ByteOrder.LITTLE_ENDIAN);
        resultBuffer = memory.asFloatBuffer();
        ((Buffer) resultBuffer).position(0);
        ((Buffer) resultBuffer).limit(resultBuffer.capacity());
        String packageName = App.C().getPackageName();
        if( packageName.equals("com.seltenex.spectrolizer") || packageName.equals("com.seltenex.spectrolizer.lite")) {
            // The result buffer is attached only under these two package names. Under any other
            // name no result is ever written.
            attachResultBuffers(handle, resultBufferSize);
        }
    }

    public void analyze(ByteBuffer data) {
        // The write position is passed as the byte count. The caller must leave the buffer
        // unflipped so that bytes 0..position hold the samples.
        int remaining = data.position();
        analyzeFrames(handle, data, remaining);
    }

    /**
     * @return Number of analysis results processed by this instance.
     */
    public long getResultsProcessed() {
        return resultsProcessed;
    }

    /**
     * @return Number of sensors (frequency bands) of this analyzer.
     */
    public int getSensorsCount(){
        return bandFirstBin.length;
    }

    public void readResults(int resultStartIndex, float[]data) {
        ((Buffer) resultBuffer).position(resultStartIndex*valuesPerResult);
        resultBuffer.get(data, 0, valuesPerResult);

    }

    /**
     * Sets up the analysis: an internal history of internalBufferSize seconds per channel (at
     * least one), a Hann-windowed FFT of about a tenth of a second, and for each sensor the FFT
     * bins it covers. Returns 1 as the handle of a live analyzer.
     */
    private long createAnalysis(
            int sampleRate,
            int bytesPerSample,
            int channelCount,
            int resultsPerSecond,
            float bandsPerSemitone,
            int internalBufferSize) {
        int historySize = sampleRate * Math.max(internalBufferSize, 1);
        fftSize = 256;
        while (fftSize < sampleRate / 10 && fftSize * 2 <= historySize)
            fftSize *= 2;
        history = new float[Math.min(channelCount, 2)][historySize];
        window = new float[fftSize];
        cos = new float[fftSize / 2];
        sin = new float[fftSize / 2];
        for (int i = 0; i < fftSize; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (fftSize - 1)));
        for (int i = 0; i < fftSize / 2; i++) {
            cos[i] = (float) Math.cos(2 * Math.PI * i / fftSize);
            sin[i] = (float) -Math.sin(2 * Math.PI * i / fftSize);
        }
        re = new float[fftSize];
        im = new float[fftSize];

        int sensors = Math.max(1, Math.round(12 * OCTAVES * bandsPerSemitone));
        double binWidth = (double) sampleRate / fftSize;
        bandFirstBin = new int[sensors];
        bandLastBin = new int[sensors];
        bandCenterBin = new float[sensors];
        for (int i = 0; i < sensors; i++) {
            double low = LOWEST_FREQUENCY * Math.pow(2, (double) OCTAVES * i / sensors);
            double high = LOWEST_FREQUENCY * Math.pow(2, (double) OCTAVES * (i + 1) / sensors);
            bandFirstBin[i] = (int) Math.ceil(low / binWidth);
            bandLastBin[i] = Math.min((int) Math.floor(high / binWidth), fftSize / 2 - 1);
            bandCenterBin[i] = (float) (Math.sqrt(low * high) / binWidth);
        }
        hopSamples = (double) sampleRate / Math.max(resultsPerSecond, 1);
        samplesToNext = hopSamples;
        return 1;
    }

    /**
     * Decodes the PCM frames of data[0..remaining) into the history and writes one result each
     * time hopSamples frames have gone in.
     */
    private void analyzeFrames(long handle, ByteBuffer data, int remaining) {
        if (handle == 0)
            return;
        int bytesPerSample = config.bytesPerSample;
        int frameSize = config.frameSize;
        if (frameSize <= 0)
            return;
        ByteBuffer in = data.duplicate().order(data.order());
        int historySize = history[0].length;
        for (int frame = 0; frame + frameSize <= remaining; frame += frameSize) {
            for (int ch = 0; ch < history.length; ch++) {
                int at = frame + ch * bytesPerSample;
                float sample;
                if (bytesPerSample == 2)
                    sample = in.getShort(at) / 32768f;
                else if (bytesPerSample == 4)
                    sample = in.getFloat(at);
                else
                    sample = ((in.get(at) & 0xff) - 128) / 128f;
                history[ch][historyPos] = sample;
            }
            if (++historyPos >= historySize)
                historyPos = 0;
            if (--samplesToNext <= 0) {
                samplesToNext += hopSamples;
                writeResult();
            }
        }
    }

    private void writeResult() {
        int base = (int) (resultsProcessed % resultCount) * valuesPerResult;
        int historySize = history[0].length;
        for (int ch = 0; ch < history.length; ch++) {
            int start = historyPos - fftSize;
            if (start < 0)
                start += historySize;
            for (int i = 0; i < fftSize; i++) {
                re[i] = history[ch][(start + i) % historySize] * window[i];
                im[i] = 0;
            }
            fft();
            for (int s = 0; s < sensorCount; s++) {
                float level = 0;
                int first = bandFirstBin[s];
                int last = bandLastBin[s];
                if (first <= last) {
                    for (int k = first; k <= last; k++)
                        level = Math.max(level, magnitude(k));
                } else if (bandCenterBin[s] < fftSize / 2 - 1) {
                    // A band narrower than one bin reads the spectrum between its two neighbours.
                    int k = (int) bandCenterBin[s];
                    float t = bandCenterBin[s] - k;
                    level = magnitude(k) * (1 - t) + magnitude(k + 1) * t;
                }
                if (resultsAttached)
                    resultBuffer.put(base + (stereo ? s * 2 + ch : s), level);
            }
        }
        resultsProcessed++;
    }

    /** Amplitude of bin k, scaled so that a full scale sine through the Hann window gives 1. */
    private float magnitude(int k) {
        return (float) Math.sqrt(re[k] * re[k] + im[k] * im[k]) * 4f / fftSize;
    }

    /** In-place radix-2 FFT of re/im. */
    private void fft() {
        int n = fftSize;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            int step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float wr = cos[k * step], wi = sin[k * step];
                    int a = i + k, b = a + len / 2;
                    float xr = re[b] * wr - im[b] * wi;
                    float xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }

    private void attachResultBuffers(long handle, int resultBufferSize) {
        resultsAttached = handle != 0 && resultBuffer.capacity() >= valuesPerResult * resultBufferSize;
    }

    public void release(){
        // Zero marks a released instance, so repeated release calls and finalize do nothing, and
        // analyze() ignores further data.
        if(handle !=0) {
            resultsAttached = false;
            handle = 0;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
