package media.matroska;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

/**
 * Factory that supplies the extractors created by {@link ExtractorProvider}.
 */
public final class MatroskaExtractorsFactory implements ExtractorsFactory {
    @Override
    public final Extractor[] createExtractors() {
        // Delegates entirely to ExtractorProvider; this factory keeps no state.
        return ExtractorProvider.newExtractors();
    }
}
