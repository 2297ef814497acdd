package com.garvofen.decoder;

import com.google.zxing.Reader;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads QR codes. Scan mode 1 looks harder, for codes that are small or at an angle.
 */
class QrDecoder extends Decoder
{
	@Override
	protected Reader createReader()
	{
		return new QRCodeReader();
	}

	public void setScanMode(int mode)
	{
		reset();
		mTryHarder = mode == 1;
	}
}
