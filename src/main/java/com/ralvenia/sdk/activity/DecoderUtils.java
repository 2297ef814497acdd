/*
 * Decodes barcodes from still images. A Bitmap or a content URI is loaded on a new thread, cut to
 * the requested area, reduced to one grey byte per pixel and handed to the shared StandardDecoder,
 * and the outcome goes to the caller's listener. initDecoder must run before decode, or a task
 * with a valid bitmap reports INVALID_ARGUMENT. shutdownDecoder stops and drops the decoder. Tags
 * can also be logged through the SDK on a background thread.
 */
package com.ralvenia.sdk.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;

public class DecoderUtils
{
    public interface OnDecodeCompleteListener
    {
        void onDecodeComplete(Result result, Tag tag);
    }

    public enum Result { SUCCESSFUL, FAILED, OUT_OF_MEMORY, INVALID_ARGUMENT }

    /**
     * Shared by all tasks. Each task copies it into a local before use, so a shutdown while a task
     * runs does not null that task's reference.
     */
    static StandardDecoder mStandardDecoder = null;
    
    /**
     * Draws the input through a zero-saturation colour matrix into a new RGB_565 bitmap of the
     * same size; the input is left as it is.
     */
    private static Bitmap bitmapToGrayscaleRGB565(Bitmap pBitmap)
    {
        int height = pBitmap.getHeight();
        Bitmap bmpGreyscale = Bitmap.createBitmap(pBitmap.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGreyscale);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        p.setColorFilter(f);
        c.drawBitmap(pBitmap, 0, 0, p);
   
        return bmpGreyscale;
    }
    
