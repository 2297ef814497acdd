package com.garvofen.common.google.zxing;

/**
 * Keys for the Writer.encode hints map, each mapped to an encoder-read value.
 */
public enum EncodeHintType {

  /**
   * Specifies what degree of error correction to use, for example in QR Codes.
   * Type depends on the encoder.
   */
  ERROR_CORRECTION,

  /**
   * Specifies what character encoding to use where applicable (type {@link String})
   */
  CHARACTER_SET

}
