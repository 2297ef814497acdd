package com.garvofen.common.google.zxing;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.util.Map;

/**
 * Implementations may keep state between decode calls, and reset clears it.
 */
public interface Reader {
  /**
   * Decodes without hints; callers that need TRY_HARDER or format limits use the Map overload.
   */
  Result decode(BinaryBitmap image) throws ReaderException;

  /**
   * Locates and decodes a barcode in some format within an image. This method also accepts
   * hints, each possibly associated to some data, which may help the implementation decode.
   *
   * @param image image of barcode to decode, or null
   * @param hints passed as a {@link java.util.Map} from {@link DecodeHintType}
   * to arbitrary data. The
   * meaning of the data depends upon the hint type. The implementation may or may not do
   * anything with these hints.
   * @return the decoded result
   * @throws f if no barcode can be found or decoded
   */
  Result decode(BinaryBitmap image, Map hints) throws ReaderException;

  /**
   * Resets decoder state. Subclasses should implement this method as necessary.
   */
  void reset();
}
