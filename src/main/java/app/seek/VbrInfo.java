package app.seek;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.MpegAudioUtil;

/** What a Xing (VBR) header frame tells of the MP3 stream that follows it. */
final class VbrInfo {

	/** The header of the MPEG audio frame that holds the Xing data. */
	public final MpegAudioUtil.Header header;
	/** Number of audio frames, or -1 if unknown. */
	public final long frameCount;
	/** Size of the audio data in bytes, or -1 if unknown. */
	public final long dataSize;
	/** 100 entries: byte offset of each whole percent of the duration, in 256ths of dataSize; or null. */
	public final long[] tableOfContents;

	VbrInfo(MpegAudioUtil.Header header, long frameCount, long dataSize, long[] tableOfContents) {
		this.header = header;
		this.frameCount = frameCount;
		this.dataSize = dataSize;
		this.tableOfContents = tableOfContents;
	}

	/** Returns the duration in microseconds, or -9223372036854775807L if the frame count is unknown. */
	public long computeDurationUs() {
		// A frame count of zero counts as unknown too, which also keeps the subtraction below from
		// reaching -1.
		if (frameCount == -1L || frameCount == 0) {
			// This is Long.MIN_VALUE + 1, media3's C.TIME_UNSET.
			return -9223372036854775807L;
		}
		// The -1 ends the duration at the last sample. For example, 100 frames of 1152 samples at
		// 44100 Hz is 115199 samples, about 2612222 µs.
		return Util.sampleCountToDurationUs(frameCount * header.samplesPerFrame - 1, header.sampleRate);
	}
}
