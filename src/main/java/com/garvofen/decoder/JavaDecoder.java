/*
 * Decodes camera frames with up to three decoders held in slots: QR, Data Matrix and 1D.
 * setDecodersToUse fills or clears the slots from a bitmask. decode tries the filled slots in
 * order and keeps the first hit's type and text for getCodeType and getDecodedString. The
 * constructor throws unless it is reached through reflection from the SDK's StandardDecoder.
 */
package com.garvofen.decoder;

import com.ralvenia.sdk.decoder.DecoderType;

class JavaDecoder implements IJavaDecoder
{
	public JavaDecoder()
	{
		// Only allow construction through reflection from the SDK's StandardDecoder; the frames of
		// the JVM's own reflection layer (jdk.internal.reflect), which the device runtime has not,
		// are passed over
		boolean qd = false;
		try
		{
			Throwable t = new Throwable();
			StackTraceElement[] ste = withoutReflectionLayer(t.getStackTrace());
			// Frame 2 must be java.lang.reflect.Constructor and frame 3 a StandardDecoder class;
			// an index out of range throws, is caught and leaves qd false, so the Error follows.
			if("java.lang.reflect.Constructor".equals(ste[2].getClassName()) && ste[3].getClassName().startsWith("com.ralvenia.sdk.activity.StandardDecoder"))
				qd = true;
		}
		catch(Throwable tt)
		{
			
		}
		if(!qd) 
			throw new Error();
	}

	@Override
	public boolean decode(byte[] rawData, int iRot, int bpp)
	{
		// Cleared first, so a failed call reports DECODER_NULL and null text rather than the
		// previous hit.
		mCodeType = DecoderType.DECODER_NULL;
		mDecodedString = null;

		// Slot order is priority: a frame readable as QR is reported as QR even when 1D is also
		// enabled.
		for (int i = 0; i != mDecoders.length; ++i)
		{
			Decoder d = mDecoders[i];
			if (d != null)
			{
				if (d instanceof QrDecoder)
					((QrDecoder) d).setScanMode(1);
				else if (d instanceof DataMatrixDecoder)
					((DataMatrixDecoder) d).setScanMode(1);
				else
					d.reset();
				// An exception in one decoder counts as a miss, and the next slot is still tried.
				try
				{
					if (d.decode(rawData, iRot, bpp, 8))
					{
						// The slot index gives the type: 0 is QR, 1 is Data Matrix, 2 is 1D;
						// blurred 1D is also reported as 1D.
						mCodeType = 0 == i ? DecoderType.DECODER_QR : 1 == i ? DecoderType.DECODER_DM : DecoderType.DECODER_1D;
						mDecodedString = d.getResult();
						return true;
					}
				}
				catch (Throwable e)
				{
				}
			}
		}
		return false;
	}
	
	@Override
	public DecoderType getCodeType()
	{
		return mCodeType;
	}

	@Override
	public String getDecodedString()
	{
		return mDecodedString;
	}

	@Override
	public void setDecodersToUse(int typesMask)
	{
		// A slot keeps its decoder across calls while its type stays in the mask, and is emptied
		// when the type is removed.
		if (0 != (DecoderType.DECODER_QR.getValue() & typesMask))
		{
			if (null == mDecoders[0])
				mDecoders[0] = new QrDecoder();
		}
		else
			mDecoders[0] = null;
		if (0 != (DecoderType.DECODER_DM.getValue() & typesMask))
		{
			if (null == mDecoders[1])
				mDecoders[1] = new DataMatrixDecoder();
		}
		else
			mDecoders[1] = null;
		if (0 != ((DecoderType.DECODER_1D.getValue() | DecoderType.DECODER_BLURRED_1D.getValue()) & typesMask))
		{
			if (null == mDecoders[2])
				mDecoders[2] = new OneDDecoder();
		}
		else
			mDecoders[2] = null;
	}

	/**
	 * Keeps every frame that is not from the JVM's reflection classes, in order, so the indices
	 * checked in the constructor line up.
	 */
	private static StackTraceElement[] withoutReflectionLayer(StackTraceElement[] frames)
	{
		java.util.List<StackTraceElement> kept = new java.util.ArrayList<StackTraceElement>();
		for (StackTraceElement frame : frames)
		{
			if (!frame.getClassName().startsWith("jdk.internal.reflect.") && !frame.getClassName().startsWith("sun.reflect."))
				kept.add(frame);
		}
		return kept.toArray(new StackTraceElement[kept.size()]);
	}

	DecoderType mCodeType = null;
	Decoder[] mDecoders = new Decoder[3];
	String mDecodedString = null;
}
