package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.tools.QrBitmapFactory;
import com.garvofen.common.ralvenia.ui.TouchImageView;
import com.ralvenia.tagservice.TagService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The NFC screen, as Android starts it for a tag, and scanning from a picture, as the scanner's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class NfcAndLibraryScreenTest {

    private TagService service;

    @Before
    public void sdk() throws Exception {
        service = ScannerScreenTest.licensedSdk(new HashMap<String, TagService.Code>());
    }

    @After
    public void stop() {
        service.stop();
    }

    private static ScreenNFC read(NdefRecord record) throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] { new NdefMessage(record) });
        ScreenNFC screen = Robolectric.buildActivity(ScreenNFC.class, intent).setup().get();
        ScannerScreenTest.settle();
        return screen;
    }

    @Test
    public void aTagsAddressIsKeptAndOpenedAndItsTextKeptWithTheScannerOpened() throws Exception {
        ScreenNFC screen = read(NdefRecord.createUri("http://nfc.example/a"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://nfc.example/a", opened.getDataString());
        assertTrue(screen.isFinishing());

        screen = read(NdefRecord.createTextRecord("en", "hello tag"));
        assertEquals(ScreenScanner.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
        rows.moveToFirst();
        assertEquals("hello tag", rows.getString(rows.getColumnIndex("selected")));
        rows.moveToNext();
        assertEquals("http://nfc.example/a", rows.getString(rows.getColumnIndex("selected")));
        rows.close();
    }

    /** A picture file: the QR code of the text at the right of a white area as wide as itself, or alone. */
    private static Uri picture(String text, boolean alone) throws Exception {
        Bitmap code = QrBitmapFactory.createQrBitmap(RuntimeEnvironment.getApplication(), text, 0, 200);
        Bitmap picture = Bitmap.createBitmap(alone ? 240 : 480, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, alone ? 20 : 260, 20, null);
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private static void touch(TouchImageView view, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theVisiblePartOfAPictureIsDecodedAndAnotherPictureCanBePicked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenScanFromLibrary.class).setData(picture("from a picture", false));
        ScreenScanFromLibrary library = Robolectric.buildActivity(ScreenScanFromLibrary.class, intent).setup().get();
        com.garvofen.common.ralvenia.ui.DragAndMenuTest.layout();
        TouchImageView image = library.findViewById(com.garvofen.ralvenia.R.id.image_view);
        Rect whole = image.getVisibleArea();
        assertEquals(480, whole.width());

        touch(image, MotionEvent.ACTION_DOWN, new float[] { 100, 100 });
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 100, 100 }, new float[] { 150, 100 });
        for (int spread = 100; spread <= 400; spread += 50) {
            touch(image, MotionEvent.ACTION_MOVE, new float[] { 100, 100 }, new float[] { 100 + spread, 100 });
        }
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 100, 100 }, new float[] { 500, 100 });
        touch(image, MotionEvent.ACTION_UP, new float[] { 100, 100 });
        assertTrue(image.getZoom() > image.getMinZoom());
        touch(image, MotionEvent.ACTION_DOWN, new float[] { 10, 10 });
        touch(image, MotionEvent.ACTION_MOVE, new float[] { 3000, 3000 });
        touch(image, MotionEvent.ACTION_UP, new float[] { 3000, 3000 });
        Rect corner = image.getVisibleArea();
        assertEquals(0, corner.left);
        assertTrue(corner.right < 260);

        library.onMenuItemClicked(MyCodesScreenTest.item(library, 206));
        ScannerScreenTest.settle();
        assertTrue(shadowOf(library).getDialogById(101).isShowing());
        shadowOf(library).getDialogById(101).dismiss();

        library.onMenuItemClicked(MyCodesScreenTest.item(library, 305));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Bitmap before = library.bitmap;
        shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture("another picture", true)));
        assertNotEquals(before, library.bitmap);
        assertEquals(240, image.getVisibleArea().width());

        library.onMenuItemClicked(MyCodesScreenTest.item(library, 206));
        ScannerScreenTest.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Intent result = shadowOf(library).getResultIntent();
        assertEquals("another picture", result.getStringExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_RAW_BARCODE));
        assertEquals("BARCODE_TYPE_QR", result.getStringExtra(ScreenScanner.EXTRA_KEY_SCAN_FROM_LIBRARY_BARCODE_TYPE));
        assertTrue(library.isFinishing());
    }
}
