/*
 * Base for per-codec Ogg readers; it turns packets into one track's format, a seek map and
 * timestamped samples. read is a state machine. Header packets go to processHeaderPacket until it
 * rejects one; then the format is sent once and a seeker is chosen. After that, each packet's
 * granule count from readPacketGranules advances the position from which timestamps are derived.
 * init must be called before read. seek resets the state so that the next read re-reads the
 * headers, skips back to the first audio packet, or drops packets until the target time is
 * reached.
 */
package media.ogg;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

import androidx.media3.common.Format;
import androidx.media3.common.ParserException;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

abstract class OggStreamReader {
    private TrackOutput trackOutput;
    private ExtractorOutput extractorOutput;
    private OggSeeker seeker;
    /**
     * Target granule of a pending seek: packets that end before it are not emitted, and -1 means
     * there is no target.
     */
    private long endGranule;
    /**
     * Input offset where the current packet starts; once the headers are done, it is the start of
     * the first audio packet.
     */
    private long packetStartPosition;
    private long granulePosition;
    /**
     * 0 reads headers, 1 skips to the first audio packet, 2 reads samples, and 3 means the input
     * is exhausted.
     */
    private int readState;
    private int sampleRate;
    /**
     * Nonzero while a packet read during header parsing is still waiting to be emitted.
     */
    private long packetSize;
    private boolean seekMapSent;
    private boolean formatSent;
    private final PacketBuffer packetQueue = new PacketBuffer();
    private HeaderResult outputHolder = new HeaderResult();

    public OggStreamReader() {
    }

    abstract protected boolean processHeaderPacket(ParsableByteArray packet, long position, HeaderResult headerResult) throws ParserException;

    abstract protected long readPacketGranules(ParsableByteArray packet);

    static class HeaderResult {
        Format format;
        OggSeeker seeker;
    }

    private void checkInitialized() {
        Assertions.checkNotNull(this.trackOutput);
        Util.castNonNull(this.extractorOutput);
    }

    private boolean readHeaders(ExtractorInput input) throws IOException {
        // processHeaderPacket returns true for a header it used and false for the first packet
        // that is not a header. The loop stops there, with packetSize set to that packet's length.
        // Running out of packets first ends the stream with readState 3.
        while (this.packetQueue.populate(input)) {
            this.packetSize = input.getPosition() - this.packetStartPosition;
            if (!processHeaderPacket(this.packetQueue.peek(), this.packetStartPosition, this.outputHolder)) {
                return true;
            }
            this.packetStartPosition = input.getPosition();
        }
        this.readState = 3;
        return false;
    }

    private int initializeOutput(ExtractorInput input) throws IOException {
        if (!readHeaders(input)) {
            return -1;
        }
        Format format = this.outputHolder.format;
        // Timestamps are converted using this rate, so it must be taken from the format before any
        // sample is read.
        this.sampleRate = format.sampleRate;
        if (!this.formatSent) {
            this.trackOutput.format(format);
            this.formatSent = true;
        }
        OggSeeker seeker = this.outputHolder.seeker;
        if (seeker != null) {
            this.seeker = seeker;
        } else if (input.getLength() == -1) {
            this.seeker = new UnseekableSeeker();
        } else {
            PageHeader firstPayloadPageHeader = this.packetQueue.pageHeader();
            // The page seeker spans from the first audio packet to the end of the input. It also
            // uses the first payload page's total size, its granule, and whether its 0x04 flag bit
            // is set.
            this.seeker = new OggPageSeeker(this, this.packetStartPosition, input.getLength(), firstPayloadPageHeader.headerSize + firstPayloadPageHeader.bodySize, firstPayloadPageHeader.granulePosition, (firstPayloadPageHeader.flags & 4) != 0);
        }
        this.readState = 2;
        this.packetQueue.consume();
        return 0;
    }

