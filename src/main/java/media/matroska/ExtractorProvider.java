/*
 * Each call returns a new one-element array holding a new extractor, so no extractor instance is
 * shared between callers.
 */
package media.matroska;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.SubtitleParser;

/** Creates the extractors of {@link MatroskaExtractorsFactory}: one Matroska/WebM extractor. */
final class ExtractorProvider {

    private ExtractorProvider() {}

    static Extractor[] newExtractors() {
        // With no subtitle parser supplied, the flag makes subtitle tracks come out as raw sample
        // data.
        return new Extractor[] {
            new MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED, MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA)
        };
    }
}
