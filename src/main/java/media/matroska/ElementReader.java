package media.matroska;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

/* package */ interface ElementReader {

  /**
   * Initializes the instance with the given listener.
   */

  void init(EbmlEventListener listener);

  /**
   * Reset state variables of instance.
   */

  void reset();

  /**
   * Call to read from input, continuing the current read.
   * @param input The input to read from.
   */

  boolean read(ExtractorInput input) throws IOException;

}
