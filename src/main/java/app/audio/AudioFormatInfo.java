/*
 * Describes a PCM format, built from a MediaFormat or from rate, channel count and sample size,
 * with the derived sizes and per-sample durations precomputed in the constructor. Static helpers
 * map between encodings, sample sizes and channel masks, and instance helpers convert between
 * bytes, frames and milliseconds.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

public class AudioFormatInfo{

    public final int sampleRate;
    public final int channelCount;
    public final int encoding;
    public final int bytesPerSample;
    public final int frameSize;
    public final int bytesPerSecond;
    public final double kilobytesPerSecond;
    public final double sampleRateKhz;    
    public final double secondsPerSample;
    public final double millisPerSample;
    public final double nanosPerSample;

    public AudioFormatInfo(MediaFormat format)
    {   
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Without a PCM encoding key the format is taken as 16-bit.
        encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ?
                format.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                AudioFormat.ENCODING_PCM_16BIT;
        bytesPerSample = bytesPerSampleOf(encoding);
        // Example: 44100 Hz stereo 16-bit gives frameSize 4, bytesPerSecond 176400 and
        // kilobytesPerSecond 176.4; an unknown encoding makes bytesPerSample and every byte size
        // 0.
        frameSize = channelCount * bytesPerSample;
        bytesPerSecond = frameSize * sampleRate;
        kilobytesPerSecond = bytesPerSecond / 1000.0;
        sampleRateKhz = sampleRate / 1000.0;
        secondsPerSample = 1.0 / sampleRate;
        millisPerSample = 1000.0 / sampleRate;
        nanosPerSample = 1000000000.0 / sampleRate;
    }
    
    // Build an AudioFormatInfo from raw capture parameters.
    public AudioFormatInfo(int sampleRate, int channelCount, int sampleSize)
    {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bytesPerSample = sampleSize;
        // A sample size other than 1, 2 or 4 yields encoding 0 while bytesPerSample keeps the
        // given size.
        this.encoding = encodingFromSampleSize(sampleSize);
        this.frameSize = channelCount * sampleSize;
        this.bytesPerSecond = frameSize * sampleRate;
        this.kilobytesPerSecond = bytesPerSecond / 1000.0;
        this.sampleRateKhz = sampleRate / 1000.0;
        this.secondsPerSample = 1.0 / sampleRate;
        this.millisPerSample = 1000.0 / sampleRate;
        this.nanosPerSample = 1000000000.0 / sampleRate;
    }

    public static int channelMaskFor(int channelCount){
        // Any count other than 2, including counts above two, maps to mono.
        return channelCount == 2 ?
                AudioFormat.CHANNEL_IN_STEREO :
                AudioFormat.CHANNEL_IN_MONO;
    }

    public static int encodingFromSampleSize(int sampleSize)
    {
        switch (sampleSize) {
            case 1:  return AudioFormat.ENCODING_PCM_8BIT;
            case 2:  return AudioFormat.ENCODING_PCM_16BIT;
            case 4:  return AudioFormat.ENCODING_PCM_FLOAT;
            default: return 0;

        }
    }

    public static int bytesPerSampleOf(int encoding)
    {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:  return 2;
            case AudioFormat.ENCODING_PCM_8BIT:   return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:  return 4;
            default:                              return 0;
        }
    }

    // Output channel mask for the channel count.
    public static int layoutSizeForChannels(int channelCount) {
        switch (channelCount) {
            case 1:
                return 4;
            case 2:
                return 12;
            case 3:
                return 28;
            case 4:
                return 204;
            case 5:
                return 220;
            case 6:
                return 252;
            case 7:
                return 1276;
            case 8:
                return 6396;
            default:
                return 0;
        }
    }
    
    public int getBufferSize(int refreshRate){
        // Frames per refresh are rounded up before scaling: 22050 Hz mono 16-bit at 60 gives
        // 367.5, rounded to 368 frames, or 736 bytes.
        return (int)Math.ceil((double)sampleRate / refreshRate) * frameSize;
    }
    
    public int bytesForMillis(int millis)
    {
        double kiloSeconds = sampleRate / 1000.0d;
        // Frames are truncated before multiplying, so the result is whole frames: 44100 Hz for 15
        // ms is 661.5, cut to 661 frames, or 2644 bytes in 16-bit stereo.
        int bytes = (int)(kiloSeconds * millis);

        return  bytes * frameSize;
    }

    public int millisForBytes(int bytes){
        // Truncates toward zero: 1764 bytes at 176.4 kB/s gives 10 ms.
        return (int)(bytes / kilobytesPerSecond);
    }
    
    public boolean isSameFormat(Object other)
    {
        if (other == null)
            return false;

        // Anything that is not an AudioFormatInfo throws ClassCastException; encoding is not
        // compared, only rate, channel count and sample size.
        AudioFormatInfo otherFormat = (AudioFormatInfo)other;

        return (this.sampleRate == otherFormat.sampleRate
                && this.channelCount == otherFormat.channelCount
                && this.bytesPerSample == otherFormat.bytesPerSample);
    }

    public int bytesToFrames(int bytes){
        // A trailing partial frame is dropped; frameSize 0 from an unknown encoding throws
        // ArithmeticException.
        return bytes / frameSize;
    }

    public int getChannelMask(){
        return channelMaskFor(channelCount);
    }

    public int getLayoutSize(){
        return layoutSizeForChannels(channelCount);
    }

    @Override
    public String toString() {
        return "SampleRate:" + sampleRate
                + " SampleSize:" + bytesPerSample
                + " ChannelCount:" + channelCount;
    }
}
