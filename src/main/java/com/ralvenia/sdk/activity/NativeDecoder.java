/*
 * Loads the native decoder library on construction and declares the JNI methods it provides.
 * launchDecoder takes an image in a ByteBuffer with its size, an extract region, an orientation
 * and search settings; the getters take no input. A load failure is only logged, and calling a
 * native method of that instance then throws UnsatisfiedLinkError.
 */
package com.ralvenia.sdk.activity;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

final class NativeDecoder
{
    public NativeDecoder()
    {
        try
        {
            System.loadLibrary("ralvenia-decoder");
        }
        catch (Throwable t)
        {
            log(NativeDecoder.class, "", t.getMessage());
        }
    }
    
    private final static void log(final Class clazz, final String method, final String text)
    {
        log(clazz.getSimpleName() , method, text);
    }
    
    /**
     * Calls the SDK class's static log method by name through reflection. Any failure, including a
     * missing class, drops the message.
     */
    private final static void log(final String tag, final String method, final String text)
    {
        try
        {
            Class ralveniaSdk = Class.forName("com.ralvenia.sdk.RalveniaSdk");
            Method methodToPatch = ralveniaSdk.getDeclaredMethod("log", String.class, String.class, String.class);
            methodToPatch.setAccessible(true);
            methodToPatch.invoke(null, tag, method, text);
        }
        catch (Throwable throwable)
        {
        }
    }    
    public native boolean launchDecoder(int inTypesToScan, ByteBuffer inImageToScan,
                                        int inImageWidth, int inImageHeight,
                                        int inExtractOffsetX, int inExtractOffsetY, 
                                        int inExtractWidth, int inExtractHeight,
                                        int inOrientation,
                                        int inSearchDensity, int inAdditionalSearches, int inTimeout,
                                        int inReadingOptions, int outNumTagsFound);
    
    public native int getTagType();
    public native byte[] getDecodedBytes();
    @Deprecated
    public native String getDecodedString();

}
