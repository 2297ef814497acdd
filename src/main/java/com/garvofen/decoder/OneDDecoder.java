package com.garvofen.decoder;

import com.google.zxing.Reader;
import com.google.zxing.oned.MultiFormatOneDReader;

/**
 * Reads 1D codes (EAN, UPC, Code 39, Code 128...), looking hard enough for blurred bars.
 */
class OneDDecoder extends Decoder
{
	OneDDecoder()
	{
		mTryHarder = true;
	}

	@Override
	protected Reader createReader()
	{
		return new MultiFormatOneDReader(null);
	}
}
