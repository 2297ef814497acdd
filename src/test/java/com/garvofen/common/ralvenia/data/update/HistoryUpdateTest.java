package com.garvofen.common.ralvenia.data.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryUpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ApplicationParserCallback callback = new ApplicationParserCallback();

    @Before
    public void freshContext() {
        AppContext.getInstance().initialize(context);
    }

    private HistoryItem scan(String raw, ContentType type, UserEditedModifications edited) {
        Tag tag = new Tag(raw, BarcodeType.BARCODE_TYPE_1D);
        tag.setContentType(type);
        tag.setTitle("Scanned");
        callback.saveTagSync(tag, null, edited, true, null, null);
        Cursor row = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
        row.moveToFirst();
        HistoryItem item = ApplicationParserCallback.historyItemOf(row);
        row.close();
        return item;
    }

    private static Map<String, String> resolved(String... keysAndValues) {
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    private String[] stored(String raw) {
        Cursor row = AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null);
        while (row.moveToNext()) {
            if (raw.equals(row.getString(row.getColumnIndex("selected")))) {
                String[] values = { row.getString(row.getColumnIndex("product_title")), row.getString(row.getColumnIndex("image")),
                        row.getString(row.getColumnIndex("brand")) };
                row.close();
                return values;
            }
        }
        row.close();
        return null;
    }

    @Test
    public void resolvedDataOfAProductReachesTheEntryAndTheItem() {
        HistoryItem item = scan("4006381333931", ContentType.PRODUCT, UserEditedModifications.NOT_EDITED_BY_USER);
        assertTrue(HistoryUpdate.applyResolvedData(context, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.NONE, item,
                resolved("RESOLVED_TITLE", " Pencil ", "RESOLVED_IMAGE", "http://img.example/p.png", "RESOLVED_BRAND", "Acme")));
        assertEquals("Pencil", item.title);
        assertEquals("http://img.example/p.png", item.image);
        assertEquals("Pencil", stored("4006381333931")[0]);
        assertEquals("http://img.example/p.png", stored("4006381333931")[1]);
        assertEquals("Acme", stored("4006381333931")[2]);
    }

    @Test
    public void userTitlesStayErrorsClearTheImageAndDirectCodesAreLeft() {
        HistoryItem named = scan("4006381333932", ContentType.PRODUCT, UserEditedModifications.EDITED_BY_USER);
        assertTrue(HistoryUpdate.applyResolvedData(context, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.NONE, named,
                resolved("RESOLVED_IMAGE", "http://img.example/q.png", "RESOLVED_BRAND", "Acme")));
        assertEquals("Scanned", stored("4006381333932")[0]);
        assertEquals("Scanned", named.title);

        assertFalse(HistoryUpdate.applyResolvedData(context, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.RESOLVER_CODE_NOT_FOUND,
                named, resolved("RESOLVED_IMAGE", "http://img.example/r.png")));
        assertEquals("", stored("4006381333932")[1]);

        HistoryItem web = scan("http://a.example", ContentType.WEB, UserEditedModifications.NOT_EDITED_BY_USER);
        assertFalse(HistoryUpdate.applyResolvedData(context, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.NONE, web,
                resolved("RESOLVED_TITLE", "Other")));
        assertEquals("Scanned", stored("http://a.example")[0]);
    }

    @Test
    public void anIndirectCodeInTheFavouritesIsRetitledFromItsContent() throws Exception {
        HistoryItem item = scan("http://rv.example/x", ContentType.INDIRECT_WEB, UserEditedModifications.NOT_EDITED_BY_USER);
        DataLayerTest.drain();
        callback.saveAdapterItems(null, true, java.util.Arrays.asList(item), null);
        assertTrue(HistoryUpdate.applyResolvedData(context, HistoryUpdate.UPDATE_LIST_FAVORITE_TAG, SdkError.NONE, item,
                resolved("RESOLVED_CONTENT", "http://shop.example/")));
        Cursor favourites = AppContext.getInstance().getDataBaseUtil().getListsTable().getFavoriteItems();
        favourites.moveToFirst();
        assertEquals("http://shop.example/", favourites.getString(favourites.getColumnIndex("product_title")));
        favourites.close();
        assertEquals("Scanned", stored("http://rv.example/x")[0]);
    }
}
