package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.ui.DragAndMenuTest;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.ralvenia.R;
import com.ralvenia.tagservice.TagService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My codes, from the scanner's menu: codes made on the create screen and shown on the generate screen. */
@RunWith(RobolectricTestRunner.class)
public class MyCodesScreenTest {

    private TagService service;
    private ActivityController<ScreenMyCodes> controller;
    private ScreenMyCodes codes;

    @Before
    public void myCodes() throws Exception {
        service = ScannerScreenTest.licensedSdk(new HashMap<String, TagService.Code>());
        controller = Robolectric.buildActivity(ScreenMyCodes.class, new Intent(RuntimeEnvironment.getApplication(), ScreenMyCodes.class)).setup();
        codes = controller.get();
        ScannerScreenTest.settle();
    }

    @After
    public void stop() {
        service.stop();
    }

    private List<String> stored() {
        List<String> raws = new ArrayList<String>();
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getGeneratedTable().getItems(null);
        while (rows.moveToNext()) {
            raws.add(rows.getString(rows.getColumnIndex("selected")));
        }
        rows.close();
        return raws;
    }

    /** The code type chosen in my codes' panel opens the create screen. */
    private ScreenCreateCode create(int typeId) throws Exception {
        int position = java.util.Arrays.asList(300, 301, 302, 304, 303).indexOf(typeId);
        codes.onMenuItemClicked(codes.menuView.getMenuController().getItem(106));
        StartTest.wait(500);
        assertEquals(View.VISIBLE, codes.codeTypesPanel.getVisibility());
        codes.onMenuItemClicked((com.garvofen.common.ralvenia.ui.menu.MenuItem) codes.codeTypesPanel.getAdapter().getItem(position));
        Intent intent = shadowOf(codes).getNextStartedActivity();
        controller.pause().resume();
        ScreenCreateCode form = Robolectric.buildActivity(ScreenCreateCode.class, intent).setup().get();
        ScannerScreenTest.settle();
        return form;
    }

    private static void type(ScreenCreateCode form, int field, String text) {
        ((EditText) form.contentFlipper.getCurrentView().findViewById(field)).setText(text);
    }

    /** Generate: the code is kept and the generate screen opened, which shows its kind. */
    private ScreenGenerateCode generate(ScreenCreateCode form) throws Exception {
        form.contentFlipper.getCurrentView().findViewById(R.id.create_code_generate_button).performClick();
        Intent shown = shadowOf(form).getNextStartedActivity();
        StartTest.wait(1000);
        assertTrue(form.isFinishing());
        ScreenGenerateCode code = Robolectric.buildActivity(ScreenGenerateCode.class, shown).setup().get();
        ScannerScreenTest.settle();
        assertNotNull(((android.widget.ImageView) code.findViewById(R.id.screen_generate_code_generated_code)).getDrawable());
        return code;
    }

    private static String kind(ScreenGenerateCode code) {
        return ((TextView) code.findViewById(R.id.screen_generate_code_content_type)).getText().toString();
    }

    @Test
    public void aCodeOfEachKindIsMadeKeptAndShown() throws Exception {
        ScreenCreateCode form = create(303);
        type(form, R.id.create_code_text_editbox, "Hello");
        assertEquals("Text", kind(generate(form)));

        form = create(300);
        type(form, R.id.create_code_url_editbox, "http://www.shop.com/a");
        type(form, R.id.create_code_code_title_editbox, "Shop");
        assertEquals("Web site", kind(generate(form)));

        form = create(302);
        type(form, R.id.create_code_call_phone_number_editbox, "+33612");
        assertEquals("Call", kind(generate(form)));

        form = create(304);
        type(form, R.id.create_code_sms_phone_number_editbox, "0612");
        type(form, R.id.create_code_sms_body_editbox, "See you");
        assertEquals("SMS", kind(generate(form)));

        form = create(301);
        contacts();
        form.contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_from_contacts_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        for (int i = 0; i < 20 && ((EditText) form.contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_phone_editbox)).length() == 0; i++) {
            StartTest.wait(100);
        }
        assertEquals("Contact", kind(generate(form)));

