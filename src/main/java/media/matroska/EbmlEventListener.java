package media.matroska;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

import androidx.media3.common.ParserException;

/**
 * Interface for listeners that receive events when EBML data is parsed with an
 * {@link ElementReader}.
 */
public interface EbmlEventListener {

  /**
   * Called when the reader enters a master element.
   *
   * @param id The element's ID.
   * @param contentPosition The position of the element's content in the stream.
   * @param contentSize The element's content size.
   * @throws ParserException If the element type is unsupported.
   */
  void startMasterElement(int id, long contentPosition, long contentSize)
      throws ParserException;

  /**
   * Called when the reader exits a master element.
   *
   * @param id The element's ID.
   * @throws ParserException If the element type is unsupported.
   */
  void endMasterElement(int id) throws ParserException;

  /**
   * Called when the reader reads an integer element.
   *
   * @param id The element's ID.
   * @param value The integer value of the element.
   * @throws ParserException If the element type is unsupported.
   */
  void integerElement(int id, long value) throws ParserException;

  /**
   * Called when the reader reads a float element.
   *
   * @param id The element's ID.
   * @param value The float value of the element.
   * @throws ParserException If the element type is unsupported.
   */
  void floatElement(int id, double value) throws ParserException;

  /**
   * Called when the reader reads a string element.
   *
   * @param id The element's ID.
   * @param value The string value of the element.
   * @throws ParserException If the element type is unsupported.
   */
  void stringElement(int id, String value) throws ParserException;

  /**
   * Called when the reader reads a binary element.
   *
   * @param id The element's ID.
   * @param contentsSize The element's size.
   * @param input The input to read the binary data from.
   * @throws IOException If an error occurs reading from the input.
   */
  void binaryElement(int id, int contentsSize, ExtractorInput input)
      throws IOException;

  /**
   * Called to get the type of an element.
   *
   * @param id The element's ID.
   * @return The element's type.
   */
  int getElementType(int id);

  /**
   * Called by the reader to test whether the ID is a level 1 element.
   *
   * @param id The element's ID.
   * @return boolean True if this element is level 1, false if not.
   */
  boolean isLevel1Element(int id);

}
