/*
 * Maps between playback time and byte positions in an MPEG audio stream using the 100-entry table
 * of contents from a VBR header. create builds the map from a VbrInfo. It returns null when the
 * duration is unknown. Without both a data size and a table the map is not seekable, and every
 * seek lands just after the first frame. With a table, getSeekPoints interpolates from a
 * percentage of the duration to a byte offset. getTimeUs runs the same interpolation in reverse.
 */
package app.seek;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.MpegAudioUtil;
import androidx.media3.extractor.SeekMap.SeekPoints;
import androidx.media3.extractor.SeekPoint;

final class VbrSeekMap implements Seeker {

	private final long startPosition;
	private final int headerSize;
	private final long durationUs;
	private final long[] seekTable;
	private final long dataEndPosition;
	private final long dataSize;
	private final int bitrate;

	public static VbrSeekMap create(VbrInfo vbrInfo, long startPosition) {
		long durationUs = vbrInfo.computeDurationUs();
		// duration is unknown
		if (durationUs == -9223372036854775807L) {
			return null;
		}

		if (vbrInfo.dataSize == -1L || vbrInfo.tableOfContents == null) {
			MpegAudioUtil.Header frameHeader = vbrInfo.header;
			return new VbrSeekMap(startPosition, frameHeader.frameSize, durationUs, frameHeader.bitrate);
		}
		MpegAudioUtil.Header frameHeader = vbrInfo.header;
		return new VbrSeekMap(
			startPosition, frameHeader.frameSize, durationUs, frameHeader.bitrate, vbrInfo.dataSize, vbrInfo.tableOfContents);
	}

	/** Construct for a VBR stream without a seek table and with unknown data size. */
	private VbrSeekMap(long startPosition, int headerSize, long durationUs, int bitrate) {
		this(
			startPosition,
			headerSize,
			durationUs,
			bitrate,
			/* dataSize= */ -1L,
			/* seekTable= */ null);
	}

	private VbrSeekMap(
		long startPosition, int headerSize, long durationUs, int bitrate, long dataSize, long[] seekTable) {
		this.startPosition = startPosition;
		this.headerSize = headerSize;
		this.durationUs = durationUs;
		this.bitrate = bitrate;
		this.dataSize = dataSize;
		this.seekTable = seekTable;
		// With an unknown data size, the end position stays -1 as well.
		dataEndPosition = dataSize != -1L ? startPosition + dataSize : -1L;
	}

	@Override
	public boolean isSeekable() {
		return seekTable != null;
	}

	@Override
	public long getDataEndPosition() {
		return dataEndPosition;
	}

	@Override
	public SeekPoints getSeekPoints(long timeUs) {
		if (!isSeekable()) {
			return new SeekPoints(new SeekPoint(0, startPosition + headerSize));
		}
		timeUs = Util.constrainValue(timeUs, 0, durationUs);
		// Example: a time of 12.5% of the duration gives table index 12 and interpolation ratio
		// 0.5. With entries 30 and 34, the result is 32/256 of the data size; for 1,024,000 bytes
		// that is 128,000.
		double percent = (timeUs * 100.0) / durationUs;
		double offsetPercent = 0.0;
		if (percent > 0.0) {
			if (percent >= 100.0) {
				offsetPercent = 256.0;
			} else {
				// The table maps each whole percent of the duration to a byte offset in 256ths of the data size.
				int prevTableIndex = (int) percent;
				long[] seekTable = Assertions.checkNotNull(this.seekTable);
				double prevPointOffset = seekTable[prevTableIndex];
				// Past the last entry, index 99 interpolates toward 256, which stands for the end
				// of the data.
				double nextPointOffset = (prevTableIndex == 99) ? 256.0 : seekTable[prevTableIndex + 1];
				double interpolateRatio = percent - prevTableIndex;
				offsetPercent = prevPointOffset + (interpolateRatio * (nextPointOffset - prevPointOffset));
			}
		}
		long offset = Math.round((offsetPercent / 256.0) * dataSize);
		// Clamping keeps the target past the first frame's bytes and inside the data, even after
		// rounding at 100%.
		offset = Util.constrainValue(offset, headerSize, dataSize - 1);
		return new SeekPoints(new SeekPoint(timeUs, startPosition + offset));
	}

	@Override
	public long getTimeUs(long position) {
		long offset = position - startPosition;
		// Positions inside or before the first frame map to time zero.
		if (!isSeekable() || offset <= headerSize) {
			return 0;
		}
		long[] seekTable = Assertions.checkNotNull(this.seekTable);
		double offsetFraction = (offset * 256.0) / dataSize;
		// The offset is truncated to a whole 256th. With stay-in-bounds set, the floor search
		// returns a valid index even below the first entry.
		int prevTableIndex = Util.binarySearchFloor(seekTable, (long) offsetFraction, true, true);
		long prevTimeUs = timeUsForPercent(prevTableIndex);
		long prevInTableOffset = seekTable[prevTableIndex];
		long nextTimeUs = timeUsForPercent(prevTableIndex + 1);
		long nextInTableOffset = (prevTableIndex == 99) ? 256 : seekTable[prevTableIndex + 1];
		// Equal neighbouring entries would divide by zero, so the earlier entry's time is used
		// instead.
		double scalar =
			(prevInTableOffset == nextInTableOffset)
				? 0
				: ((offsetFraction - prevInTableOffset) / (nextInTableOffset - prevInTableOffset));
		return prevTimeUs + Math.round(scalar * (nextTimeUs - prevTimeUs));
	}

	@Override
	public int getAverageBitrate() {
		return bitrate;
	}

	@Override
	public long getDurationUs() {
		return durationUs;
	}

	private long timeUsForPercent(int percent) {
		// Integer division rounds down, e.g. 7% of 1,000,001 µs gives 70,000.
		return (durationUs * percent) / 100;
	}
}
