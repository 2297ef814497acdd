package com.garvofen.common.ralvenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvofen.common.ralvenia.application.ItemsMenuController;
import com.garvofen.common.ralvenia.application.MenuItemFactory;
import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.ui.drag.ActivityDragController;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragLayer;
import com.garvofen.common.ralvenia.ui.drag.DragPoint;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.drag.IDragListener;
import com.garvofen.common.ralvenia.ui.drag.IDragSource;
import com.garvofen.common.ralvenia.ui.drag.IDropTarget;
import com.garvofen.common.ralvenia.ui.menu.IMenuListener;
import com.garvofen.common.ralvenia.ui.menu.MenuController;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.ralvenia.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drag and drop through the DragLayer and ActivityDragController, and the menu strip. */
@RunWith(RobolectricTestRunner.class)
public class DragAndMenuTest {

    private Activity activity;
    private DragLayer dragLayer;
    private ActivityDragController controller;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dragLayer = new DragLayer(activity, null);
        activity.setContentView(dragLayer);
        controller = new ActivityDragController(activity);
        dragLayer.setDragController(controller);
    }

    static View box(ViewGroup parent, int left, int width) {
        View view = new TextView(parent.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, 100);
        params.leftMargin = left;
        parent.addView(view, params);
        return view;
    }

    public static void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at x, y of the view (its own pixels), sent to the drag layer. */
    public static void touch(DragLayer layer, View view, int action, int x, int y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        layer.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drop target over a view, that writes down what reaches it. */
    static final class Target implements IDropTarget {
        final View view;
        final List<String> calls = new ArrayList<String>();
        DragData data;
        boolean accept = true;

        Target(View view) {
            this.view = view;
        }

        private void call(String name, int x, DragData dragData) {
            calls.add(name + "@" + x);
            data = dragData;
        }

        public boolean acceptDrop(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d) {
            return accept;
        }

        public Rect estimateDropLocation(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d, Rect r) {
            return null;
        }

        public void onDrop(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d) {
            call("drop", x, d);
        }

        public void onDragEnter(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d) {
            call("enter", x, d);
        }

        public void onDragOver(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d) {
            call("over", x, d);
        }

        public void onDragExit(IDragSource s, int x, int y, int xo, int yo, DragPoint p, DragData d) {
            call("exit", x, d);
        }

        public void getHitRect(Rect rect) {
            view.getHitRect(rect);
        }

        public int getLeft() {
            return view.getLeft();
        }

        public int getTop() {
            return view.getTop();
        }

        public void getLocationOnScreen(int[] location) {
            view.getLocationOnScreen(location);
        }
    }

    static final class Source implements IDragSource, IDragListener {
        final List<String> results = new ArrayList<String>();

        public boolean allowDrag() {
            return true;
        }

        public void onDropCompleted(IDropTarget target, boolean success) {
            results.add("completed " + success);
        }

        public void setDragController(IDragController controller) {
        }

        public void onDragStart(IDragSource source, DragData data, int action) {
            results.add("start");
        }

        public void onDragEnd(IDragSource source, DragData data, int result) {
            results.add("end " + result);
        }
    }

    private View from;
    private View over;
    private Target target;
    private Source source;

    /** A box to drag from and one that is a drop target, both heard by the controller. */
    private void twoBoxes() {
        from = box(dragLayer, 0, 100);
        over = box(dragLayer, 300, 100);
        layout();
        target = new Target(over);
        source = new Source();
        controller.addDropTarget(target);
        controller.addDragListener(source);
    }

    @Test
    public void aDraggedItemEntersMovesOverLeavesAndIsDroppedOnTheTarget() {
        twoBoxes();
        DragData data = new DragData(from, "HistoryItem", "code");

        touch(dragLayer, from, MotionEvent.ACTION_DOWN, 50, 50);
        controller.startDrag(from, source, data, IDragController.DRAG_ACTION_MOVE);
        assertTrue(controller.isDragging());
        touch(dragLayer, over, MotionEvent.ACTION_MOVE, 10, 50);
        touch(dragLayer, over, MotionEvent.ACTION_MOVE, 30, 50);
        touch(dragLayer, from, MotionEvent.ACTION_MOVE, 50, 50);
        touch(dragLayer, over, MotionEvent.ACTION_MOVE, 40, 50);
        touch(dragLayer, over, MotionEvent.ACTION_UP, 40, 50);

        assertEquals("[enter@10, over@10, over@30, exit@-250, enter@40, over@40, over@40, exit@40, drop@40]", target.calls.toString());
        assertSame(data, target.data);
        assertEquals("[start, completed true, end 1]", source.results.toString());
        assertFalse(controller.isDragging());
    }

    @Test
    public void aDropOutsideEveryTargetOrOnARefusingOneCancels() {
        twoBoxes();

        touch(dragLayer, from, MotionEvent.ACTION_DOWN, 50, 50);
        controller.startDrag(from, source, new DragData(from, "HistoryItem", "code"), IDragController.DRAG_ACTION_MOVE);
        touch(dragLayer, from, MotionEvent.ACTION_UP, 60, 50);
        assertEquals("[start, completed false, end 0]", source.results.toString());
        assertTrue(target.calls.isEmpty());

        target.accept = false;
        touch(dragLayer, from, MotionEvent.ACTION_DOWN, 50, 50);
        controller.startDrag(from, source, new DragData(from, "HistoryItem", "code"), IDragController.DRAG_ACTION_MOVE);
        touch(dragLayer, over, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(target.calls.contains("drop@50"));
        assertEquals("end 0", source.results.get(source.results.size() - 1));
    }

    @Test
    public void menuItemsAreAddedFoundDisabledClickedAndTakeDrops() {
        HorizontalListView strip = new HorizontalListView(activity);
        dragLayer.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        MenuController menu = new MenuController(activity, strip);
        menu.setLayoutResId(R.layout.menu_item);
        ItemsMenuController itemsController = new ItemsMenuController(activity);
        for (int id : new int[] { 201, 202, 203 }) {
            menu.addItem(MenuItemFactory.createMenuItem(activity, id, itemsController), -1, false);
        }
        final List<String> events = new ArrayList<String>();
        menu.setMenuListener(new IMenuListener() {
            public void onMenuItemClicked(MenuItem item) {
                events.add("click " + item.getTitle());
            }

            public boolean onMenuItemLongClick(MenuItem item) {
                return false;
            }
        });
        menu.setDragController(controller);
        menu.setDropTargetEnabled(true);
        menu.setDropFlowListener(new IDropFlowListener() {
            public boolean onOrderChangeRequested(View view, Object source, int position) {
                return false;
            }

            public void onOrderChangeDone(View view, Object source, int position) {
            }

            public boolean onDropRequested(View view, Object target, DragData data) {
                return ((MenuItem) target).getId() == 203;
            }

            public void onDropDone(View view, Object target, DragData data) {
                events.add("drop " + data.item + " on " + ((MenuItem) target).getTitle());
            }
        });
        layout();

        assertEquals("Edit", menu.getItem(202).getTitle());
        assertEquals(3, strip.getChildCount());
        View delete = strip.getChildAt(2);
        assertEquals("Delete", ((TextView) delete.findViewById(R.id.menu_item_title)).getText().toString());

        MenuItemFactory.disableAllExcept(menuOf(menu, strip), java.util.Arrays.asList(203));
        strip.getChildAt(0).performClick();
        delete.performClick();
        assertFalse(menu.getItem(201).isEnabled());
        assertFalse(strip.getChildAt(0).isEnabled());
        MenuItemFactory.enableAllExcept(menuOf(menu, strip), null);
        strip.getChildAt(0).performClick();
        assertEquals("[click Delete, click Share]", events.toString());

        View from = box(dragLayer, 0, 10);
        layout();
        touch(dragLayer, from, MotionEvent.ACTION_DOWN, 5, 5);
        Source source = new Source();
        controller.startDrag(from, source, new DragData(from, "HistoryItem", "code"), IDragController.DRAG_ACTION_MOVE);
        touch(dragLayer, strip.getChildAt(1), MotionEvent.ACTION_MOVE, 50, 20);
        touch(dragLayer, strip.getChildAt(1), MotionEvent.ACTION_UP, 50, 20);
        assertEquals(2, events.size());
        touch(dragLayer, from, MotionEvent.ACTION_DOWN, 5, 5);
        controller.startDrag(from, source, new DragData(from, "HistoryItem", "code"), IDragController.DRAG_ACTION_MOVE);
        touch(dragLayer, delete, MotionEvent.ACTION_MOVE, 50, 20);
        touch(dragLayer, delete, MotionEvent.ACTION_UP, 50, 20);
        assertEquals("drop code on Delete", events.get(2));

        assertTrue(menu.removeItem(202, false));
        layout();
        assertNotNull(menu.getItem(203));
        assertEquals(null, menu.getItem(202));
        assertEquals(2, strip.getChildCount());
    }

    @Test
    public void aStripSizesItemsWithoutAFixedSizeToItselfAndScrollsStraightToAnItem() {
        HorizontalListView strip = new HorizontalListView(activity);
        dragLayer.addView(strip, new FrameLayout.LayoutParams(400, 200));
        strip.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d", "e" }));
        layout();
        assertEquals(400, strip.getChildAt(0).getWidth());
        strip.scrollListBy(-40, 0);
        layout();
        strip.scrollToItem(2, false);
        layout();
        TextView third = (TextView) strip.getChildAt(1);
        assertEquals("c", third.getText().toString());
        assertEquals(0, third.getLeft());
    }

    /** MenuItemFactory works on a MenuView's menu: a stand-in MenuView would be a fake, so the items are reached through one built around this controller. */
    private static com.garvofen.common.ralvenia.ui.menu.MenuView menuOf(final MenuController menu, HorizontalListView strip) {
        return new com.garvofen.common.ralvenia.ui.menu.MenuView(strip.getContext()) {
            @Override
            public MenuController getMenuController() {
                return menu;
            }
        };
    }
}
