/*
 * Robolectric tests for EbmlHeaderSniffer, the first extractor from MatroskaExtractorsFactory, and
 * VarintReader, all fed from byte arrays built in memory. bytes() joins int arrays into one byte
 * array. input() wraps that array in a DefaultExtractorInput whose reader serves it from a shared
 * position and then reports end of input.
 */
package media.matroska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.ExtractorInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatroskaReadersTest {

	/** EBML header (ID 1A45DFA3, size 4) holding one EBMLVersion element (ID 4286, size 1, value 1). */
	private static final int[] HEADER = {0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01};
	/** The start of the Segment that follows the header. */
	private static final int[] SEGMENT = {0x18, 0x53, 0x80, 0x67};

	/**
	 * Takes ints so hex values above 0x7F need no casts; the narrowing cast keeps the low 8 bits,
	 * so 0xDF becomes -33.
	 */
	private static byte[] bytes(int[]... parts) {
		int length = 0;
		for (int[] part : parts) {
			length += part.length;
		}
		byte[] data = new byte[length];
		int i = 0;
		for (int[] part : parts) {
			for (int b : part) {
				data[i++] = (byte) b;
			}
		}
		return data;
	}

	private static ExtractorInput input(byte[] data) {
		// A one-element array lets the lambda advance the position while the variable stays
		// effectively final.
		int[] position = {0};
		DataReader reader = (buffer, offset, length) -> {
			// Once every byte has been served, the reader returns C.RESULT_END_OF_INPUT, never 0.
			if (position[0] == data.length) {
				return C.RESULT_END_OF_INPUT;
			}
			// Copies no more than remains: with 9 bytes at position 7, a request for 4 copies 2.
			int count = Math.min(length, data.length - position[0]);
			System.arraycopy(data, position[0], buffer, offset, count);
			position[0] += count;
			return count;
		};
		// The input starts at position 0 with its full length known.
		return new DefaultExtractorInput(reader, 0, data.length);
	}

	@Test
	public void sniffsAnEbmlHeaderAtTheStartOrAfterOtherBytes() throws Exception {
		assertTrue(new EbmlHeaderSniffer().sniff(input(bytes(HEADER, SEGMENT))));
		// Two bytes before the header still pass, so the header need not start at offset 0.
		assertTrue(new EbmlHeaderSniffer().sniff(input(bytes(new int[] {0x01, 0x02}, HEADER, SEGMENT))));
		assertTrue(new MatroskaExtractorsFactory().createExtractors()[0].sniff(input(bytes(HEADER, SEGMENT))));
	}

	@Test
	public void rejectsAMissingHeaderAChildPastItsEndAndAHeaderWithNothingAfterIt() throws Exception {
		assertFalse(new EbmlHeaderSniffer().sniff(input(bytes(SEGMENT, SEGMENT, SEGMENT))));
		int[] shortHeader = HEADER.clone();
		// The size byte changes from 4 to 3, but the child EBMLVersion takes 4 bytes (2 ID, 1
		// size, 1 value), so it runs past the header's end.
		shortHeader[4] = 0x83;
		assertFalse(new EbmlHeaderSniffer().sniff(input(bytes(shortHeader, SEGMENT))));
		// A correct header with nothing after it is rejected.
		assertFalse(new EbmlHeaderSniffer().sniff(input(bytes(HEADER))));
	}

	@Test
	public void readsVarintsWithOrWithoutTheirLengthMask() throws Exception {
		// 0x81 is a 1-byte varint, 1. 0x40 0x7F is a 2-byte varint, 0x7F = 127 once masked, or
		// 0x407F unmasked. 0x10 starts a 4-byte varint.
		ExtractorInput input = input(bytes(new int[] {0x81, 0x40, 0x7F, 0x40, 0x7F, 0x10, 0, 0, 0}));
		VarintReader reader = new VarintReader();
		assertEquals(1, reader.readVarint(input, false, true, 8));
		assertEquals(127, reader.readVarint(input, false, true, 8));
		// Reports the length of the last varint read, here the 2-byte one.
		assertEquals(2, reader.getVarintLength());
		assertEquals(0x407F, reader.readVarint(input, false, false, 8));
		// The 4-byte varint exceeds the limit of 2, giving -2.
		assertEquals(-2, reader.readVarint(input, false, true, 2));
		// Empty input with the second argument true gives -1.
		assertEquals(-1, new VarintReader().readVarint(input(new byte[0]), true, true, 8));
	}
}
