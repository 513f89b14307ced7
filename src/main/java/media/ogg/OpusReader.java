/*
 * Opus version of the Ogg reader. It recognises the identification and tags headers by their byte
 * prefixes, builds a 48000 Hz Opus format with any comment metadata merged in, and times each
 * audio packet by its Opus duration.
 */
package media.ogg;

import androidx.media3.extractor.OpusUtil;
import androidx.media3.extractor.VorbisUtil;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.ParserException;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;

final class OpusReader extends OggStreamReader {
    private static final byte[] headerMagic = {79, 112, 117, 115, 72, 101, 97, 100};
    private static final byte[] tagsMagic = {79, 112, 117, 115, 84, 97, 103, 115};
    /**
     * Makes sure the tags header is parsed only once per header reset.
     */
    private boolean tagsRead;

    /**
     * Compares without consuming: the read position is restored afterwards, and a packet shorter
     * than the prefix never matches.
     */
    private static boolean matchesPrefix(ParsableByteArray packet, byte[] prefix) {
        if (packet.bytesLeft() < prefix.length) {
            return false;
        }
        int position = packet.getPosition();
        byte[] packetPrefix = new byte[prefix.length];
        packet.readBytes(packetPrefix, 0, prefix.length);
        packet.setPosition(position);
        return Arrays.equals(packetPrefix, prefix);
    }

    @Override
    protected void reset(boolean headerData) {
        super.reset(headerData);
        if (headerData) {
            this.tagsRead = false;
        }
    }

    @Override
    protected long readPacketGranules(ParsableByteArray packet) {
        // Durations are in microseconds; at the 48000 Hz rate, a 20,000 us packet counts as 960
        // granules.
        return usToGranule(OpusUtil.getPacketDurationUs(packet.getData()));
    }

    @Override
    protected boolean processHeaderPacket(ParsableByteArray packet, long position, HeaderResult headerResult) throws ParserException {
        if (matchesPrefix(packet, headerMagic)) {
            byte[] header = Arrays.copyOf(packet.getData(), packet.limit());
            int channelCount = OpusUtil.getChannelCount(header);
            List<byte[]> list = OpusUtil.buildInitializationData(header);
            // A repeated identification header is accepted without rebuilding the format.
            if (headerResult.format != null) {
                return true;
            }
            headerResult.format = new Format.Builder().setSampleMimeType("audio/opus").setChannelCount(channelCount).setSampleRate(48000).setInitializationData(list).build();
            return true;
        } else if (!matchesPrefix(packet, tagsMagic)) {
            // Any other packet ends header reading, and the identification header must have come
            // before it.
            Assertions.checkNotNull(headerResult.format);
            return false;
        } else {
            Assertions.checkNotNull(headerResult.format);
            if (this.tagsRead) {
                return true;
            }
            this.tagsRead = true;
            packet.skipBytes(tagsMagic.length);
            Metadata metadata = VorbisUtil.parseVorbisComments(ImmutableList.copyOf(VorbisUtil.readVorbisCommentHeader(packet, false, false).comments));
            if (metadata == null) {
                return true;
            }
            // The parsed comment entries come first, followed by any metadata the format already
            // carried.
            headerResult.format = headerResult.format.buildUpon().setMetadata(metadata.copyWithAppendedEntriesFrom(headerResult.format.metadata)).build();
            return true;
        }
    }

    /**
     * Checks only the prefix and leaves the read position unchanged.
     */
    public static boolean isOpusHeader(ParsableByteArray packet) {
        return matchesPrefix(packet, headerMagic);
    }
}
