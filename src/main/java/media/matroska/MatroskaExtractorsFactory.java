package media.matroska;

import M0.r_2;
import M0.x_2;

/**
 * Factory that supplies the extractors created by {@link ExtractorProvider}.
 */
public final class MatroskaExtractorsFactory implements x_2 {
    @Override
    public final r_2[] createExtractors() {
        // Delegates entirely to ExtractorProvider; this factory keeps no state.
        return ExtractorProvider.newExtractors();
    }
}
