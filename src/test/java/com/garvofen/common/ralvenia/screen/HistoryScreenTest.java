package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.common.ralvenia.ui.DragAndMenuTest;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.tagservice.TagService;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history screen, opened as the scanner's menu opens it, over codes of every kind. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    private TagService service;
    private ScreenHistory history;

    @Before
    public void history() throws Exception {
        Map<String, TagService.Code> codes = new HashMap<String, TagService.Code>();
        codes.put("4006381333931", new TagService.Code(200, "Pencil", "Faber", "http://faber.example/pencil", "", ""));
        service = ScannerScreenTest.licensedSdk(codes);
        Object[][] scans = { { "4006381333931", ContentType.PRODUCT }, { "http://a.example/", ContentType.WEB },
                { "BEGIN:VCARD\nN:Doe;Jane\nEND:VCARD", ContentType.CONTACT }, { "tel:0123", ContentType.CALL },
                { "SMSTO:0123:hi", ContentType.SMS }, { "just words", ContentType.TEXT } };
        for (Object[] scan : scans) {
            new ApplicationParserCallback().saveTagSync(DataLayerTest.tag((String) scan[0], (ContentType) scan[1], (String) scan[0]), null,
                    ApplicationParserCallback.UserEditedModifications.NOT_EDITED_BY_USER, true, null, null);
        }
        history = Robolectric.buildActivity(ScreenHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenHistory.class)).setup().get();
        ScannerScreenTest.settle();
    }

    @After
    public void stop() {
        service.stop();
    }

    private HistoryItem item(String raw) {
        return history.itemAdapter.findItem(raw);
    }

    private String storedTitle(String raw) {
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
        String title = null;
        while (rows.moveToNext()) {
            if (raw.equals(rows.getString(rows.getColumnIndex("selected")))) {
                title = rows.getString(rows.getColumnIndex("product_title"));
            }
        }
        rows.close();
        return title;
    }

    /** A single tap on a code's line, taken once no second tap came. */
    private void tap(String raw) throws Exception {
        history.itemAdapter.getViewForItem(item(raw)).performClick();
        StartTest.wait(500);
    }

    private void menu(int id) {
        history.onMenuItemClicked(history.menuView.getMenuController().getItem(id));
    }

    @Test
    public void entryRefreshesProductsFromTheTagServiceAndEachFilterShowsItsKind() throws Exception {
        assertEquals("Pencil", item("4006381333931").title);
        assertEquals("Pencil", storedTitle("4006381333931"));
        assertEquals(6, history.itemAdapter.getItems().size());
        int[] filters = { R.id.screen_history_filter_product_radiobutton, R.id.screen_history_filter_web_radiobutton,
                R.id.screen_history_filter_vcard_radiobutton, R.id.screen_history_filter_call_radiobutton,
                R.id.screen_history_filter_sms_radiobutton, R.id.screen_history_filter_text_radiobutton };
        String[] shown = { "4006381333931", "http://a.example/", "BEGIN:VCARD\nN:Doe;Jane\nEND:VCARD", "tel:0123", "SMSTO:0123:hi", "just words" };
        for (int i = 0; i < filters.length; i++) {
            history.findViewById(filters[i]).performClick();
            ScannerScreenTest.settle();
            assertEquals(1, history.itemAdapter.getItems().size());
            assertEquals(shown[i], ((HistoryItem) history.itemAdapter.getItems().get(0)).rawData);
        }
    }

    @Test
    public void aCodeOpensAgainAndATextIsShown() throws Exception {
        history.itemAdapter.getViewForItem(item("http://a.example/")).performClick();
        ScannerScreenTest.settle();
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://a.example/", opened.getDataString());

        history.onItemClicked(item("just words"));
        ScannerScreenTest.settle();
        AlertDialog text = (AlertDialog) shadowOf(history).getDialogById(100);
        assertTrue(text.isShowing());
        assertEquals("just words", shadowOf(text).getMessage().toString());
    }

    @Test
    public void selectedCodesAreDeletedAfterTheQuestionThenAllOfTheFilter() throws Exception {
        history.onItemDoubleClicked(item("tel:0123"));
        assertEquals(ItemsMode.DELETE, history.itemsMode);
        tap("tel:0123");
        assertEquals("Delete (1)", history.menuView.getMenuController().getItem(203).getTitle());
        menu(203);
        StartTest.click((AlertDialog) shadowOf(history).getDialogById(102), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertNull(storedTitle("tel:0123"));
        assertEquals(ItemsMode.DEFAULT, history.itemsMode);
        assertEquals(5, history.itemAdapter.getItems().size());
        // Left with the back key and asked again, the question counts the codes chosen since.
        history.onItemDoubleClicked(item("SMSTO:0123:hi"));
        tap("SMSTO:0123:hi");
        menu(203);
        shadowOf(history).getDialogById(102).cancel();
        tap("BEGIN:VCARD\nN:Doe;Jane\nEND:VCARD");
        menu(203);
        assertEquals(com.garvofen.common.ralvenia.helpers.PluralsFormatter.format(history, R.plurals.history_delete_items_confirmation, 2, true),
                shadowOf((AlertDialog) shadowOf(history).getDialogById(102)).getMessage().toString());
        StartTest.click((AlertDialog) shadowOf(history).getDialogById(102), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(3, history.itemAdapter.getItems().size());

        history.findViewById(R.id.screen_history_filter_web_radiobutton).performClick();
        ScannerScreenTest.settle();
        menu(204);
        AlertDialog all = (AlertDialog) shadowOf(history).getDialogById(103);
        assertEquals(history.getString(R.string.history_delete_all_filter_items_confirmation,
                history.getString(R.string.history_filter_web)).replaceAll("\\?$", "") + "?", shadowOf(all).getMessage().toString());
        StartTest.click(all, DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertNull(storedTitle("http://a.example/"));
        assertEquals("just words", storedTitle("just words"));
    }

    @Test
    public void aTitleIsEditedButNotEmptiedAndACodeIsShared() throws Exception {
        menu(202);
        tap("just words");
        Dialog edit = shadowOf(history).getDialogById(104);
        EditText editor = edit.findViewById(R.id.dialog_simple_edit_editor);
        View save = edit.findViewById(R.id.dialog_simple_edit_button_leftmost);
        editor.setText("  ");
        assertFalse(save.isEnabled());
        editor.setText("My note");
        save.performClick();
        ScannerScreenTest.settle();
        assertEquals("My note", storedTitle("just words"));
        assertEquals("My note", item("just words").title);
        menu(202);

        menu(201);
        tap("http://a.example/");
        Dialog share = shadowOf(history).getDialogById(114);
        assertTrue(share.isShowing());
        share.dismiss();
        DragAndMenuTest.layout();
        assertEquals(ItemsMode.DEFAULT, history.itemsMode);
    }

    private Map<String, Integer> lists() {
        Map<String, Integer> lists = new HashMap<String, Integer>();
        for (Object item : history.menuController.getItems()) {
            MenuItem list = (MenuItem) item;
            lists.put(list.getTitle(), list.getCounter());
        }
        return lists;
    }

    @Test
    public void draggedCodesMakeAListJoinAListAndTheListsModeAddsTheSelected() throws Exception {
        DragLayer layer = history.findViewById(R.id.drag_layer);
        View dragged = history.itemAdapter.getViewForItem(item("just words"));
        View target = history.itemAdapter.getViewForItem(item("http://a.example/"));
        DragAndMenuTest.touch(layer, dragged, MotionEvent.ACTION_DOWN, 10, 10);
        history.onItemLongClick(item("just words"));
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_MOVE, target.getWidth() / 2, 10);
        DragAndMenuTest.touch(layer, target, MotionEvent.ACTION_UP, target.getWidth() / 2, 10);
        Dialog name = shadowOf(history).getDialogById(106);
        ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText("Mixed");
        name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
        ScannerScreenTest.settle();
        assertEquals(Integer.valueOf(2), lists().get("Mixed"));

        MenuItem mixed = null;
        for (Object list : history.menuController.getItems()) {
            mixed = "Mixed".equals(((MenuItem) list).getTitle()) ? (MenuItem) list : mixed;
        }
        assertTrue(history.onDropRequested(null, mixed, new DragData(null, "HistoryItem", item("tel:0123"))));
        history.onDropDone(null, mixed, new DragData(null, "HistoryItem", item("tel:0123")));
        ScannerScreenTest.settle();
        assertEquals(Integer.valueOf(3), lists().get("Mixed"));

        menu(205);
        StartTest.wait(600);
        assertEquals(View.VISIBLE, history.myListsPanel.getVisibility());
        tap("SMSTO:0123:hi");
        history.onMenuItemClicked(mixed);
        StartTest.click((AlertDialog) shadowOf(history).getDialogById(105), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(Integer.valueOf(4), lists().get("Mixed"));
        assertEquals(ItemsMode.DEFAULT, history.itemsMode);
    }
}
