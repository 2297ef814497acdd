package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;

import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemDoubleClickListener;
import com.garvofen.common.ralvenia.listeners.OnItemLongClickListener;
import com.garvofen.common.ralvenia.listeners.OnSelectionChangedListener;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragPoint;
import com.garvofen.common.ralvenia.ui.drag.DropHighlighter;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.drag.IDragListener;
import com.garvofen.common.ralvenia.ui.drag.IDragSource;
import com.garvofen.common.ralvenia.ui.drag.IDropTarget;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.common.ralvenia.ui.utils.HorizontalListViewScroller;
import com.garvofen.common.ralvenia.ui.utils.HorizontalListViewScroller.ScrollSide;
import com.garvofen.common.ralvenia.ui.utils.ViewLocator;
import com.garvofen.ralvenia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter base-class for items.
 * <p/>
 * Provides functionality for click, doubleclick, selection, dragging and dropping.
 * Object-to-View mapping is left out and must be implemented in derived.
 */
public abstract class ItemAdapterBase extends BaseAdapter
        implements IDragListener, IDragSource, IDropTarget {

    protected IDragController dragController = null;
    /**
     * The scroller starts with no list view. onDragOver assigns the row under the pointer.
     */
    protected HorizontalListViewScroller scroller = new HorizontalListViewScroller(null);
    protected DropHighlighter dropHighlighter = null;
    protected boolean dragAllowed = false;
    protected boolean dropTargetEnabled = false;
    protected DropAction dropAction = DropAction.REFUSE;
    /**
     * -1 means no drop position has been determined.
     */
    protected int dropIndex = -1;
    protected Activity activity = null;
    protected MultilineItemView itemView = null;
    protected LayoutInflater layoutInflater = null;
    protected OnItemClickListener itemClickListener = null;
    protected OnItemDoubleClickListener itemDoubleClickListener = null;
    protected OnItemLongClickListener itemLongClickListener = null;
    protected OnSelectionChangedListener selectionChangedListener = null;
    protected OnItemClickListener itemTapListener = null;
    protected List<Object> items = new ArrayList<Object>();
    protected List<Object> selectedItems = new ArrayList<Object>();
    protected boolean selectionMode = false;
    protected IDropFlowListener dropFlowListener = null;
    protected IItemViewUpdateListener itemViewUpdateListener = null;
    Object pendingItem = null;
    Handler handler = new MessageHandler(this);

    /**
     * Click handlers for the item views.
     */
    protected View.OnClickListener itemClickHandler = new SingleTapListener(this);
    protected View.OnClickListener itemDoubleClickHandler = new DoubleTapListener(this);
    protected View.OnLongClickListener itemLongClickHandler = new LongTapListener(this);

    /**
     * This is read once, when the class is loaded.
     */
    static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    public ItemAdapterBase(Activity activity, MultilineItemView itemView) {
        this.activity = activity;
        this.itemView = itemView;
        layoutInflater = (LayoutInflater)this.activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        dropHighlighter = new DropHighlighter(this.activity, -99);
    }

    /**
     * Interface for callbacks when the view for an item needs updating.
     */
    public interface IItemViewUpdateListener {
        public void onUpdateViewItem(View view, Object token);
    }

    /**
     * Set a callback for item view updates.
     * @param listener Listener to set
     */
    public void setItemViewUpdateListener(IItemViewUpdateListener listener) {
        this.itemViewUpdateListener = listener;
    }


    /**
     * Set a listener to filter out drop actions.
     * @param listener Listener to set
     */
    public void setDropFlowListener(IDropFlowListener listener) {
        this.dropFlowListener = listener;
    }

    /**
     * Sets a secondary item click listener.
     * @param listener Listener to set
     */
    public void setSecondaryItemClickListener(OnItemClickListener listener) {
        this.itemTapListener = listener;
    }

    /**
     * Finds the view that displays an item.
     * @param item Item to find view for
     * @return View for item, null if item not found in layout.
     */
    public abstract View getViewForItem(Object item);

    /**
     * Finds the item that a view displays.
     * @param view View to find item for
     * @return Item for view, null if item not found in layout.
     */
    public abstract Object getItemForView(View view);

    /**
     * Return true if item is/should be selected
     * @return true if item is/should be selected
     */
    public boolean isItemSelected(Object item) {
        // Outside selection mode every item reports unselected, even if selectedItems still holds
        // entries.
        return selectionMode ? (selectedItems.contains(item)) : false;
    }

    /**
     * @param listener Listener to set.
     */
    public void setItemDoubleClickListener(OnItemDoubleClickListener listener) {
        this.itemDoubleClickListener = listener;
    }

    /**
     * @param listener Listener to set.
     */
    public void setItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * @param listener Listener to set.
     */
    public void setSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * @param listener Listener to set.
     */
    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Returns all items in the order of appearance
     * @return All items in the order of appearance
     */
    public List getItems() {
        return this.items;
    }

    /**
     * Returns all views in the order of appearance
     * @return All views in the order of appearance
     */
    public List getItemViews() {
        List<View> views = new ArrayList<View>();
        if (null == this.itemView) {
            return views;
        }
        int nViews = this.itemView.getChildCount();
        for (int i = 0; i != nViews; ++i) {
            HorizontalListView horizontalListView = null;
            // Children that are not HorizontalListView cause a ClassCastException here, which is
            // swallowed. Those children are skipped.
            try {
                horizontalListView = (HorizontalListView) this.itemView.getChildAt(
                        i);
            } catch (Throwable t) {}
            if (null != horizontalListView) {
                int nChildViews = horizontalListView.getChildCount();
                for (int j = 0; j != nChildViews; ++j) {
                    views.add(horizontalListView.getChildAt(j));
                }
            }
        }
        return views;
    }

    /**
     * Convert items to item views
     * @param items Items to find views for
     * @return Item views that correspond with items
     */
    public List findViewsForItems(List items) {
        List result = new ArrayList();
        List itemViews = getItemViews();
        for (int i = 0; i != itemViews.size(); ++i) {
            View itemView = (View)itemViews.get(i);
            Object item = getItemForView(itemView);
            if ((null != item) && items.contains(item)) {
                result.add(itemView);
            }
        }
        return result;
    }

    public int indexOfItem(Object item) {
        if (null != item) {
            for (int i = 0; i != items.size(); ++i) {
                // This compares by identity, not equals(). With duplicates, the first matching
                // position is returned.
                if (items.get(i) == item) return i;
            }
        }
        return -1;
    }

    protected int indexOfView(View view) {
        Object item = getItemForView(view);
        // getItemForView runs before the null check, so subclasses must accept a null view.
        if ((null == view) || (null == item)) return -1;
        return indexOfItem(item);
    }

    /**
     * Sets or clears the selected state of an item.
     * @param item ITem to set or clear selected state of.
     * @param selected Whether to set or clear selected state
     */
    public void setItemSelected(Object item, boolean selected) {
        if (selected) {
            // Items are never added twice. Listeners are notified only when the selection actually
            // changes.
            if (!this.selectedItems.contains(item)) {
                this.selectedItems.add(item);
                View view = getViewForItem(item);
                if (null != view) {
                    notifyViewUpdated(view, item);
                }
                notifySelectionChanged();
            }
        } else {
            // Removing an item that is not selected is a no-op, with no notifications.
            if (this.selectedItems.contains(item)) {
                this.selectedItems.remove(item);
                View view = getViewForItem(item);
                if (null != view) {
                    notifyViewUpdated(view, item);
                }
                notifySelectionChanged();
            }
        }
    }

    /**
     * All selected items
     * @return All selected items
     */
    public List getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Clears the selection
     */
    public void clearSelection() {
        // An empty selection is left alone, so no refresh or notification happens.
        if (0 != selectedItems.size()) {
            this.selectedItems.clear();
            refreshViews();
            notifySelectionChanged();
        }
    }

    /**
     * Sets whether dragging is allowed or not. Only dragging allowed after call to
     * setDragController has been made
     * @param allow Allow or disallow dragging
     */
    public void setDragAllowed(boolean allow) {
        // This is ignored before setDragController, so call order matters.
        if (null != this.dragController) {
            this.dragAllowed = allow;
        }
    }

    /**
     * Refreshes the views that have looks that depends on the item.
     */
    public void refreshViews() {
        List views = getItemViews();
        for (int i = 0; i != views.size(); ++i) {
            View view = (View)views.get(i);
            Object item = getItemForView(view);
            if ((null != view) && (null != item)) {
                notifyViewUpdated(view, item);
            }
        }
    }

    /**
     * Let the selection listener know that selection has changed
     */
    protected void notifySelectionChanged() {
        if (null != selectionChangedListener) {
            this.selectionChangedListener.onSelectionChanged(this.selectedItems);
        }
    }

    /**
     * Notify the ItemViewUpdateListener that a view update is needed
     * @param view View to be updated
     * @param item Item that is represented by this view
     */
    protected void notifyViewUpdated(View view, Object item) {
        if (null != this.itemViewUpdateListener) {
            this.itemViewUpdateListener.onUpdateViewItem(view, item);
        }
    }

    /**
     * Refreshes a view that displays an item
     * @param item Item for view
     */
    public void refreshItem(Object item) {
        View view = getViewForItem(item);
        if (null != view) {
            notifyViewUpdated(view, item);
        }
    }

    /**
     * Sets whether the control is in 'selection mode' or not. Changing the mode clears the selection.
     * @param isOn Whether the control is in 'selection mode' or not
     */
    public void setSelectionMode(boolean isOn) {
        // The mode only changes on a real switch, and the selection listener is then told with an
        // empty list.
        if (isOn != this.selectionMode) {
            this.selectionMode = isOn;
            this.selectedItems.clear();
            this.notifySelectionChanged();
        }
    }

    /**
     * Toggles whether the item is selected or not
     * @param item Item to toggle select mode for
     */
    public void toggleSelection(Object item) {
        // Unlike setItemSelected, this always notifies, even if the view is not on screen.
        if (this.selectedItems.contains(item)) {
            this.selectedItems.remove(item);
        } else {
            this.selectedItems.add(item);
        }
        View view = getViewForItem(item);
        if (null != view) {
            notifyViewUpdated(view, item);
        }
        notifySelectionChanged();
    }

    /**
     * Return all selected views
     * @return All selected views
     */
    public List getSelectedViews() {
        List selectedViews = new ArrayList();
        List views = getItemViews();
        for (int i = 0; i != views.size(); ++i) {
            View view = (View)views.get(i);
            Object item = getItemForView(view);
            if ((null != item) && selectedItems.contains(item)) {
                selectedViews.add(view);
            }
        }
        return selectedViews;
    }

    /**
     * Allow dropping the dragged object on this adapter
     * @param allow Whether to allow dropping on this data set or not.
     */
    public void setDropTargetEnabled(boolean allow) {
        // This has no effect before setDragController, so the flag stays false until a controller
        // exists.
        if (null != dragController) {
            this.dropTargetEnabled = allow;
            if (allow) {
                this.dragController.addDropTarget(ItemAdapterBase.this);
            } else {
                this.dragController.removeDropTarget(ItemAdapterBase.this);
            }
        }
    }

    protected boolean requestDrop(int index, DragData data) {
        if (null != dropFlowListener) {
            // Without a dropFlowListener, drops onto items are always refused.
            Object droppedToItem = getItem(index);
            return dropFlowListener.onDropRequested(this.itemView, droppedToItem, data);
        }
        return false;
    }

    protected boolean requestOrderChange(int index, DragData data) {
        if (null != dropFlowListener) {
            // The dragged item's position is looked up by identity, and the adapter's item at that
            // position is passed on rather than data.item.
            int orderedItemIndex = indexOfItem(data.item);
            Object orderedItem = getItem(orderedItemIndex);
            return dropFlowListener.onOrderChangeRequested(this.itemView, orderedItem, index);
        } else {
            return false;
        }
    }

    /*
     * Drag stuff
     */

    /**
     * Always accepts drops; onDragOver decides what a drop does.
     * @param source Drag source
     * @param x X Position in list view that was dropped
     * @param y Y Position in list view that was dropped
     * @param xOffset Amount of dragview visible to the left of x
     * @param yOffset Amount of dragview visible above y
     * @param dragView Object that's being dragged
     * @param dragInfo Drag extra info
     * @return Always true
     */
    public boolean acceptDrop(IDragSource source,
                              int x, int y, int xOffset, int yOffset,
                              DragPoint dragView, DragData dragInfo) {
        return true;
    }

    /**
     * No drop location estimate is given.
     */
    public Rect estimateDropLocation(IDragSource source,
                                     int x, int y, int xOffset, int yOffset,
                                     DragPoint dragView, DragData dragInfo,
                                     Rect recycle) {
        return null;
    }

    public void getHitRect(Rect outRect) {
        this.itemView.getHitRect(outRect);
    }

    public int getLeft() {
        return this.itemView.getLeft();
    }

    public void getLocationOnScreen(int[] outLocation) {
        this.itemView.getLocationOnScreen(outLocation);
    }

    public int getTop() {
        return this.itemView.getTop();
    }

    public boolean allowDrag() {
        return this.dragAllowed;
    }

    /**
     * Performs the drop action that was determined while dragging over.
     * @param source Drag source
     * @param x X Position in list view that was dropped
     * @param y Y Position in list view that was dropped
     * @param xOffset Amount of dragview visible to the left of x
     * @param yOffset Amount of dragview visible above y
     * @param dragView Object that's being dragged
     * @param dataReference Drag extra info
     */
    public void onDrop(IDragSource source,
                       int x, int y, int xOffset, int yOffset,
                       DragPoint dragView, DragData dataReference) {
        // onDrop acts only on the action and index left by the last onDragOver, which is why
        // acceptDrop can always return true.
        if (DropAction.REFUSE != dropAction) {
            if (DropAction.ACCEPT == dropAction) {
                if (null != this.dropFlowListener) {
                    Object dropToItem = getItem(this.dropIndex);
                    this.dropFlowListener.onDropDone(this.itemView, dropToItem, dataReference);
                }
            } else if (DropAction.ORDER_CHANGE == dropAction) {
                int itemIndex = indexOfItem(dataReference.item);
                // The dragged item may no longer be in items by the time of the drop. In that case
                // the reorder is silently dropped.
                if ((null != this.dropFlowListener) && (-1 != itemIndex)) {
                    Object itemToMove = getItem(itemIndex);
                    // The index passed on is the dragged item's final position as this code
                    // computes it. If the item sits before the drop position, removing it shifts
                    // later items down by one, so dropIndex is used as is. Otherwise the target is
                    // dropIndex+1. For example, moving item 2 with dropIndex 5 gives 5, and moving
                    // item 6 with dropIndex 3 gives 4.
                    int newIndex = itemIndex < this.dropIndex ? this.dropIndex : this.dropIndex+1;
                    this.dropFlowListener.onOrderChangeDone(
                        this.itemView, itemToMove, newIndex);
                }
            }
        }
        // These are reset after every drop so a later drop cannot reuse a stale decision.
        this.dropAction = DropAction.REFUSE;
        this.dropIndex = -1;
    }

    public void onDropCompleted(IDropTarget source, boolean success) {
    }

    public void onDragEnd(
        IDragSource source,
        DragData dragInfo,
        int dragAction) {
        // Without a controller nothing was shown, so there is nothing to clean up.
        if (null != this.dragController) {
            this.scroller.stopScrolling();
            this.dragController.hideDropMarker();
            this.dropHighlighter.clear();
        }
    }

    /**
     * Called when a drag enters the drop target.
     * Stops scrolling and resets the drop action.
     * @param source Drag source
     * @param x X Position in list view that was dropped
     * @param y Y Position in list view that was dropped
     * @param xOffset Amount of dragview visible to the left of x
     * @param yOffset Amount of dragview visible above y
     * @param dragView Object that's being dragged
     * @param dragInfo Drag extra info
     */
    public void onDragEnter(
            IDragSource source,
            int x, int y,
            int xOffset, int yOffset,
            DragPoint dragView,
            DragData dragInfo) {
        // Entering resets the action, so a release without any onDragOver in between refuses the
        // drop.
        this.scroller.stopScrolling();
        this.dropAction = DropAction.REFUSE;
    }

    /**
     * Called when a drag exits the drop target
     * This usually happen if we drag out of view to another control.
     * @param source Drag source
     * @param x X Position in list view that was dropped
     * @param y Y Position in list view that was dropped
     * @param xOffset Amount of dragview visible to the left of x
     * @param yOffset Amount of dragview visible above y
     * @param dragView Object that's being dragged
     * @param dragInfo Drag extra info
     */
    public void onDragExit(
            IDragSource source,
            int x, int y,
            int xOffset, int yOffset,
            DragPoint dragView,
            DragData dragInfo) {
        this.scroller.stopScrolling();
        // This assumes a controller is set. The controller is only present if it delivered this
        // callback after being registered.
        this.dragController.hideDropMarker();
        this.dropHighlighter.clear();
    }

    /**
     * Called while a drag moves over the drop target.
     * Scrolls when near the left or right edge, otherwise determines what a drop would do.
     * @param source Drag source
     * @param x X Position in list view that was dropped
     * @param y Y Position in list view that was dropped
     * @param xOffset Amount of dragview visible to the left of x
     * @param yOffset Amount of dragview visible above y
     * @param dragView Object that's being dragged
     * @param dragInfo Drag extra info
     */
    public void onDragOver(
            IDragSource source,
            int x, int y,
            int xOffset, int yOffset,
            DragPoint dragView,
            DragData dragInfo) {
        /* First we determine the active list view. this might've changed. */
        HorizontalListView targetListView =
                ((MultilineItemView)this.itemView).findItemView(x, y);

        // The pointer can move onto another row of the multiline view. Markers left from the
        // previous row are cleared, and the scroller is retargeted to the new row.
        if (targetListView != this.scroller.getListView()) {
            this.scroller.setListView(targetListView);
            this.dropHighlighter.clear();
            this.dragController.hideDropMarker();
        }
        // A 40 pixel band at each edge scrolls instead of marking a drop. With a width of 480, x
        // above 440 scrolls right and x below 40 scrolls left. dropAction is set to REFUSE so a
        // release while scrolling does nothing.
        int absX = x + 40;

        if (absX > this.itemView.getWidth()) {
            this.scroller.setScrollSide(ScrollSide.RIGHT);
            this.dropHighlighter.clear();
            this.dragController.hideDropMarker();
            this.dropAction = DropAction.REFUSE;
            return;
        }
        if (x < 40) {
            this.scroller.setScrollSide(ScrollSide.LEFT);
            this.dropHighlighter.clear();
            this.dragController.hideDropMarker();
            this.dropAction = DropAction.REFUSE;
            return;
        }

        this.scroller.stopScrolling();
        /* Find the view that's selected by the drag drop x-coordinate */
        View underlyingView = ViewLocator.findChildAt(
            targetListView, x, y - targetListView.getTop());
        // The y value is made relative to the row's top before the child lookup. indexOfView
        // returns -1 for a null view or an unknown item, and both cases are handled by the else
        // branch.
        int underlyingViewIndex = indexOfView(underlyingView);
        if ((null != underlyingView) && (-1 != underlyingViewIndex)) {
            /*
             * x relative to the left edge of the underlying view
             */
            int partX = x - underlyingView.getLeft();
            int displayWidth = underlyingView.getMeasuredWidth();
            int[] underlyingViewPosition = new int[2];

            underlyingView.getLocationOnScreen(underlyingViewPosition);

            boolean dropHandled = false;

            /* First try a move to a new location */
            boolean orderAction = (-1 != items.indexOf(dragInfo.item));
            // The quarters come from the measured width. With displayWidth 200, partX below 50
            // asks to reorder before the item, above 150 asks to reorder after it, and 50..150
            // falls through to a plain drop on the item.
            if (orderAction && (partX < (displayWidth/4))) {
                /* pointer is in left quarter, move before it */
                int newIndex = underlyingViewIndex;
                // The reorder index is the position before the view under the pointer, except at
                // position 0, which gives -1 (before the first item). With underlying index 3 this
                // gives newIndex 2, and the drop means between items 2 and 3.
                if (0 == newIndex) {
                    newIndex = -1;
                } else {
                    --newIndex;
                }
                // beforeIndex is the item on the far side of the gap, clamped at the last
                // position. If the dragged item is on either side of the gap, the move would
                // change nothing, so no marker is shown.
                int beforeIndex =
                    (newIndex < getCount()-1) ? newIndex+1 : newIndex;
                boolean canDrop = !(newIndex >= 0 && getItem(newIndex) == dragInfo.item) &&
                    !(getItem(beforeIndex) == dragInfo.item) &&
                    requestOrderChange(newIndex, dragInfo);
                dropHandled = canDrop;
                if (canDrop) {
                    this.dragController.showDropMarker(
                            underlyingView.getLeft(),
                            underlyingViewPosition[1],
                            59,
                            underlyingView.getHeight(),
                            R.drawable.drop_target, 1);
                    this.dropAction = DropAction.ORDER_CHANGE;
                    this.dropIndex = newIndex;
                }
            } else if (orderAction && (partX > ((displayWidth*3)/4))) {
                /* pointer is in right quarter, move after */
                int newIndex = underlyingViewIndex;
                // For the right quarter the gap lies between the underlying item and the next one.
                // At the last position afterIndex equals newIndex, so only the item itself is
                // checked.
                int afterIndex =
                    (newIndex < getCount()-1) ? newIndex+1 : newIndex;
                boolean canDrop = !(getItem(newIndex) == dragInfo.item) &&
                    !(getItem(afterIndex) == dragInfo.item) &&
                    requestOrderChange(newIndex, dragInfo);
                dropHandled = canDrop;
                if (canDrop) {
                    this.dragController.showDropMarker(
                            underlyingView.getRight(),
                            underlyingViewPosition[1],
                            59,
                            underlyingView.getHeight(),
                            R.drawable.drop_target, 1);
                    this.dropAction = DropAction.ORDER_CHANGE;
                    this.dropIndex = newIndex;
                }
            }
            /* When not successful we may be able to drop here */
            if (!dropHandled && requestDrop(underlyingViewIndex, dragInfo)) {
                this.dragController.hideDropMarker();
                this.dropHighlighter.highlight(underlyingView, true);
                dropHandled = true;
                this.dropAction = DropAction.ACCEPT;
                this.dropIndex = underlyingViewIndex;
            }
            // Neither a reorder nor a drop applies here, so any marker from an earlier move is
            // removed.
            if (!dropHandled) {
                this.dropHighlighter.clear();
                this.dragController.hideDropMarker();
                this.dropAction = DropAction.REFUSE;
            }
        } else {
            this.dropHighlighter.clear();
            this.dragController.hideDropMarker();
            this.dropAction = DropAction.REFUSE;
            this.dropIndex = -1;
        }
    }

    public void onDragStart(IDragSource source, DragData dragInfo, int dragAction) {
    }

    /**
     * The adapter is unregistered from the previous controller so that only one controller sends
     * it callbacks. Passing null detaches it completely.
     */
    public void setDragController(IDragController dragController) {
        if (null != this.dragController) {
            this.dragController.removeDragListener(this);
        }
        this.dragController = dragController;
        if (null != this.dragController) {
            this.dragController.addDragListener(this);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // A data change invalidates the selection and any item waiting for a second tap.
        this.selectedItems.clear();
        this.pendingItem = null;
        // drop pending click messages
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        // Outside selection mode the selection is ignored, so there is nothing to report.
        if (this.selectionMode) {
            this.notifySelectionChanged();
        }
    }

    public enum DropAction {REFUSE, ACCEPT, ORDER_CHANGE }

    /**
     * Message 1: the tap on pendingItem was single (no second tap came in time); message 2: a
     * double tap. A single tap clicks the item, or in selection mode goes to the secondary
     * listener, or toggles the item's selection when there is none.
     */
    static final class MessageHandler extends Handler {
        private final ItemAdapterBase adapter;

        MessageHandler(ItemAdapterBase adapter) {
            this.adapter = adapter;
        }

        static void tap(ItemAdapterBase adapter, Object item) {
            if (!adapter.selectionMode) {
                if (null != adapter.itemClickListener) {
                    adapter.itemClickListener.onItemClicked(item);
                }
            } else if (null != adapter.itemTapListener) {
                adapter.itemTapListener.onItemClicked(item);
            } else {
                adapter.toggleSelection(item);
            }
        }

        @Override
        public void handleMessage(android.os.Message message) {
            if (1 == message.what) {
                adapter.pendingItem = null;
                tap(adapter, message.obj);
            } else if (2 == message.what && null != adapter.itemDoubleClickListener) {
                adapter.itemDoubleClickListener.onItemDoubleClicked(message.obj);
            }
        }
    }

    /** A tap on an item view, taken at once. */
    static final class SingleTapListener implements View.OnClickListener {
        private final ItemAdapterBase adapter;

        SingleTapListener(ItemAdapterBase adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            Object item = adapter.getItemForView(view);
            if (null != item) {
                MessageHandler.tap(adapter, item);
            }
        }
    }

    /** A tap on an item view that may be the first of a double tap: it waits the double-tap time. */
    static final class DoubleTapListener implements View.OnClickListener {
        private final ItemAdapterBase adapter;

        DoubleTapListener(ItemAdapterBase adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            Object item = adapter.getItemForView(view);
            if (null == item) {
                return;
            }
            adapter.handler.removeMessages(1);
            if (item == adapter.pendingItem) {
                adapter.pendingItem = null;
                adapter.handler.sendMessage(adapter.handler.obtainMessage(2, item));
            } else {
                if (null != adapter.pendingItem) {
                    MessageHandler.tap(adapter, adapter.pendingItem);
                }
                adapter.pendingItem = item;
                adapter.handler.sendMessageDelayed(adapter.handler.obtainMessage(1, item), doubleTapTimeout);
            }
        }
    }

    static final class LongTapListener implements View.OnLongClickListener {
        private final ItemAdapterBase adapter;

        LongTapListener(ItemAdapterBase adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onLongClick(View view) {
            Object item = adapter.getItemForView(view);
            if (null != item && null != adapter.itemLongClickListener) {
                adapter.itemLongClickListener.onItemLongClick(item);
                return true;
            }
            return false;
        }
    }
}
