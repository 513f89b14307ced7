/*
 * Vorbis version of the Ogg reader. The first three packets are parsed as the identification,
 * comment and setup headers; once all three are in, the format is built, and any later packet ends
 * header reading. Each audio packet's sample count depends on its own block size and the previous
 * packet's. That count is appended to the packet as four bytes before the packet is emitted. A
 * reset with header data starts the header sequence over.
 */
package media.ogg;

import androidx.media3.extractor.VorbisUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.media3.common.Format;
import androidx.media3.common.ParserException;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;

final class VorbisReader extends OggStreamReader {
    private VorbisSetup setup;
    /**
     * Block size of the last audio packet, combined with the next packet's block size to count
     * samples.
     */
    private int previousBlockSize;
    /**
     * False at the start and after restoring granule 0, so the first packet after either counts as
     * zero samples.
     */
    private boolean hasPreviousPacket;
    private VorbisUtil.VorbisIdHeader idHeader;
    private VorbisUtil.CommentHeader commentHeader;

    /**
     * Writes the low 32 bits of granule, little-endian, into four bytes just past the old limit,
     * growing the array when it has no room. Example: 258 becomes 2, 1, 0, 0. The emitted sample
     * includes these bytes, because readSamples reads the limit afterwards.
     */
    static void appendGranule(ParsableByteArray packet, long granule) {
        if (packet.capacity() < packet.limit() + 4) {
            packet.reset(Arrays.copyOf(packet.getData(), packet.limit() + 4));
        } else {
            packet.setLimit(packet.limit() + 4);
        }
        byte[] data = packet.getData();
        data[packet.limit() - 4] = (byte) ((int) (granule & 255));
        data[packet.limit() - 3] = (byte) ((int) ((granule >>> 8) & 255));
        data[packet.limit() - 2] = (byte) ((int) ((granule >>> 16) & 255));
        data[packet.limit() - 1] = (byte) ((int) ((granule >>> 24) & 255));
    }

    private static int blockSizeOf(byte firstByte, VorbisSetup vorbisSetup) {
        // The mode number sits in the first byte just above the lowest bit and is modeNumberBits
        // wide; that mode's blockFlag chooses blockSize1 over blockSize0.
        int modeNumber = extractBits(firstByte, vorbisSetup.modeNumberBits, 1);
        return !vorbisSetup.modes[modeNumber].blockFlag ? vorbisSetup.idHeader.blockSize0 : vorbisSetup.idHeader.blockSize1;
    }

    /**
     * Each call consumes the next header in order and returns null until the third packet, the
     * setup header, arrives.
     */
    VorbisSetup parseSetup(ParsableByteArray scratch) throws ParserException {
        if (this.idHeader == null) {
            this.idHeader = VorbisUtil.readVorbisIdentificationHeader(scratch);
            return null;
        } else if (this.commentHeader == null) {
            this.commentHeader = VorbisUtil.readVorbisCommentHeader(scratch);
            return null;
        } else {
            // Bytes 0 up to the limit are copied as the stored setup packet, independent of the
            // read position that readVorbisModes advances.
            byte[] setupHeaderData = new byte[scratch.limit()];
            System.arraycopy(scratch.getData(), 0, setupHeaderData, 0, scratch.limit());
            VorbisUtil.Mode[] modes = VorbisUtil.readVorbisModes(scratch, this.idHeader.channels);
            // Example: 2 modes give iLog(1), which is 1 bit for the mode number.
            return new VorbisSetup(this.idHeader, this.commentHeader, setupHeaderData, modes, VorbisUtil.iLog(modes.length - 1));
        }
    }

    /**
     * Example: data 6, bitCount 2 and skip 1 give (6 >> 1) & 3 = 3.
     */
    static int extractBits(byte data, int bitCount, int skip) {
        return (data >> skip) & (255 >>> (8 - bitCount));
    }

