package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.common.ralvenia.ui.DragAndMenuTest;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults.ItemsMode;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.tagservice.TagService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My lists, as the scanner's menu opens it, and a list's entries, as my lists opens them. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    private final ApplicationParserCallback data = new ApplicationParserCallback();
    private TagService service;

    @Before
    public void lists() throws Exception {
        service = ScannerScreenTest.licensedSdk(new HashMap<String, TagService.Code>());
        data.addMyListSync("Shop", null);
        data.addMyListSync("Books", null);
        List<HistoryItem> scans = new ArrayList<HistoryItem>();
        for (String raw : new String[] { "http://a.example/", "note", "tel:0123" }) {
            data.saveTagSync(DataLayerTest.tag(raw, raw.startsWith("http") ? ContentType.WEB : raw.startsWith("tel") ? ContentType.CALL
                    : ContentType.TEXT, raw), null, ApplicationParserCallback.UserEditedModifications.NOT_EDITED_BY_USER, true, null, null);
            Cursor row = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
            row.moveToFirst();
            scans.add(ApplicationParserCallback.historyItemOf(row));
            row.close();
        }
        data.saveAdapterItems("Shop", false, scans, null);
    }

    @After
    public void stop() {
        service.stop();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getListsTable().getLists();
        while (rows.moveToNext()) {
            names.add(rows.getString(rows.getColumnIndex("name")));
        }
        rows.close();
        return names;
    }

    private static List<String> entries(String list) {
        List<String> raws = new ArrayList<String>();
        Cursor rows = AppContext.getInstance().getDataBaseUtil().getListsTable().getItemsByListName(list);
        while (rows.moveToNext()) {
            raws.add(rows.getString(rows.getColumnIndex("selected")) + "=" + rows.getString(rows.getColumnIndex("product_title")));
        }
        rows.close();
        return raws;
    }

    private static ListItem list(ScreenMyLists screen, String name) {
        for (Object list : screen.adapter.getItems()) {
            if (name.equals(((ListItem) list).getName())) {
                return (ListItem) list;
            }
        }
        return null;
    }

    private static void name(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.dialog_simple_edit_editor)).setText(name);
        dialog.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
    }

    private static void tap(View view) throws Exception {
        view.performClick();
        StartTest.wait(500);
    }

    @Test
    public void listsAreCreatedRenamedReorderedOpenedAndDeleted() throws Exception {
        ScreenMyLists lists = Robolectric.buildActivity(ScreenMyLists.class).setup().get();
        ScannerScreenTest.settle();
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 200));
        name(shadowOf(lists).getDialogById(101), "Games");
        ScannerScreenTest.settle();
        assertTrue(names().contains("Games"));

        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 202));
        tap(lists.adapter.getViewForItem(list(lists, "Books")));
        name(shadowOf(lists).getDialogById(104), "Novels");
        ScannerScreenTest.settle();
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 202));
        assertEquals(Arrays.asList("Shop", "Novels", "Games"), names().subList(1, 4));

        DragLayer layer = lists.findViewById(R.id.drag_layer);
        View shop = lists.adapter.getViewForItem(list(lists, "Shop"));
        View novels = lists.adapter.getViewForItem(list(lists, "Novels"));
        DragAndMenuTest.touch(layer, shop, MotionEvent.ACTION_DOWN, 44, 10);
        lists.onItemLongClick(list(lists, "Shop"));
        DragAndMenuTest.touch(layer, novels, MotionEvent.ACTION_MOVE, novels.getWidth() - 5, 10);
        DragAndMenuTest.touch(layer, novels, MotionEvent.ACTION_UP, novels.getWidth() - 5, 10);
        ScannerScreenTest.settle();
        assertEquals(Arrays.asList("Novels", "Shop", "Games"), names().subList(1, 4));

        tap(lists.adapter.getViewForItem(list(lists, "Shop")));
        Intent opened = shadowOf(lists).getNextStartedActivity();
        assertEquals(ScreenMyListsItems.class.getName(), opened.getComponent().getClassName());
        assertEquals("Shop", opened.getStringExtra("EXTRA_KEY_LIST_NAME"));

        lists.onItemDoubleClicked(list(lists, "Games"));
        assertEquals(ItemsMode.DELETE, lists.itemsMode);
        tap(lists.adapter.getViewForItem(list(lists, "Games")));
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 203));
        StartTest.click((AlertDialog) shadowOf(lists).getDialogById(102), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertFalse(names().contains("Games"));

        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 204));
        StartTest.click((AlertDialog) shadowOf(lists).getDialogById(103), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(1, names().size());
        assertEquals(1, lists.adapter.getItems().size());
    }

    @Test
    public void aTakenOrEmptyNameAndAThirtyFirstListAreRefusedAndTheFavouritesStay() throws Exception {
        ScreenMyLists lists = Robolectric.buildActivity(ScreenMyLists.class).setup().get();
        ScannerScreenTest.settle();
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 200));
        Dialog create = shadowOf(lists).getDialogById(101);
        ((EditText) create.findViewById(R.id.dialog_simple_edit_editor)).setText(" ");
        assertFalse(create.findViewById(R.id.dialog_simple_edit_button_leftmost).isEnabled());
        name(create, "Shop");
        assertTrue(shadowOf(lists).getDialogById(108).isShowing());

        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 202));
        ListItem favourites = (ListItem) lists.adapter.getItems().get(0);
        assertTrue(favourites.isFavourite());
        tap(lists.adapter.getViewForItem(favourites));
        assertEquals(null, shadowOf(lists).getDialogById(104));
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 202));

        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 204));
        StartTest.click((AlertDialog) shadowOf(lists).getDialogById(103), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertTrue(names().size() == 1 && !names().contains("Shop"));

        for (int i = 0; i < 29; i++) {
            data.addMyListSync("List " + i, null);
        }
        lists.adapter.reload(null, null);
        ScannerScreenTest.settle();
        lists.onMenuItemClicked(MyCodesScreenTest.item(lists, 200));
        assertTrue(shadowOf(lists).getDialogById(107).isShowing());
    }

    private HistoryItem entry(ScreenMyListsItems screen, String raw) {
        return screen.itemsAdapter.findItem(raw);
    }

    @Test
    public void aListsEntriesAreRunSharedRetitledReorderedAndDeleted() throws Exception {
        ScreenMyListsItems shop = Robolectric.buildActivity(ScreenMyListsItems.class, new Intent(RuntimeEnvironment.getApplication(),
                ScreenMyListsItems.class).putExtra("EXTRA_KEY_LIST_NAME", "Shop").putExtra("EXTRA_KEY_SHOW_GO_TO_SCANSCREEN_BUTTON", true))
                .setup().get();
        ScannerScreenTest.settle();
        assertEquals(3, shop.itemsAdapter.getItems().size());
        tap(shop.itemsAdapter.getViewForItem(entry(shop, "http://a.example/")));
        ScannerScreenTest.settle();
        Intent opened = shadowOf(shop).getNextStartedActivity();
        assertEquals("http://a.example/", opened.getDataString());

        shop.onMenuItemClicked(MyCodesScreenTest.item(shop, 201));
        tap(shop.itemsAdapter.getViewForItem(entry(shop, "note")));
        Dialog share = shadowOf(shop).getDialogById(112);
        assertTrue(share.isShowing());
        share.dismiss();
        DragAndMenuTest.layout();
        assertEquals(ItemsMode.DEFAULT, shop.itemsMode);

        shop.onMenuItemClicked(MyCodesScreenTest.item(shop, 202));
        tap(shop.itemsAdapter.getViewForItem(entry(shop, "note")));
        name(shadowOf(shop).getDialogById(104), "Reminder");
        ScannerScreenTest.settle();
        shop.onMenuItemClicked(MyCodesScreenTest.item(shop, 202));
        assertEquals(Arrays.asList("http://a.example/=http://a.example/", "note=Reminder", "tel:0123=tel:0123"), entries("Shop"));

        DragLayer layer = shop.findViewById(R.id.drag_layer);
        View first = shop.itemsAdapter.getViewForItem(entry(shop, "http://a.example/"));
        View last = shop.itemsAdapter.getViewForItem(entry(shop, "tel:0123"));
        DragAndMenuTest.touch(layer, first, MotionEvent.ACTION_DOWN, 44, 10);
        shop.onItemLongClick(entry(shop, "http://a.example/"));
        DragAndMenuTest.touch(layer, last, MotionEvent.ACTION_MOVE, last.getWidth() - 5, 10);
        DragAndMenuTest.touch(layer, last, MotionEvent.ACTION_UP, last.getWidth() - 5, 10);
        ScannerScreenTest.settle();
        assertEquals(Arrays.asList("note=Reminder", "tel:0123=tel:0123", "http://a.example/=http://a.example/"), entries("Shop"));

        shop.onItemDoubleClicked(entry(shop, "note"));
        tap(shop.itemsAdapter.getViewForItem(entry(shop, "note")));
        shop.onMenuItemClicked(MyCodesScreenTest.item(shop, 203));
        StartTest.click((AlertDialog) shadowOf(shop).getDialogById(102), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(2, entries("Shop").size());
        shop.onMenuItemClicked(MyCodesScreenTest.item(shop, 204));
        StartTest.click((AlertDialog) shadowOf(shop).getDialogById(103), DialogInterface.BUTTON_POSITIVE);
        ScannerScreenTest.settle();
        assertEquals(0, entries("Shop").size());
    }
}
