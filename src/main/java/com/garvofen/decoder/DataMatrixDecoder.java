package com.garvofen.decoder;

import com.google.zxing.Reader;
import com.google.zxing.datamatrix.DataMatrixReader;

/**
 * Reads DataMatrix codes. Scan mode 1 looks harder, for codes that are small or at an angle.
 */
class DataMatrixDecoder extends Decoder
{
	@Override
	protected Reader createReader()
	{
		return new DataMatrixReader();
	}

	public void setScanMode(int mode)
	{
		reset();
		mTryHarder = mode == 1;
	}
}
