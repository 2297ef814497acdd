package com.garvofen.common.ralvenia.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garvofen.common.ralvenia.adapters.AdTagItem;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history, my codes and my lists, through ApplicationParserCallback as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final ApplicationParserCallback callback = new ApplicationParserCallback();
    private DataBaseUtil db;

    @Before
    public void freshContext() {
        AppContext.getInstance().initialize(RuntimeEnvironment.getApplication());
        db = AppContext.getInstance().getDataBaseUtil();
    }

    /** Waits until the tasks handed to the background executor so far have run. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new BackgroundExecutor().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    public static Tag tag(String raw, ContentType type, String title) throws InterruptedException {
        Thread.sleep(3); // each save its own millisecond, so that newest-first is well defined
        Tag tag = new Tag(raw, BarcodeType.BARCODE_TYPE_QR);
        tag.setContentType(type);
        tag.setTitle(title);
        return tag;
    }

    private static List<HistoryItem> items(Cursor rows) {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        while (rows.moveToNext()) {
            items.add(ApplicationParserCallback.historyItemOf(rows));
        }
        rows.close();
        return items;
    }

    private List<String> raws(Cursor rows) {
        List<String> raws = new ArrayList<String>();
        for (HistoryItem item : items(rows)) {
            raws.add(item.rawData);
        }
        return raws;
    }

    private List<ListItem> lists() {
        final List<ListItem> loaded = new ArrayList<ListItem>();
        callback.loadMyListsSync(loaded::addAll, null, RuntimeEnvironment.getApplication());
        return loaded;
    }

    @Test
    public void historyIsSavedLoadedNewestFirstRetitledFavouredAndDeleted() throws Exception {
        callback.saveTagAsync(tag("http://a.example", ContentType.WEB, "A"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        callback.saveTagAsync(tag("4006381333931", ContentType.PRODUCT, ""), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        callback.saveTagAsync(tag("hello", ContentType.TEXT, "Hi"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        drain();
        List<HistoryItem> history = items(db.getHistoryTable().getItems(null));
        assertEquals(Arrays.asList("hello", "4006381333931", "http://a.example"), raws(db.getHistoryTable().getItems(null)));
        assertEquals(ContentType.PRODUCT, history.get(1).contentType);
        assertEquals(BarcodeType.BARCODE_TYPE_QR, history.get(1).barcodeType);

        HistoryItem retitled = history.get(2);
        retitled.title = "My site";
        retitled.userEdited = true;
        callback.addHistoryItemAsync(retitled, null);
        drain();
        HistoryItem stored = items(db.getHistoryTable().getItems("selected = 'http://a.example'")).get(0);
        assertEquals("My site", stored.title);
        assertTrue(stored.userEdited);

        callback.saveAdapterItemsAsync(null, true, Arrays.asList(stored), null);
        drain();
        assertEquals(Arrays.asList("http://a.example"), raws(db.getListsTable().getFavoriteItems()));
        assertTrue(lists().get(0).isFavourite());
        assertEquals(1, lists().get(0).getItemCount());

        callback.deleteAdapterItemAsync(history.get(0), null);
        drain();
        assertEquals(Arrays.asList("http://a.example", "4006381333931"), raws(db.getHistoryTable().getItems(null)));
        db.getHistoryTable().deleteAll();
        assertEquals(0, raws(db.getHistoryTable().getItems(null)).size());
    }

    @Test
    public void aCodeScannedAgainComesFirstAndKeepsItsTitleAndFlags() throws Exception {
        final long[] ids = new long[2];
        callback.saveTagSync(tag("code", ContentType.TEXT, "First"), null, UserEditedModifications.EDITED_BY_USER, true,
                (result, tag, token) -> ids[0] = result, null);
        callback.saveTagSync(tag("other", ContentType.TEXT, ""), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        Tag again = new Tag("code", BarcodeType.BARCODE_TYPE_UNKNOWN);
        again.setContentType(ContentType.TEXT);
        again.setTitle("Second");
        Thread.sleep(3);
        callback.saveTagSync(again, null, UserEditedModifications.NOT_EDITED_BY_USER, true,
                (result, tag, token) -> ids[1] = result, null);

        List<HistoryItem> history = items(db.getHistoryTable().getItems(null));
        assertEquals(2, history.size());
        assertEquals(ids[0], ids[1]);
        assertEquals("code", history.get(0).rawData);
        assertEquals("First", history.get(0).title);
        assertTrue(history.get(0).userEdited);
        // an unknown symbology never replaces the stored one
        assertEquals(BarcodeType.BARCODE_TYPE_QR, history.get(0).barcodeType);
    }

    @Test
    public void myCodesAreSavedEditedReorderedAndDeleted() throws Exception {
        callback.addGeneratedTag(tag("one", ContentType.TEXT, "One"), 1, 1);
        callback.addGeneratedTag(tag("two", ContentType.TEXT, "Two"), 2, 2);
        callback.addGeneratedTag(tag("three", ContentType.WEB, "Three"), 3, 3);
        assertEquals(Arrays.asList("three", "two", "one"), raws(db.getGeneratedTable().getItems(null)));

        callback.addGeneratedTag(tag("two", ContentType.TEXT, "Deux"), 4, 4);
        List<HistoryItem> codes = items(db.getGeneratedTable().getItems(null));
        assertEquals(3, codes.size());
        assertEquals("Deux", codes.get(1).title);
        assertEquals("type_generated_qr", codes.get(1).icon);

        callback.clearItemsAsync(0, 2, null);
        drain();
        assertEquals(Arrays.asList("two", "one", "three"), raws(db.getGeneratedTable().getItems(null)));

        callback.removeTagByValue("one");
        assertEquals(Arrays.asList("two", "three"), raws(db.getGeneratedTable().getItems(null)));
    }

    @Test
    public void listsAreCreatedRenamedReorderedFilledAndDeleted() throws Exception {
        final List<Long> created = new ArrayList<Long>();
        callback.createMyListAsync("Shop", (result, name) -> created.add(result));
        callback.createMyListAsync("Gifts", (result, name) -> created.add(result));
        callback.createMyListAsync("Shop", (result, name) -> created.add(result));
        callback.renameMyListAsync("Gifts", "Presents", null);
        callback.queueItemsAsync(2, 1, null);
        drain();
        assertEquals(-1L, (long) created.get(2));
        List<ListItem> lists = lists();
        assertEquals(3, lists.size());
        assertTrue(lists.get(0).isFavourite());
        assertEquals("Presents", lists.get(1).getName());
        assertEquals("Shop", lists.get(2).getName());

        callback.insertTagIntoList("Shop", false, tag("milk", ContentType.TEXT, "Milk"), 1, 1);
        callback.insertTagIntoList("Shop", false, tag("bread", ContentType.TEXT, "Bread"), 2, 2);
        callback.insertTagIntoList("Shop", false, tag("milk", ContentType.TEXT, "Milk"), 3, 3);
        callback.changeItemOrder("Shop", false, 0, 1, null);
        drain();
        assertEquals(Arrays.asList("bread", "milk"), raws(db.getListsTable().getItemsByListName("Shop")));
        ListItem shop = lists().get(2);
        shop.setCount(0);
        callback.updateListEntry(shop, null);
        assertEquals(2, shop.getItemCount());

        List<HistoryItem> entries = items(db.getListsTable().getItemsByListName("Shop"));
        AdTagItem bread = new AdTagItem(entries.get(0).databaseId, "bread", ContentType.TEXT, BarcodeType.BARCODE_TYPE_QR,
                "Bread", "", false);
        callback.updateItemAsync("Shop", false, "Rye bread", true, bread, null);
        drain();
        assertEquals("Rye bread", items(db.getListsTable().getItemsByListName("Shop")).get(0).title);
        callback.removeItemsAsync(new ArrayList<Object>(Arrays.asList(bread)), null);
        drain();
        assertEquals(Arrays.asList("milk"), raws(db.getListsTable().getItemsByListName("Shop")));

        callback.deleteListsAsync(Arrays.asList(shop), null);
        drain();
        assertEquals(2, lists().size());
        assertEquals(0, raws(db.getListsTable().getItemsByListName("Shop")).size());
        assertFalse(lists().get(1).isFavourite());
    }
}