    /**
     * Returns width*height bytes, one per pixel in row order, or null for a null bitmap. RGB_565
     * input is read directly without the grey filter. If a later step throws, the array allocated
     * so far is returned as it stands.
     */
    static byte[] convertBitmapToGrayscale(Bitmap pBitmap)
    {
        byte[] result = (byte[]) null;
        
        if (pBitmap != null)
        {
            int width = pBitmap.getWidth();
            int height = pBitmap.getHeight();
            Bitmap tmpBitmap = pBitmap;
            Bitmap.Config bitmapConfig = pBitmap.getConfig();
            
            try
            {
                if (bitmapConfig != Bitmap.Config.RGB_565)
                {
                    tmpBitmap = bitmapToGrayscaleRGB565(pBitmap);
                    System.gc();
                }
                
                result = new byte[width * height];
                // One short per pixel matches RGB_565's two bytes per pixel.
                ShortBuffer b = ShortBuffer.allocate(width * height);
                tmpBitmap.copyPixelsToBuffer(b);
                int i = 0;
                short[] colors = b.array();
                // White (0xFFFF) expands to 248, 252 and 248, which averages to 249. Pure red
                // (0xF800) gives 248 / 3 = 82. The inner byte casts masked with 0xff keep each
                // channel in 0 to 255.
                for (short c : colors)
                {
                    // Average of the RGB565 channels expanded to 8 bits each
                    result[i] = (byte) (((((byte)(((c & 0xf800) >>> 11) << 3)) & 0xff) + (((byte)((c & 0x001f) << 3)) & 0xff) + (((byte)(((c & 0x07e0) >> 5) << 2)) & 0xff)) / 3);
                    i++;
                }
                
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Returns at once; each call starts its own thread, and loading the URI happens on that
     * thread.
     */
    public static void decode(Context pContext, Uri pUri, int pResultOffsetX, int pResultOffsetY, int pResultWidth, int pResultHeight, OnDecodeCompleteListener pListener)
    {
        Thread uriDecodeThread = new Thread(new UriDecodeTask(pUri, pContext, pResultOffsetX, pResultOffsetY, pResultWidth, pResultHeight, pListener));
        uriDecodeThread.start();
    }

    public static void decode(Bitmap pBitmap, int pResultOffsetX, int pResultOffsetY, int pResultWidth, int pResultHeight, OnDecodeCompleteListener pListener)
    {
        Thread bitmapDecodeThread = new Thread(new BitmapDecodeTask(pBitmap, pResultOffsetX, pResultOffsetY, pResultWidth, pResultHeight, pListener));
        bitmapDecodeThread.start();
    }
    
    /**
     * Creates the decoder by class name and initializes it. An Exception leaves the field null if
     * construction failed, or set to the new decoder if initialize threw. Errors are not caught.
     */
    public static void initDecoder()
    {
        try
        {
            mStandardDecoder = (StandardDecoder)Class.forName("com.ralvenia.sdk.activity.StandardDecoder").getConstructor().newInstance();
            mStandardDecoder.initialize();
        }
        catch (Exception pException)
        {
        }
    }
    
    /**
     * First reads only the bounds, then picks x as the smallest integer with width*height/x² at
     * most 1.2 million. For 4000x3000 (12 million) that is 4, and x-- gives a sample size of 3,
     * the largest that keeps the decode above the target. Whatever the sampled decode yields, such
     * as 2000x1500, targetSize is sqrt(1200000 / 1.333), about 948.7, giving 1264x948. An
     * IOException gives null.
     */
    public static final Bitmap loadBitmap(Uri pImageUri, Context pContext)
    {
        Bitmap bitmap = null;
        ContentResolver contentResolver = pContext.getContentResolver();

        try
        {
            InputStream inputStream = contentResolver.openInputStream(pImageUri);
            
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            bounds.inPreferredConfig = Bitmap.Config.RGB_565;
            
            // Decode just bounds
            BitmapFactory.decodeStream(inputStream, null, bounds);
            inputStream.close();
            
            int x;
            
            for (x = 1; (bounds.outWidth * bounds.outHeight * (1.f / Math.pow(x, 2))) > 1200000; x++);
            
            // The stream is opened again because the bounds pass consumed and closed the first
            // one.
            inputStream = contentResolver.openInputStream(pImageUri);
            try
            {
                if (x > 1)
                {
                    x--;
                
                    //Create a bitmap of scaled size.
                    BitmapFactory.Options scaleOption = new BitmapFactory.Options();
                
                    scaleOption.inSampleSize = x;
                    scaleOption.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, scaleOption);
                    if (bitmap == null)
                    {
                        return null;
                    }
                    int originalHeight = bitmap.getHeight();
                    int originalWidth = bitmap.getWidth();
                
                
                    double targetSize = Math.sqrt(1200000 / (((double)originalWidth / (double)originalHeight)));
                    double scaleFactor = targetSize / originalHeight;
                    int targetWidth = (int) (scaleFactor * originalWidth);
                    int targetHeight = (int) targetSize;
                    Bitmap bitmapscaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                
                    // The intermediate sampled bitmap is recycled once the scaled copy exists.
                    bitmap.recycle();
                
                    // Load fully scaled bitmap.
                    bitmap = bitmapscaled;
                    System.gc();
                }
                else
                {
                    //Load full image
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Each call starts a new thread running one TagLogTask.
     */
    public static void logTagAsync(Tag pTagToLog)
    {
        TagLogTask tagLogger = new TagLogTask(pTagToLog);
        
        new Thread(tagLogger).start();
    }
    
    /**
     * A decoder that is not ready stays in place and is not stopped.
     */
    public static void shutdownDecoder()
    {
        if (mStandardDecoder != null && mStandardDecoder.isReady())
        {
            mStandardDecoder.stop();
            mStandardDecoder = null;
        }
    }

    /** Decodes the area (x, y, w, h) of a bitmap on the decode thread of the SDK's decoder. */
    static class BitmapDecodeTask implements Runnable
    {
        private final Bitmap bitmap;
        private final int x, y, width, height;
        private final OnDecodeCompleteListener listener;

        BitmapDecodeTask(Bitmap bitmap, int x, int y, int width, int height, OnDecodeCompleteListener listener)
        {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.listener = listener;
        }

        /** The picture to decode. */
        Bitmap bitmap()
        {
            return bitmap;
        }

        @Override
        public void run()
        {
            final Bitmap bitmap = bitmap();
            final StandardDecoder decoder = mStandardDecoder;
            Rect area = new Rect(x, y, x + width, y + height);
            // The area is clipped to the bitmap: (600, 400, 100, 100) on 640x480 becomes a 40x80
            // area. A null bitmap, including a failed URI load, reports FAILED. A missing decoder,
            // or an area outside the bitmap, reports INVALID_ARGUMENT.
            if (decoder == null || bitmap == null || !area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
            {
                listener.onDecodeComplete(bitmap == null ? Result.FAILED : Result.INVALID_ARGUMENT, null);
                return;
            }
            byte[] grey = convertBitmapToGrayscale(Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height()));
            // The crop is cleared so the decoder scans the whole cut-out image.
            decoder.setCropRect(null);
            // The callback is registered before decodeFrame and clears itself on completion, so
            // the shared decoder stops calling this listener. The result is mapped by constant
            // name.
            decoder.decodeAsync(new Decoder.DecodeResultCallback()
            {
                @Override
                public void onDecodeComplete(Decoder.DecodeResult result, Tag tag)
                {
                    decoder.decodeAsync(null);
                    listener.onDecodeComplete(Result.valueOf(result.name()), tag);
                }
            });
            // If the frame is refused, the callback is removed and FAILED is reported directly.
            if (!decoder.decodeFrame(grey, area.width(), area.height()))
            {
                decoder.decodeAsync(null);
                listener.onDecodeComplete(Result.FAILED, null);
            }
        }
    }

    /** Loads the picture behind the URI, then decodes it as BitmapDecodeTask does. */
    static final class UriDecodeTask extends BitmapDecodeTask
    {
        private final Uri uri;
        private final Context context;

        UriDecodeTask(Uri uri, Context context, int x, int y, int width, int height, OnDecodeCompleteListener listener)
        {
            super(null, x, y, width, height, listener);
            this.uri = uri;
            this.context = context;
        }

        /**
         * Overriding bitmap() moves the loading into run(), onto the task's thread.
         */
        @Override
        Bitmap bitmap()
        {
            return loadBitmap(uri, context);
        }
    }

    /** Logs the tag through the SDK's tag logger, off the caller's thread. */
    static final class TagLogTask implements Runnable
    {
        private final Tag tag;

        TagLogTask(Tag tag)
        {
            this.tag = tag;
        }

        @Override
        public void run()
        {
            try
            {
                // Calls the SDK instance's non-public logBarcode(Tag) through reflection.
                Object sdk = Sdk.Instance();
                java.lang.reflect.Method method = sdk.getClass().getDeclaredMethod("logBarcode", Tag.class);
                method.setAccessible(true);
                method.invoke(sdk, tag);
            }
            catch (Throwable t)
            {
                // Without an SDK there is no log.
            }
        }
    }
}
