package com.seltenex.spectrolizer;

import android.annotation.SuppressLint;

import app.audio.AudioFormatInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class SpectrumAnalyzer {
    public final float sampleRate;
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
    private long nativeHandle = 0;

    public SpectrumAnalyzer(AudioFormatInfo config, int windowSize, float sampleRate, int internalBufferSize, int resultBufferSize ) {
        nativeHandle = NativeCreateSpectrumAnalyzer(
                config.sampleRate,
                config.bytesPerSample,
                config.channelCount,
                windowSize,
                sampleRate,
                internalBufferSize);
        this.config = config;
        this.sampleRate = sampleRate;
        this.stereo = config.channelCount>=2;
        this.windowSize = windowSize;
        this.resultCount = resultBufferSize;
        // Relies on nativeHandle already being set by the native create call above.
        sensorCount = getSensorsCount();
        valuesPerResult = stereo?sensorCount*2:sensorCount;

        // Direct memory, so native code can write into it. Size in bytes is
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
            // name the native side never receives a buffer.
            NativeAttachResultBuffers(nativeHandle, resultBuffer, resultBufferSize);
        }
    }

    public void analyze(ByteBuffer data) {
        // The write position is passed as the byte count. The caller must leave the buffer
        // unflipped so that bytes 0..position hold the samples.
        int remaining = data.position();
        NativeAnalyze(nativeHandle, data, remaining);
    }

    /**
     * @return Number of analysis results processed by this instance.
     */
    public long getResultsProcessed() {
        return NativeResultsProcessed(nativeHandle);
    }

    /**
     * @return Number of sensors reported by the native analyzer.
     */
    public int getSensorsCount(){
        return NativeSensorsCount(nativeHandle);
    }

    public void readResults(int resultStartIndex, float[]data) {
        ((Buffer) resultBuffer).position(resultStartIndex*valuesPerResult);
        resultBuffer.get(data, 0, valuesPerResult);

    }

    private static native long NativeCreateSpectrumAnalyzer(
            int sampleRate,
            int bytesPerSample,
            int channelCount,
            int windowSize,
            float timeSubdivisionsPerSecond,
            int internalBufferSize);
    private static native void NativeAnalyze(long handle, ByteBuffer data, int remaining);
    private static native long NativeResultsProcessed(long handle);
    private static native boolean NativeAttachResultBuffers(long handle, FloatBuffer resultBuffer, int resultBufferSize);
    private static native int NativeSensorsCount(long handle);
    private static native void NativeDestroySpectrumAnalyzer(long handle);

    public void release(){
        // Zero marks a released instance, so repeated release calls and finalize do nothing.
        if(nativeHandle !=0) {
            NativeDestroySpectrumAnalyzer(nativeHandle);
            nativeHandle = 0;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