        ScannerScreenTest.settle();
        assertEquals(5, stored().size());
        assertTrue(stored().contains("042shop.com/a|Shop"));
        assertTrue(stored().contains("01+33612|"));
        assertTrue(stored().contains("SMSTO:0612:See you"));
        assertTrue(stored().contains("BEGIN:VCARD\nVERSION:2.1\nN:Martin;Jean;;;\nTEL;PREF;CELL:0611\nEMAIL;PREF;INTERNET:jean@work.example\n"
                + "URL;PREF;WORK:http://jean.example\nEND:VCARD"));
    }

    /** A contacts provider holding one contact, 7: Jean Martin with a home and a mobile number. */
    private static void contacts() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] { "data2", "data1" });
                phones.addRow(new Object[] { ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "0100" });
                phones.addRow(new Object[] { ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "06 11" });
                return phones;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                MatrixCursor mails = new MatrixCursor(new String[] { "data2", "data1" });
                mails.addRow(new Object[] { ContactsContract.CommonDataKinds.Email.TYPE_WORK, "jean@work.example" });
                return mails;
            }
            boolean name = selection.contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            MatrixCursor data = new MatrixCursor(name ? new String[] { "data2", "data3" } : new String[] { "data2", "data1" });
            data.addRow(name ? new Object[] { "Jean", "Martin" } : new Object[] { ContactsContract.CommonDataKinds.Website.TYPE_HOME, "http://jean.example" });
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void refused(ScreenCreateCode form, int message) {
        form.contentFlipper.getCurrentView().findViewById(R.id.create_code_generate_button).performClick();
        AlertDialog refusal = (AlertDialog) shadowOf(form).getDialogById(100);
        assertTrue(refusal.isShowing());
        assertEquals(form.getString(message), shadowOf(refusal).getMessage().toString());
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrMalformedRequiredFieldIsRefused() throws Exception {
        refused(create(303), R.string.message_empty_code);
        ScreenCreateCode form = create(300);
        type(form, R.id.create_code_url_editbox, "shop");
        refused(form, R.string.message_invalid_url);
        form = create(304);
        type(form, R.id.create_code_sms_phone_number_editbox, "06 12");
        refused(form, R.string.message_invalid_phone);
        form = create(301);
        refused(form, R.string.message_empty_code);
        type(form, R.id.create_code_contact_email_editbox, "jean@work");
        refused(form, R.string.message_invalid_email);
        assertEquals(0, stored().size());
    }

    private void seed(String raw, com.ralvenia.sdk.barcode.ContentType type, String title) throws Exception {
        codes.parserCallback.addGeneratedTag(com.garvofen.common.ralvenia.application.DataLayerTest.tag(raw, type, title),
                System.currentTimeMillis(), System.currentTimeMillis());
    }

    static com.garvofen.common.ralvenia.ui.menu.MenuItem item(Activity screen, int id) {
        return ((com.garvofen.common.ralvenia.ui.menu.MenuView) screen.findViewById(R.id.menu)).getMenuController().getItem(id);
    }

    private HistoryItem code(String raw) {
        return codes.itemsAdapter.findItem(raw);
    }

    @Test
    public void aCodeIsShownThenEditedSharedAndDeletedOnItsScreen() throws Exception {
        seed("041shop.com/|Shop", com.ralvenia.sdk.barcode.ContentType.WEB, "Shop");
        controller.pause().resume();
        ScannerScreenTest.settle();
        codes.itemsAdapter.getViewForItem(code("041shop.com/|Shop")).performClick();
        StartTest.wait(500);
        ScreenGenerateCode shown = Robolectric.buildActivity(ScreenGenerateCode.class, shadowOf(codes).getNextStartedActivity()).setup().get();
        ScannerScreenTest.settle();
        assertEquals("Web site", kind(shown));

        shown.onMenuItemClicked(item(shown, 201));
        assertTrue(shadowOf(shown).getDialogById(1004).isShowing());
        shadowOf(shown).getDialogById(1004).dismiss();

        shown.onMenuItemClicked(item(shown, 202));
        ScreenCreateCode form = Robolectric.buildActivity(ScreenCreateCode.class, shadowOf(shown).getNextStartedActivity()).setup().get();
        ScannerScreenTest.settle();
        EditText url = form.contentFlipper.getCurrentView().findViewById(R.id.create_code_url_editbox);
        assertEquals("http://shop.com/", url.getText().toString());
        assertEquals(form.getString(R.string.misc_save),
                ((TextView) form.contentFlipper.getCurrentView().findViewById(R.id.create_code_generate_button)).getText().toString());
        url.setText("https://shop.com/b");
        shown = generate(form);
        ScannerScreenTest.settle();
        assertEquals(java.util.Arrays.asList("043shop.com/b|Shop"), stored());

        shown.onMenuItemClicked(item(shown, 203));
        StartTest.click((AlertDialog) shadowOf(shown).getDialogById(1002), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(0, stored().size());
    }

    @Test
    public void aCodeMadeWithoutATitleOpensFromMyCodes() throws Exception {
        ScreenCreateCode form = create(303);
        type(form, R.id.create_code_text_editbox, "Hello");
        generate(form);
        controller.pause().resume();
        ScannerScreenTest.settle();
        codes.itemsAdapter.getViewForItem(code(stored().get(0))).performClick();
        StartTest.wait(500);
        ScreenGenerateCode shown = Robolectric.buildActivity(ScreenGenerateCode.class, shadowOf(codes).getNextStartedActivity()).setup().get();
        assertEquals("Text", kind(shown));
    }

    @Test
    public void codesAreReorderedByDragEditedAndDeletedInTheirModes() throws Exception {
        seed("first", com.ralvenia.sdk.barcode.ContentType.TEXT, "");
        seed("second", com.ralvenia.sdk.barcode.ContentType.TEXT, "");
        seed("01123|", com.ralvenia.sdk.barcode.ContentType.CALL, "");
        controller.pause().resume();
        ScannerScreenTest.settle();
        List<String> before = stored();
        View dragged = codes.itemsAdapter.getViewForItem(code(before.get(0)));
        View target = codes.itemsAdapter.getViewForItem(code(before.get(1)));
        DragLayer layer = codes.findViewById(R.id.drag_layer);
        DragAndMenuTest.touch(layer, dragged, MotionEvent.ACTION_DOWN, 44, 10);
        codes.onItemLongClick(code(before.get(0)));
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_MOVE, target.getWidth() - 5, 10);
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_UP, target.getWidth() - 5, 10);
        ScannerScreenTest.settle();
        assertEquals(java.util.Arrays.asList(before.get(1), before.get(0), before.get(2)), stored());

        codes.onMenuItemClicked(codes.menuView.getMenuController().getItem(202));
        codes.itemsAdapter.getViewForItem(code("01123|")).performClick();
        StartTest.wait(500);
        ScreenCreateCode form = Robolectric.buildActivity(ScreenCreateCode.class, shadowOf(codes).getNextStartedActivity()).setup().get();
        ScannerScreenTest.settle();
        assertEquals("123", ((EditText) form.contentFlipper.getCurrentView().findViewById(R.id.create_code_call_phone_number_editbox)).getText().toString());
        codes.onMenuItemClicked(codes.menuView.getMenuController().getItem(202));

        codes.onItemDoubleClicked(code("first"));
        codes.itemsAdapter.getViewForItem(code("first")).performClick();
        StartTest.wait(500);
        codes.onMenuItemClicked(codes.menuView.getMenuController().getItem(203));
        StartTest.click((AlertDialog) shadowOf(codes).getDialogById(102), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(java.util.Arrays.asList("second", "01123|"), stored());
        codes.onMenuItemClicked(codes.menuView.getMenuController().getItem(204));
        StartTest.click((AlertDialog) shadowOf(codes).getDialogById(103), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(0, stored().size());
    }
}