    private int readSamples(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        long position = this.seeker.readSeekPosition(input);
        // A non-negative value is a byte position the seeker needs. It is passed back through
        // positionHolder together with 1, so the caller moves the input there before reading
        // again.
        if (position >= 0) {
            positionHolder.position = position;
            return 1;
        }
        // values below -1 carry the granule position to continue from
        if (position < -1) {
            // Example: -2 restores granule 0 and -5002 restores granule 5000; -1 means no seek
            // work and keeps the current granule.
            setGranulePosition(-(position + 2));
        }
        if (!this.seekMapSent) {
            this.extractorOutput.seekMap((SeekMap) Assertions.checkNotNull(this.seeker.createSeekMap()));
            this.seekMapSent = true;
        }
        // A packet left over from header parsing is used first, before a new one is read.
        if (this.packetSize > 0 || this.packetQueue.populate(input)) {
            this.packetSize = 0;
            ParsableByteArray payload = this.packetQueue.peek();
            long nextGranulePosition = readPacketGranules(payload);
            // After a seek, packets that end before endGranule are skipped. Example: at
            // granulePosition 4000 with a 960-granule packet and a target of 5000, the packet ends
            // at 4960, which is short, so it is dropped. The next packet reaches 5920 and is
            // emitted, after which endGranule is -1 and later packets pass. A negative granule
            // count is never emitted.
            if (nextGranulePosition >= 0 && this.granulePosition + nextGranulePosition >= this.endGranule) {
                long timeUs = granuleToUs(this.granulePosition);
                this.trackOutput.sampleData(payload, payload.limit());
                // Each sample is timed at the packet's starting granule and covers the whole
                // payload.
                this.trackOutput.sampleMetadata(timeUs, 1, payload.limit(), 0, null);
                this.endGranule = -1;
            }
            this.granulePosition += nextGranulePosition;
            return 0;
        }
        this.readState = 3;
        return -1;
    }

    private static final class UnseekableSeeker implements OggSeeker {
        public SeekMap createSeekMap() {
            // unknown duration
            return new SeekMap.Unseekable(-9223372036854775807L);
        }

        public long readSeekPosition(ExtractorInput input) {
            return -1;
        }

        public void startSeek(long timeUs) {
        }
    }

    /**
     * Example at 48000 Hz: granule 96000 gives 2,000,000 us.
     */
    protected long granuleToUs(long granule) {
        return (granule * 1000000) / ((long) this.sampleRate);
    }

    /**
     * Example at 48000 Hz: 1,500,000 us gives granule 72000.
     */
    protected long usToGranule(long timeUs) {
        return (((long) this.sampleRate) * timeUs) / 1000000;
    }

    /**
     * Must be called before read, which checks that trackOutput is set.
     */
    void init(ExtractorOutput output, TrackOutput trackOutput) {
        this.extractorOutput = output;
        this.trackOutput = trackOutput;
        reset(true);
    }

    protected void setGranulePosition(long granulePosition) {
        this.granulePosition = granulePosition;
    }

    final int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        checkInitialized();
        switch (this.readState) {
            case 0:
                return initializeOutput(input);
            case 1:
                // The headers were already parsed, so the input skips from offset 0 straight to
                // the first audio packet.
                input.skipFully((int) this.packetStartPosition);
                this.readState = 2;
                return 0;
            case 2:
                Util.castNonNull(this.seeker);
                return readSamples(input, positionHolder);
            case 3:
                return -1;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * With headerData true, the parsed headers are forgotten and are read again from offset 0;
     * with false, they are kept and reading resumes at the first audio packet. Both cases clear
     * the seek target and the granule position.
     */
    protected void reset(boolean headerData) {
        if (headerData) {
            this.outputHolder = new HeaderResult();
            this.packetStartPosition = 0;
            this.readState = 0;
        } else {
            this.readState = 1;
        }
        this.endGranule = -1;
        this.granulePosition = 0;
    }

    final void seek(long position, long timeUs) {
        this.packetQueue.reset();
        // Seeking to the start re-reads the headers only if no seek map has been sent yet;
        // otherwise the known headers are kept.
        if (position == 0) {
            reset(!this.seekMapSent);
        } else if (this.readState != 0) {
            this.endGranule = usToGranule(timeUs);
            Util.castNonNull(this.seeker).startSeek(this.endGranule);
            this.readState = 2;
        }
    }
}
