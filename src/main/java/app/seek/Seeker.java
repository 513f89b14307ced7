package app.seek;

import androidx.media3.extractor.SeekMap;

/** A {@link SeekMap} of an MP3 stream that also maps byte positions back to times. */
interface Seeker extends SeekMap {

	/** Returns the time in microseconds of the sample at the given byte position. */
	long getTimeUs(long position);

	/** Returns the position just past the last audio byte, or -1 if it is unknown. */
	long getDataEndPosition();

	/** Returns the average bitrate in bits per second. */
	int getAverageBitrate();
}
