package com.ralvenia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ralvenia.sdk.ISDK;
import com.ralvenia.sdk.LicensedSdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.decoder.DecoderType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeTest {

    private ISDK sdk;
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

    @Before
    public void licensedSdk() throws Exception {
        sdk = LicensedSdk.start(RuntimeEnvironment.getApplication(), new com.garvofen.switcher.AppProfile(RuntimeEnvironment.getApplication()));
    }

    /** A code drawn with zxing's encoder: black on white, size x size. */
    static BitMatrix code(BarcodeFormat format, String text, int width, int height) throws Exception {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    /** A 640x480 preview frame (luminance, then chroma) with the code in its middle. */
    static byte[] frameWith(BitMatrix code) {
        int width = 640, height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xe0);
        if (code != null) {
            int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    frame[(top + y) * width + left + x] = code.get(x, y) ? (byte) 0x10 : (byte) 0xe0;
                }
            }
        }
        return frame;
    }

    private Object[] decodeFrame(StandardDecoder decoder, byte[] frame) throws Exception {
        decoder.decodeFrame(frame, 640, 480);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void cameraFramesGiveTagsOfEachSymbology() throws Exception {
        Method getDecoder = sdk.getClass().getDeclaredMethod("getDecoderObject");
        getDecoder.setAccessible(true);
        StandardDecoder decoder = (StandardDecoder) getDecoder.invoke(sdk);
        decoder.initialize();
        decoder.decodeAsync((result, tag) -> results.add(new Object[] { result, tag }));

        Object[] qr = decodeFrame(decoder, frameWith(code(BarcodeFormat.QR_CODE, "http://example.com/q", 200, 200)));
        assertEquals(Decoder.DecodeResult.SUCCESSFUL, qr[0]);
        assertEquals(BarcodeType.BARCODE_TYPE_QR, ((Tag) qr[1]).getBarcodeType());
        assertEquals("http://example.com/q", ((Tag) qr[1]).getRawData());

        Object[] ean = decodeFrame(decoder, frameWith(code(BarcodeFormat.EAN_13, "4006381333931", 300, 120)));
        assertEquals(BarcodeType.BARCODE_TYPE_1D, ((Tag) ean[1]).getBarcodeType());
        assertEquals("4006381333931", ((Tag) ean[1]).getRawData());

        BitMatrix dataMatrix = code(BarcodeFormat.DATA_MATRIX, "DM-42", 160, 160);
        Object[] dm = decodeFrame(decoder, frameWith(dataMatrix));
        assertEquals(BarcodeType.BARCODE_TYPE_DM, ((Tag) dm[1]).getBarcodeType());
        assertEquals("DM-42", ((Tag) dm[1]).getRawData());

        Object[] none = decodeFrame(decoder, frameWith(null));
        assertEquals(Decoder.DecodeResult.FAILED, none[0]);
        assertNull(none[1]);

        // A symbology turned off is not read.
        sdk.getDecoder().setDecoderTypes(DecoderType.DECODER_QR.getValue());
        assertEquals(Decoder.DecodeResult.FAILED, decodeFrame(decoder, frameWith(dataMatrix))[0]);
        decoder.stop();
    }

    private static Bitmap picture(BitMatrix code) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (code != null) {
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        bitmap.setPixel(100 + x, 50 + y, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    @Test
    public void picturesAndImageFilesAreDecoded() throws Exception {
        DecoderUtils.initDecoder();
        DecoderUtils.decode(picture(code(BarcodeFormat.QR_CODE, "from a picture", 200, 200)), 0, 0, 400, 300,
                (result, tag) -> results.add(new Object[] { result, tag }));
        Object[] found = results.poll(10, TimeUnit.SECONDS);
        assertEquals(DecoderUtils.Result.SUCCESSFUL, found[0]);
        assertEquals("from a picture", ((Tag) found[1]).getRawData());

        DecoderUtils.decode(picture(null), 0, 0, 400, 300, (result, tag) -> results.add(new Object[] { result, tag }));
        assertEquals(DecoderUtils.Result.FAILED, results.poll(10, TimeUnit.SECONDS)[0]);

        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(code(BarcodeFormat.QR_CODE, "from a file", 200, 200)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DecoderUtils.decode(context, Uri.fromFile(file), 0, 0, 400, 300, (result, tag) -> results.add(new Object[] { result, tag }));
        assertEquals("from a file", ((Tag) results.poll(10, TimeUnit.SECONDS)[1]).getRawData());
        DecoderUtils.shutdownDecoder();
    }
}
