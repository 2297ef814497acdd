package com.garvofen.ralvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvofen.ralvenia.adapter.HistoryListItemAdapter;
import com.garvofen.ralvenia.adapter.HistoryMenuListItemAdapter;
import com.garvofen.ralvenia.adapter.MainFragmentAdapter;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.history.HistoryItemsActivity;

import java.util.concurrent.TimeUnit;

import com.garvofen.ralvenia.db.FreshDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static CodeItem store(int type, String content, boolean favourite) {
        CodeItem code = new CodeItem();
        code.setType(type);
        code.setFormat("QR");
        code.setContent(content);
        code.isFavourite(favourite);
        code.setDate(System.currentTimeMillis());
        DatabaseManager.getInstance().addCode(code);
        return code;
    }

    @Before
    public void storeCodes() throws Exception {
        FreshDatabase.reset();
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        store(CodeItem.TYPE.WEBSITES, "http://a.example", false);
        store(CodeItem.TYPE.WEBSITES, "http://b.example", false);
        store(CodeItem.TYPE.PRODUCTS, "4006381333931", true);
        store(CodeItem.TYPE.TEXT, "hello", false);
        // Stored again: the earlier copy is replaced, not doubled.
        store(CodeItem.TYPE.TEXT, "hello", false);
    }

    private static String countOf(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.itemTitle)).getText() + " " + ((TextView) view.findViewById(R.id.itemCount)).getText();
    }

    @Test
    public void categoriesShowCountsAndOpenTheirList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.main_pager);
        View history = ((MainFragmentAdapter) pager.getAdapter()).getItem(MainFragmentAdapter.HISTORY_FRAGMENT_POS).getView();
        ListView categories = (ListView) history.findViewById(R.id.history_list);

        assertEquals("All (4)", countOf(categories, HistoryMenuListItemAdapter.LIST_ALL));
        assertEquals("Favourites (1)", countOf(categories, HistoryMenuListItemAdapter.LIST_FAVOURITES));
        assertEquals("Websites (2)", countOf(categories, HistoryMenuListItemAdapter.LIST_WEBSITES));
        assertEquals("Text (1)", countOf(categories, HistoryMenuListItemAdapter.LIST_TEXT));

        categories.performItemClick(null, HistoryMenuListItemAdapter.LIST_WEBSITES, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryItemsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(HistoryListItemAdapter.WEBSITES, opened.getExtras().getInt("codeType"));
    }

    private static HistoryItemsActivity openCategory(int codeType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryItemsActivity.class).putExtra("codeType", codeType);
        return Robolectric.buildActivity(HistoryItemsActivity.class, intent).setup().get();
    }

    @Test
    public void itemsCanBeStarredSharedAndDeleted() {
        HistoryItemsActivity items = openCategory(HistoryListItemAdapter.WEBSITES);
        ListView list = (ListView) items.findViewById(R.id.history_items_list);
        assertEquals("Websites", items.getTitle());
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        CodeItem first = (CodeItem) list.getAdapter().getItem(0);
        row.findViewById(R.id.starImg).performClick();
        assertTrue(DatabaseManager.getInstance().getCodeById(first.getCodeId()).isFavourite());
        assertEquals(2, DatabaseManager.getInstance().countFavoriteCodes());

        list.getAdapter().getView(0, row, list).findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(items).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(((CodeItem) list.getAdapter().getItem(0)).getContent(), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(items).clickMenuItem(R.id.edit_history_items);
        View editable = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, editable.findViewById(R.id.isToDelete).getVisibility());
        ((android.widget.CheckBox) editable.findViewById(R.id.isToDelete)).setChecked(true);
        // Starring another row keeps the ticked one.
        list.getAdapter().getView(0, null, list).findViewById(R.id.starImg).performClick();
        shadowOf(items).clickMenuItem(R.id.delete_history_items);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, DatabaseManager.getInstance().countCodesByType(CodeItem.TYPE.WEBSITES));

        // A code stored five minutes after midnight shows 00:05.
        java.util.Calendar night = java.util.Calendar.getInstance();
        night.set(java.util.Calendar.HOUR_OF_DAY, 0);
        night.set(java.util.Calendar.MINUTE, 5);
        DatabaseManager.getInstance().removeCode(((CodeItem) list.getAdapter().getItem(0)).getCodeId());
        CodeItem late = store(CodeItem.TYPE.WEBSITES, "http://c.example", false);
        late.setDate(night.getTimeInMillis());
        DatabaseManager.getInstance().updateCode(late);
        list = (ListView) openCategory(HistoryListItemAdapter.WEBSITES).findViewById(R.id.history_items_list);
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date)).getText().toString().endsWith(" 00:05"));
    }

    @Test
    public void unstarringInFavouritesDropsTheRowAtOnce() {
        HistoryItemsActivity items = openCategory(HistoryListItemAdapter.FAVOURITES);
        ListView list = (ListView) items.findViewById(R.id.history_items_list);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.starImg).performClick();
        // The adapter reloads before it tells the list, so the list reads the new count at once
        // (a list left with the old one throws on its next layout pass).
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getCount());
    }
}
