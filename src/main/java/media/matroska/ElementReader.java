package media.matroska;

import M0.s_2;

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

  boolean read(s_2 input) throws IOException;

}