    /**
     * Any parse error counts as not being an identification header.
     */
    public static boolean isIdentificationHeader(ParsableByteArray data) {
        try {
            return VorbisUtil.verifyVorbisHeaderCapturePattern(1, data, true);
        } catch (ParserException e) {
            return false;
        }
    }

    @Override
    protected void setGranulePosition(long granulePosition) {
        super.setGranulePosition(granulePosition);
        // Restoring to a nonzero granule means audio comes before, so the next packet is counted
        // against a predecessor assumed to have blockSize0.
        this.hasPreviousPacket = granulePosition != 0;
        this.previousBlockSize = this.idHeader != null ? this.idHeader.blockSize0 : 0;
    }

    @Override
    protected long readPacketGranules(ParsableByteArray packet) {
        byte packetByte = packet.getData()[0];
        // A set lowest bit marks a packet that is not audio; returning -1 keeps it from being
        // emitted.
        if ((packetByte & 1) == 1) {
            return -1;
        }
        int packetBlockSize = blockSizeOf(packetByte, (VorbisSetup) Assertions.checkNotNull(this.setup));
        // Example: a previous block of 256 and a current block of 2048 give (256 + 2048) / 4 = 576
        // samples.
        long samplesInPacket = this.hasPreviousPacket ? (this.previousBlockSize + packetBlockSize) / 4 : 0;
        appendGranule(packet, samplesInPacket);
        this.hasPreviousPacket = true;
        this.previousBlockSize = packetBlockSize;
        return samplesInPacket;
    }

    @Override
    protected boolean processHeaderPacket(ParsableByteArray packet, long position, HeaderResult headerResult) throws ParserException {
        // Once setup is done, every packet ends header reading, and a format must already exist.
        if (this.setup != null) {
            Assertions.checkStateNotNull(headerResult.format);
            return false;
        }
        VorbisSetup vorbisSetup = parseSetup(packet);
        this.setup = vorbisSetup;
        // Still waiting for the comment or the setup header.
        if (vorbisSetup == null) {
            return true;
        }
        VorbisUtil.VorbisIdHeader setupIdHeader = vorbisSetup.idHeader;
        ArrayList<byte[]> arrayList = new ArrayList<>();
        arrayList.add(setupIdHeader.data);
        arrayList.add(vorbisSetup.setupPacket);
        // The initialization data holds the identification header bytes followed by the setup
        // packet.
        headerResult.format = new Format.Builder().setSampleMimeType("audio/vorbis").setPeakBitrate(setupIdHeader.bitrateMaximum).setAverageBitrate(setupIdHeader.bitrateNominal).setChannelCount(setupIdHeader.channels).setSampleRate(setupIdHeader.sampleRate).setInitializationData(arrayList).setMetadata(VorbisUtil.parseVorbisComments(ImmutableList.copyOf(vorbisSetup.commentHeader.comments))).build();
        return true;
    }

    static final class VorbisSetup {
        public final VorbisUtil.CommentHeader commentHeader;
        public final VorbisUtil.VorbisIdHeader idHeader;
        public final VorbisUtil.Mode[] modes;
        public final int modeNumberBits;
        public final byte[] setupPacket;

        public VorbisSetup(VorbisUtil.VorbisIdHeader idHeader, VorbisUtil.CommentHeader commentHeader, byte[] setupPacket, VorbisUtil.Mode[] modes, int modeNumberBits) {
            this.idHeader = idHeader;
            this.commentHeader = commentHeader;
            this.setupPacket = setupPacket;
            this.modes = modes;
            this.modeNumberBits = modeNumberBits;
        }
    }

    @Override
    protected void reset(boolean headerData) {
        super.reset(headerData);
        // With headerData true the parsed headers are also forgotten, so the next packets are read
        // as headers again; both cases clear the block-size history.
        if (headerData) {
            this.setup = null;
            this.idHeader = null;
            this.commentHeader = null;
        }
        this.previousBlockSize = 0;
        this.hasPreviousPacket = false;
    }
}
