package com.garvofen.common.google.zxing;

import com.google.zxing.ResultPoint;

/**
 * Callback which is invoked when a possible result point (significant
 * point in an image) has been found.
 */
public interface ResultPointCallback {

  /**
   * Points passed here are candidates and may not appear in the result.
   */
  void foundPossibleResultPoint(ResultPoint point);

}
