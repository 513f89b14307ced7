package media.matroska;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

import androidx.media3.common.util.ParsableByteArray;

/** Checks whether input data starts with a well-formed EBML header. */
/* package */ final class EbmlHeaderSniffer {

    private final ParsableByteArray scratch = new ParsableByteArray(8);
    private int position;

    public EbmlHeaderSniffer() {}

    /**
     * Returns whether an EBML header tag is found within the first 1024 bytes of the input and the
     * header's contents are well formed. The peek position of the input is left in an undefined
     * state.
     *
     * @param input The input from which to peek data.
     */
    public boolean sniff(ExtractorInput input) throws IOException {
        long inputLength = input.getLength();
        // Searches 1024 bytes, or less when the known length is shorter; e.g. length 300 gives
        // 300, unknown (-1) gives 1024.
        int bytesToSearch =
                (int) (inputLength == -1 || inputLength > 1024 ? 1024 : inputLength);

        // Validate that the input starts with the ebml header tag.
        input.peekFully(scratch.getData(), 0, 4);
        long tag = scratch.readUnsignedInt();
        // Counts the bytes peeked so far; the 4 tag bytes are already consumed.
        position = 4;
        while (tag != 0x1A45DFA3) { // ebml header tag
            if (++position == bytesToSearch) {
                return false;
            }
            input.peekFully(scratch.getData(), 0, 1);
            // Shifts one new byte into a rolling 4-byte window, dropping the oldest byte.
            tag = ((tag << 8) & 0xFFFFFF00L) |
                    (scratch.getData()[0] & 0xFF);
        }
        // Read the size of the EBML header.
        long headerSize = readVint(input);
        long headerStart = position;
        // A header that reaches or passes the end of the input is rejected, so some data must
        // follow it.
        if (headerSize == Long.MIN_VALUE || (inputLength != -1 && headerStart + headerSize >= inputLength)) {
            return false;
        }
        // Parse the contents of the EBML header to ensure the input is of a valid type.
        while (position < headerStart + headerSize) {
            long key = readVint(input);
            if (key == Long.MIN_VALUE) {
                return false;
            }
            long value = readVint(input);
            // The value is a child element's content size. It is skipped without being read.
            if (value < 0 || value > Integer.MAX_VALUE) {
                return false;
            }
            if (value != 0) {
                int valueInt = (int) value;
                input.advancePeekPosition(valueInt);
                position += valueInt;
            }
        }
        // A child whose size runs past the header's end leaves position beyond it, so the check
        // fails.
        return position == headerStart + headerSize; // completely inside the header bounds?
    }

    /**
     * Peeks the next variable-length integer.
     *
     * @param input The input from which to peek the value.
     * @return The next variable-length integer, or {@link Long#MIN_VALUE} if its first byte is zero.
     */

    private long readVint(ExtractorInput input) throws IOException {
        int val = 1;
        input.peekFully(scratch.getData(), 0, 1);
        int value = (scratch.getData()[0]&0xFF);
        if (value == 0) {
            // A zero first byte has no length marker.
            return Long.MIN_VALUE;
        }
        int mask = 0x80, vintWidth = 0;
        while ((value & mask) == 0) {
            mask >>= 1;
            ++vintWidth;
        }
        // Clears the marker bit; e.g. first byte 0x42 gives mask 0x40, one extra byte, and leading
        // value 0x02.
        value = value & ~mask;
        input.peekFully(scratch.getData(), 1, vintWidth);
        for (int i = 0; i < vintWidth; ++i) {
            value = (value << 8) + (scratch.getData()[val++] & 0xFF);
        }
        // Advances by the first byte plus the extra bytes.
        position += vintWidth + 1;
        return value;
    }

}
