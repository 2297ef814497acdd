/*
 * Declares the frame decoder that CameraManager and DecoderUtils drive: frames enter through
 * decodeFrame with their size, results come back through the callback given to decodeAsync, and
 * the rectangles and orientation shape the decode.
 */
package com.ralvenia.sdk.activity;

import android.graphics.Rect;

import com.ralvenia.sdk.barcode.Tag;

abstract class Decoder
{
    /**
     * Constant names must match DecoderUtils.Result, which maps them with valueOf(name()).
     */
    public enum DecodeResult { SUCCESSFUL, FAILED, OUT_OF_MEMORY, INVALID_ARGUMENT }

    public interface DecodeResultCallback
    {
        void onDecodeComplete(DecodeResult result, Tag tag);
    }

    public abstract Boolean initialize();
    public abstract Boolean decodeAsync(DecodeResultCallback callback);
    public abstract Boolean decodeFrame(byte[] frameData, int frameWidth, int frameHeight);
    public abstract void setOrientation(int orientation);
    public abstract void setFramingRect(Rect framingRect);
    public abstract Boolean isReady();
    public abstract void setCropRect(Rect cropRect);
}
