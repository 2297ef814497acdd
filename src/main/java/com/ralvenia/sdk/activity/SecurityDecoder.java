/*
 * A decoder that decodes nothing: it reports itself ready and initialized, answers every decode
 * request with false, and ignores orientation and rectangles.
 */
package com.ralvenia.sdk.activity;

import android.graphics.Rect;

/**
 * A decoder stub that never decodes anything.
 */
final class SecurityDecoder extends Decoder {

	public SecurityDecoder() { }

	@Override
	public Boolean initialize() { return true; }

	/**
	 * The callback is never stored or called, so this decoder delivers no result.
	 */
	@Override
	public Boolean decodeAsync(DecodeResultCallback callback) { return false; }

	@Override
	public Boolean decodeFrame(byte[] frame, int width, int height) { return false; }

	@Override
	public void setOrientation(int rotation)  { }
	
	@Override
	public void setFramingRect(Rect rect) { }
	
	@Override
	public Boolean isReady() { return true; }
	
	@Override
	public void setCropRect(Rect rect) { }
}
