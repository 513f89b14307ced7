package media.ogg;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;

import java.io.IOException;

/** Seeks within the audio pages of one Ogg logical stream for {@link OggStreamReader}. */
interface OggSeeker {

    /** Returns the seek map of the stream, once its first audio page is known. */
    SeekMap createSeekMap();

    /**
     * Continues a seek. Returns the byte position to read from next (0 or more), -1 when no seek is
     * running, or -(granule + 2) when the seek is done and reading goes on at that granule.
     */
    long readSeekPosition(ExtractorInput input) throws IOException;

    /** Starts a seek to the given granule position. */
    void startSeek(long targetGranule);
}
