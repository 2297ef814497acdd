package com.garvofen.common.ralvenia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrAndShareTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aQrImageReadsBackAsItsTextAndAnEmptyTextHasNone() throws Exception {
        Bitmap image = QrBitmapFactory.createQrBitmap(activity, "BEGIN:VCARD\nFN:Ana Lima\nEND:VCARD", 1, 200);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("BEGIN:VCARD\nFN:Ana Lima\nEND:VCARD", new MultiFormatReader().decode(bitmap).getText());
        assertNull(QrBitmapFactory.createQrBitmap(activity, "", 1, 200));
    }

    @Test
    public void sharingACodeSendsItsTitleAndContentAsText() {
        HistoryItem item = new HistoryItem(1, "WEB", "http://a.example", ContentType.WEB, BarcodeType.BARCODE_TYPE_QR, "Site", "", -1, false);
        AlertDialog dialog = (AlertDialog) ShareUtils.createShareDialog(activity, 114, "dialog_share", item, null);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Site\nhttp://a.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
