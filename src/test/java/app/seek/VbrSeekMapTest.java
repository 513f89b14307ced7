/*
 * Checks VbrSeekMap, built from a VbrInfo and the position of the header frame, mapping times to
 * byte positions and back through a 100-entry table of contents, and its fallbacks when the table
 * or the frames are missing.
 */
package app.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.MpegAudioUtil;
import androidx.media3.extractor.SeekPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VbrSeekMapTest {

	/** One sample per frame at 1 Hz: 201 frames make 200 s. The header frame is 417 bytes. */
	private static VbrInfo info(long frameCount, long[] tableOfContents) {
		MpegAudioUtil.Header header = new MpegAudioUtil.Header();
		header.frameSize = 417;
		header.bitrate = 128000;
		header.samplesPerFrame = 1;
		header.sampleRate = 1;
		// 256000 is the data size in bytes; with the header at 1000 the map's data end is 1000 +
		// 256000 = 257000.
		return new VbrInfo(header, frameCount, 256000, tableOfContents);
	}

	@Test
	public void mapsTimesToBytesThroughTheTableAndBack() {
		long[] table = new long[100];
		for (int i = 0; i < 100; i++) {
			// table[25] is 60 and table[26] is 62, the two entries the interpolation below falls
			// between.
			table[i] = 10 + 2 * i;
		}
		VbrSeekMap seekMap = VbrSeekMap.create(info(201, table), 1000);
		assertTrue(seekMap.isSeekable());
		// 201 frames less the header frame give 200 one-second frames: 200,000,000 µs.
		assertEquals(200000000L, seekMap.getDurationUs());
		assertEquals(257000L, seekMap.getDataEndPosition());
		// 25.5 % lies halfway between entries 60 and 62: 61/256 of the data.
		SeekPoint point = seekMap.getSeekPoints(51000000L).first;
		assertEquals(51000000L, point.timeUs);
		assertEquals(1000 + 61000L, point.position);
		assertEquals(51000000L, seekMap.getTimeUs(1000 + 61000L));
		// The first byte after the 417-byte header frame maps to time 0.
		assertEquals(0, seekMap.getTimeUs(1000 + 417));
	}

	@Test
	public void withoutATableEveryTimeStartsAfterTheHeaderAndWithoutFramesThereIsNoMap() {
		VbrSeekMap seekMap = VbrSeekMap.create(info(201, null), 1000);
		assertFalse(seekMap.isSeekable());
		// Without a table, any requested time falls back to time 0 at the first byte after the
		// header frame.
		SeekPoint point = seekMap.getSeekPoints(51000000L).first;
		assertEquals(0, point.timeUs);
		assertEquals(1000 + 417L, point.position);
		// A frame count of 0 makes create return null instead of a map.
		assertNull(VbrSeekMap.create(info(0, null), 1000));
	}
}
