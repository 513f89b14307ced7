package media.matroska;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

/** Reads variable-length integers typically used in binary formats. */
/* package */ final class VarintReader {

  /**
   * Index i holds the marker bit of a varint i+1 bytes long: 0x80 means 1 byte, 0x01 means 8.
   */
  private static final long[] LENGTH_MASKS =
      new long[] {
          0x80L, 0x40L, 0x20L, 0x10L,
          0x08L, 0x04L, 0x02L, 0x01L
      };

  private final byte[] scratch = new byte[8];
  /**
   * State 1 means the first byte is read and varintLength is known. If reading the remaining bytes
   * throws, the next call resumes there without rereading the first byte.
   */
  private int state;
  private int varintLength;

  public VarintReader() {}

  /**
   * Attempts to read the next variable-length integer in {@code input}.
   *
   * @param input The input from which to read the variable-length integer.
   * @param allowEndOfInput Whether obtaining a varint of length zero because of encountering the end
   *     of input data should be allowed.
   * @param removeLengthMask Whether the returned variable-length integer should have its length mask
   *     removed.
   * @param maximumAllowedLength The expected maximum allowed length for the varint.
   * @return The variable-length integer read from the input, -1 if {@code allowEndOfInput} is
   *     {@code true} and the end of the input is encountered, or -2 if the varint is longer than
   *     {@code maximumAllowedLength}. If the data was read, the {@link #getVarintLength()} method
   *     can be used to determine its length.
   * @throws IOException If an error occurs reading from the input.
   */
  public long readVarint(
      ExtractorInput input,
      boolean allowEndOfInput,
      boolean removeLengthMask,
      int maximumAllowedLength)
      throws IOException
  {
    if (state == 0) {
      // Read the first byte, whose length mask gives the varint length.
      if (!input.readFully(scratch, 0, 1, allowEndOfInput)) {
        return -1L;
      }
      // E.g. 0x1A has its first set bit at 0x10, index 3, so the varint is 4 bytes.
      varintLength = lengthFromMask(scratch[0] & 0xff);
      if (varintLength == -1) {
        // A zero first byte sets no marker bit.
        throw new IllegalStateException("No valid varint length mask found");
      }
      state = 1;
    }
    // The state is reset so the next call starts afresh. The rest of the over-long varint stays
    // unread in the input.
    if (varintLength > maximumAllowedLength) {
      state = 0;
      return -2L;
    }

    if (varintLength != 1) {
      input.readFully(scratch, /* offset= */ 1, varintLength - 1);
    }
    state = 0;
    return assembleValue(scratch, varintLength, removeLengthMask);
  }

  /** Returns the length in bytes of the last varint that was read. */
  public int getVarintLength() {
    return varintLength;
  }

  /** Resets the reader. */
  public void reset() {
    state = 0;
    varintLength = 0;
  }

  /**
   * Returns length mask index for the given value. This is one plus the number of consecutive zeros
   * at the most significant end of the given value. Or -1 if no length mask bit is set.
   *
   * @param value An integer to find the mask index for.
   * @return Length mask index (1..8) for the given value. -1 if no mask bit is set.
   */
  public static int lengthFromMask(int value) {
    for (int i = 0; i < LENGTH_MASKS.length; i++) {
      if ((LENGTH_MASKS[i] & value) != 0) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Assembles a varint value from its bytes, optionally removing its length mask.
   *
   * @param varintBytes A byte array containing the varint.
   * @param length Length of the varint in the byte array.
   * @param removeLengthMask Whether to remove the varint length mask.
   * @return Assembled value.
   */
  public static long assembleValue(byte[] varintBytes, int length, boolean removeLengthMask) {
    // If requested, remove the length mask from the leading byte.
    long value = varintBytes[0] & 0xFF;
    if (removeLengthMask) {
      // E.g. bytes 0x40 0x7F of length 2 give 0x7F (127) with the mask removed, or 0x407F with it
      // kept.
      value &= ~LENGTH_MASKS[length - 1];
    }
    // For all the remaining bytes, add them to the value.
    for (int i = 1; i < length; i++) {
      // At most 8 bytes, which fit exactly in a long.
      value = (value << 8L) | (varintBytes[i] & 0xFF);
    }
    return value;
  }

}
