package com.garvofen.common.ralvenia.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
import com.garvofen.common.ralvenia.ui.DragAndMenuTest;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.menu.ListPresenter;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.ApplicationDefaults;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The item strips' adapters on a MultilineItemView, as the screens set them up. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final ApplicationParserCallback data = new ApplicationParserCallback();
    private Activity activity;
    private DragLayer dragLayer;
    private MultilineItemView itemView;

    @Before
    public void screen() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.getInstance().initialize(activity.getApplication());
        DataLayerTest.drain();
        dragLayer = new DragLayer(activity, null);
        itemView = new MultilineItemView(activity);
        dragLayer.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(dragLayer);
    }

    private <A extends ItemAdapter> A show(A adapter) throws Exception {
        new ListPresenter(activity, itemView).setAdapter(adapter);
        adapter.setItemViewUpdateListener(ApplicationDefaults.getDefaultItemViewUpdateListener(activity, adapter, null));
        final List<Object> tokens = new ArrayList<Object>();
        adapter.reload((success, token) -> tokens.add(token), "token");
        DataLayerTest.drain();
        DragAndMenuTest.layout();
        assertEquals(Arrays.asList("token"), tokens);
        return adapter;
    }

    private static List<String> titles(ItemAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (Object view : adapter.getItemViews()) {
            titles.add(((TextView) ((View) view).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void myCodesAreShownSelectedInDeleteModeAndReorderedByDrag() throws Exception {
        for (String code : new String[] { "one", "two", "three" }) {
            data.addGeneratedTag(DataLayerTest.tag(code, ContentType.TEXT, code.toUpperCase()), 1, 1);
        }
        ItemsAdapter adapter = show(new ItemsAdapter(activity, itemView, null));
        assertEquals(Arrays.asList("THREE", "TWO", "ONE"), titles(adapter));

        final List<String> selections = new ArrayList<String>();
        adapter.setSelectionChangedListener(new OnSelectionChangedListener() {
            public void onSelectionChanged(List selected) {
                List<String> raws = new ArrayList<String>();
                for (Object item : selected) {
                    raws.add(((HistoryItem) item).rawData);
                }
                selections.add(raws.toString());
            }
        });
        adapter.setSelectionMode(true);
        View two = adapter.getViewForItem(adapter.getItems().get(1));
        two.performClick();
        adapter.getViewForItem(adapter.getItems().get(0)).performClick();
        assertEquals(View.VISIBLE, two.findViewById(R.id.item_selected).getVisibility());
        two.performClick();
        adapter.setSelectionMode(false);
        assertEquals("[[], [two], [two, three], [three], []]", selections.toString());
        assertEquals(View.GONE, two.findViewById(R.id.item_selected).getVisibility());

        ActivityDragController controller = new ActivityDragController(activity);
        dragLayer.setDragController(controller);
        adapter.setDragController(controller);
        adapter.setDragAllowed(true);
        adapter.setDropTargetEnabled(true);
        final List<String> order = new ArrayList<String>();
        adapter.setDropFlowListener(new IDropFlowListener() {
            public boolean onOrderChangeRequested(View view, Object item, int position) {
                return true;
            }

            public void onOrderChangeDone(View view, Object item, int position) {
                order.add(((HistoryItem) item).rawData + " to " + position);
            }

            public boolean onDropRequested(View view, Object item, DragData dragData) {
                return false;
            }

            public void onDropDone(View view, Object item, DragData dragData) {
            }
        });
        View first = adapter.getViewForItem(adapter.getItems().get(0));
        View last = adapter.getViewForItem(adapter.getItems().get(2));
        DragAndMenuTest.touch(dragLayer, first, MotionEvent.ACTION_DOWN, 10, 10);
        controller.startDrag(first, adapter, new DragData(itemView, "HistoryItem", adapter.getItems().get(0)), 1);
        DragAndMenuTest.touch(dragLayer, last, MotionEvent.ACTION_MOVE, last.getWidth() - 5, 10);
        DragAndMenuTest.touch(dragLayer, last, MotionEvent.ACTION_UP, last.getWidth() - 5, 10);
        assertEquals(Arrays.asList("three to 2"), order);
    }

    @Test
    public void aTapWaitsForASecondTapThatMakesItADoubleTap() throws Exception {
        data.saveTagSync(DataLayerTest.tag("code", ContentType.TEXT, "Code"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        HistoryListAdapter adapter = new HistoryListAdapter(activity, itemView);
        final List<String> taps = new ArrayList<String>();
        adapter.setItemClickListener(item -> taps.add("click " + ((HistoryItem) item).rawData));
        adapter.setItemDoubleClickListener(item -> taps.add("double " + ((HistoryItem) item).rawData));
        show(adapter);
        View view = adapter.getViewForItem(adapter.findItem("code"));
        view.performClick();
        view.performClick();
        DragAndMenuTest.layout();
        assertEquals("[double code]", taps.toString());
        view.performClick();
        assertEquals(1, taps.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[double code, click code]", taps.toString());
    }

    @Test
    public void eachStripShowsItsOwnCodesAndAScanComesFirst() throws Exception {
        data.saveTagSync(DataLayerTest.tag("http://a.example", ContentType.WEB, "Site"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        data.saveTagSync(DataLayerTest.tag("note", ContentType.TEXT, "Note"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        data.addMyListSync("Shop", null);
        data.insertTagIntoList("Shop", false, DataLayerTest.tag("milk", ContentType.TEXT, "Milk"), 1, 1);

        assertEquals(Arrays.asList("Site"), titles(show(new ItemAdapter(activity, itemView, HistoryUtils.getThumbValue(ContentType.WEB)))));
        ListItemsAdapter entries = show(new ListItemsAdapter(activity, itemView, "Shop", false));
        assertTrue(entries.getItems().get(0) instanceof AdTagItem);
        assertEquals(Arrays.asList("Milk"), titles(entries));
        MyListsAdapter lists = show(new MyListsAdapter(activity, itemView));
        assertEquals(Arrays.asList("Favourites", "Shop"), titles(lists));
        assertEquals("1", ((TextView) ((View) lists.getItemViews().get(1)).findViewById(R.id.item_count)).getText().toString());

        HistoryListAdapter strip = show(new HistoryListAdapter(activity, itemView));
        assertEquals(Arrays.asList("Note", "Site"), titles(strip));
        final List<Object> added = new ArrayList<Object>();
        Tag scanned = new Tag("http://a.example", BarcodeType.BARCODE_TYPE_QR);
        assertTrue(strip.addScannedTag(scanned, (ok, item) -> added.add(item), null));
        strip.updateItemState("http://a.example", true);
        DragAndMenuTest.layout();
        assertEquals(Arrays.asList("Site", "Note"), titles(strip));
        assertEquals(Arrays.asList(strip.findItem("http://a.example")), added);
        assertEquals(View.VISIBLE, ((View) strip.getItemViews().get(0)).findViewById(R.id.item_progress).getVisibility());
    }
}
