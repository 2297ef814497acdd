package com.garvofen.decoder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * One symbology of the Java decoder, read with zxing. The image is square (its side follows from
 * its length), one sample of bitsPerSample bits per bitsPerPixel; it is turned upright by the
 * camera's rotation first.
 */
abstract class Decoder
{
	private String mResult = null;
	protected boolean mTryHarder = false;

	/** The zxing reader of this symbology. */
	protected abstract Reader createReader();

	public void reset()
	{
		mResult = null;
	}

	public boolean decode(byte[] image, int rotation, int bitsPerPixel, int bitsPerSample)
	{
		reset();
		int bytesPerPixel = Math.max(1, bitsPerPixel / 8);
		int side = (int) Math.sqrt(image.length / bytesPerPixel);
		if (side == 0)
			return false;
		byte[] luminance = upright(image, side, bytesPerPixel, rotation);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (mTryHarder)
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try
		{
			Result result = createReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(luminance, side, side, 0, 0, side, side, false))), hints);
			mResult = result.getText();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getResult()
	{
		return mResult;
	}

	// The first byte of each pixel, turned clockwise by the rotation (0, 90, 180 or 270).
	private static byte[] upright(byte[] image, int side, int bytesPerPixel, int rotation)
	{
		byte[] out = new byte[side * side];
		int turns = ((rotation % 360 + 360) % 360) / 90;
		for (int y = 0; y < side; y++)
		{
			for (int x = 0; x < side; x++)
			{
				int tx = x, ty = y;
				for (int t = 0; t < turns; t++)
				{
					int previousX = tx;
					tx = side - 1 - ty;
					ty = previousX;
				}
				out[ty * side + tx] = image[(y * side + x) * bytesPerPixel];
			}
		}
		return out;
	}
}
