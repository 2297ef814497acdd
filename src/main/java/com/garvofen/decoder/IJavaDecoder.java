/*
 * Choose code types by bitmask, decode one frame, then read the type and text found.
 */
package com.garvofen.decoder;

import com.ralvenia.sdk.decoder.DecoderType;

public interface IJavaDecoder
{
	public boolean decode(byte[] rawData, int iRotation, int bitsPerPixel);
	public void setDecodersToUse(int typesMask);
	public DecoderType getCodeType();
	public String getDecodedString();
}
