package com.garvofen.ralvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvofen.ralvenia.adapter.MainFragmentAdapter;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.qrCreation.CreateCodeActivity;
import com.garvofen.ralvenia.qrCreation.CreationFacebookActivity;
import com.garvofen.ralvenia.qrCreation.CreationSiteActivity;
import com.garvofen.ralvenia.qrCreation.CreationTwitterActivity;
import com.garvofen.ralvenia.qrCreation.CreationVCardActivity;
import com.garvofen.ralvenia.qrCreation.CreationVideoActivity;
import com.garvofen.ralvenia.qrCreation.MyCodesActivity;
import com.garvofen.ralvenia.qrCreation.QrCreationMenuActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.concurrent.TimeUnit;

import com.garvofen.ralvenia.db.FreshDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CreationTest {

    @Before
    public void freshDatabase() throws Exception {
        FreshDatabase.reset();
    }


    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Taps save on a form and returns what it hands to CreateCodeActivity, or null. */
    private static Intent save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.save_code);
        Intent next = shadowOf(form).getNextStartedActivity();
        if (next != null) {
            assertEquals(CreateCodeActivity.class.getName(), next.getComponent().getClassName());
        }
        return next;
    }

    private static String decodeShownCode(Activity screen) throws Exception {
        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.create_code_image)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void contactFormHandsItsDataToTheCodeScreenWhichShowsAndKeepsIt() throws Exception {
        MainActivity main = start(MainActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        ListView menu = (ListView) ((MainFragmentAdapter) pager.getAdapter()).getItem(MainFragmentAdapter.QRCREATION_FRAGMENT_POS)
                .getView().findViewById(R.id.qr_type_list);
        menu.performItemClick(null, 0, 0);
        assertEquals(QrCreationMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        QrCreationMenuActivity kinds = start(QrCreationMenuActivity.class);
        ((ListView) kinds.findViewById(R.id.qr_type_list)).performItemClick(null, 0, 0);
        assertEquals(CreationVCardActivity.class.getName(), shadowOf(kinds).getNextStartedActivity().getComponent().getClassName());

        CreationVCardActivity form = start(CreationVCardActivity.class);
        type(form, R.id.vcard_firstname, "John");
        type(form, R.id.vcard_lastname, "Doe");
        type(form, R.id.vcard_phone, "+33 6 12");
        type(form, R.id.email, "me@example.com");
        Intent handed = save(form);
        assertEquals(4, handed.getExtras().getInt("createType"));
        assertArrayEquals(new String[] { "John", "Doe", "+33 6 12", "", "", "" }, handed.getStringArrayExtra("vcard"));

        CreateCodeActivity code = Robolectric.buildActivity(CreateCodeActivity.class, handed).setup().get();
        String vcard = "BEGIN:VCARD\nVERSION:2.1\nN:Doe;John;;;\nTEL;CELL:+33 6 12\nEND:VCARD";
        assertEquals(vcard, decodeShownCode(code));
        List<CodeItem> created = DatabaseManager.getInstance().getCreatedCodes();
        assertEquals(1, created.size());
        assertEquals(vcard, created.get(0).getContent());
        assertEquals(CodeItem.TYPE.VCARD, created.get(0).getType());

        shadowOf(code).clickMenuItem(R.id.save_code);
        Intent mail = shadowOf(code).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "me@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(vcard, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlFormsHandTheirKindUrlAndEmail() {
        Class<?>[] forms = { CreationSiteActivity.class, CreationFacebookActivity.class, CreationTwitterActivity.class, CreationVideoActivity.class };
        String[] urls = { "http://site.example", "http://facebook.com/page", "http://twitter.com/name", "http://youtube.com/watch" };
        for (int kind = 0; kind < forms.length; kind++) {
            Activity form = start(forms[kind].asSubclass(Activity.class));
            type(form, R.id.url, urls[kind]);
            type(form, R.id.email, "me@example.com");
            Intent handed = save(form);
            assertEquals(kind, handed.getExtras().getInt("createType"));
            assertEquals(urls[kind], handed.getStringExtra("content"));
            assertEquals("me@example.com", handed.getStringExtra("email"));
        }

        QrCreationMenuActivity kinds = start(QrCreationMenuActivity.class);
        for (int position = 1; position < forms.length + 1; position++) {
            ((ListView) kinds.findViewById(R.id.qr_type_list)).performItemClick(null, position, 0);
            assertEquals(forms[position - 1].getName(), shadowOf(kinds).getNextStartedActivity().getComponent().getClassName());
        }
        MyCodesActivity myCodes = start(MyCodesActivity.class);
        assertEquals("https://qrcodes-portal.example/gestion.php",
                shadowOf((android.webkit.WebView) myCodes.findViewById(R.id.info_webview)).getLastLoadedUrl());
    }

    private static String refusal(Activity form) {
        assertNull(save(form));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    @Test
    public void formsRefuseMissingOrInvalidFields() {
        CreationVCardActivity vcard = start(CreationVCardActivity.class);
        assertEquals(vcard.getString(R.string.missing_first_name), refusal(vcard));
        type(vcard, R.id.vcard_firstname, "John");
        type(vcard, R.id.vcard_lastname, "Doe");
        type(vcard, R.id.vcard_phone, "1");
        type(vcard, R.id.vcard_email, "not an address");
        assertEquals(vcard.getString(R.string.invalid_vcard_email), refusal(vcard));
        type(vcard, R.id.vcard_email, "");
        assertEquals(vcard.getString(R.string.missing_email), refusal(vcard));

        // The address box always starts with "http://", so the forms' URL checks let it through.
        CreationFacebookActivity facebook = start(CreationFacebookActivity.class);
        type(facebook, R.id.url, "facebook.com/page");
        assertEquals("http://facebook.com/page", ((TextView) facebook.findViewById(R.id.url)).getText().toString());
        type(facebook, R.id.email, "me@");
        assertEquals(facebook.getString(R.string.invalid_email), refusal(facebook));

        CreationVideoActivity video = start(CreationVideoActivity.class);
        type(video, R.id.url, "http://youtube.com/watch");
        assertEquals(video.getString(R.string.missing_email), refusal(video));
    }
}
