package com.garvofen.common.ralvenia.ui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.garvofen.common.ralvenia.listeners.IDropFlowListener;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.animation.SlideAnimation;
import com.garvofen.common.ralvenia.ui.drag.DragData;
import com.garvofen.common.ralvenia.ui.drag.DragPoint;
import com.garvofen.common.ralvenia.ui.drag.DropHighlighter;
import com.garvofen.common.ralvenia.ui.drag.IDragController;
import com.garvofen.common.ralvenia.ui.drag.IDragListener;
import com.garvofen.common.ralvenia.ui.drag.IDragSource;
import com.garvofen.common.ralvenia.ui.drag.IDropTarget;
import com.garvofen.common.ralvenia.ui.utils.HorizontalListViewScroller;
import com.garvofen.common.ralvenia.ui.utils.HorizontalListViewScroller.ScrollSide;
import com.garvofen.common.ralvenia.ui.utils.ViewLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This class controls the main menu drag handle interactions.
 * 
 * 
 */
public class MenuController implements IDragListener, IDragSource, IDropTarget,
		IMenuListener, MenuAdapter.IAdapterFlowListener, Observer {

	// Main activity the menu belongs to
	private Context context = null;

	// Bottom menu listView
	private HorizontalListView listView = null;

	// Scrolls the list view while dragging near its edges
	private HorizontalListViewScroller scroller = null;

	// Contains the Ids of the menu items that have to be animated if they
	// appear. This list gets filled when items are added.
	private List animatingIds = new ArrayList();

	/** The adapter. */
	MenuAdapter adapter = null;

	/** The layout resource of the menu items. */
	private int adapterLayoutId = -1;

	/** The menu listener. */
	private IMenuListener menuListener = null;

	/** The drag controller. */
	private IDragController dragController = null;

	/** The draggable. */
	private boolean draggable = false;

	/** The drop target registered. */
	private boolean dropTargetRegistered = false;

	/** The drop flow listener. */
	private IDropFlowListener dropFlowListener = null;

	/**
	 * The action for the current drop, {@link DropAction#REFUSE}
	 * if the drop item has been refused
	 */
	protected DropAction dropAction = DropAction.REFUSE;

	/** The drop position. */
	protected int dropPosition = -1;

	/** The drop marker. */
	private DropHighlighter dropMarker;

	/**
	 * Instantiates a new menu controller.
	 * 
	 * @param context
	 *            the context
	 * @param listView
	 *            the list view
	 */
	public MenuController(final Context context,
			final HorizontalListView listView) {
		this.context = context;
		// The adapter starts with layout -1. setLayoutResId must supply a real layout before the
		// list inflates any item view.
		adapter = new MenuAdapter(this.context, adapterLayoutId, this);
		this.listView = listView;
		scroller = new HorizontalListViewScroller(this.listView);
		dropMarker = new DropHighlighter(context, -99);
		// Makes this controller the adapter's flow listener so entrance animations run when item
		// views are created.
		this.setAdapter(adapter);
		listView.setAdapter(adapter);
	}

	/**
	 * Method to create the entrance-animation for the main menu.
	 * 
	 * 
	 * 
	 */
	public static Animation createShowAnimation(final View view) {

		// Takes 300 ms in total. The slide runs from 0 to 200 ms, and the fade starts at 200 ms
		// and lasts 100 ms, so the item shows only once expanded. FillBefore keeps it transparent
		// during the offset.
		final AnimationSet animationSet = new AnimationSet(true);

		// Fade-in.
		final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setFillEnabled(true);
		alpha.setStartOffset(200);
		alpha.setDuration(100);
		alpha.setFillBefore(true);
		alpha.setFillAfter(true);
		animationSet.addAnimation(alpha);

		// Horizontal expand.
		final SlideAnimation expand = new SlideAnimation(view, 0, -2, -1, -2);
		expand.setDuration(200);
		expand.setFillBefore(true);
		expand.setFillAfter(true);
		animationSet.addAnimation(expand);

		return animationSet;
	}

	/**
	 * Method to create the exit-animation for the main menu.
	 * 
	 * 
	 * 
	 */
	public static Animation createHideAnimation(final View view) {

		final AnimationSet animationSet = new AnimationSet(true);

		// Fade-out.
		final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(200);
		alpha.setFillBefore(true);
		alpha.setFillAfter(true);
		animationSet.addAnimation(alpha);

		// Horizontal collapse.
		final SlideAnimation collapse = new SlideAnimation(view, -1, -2, 0, -2);
		collapse.setDuration(200);
		collapse.setFillBefore(true);
		collapse.setFillAfter(true);
		animationSet.addAnimation(collapse);

		return animationSet;
	}

	/**
	 * Helper method to find a view by its menu item id.
	 * 
	 * @param itemId
	 *            the item id
	 * 
	 * 
	 * @return menuitem view
	 */
	private View findViewByItemId(final int itemId) {
		View resultView = null;
		// Searches only the list's current children, so an item that is not on screen yields null.
		// The loop does not stop at a match, so the last matching child wins.
		for (int i = 0; i != listView.getChildCount(); i++) {
			final View view1 = listView.getChildAt(i);
			if (itemId == MenuAdapter.getMenuItemId(view1)) {
				resultView = view1;
			}
		}
		return resultView;
	}

	/**
	 * Gets the items.
	 * 
	 * @return the items
	 */
	public List getItems() {
		return adapter.getItems();
	}

	/**
	 * Sets the layout resource.
	 * 
	 * @param resource
	 *            the menu items layout resource ID to apply
	 */
	public void setLayoutResId(final int resource) {
		adapter.setLayoutResId(resource);
	}

	/**
	 * Sets the drop flow listener.
	 * 
	 * @param listener
	 *            the new drop flow listener
	 */
	public void setDropFlowListener(IDropFlowListener listener) {
		dropFlowListener = listener;
	}

	/**
	 * Sets the menu listener.
	 * 
	 * @param listener
	 *            the new menu listener
	 */
	public void setMenuListener(IMenuListener listener) {
		menuListener = listener;
	}

	/**
	 * Sets the adapter.
	 * 
	 * @param adapter
	 *            the new adapter
	 */
	public void setAdapter(MenuAdapter adapter) {
		if (this.adapter != null) {
			// Detaches from the previous adapter so it no longer calls back into this controller.
			this.adapter.setFlowListener((MenuAdapter.IAdapterFlowListener) null);
		}
		this.adapter = adapter;
		this.adapter.setFlowListener(this);
	}

	/**
	 * Sets the drop target enabled.
	 * 
	 * @param enabled
	 *            <tt>TRUE</tt> allows acceptDrop() calls on the target, if
	 *            <tt>FALSE</tt> not
	 */
	public void setDropTargetEnabled(boolean enabled) {
		// With no drag controller, nothing is registered and dropTargetRegistered keeps its old
		// value, so setDragController must come first.
		if (dragController != null) {
			dropTargetRegistered = enabled;
			if (enabled) {
				dragController.addDropTarget(this);
			} else {
				dragController.removeDropTarget(this);
			}
		}
	}

	/**
	 * Asks the drop flow listener whether the dragged data may be dropped on
	 * the item at the given index.
	 * 
	 * @param index
	 *            the index
	 * @param dragData
	 *            the current drag data object
	 * 
	 * 
	 * @return the result of the drop
	 */
	protected boolean requestDrop(int index, DragData dragData) {
		// With no drop flow listener, every drop is refused.
		return dropFlowListener != null
				&& dropFlowListener.onDropRequested(listView,
						adapter.getItem(index), dragData);
	}

	/**
	 * This method removes an item
	 * 
	 * @param itemId
	 *            the item Id to remove
	 * @param animate
	 *            set to <code>TRUE</code> to animate the removal, otherwise the
	 *            view will be removed immediately
	 * 
	 * @return <tt>TRUE</tt> if the operation was successful, otherwise
	 *         <tt>FALSE</tt> if no item matching the `itemId` exists
	 * 
	 * 
	 */
	public synchronized boolean removeItem(int itemId, boolean animate) {
		boolean success = false;

		if (adapter.containsItemId(itemId)) {

			MenuItem menuItem = adapter.findItemById(itemId);
			// The observer is removed at once, even when the view removal waits for the animation,
			// so title updates stop immediately.
			menuItem.deleteObserver(this);
			if (animate) {
				final View view = this.findViewByItemId(itemId);
				// When animated, the adapter entry is not removed in this method. A view that is
				// not on screen is removed directly. The return value is true in all cases.
				if (view != null) {
					// Animate hiding.
					Animation anim = MenuController.createHideAnimation(view);
					anim.setAnimationListener(new AnimationEndListener(this,
							itemId));
					view.startAnimation(anim);
				} else {
					adapter.removeItem(itemId);
				}
			} else {
				adapter.removeItem(itemId);
			}

			success = true;
		}

		return success;
	}

	/**
	 * Adds an item to the menu.
	 * 
	 * @param item
	 *            the menu item to add
	 * @param position
	 *            if set to <code>-1</code> the item will be added as the last
	 *            menu item, otherwise the item will be plugged in at the given
	 *            position
	 * @param animate
	 *            if set to <code>TRUE</code> the item will be animated,
	 *            otherwise it will be plugged in just like all other items
	 * 
	 * @return always <code>FALSE</code>
	 * 
	 */
	@SuppressWarnings("boxing")
	public boolean addItem(final MenuItem item, int position,
			final boolean animate) {
		final int itemId = item.getId();
		// -1 means append. With 4 items, the position becomes 4.
		if (-1 == position) {
			position = adapter.getCount();
		}

		// Add if valid.
		if (!adapter.containsItemId(itemId) && position >= 0
				&& position <= adapter.getCount()
				&& !animatingIds.contains(itemId)) {
			// Only positions in the visible range are queued. The last visible index is excluded
			// by the < comparison. The animation starts when getView creates the view.
			if (animate && position >= listView.getFirstVisibleItemIndex()
					&& position < listView.getLastVisibleItemIndex()) {
				animatingIds.add(itemId);
			}

			// register to detect item title state changes
			item.addObserver(this);
			adapter.insertItem(item, position);
		}

		return false;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#acceptDrop(com.garvofen.common.ralvenia.ui.drag.IDragSource,
	 *      int, int, int, int, com.garvofen.common.ralvenia.ui.drag.DragPoint,
	 *      com.garvofen.common.ralvenia.ui.drag.DragData)
	 */
	@Override
	public boolean acceptDrop(IDragSource source, int x, int y, int xOffset,
			int yOffset, DragPoint dragPoint, DragData dragData) {
		return true;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDragSource#allowDrag()
	 */
	@Override
	public boolean allowDrag() {
		return draggable;
	}

	/**
	 * Gets the item with the given ID.
	 * 
	 * @param itemId
	 *            the item id
	 * 
	 * 
	 * @return the specified item
	 */
	public MenuItem getItem(final int itemId) {
		return adapter.findItemById(itemId);
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#estimateDropLocation(com.garvofen.common.ralvenia.ui.drag.IDragSource,
	 *      int, int, int, int, com.garvofen.common.ralvenia.ui.drag.DragPoint,
	 *      com.garvofen.common.ralvenia.ui.drag.DragData, android.graphics.Rect)
	 */
	@Override
	public Rect estimateDropLocation(IDragSource source, int x, int y,
			int xOffset, int yOffset, DragPoint dragPoint, DragData dragData,
			Rect recycle) {
		return null;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#getHitRect(android.graphics.Rect)
	 */
	@Override
	public void getHitRect(Rect outRect) {
		listView.getHitRect(outRect);
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#getLeft()
	 */
	@Override
	public int getLeft() {
		return listView.getLeft();
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#getLocationOnScreen(int[])
	 */
	@Override
	public void getLocationOnScreen(int[] location) {

		final int visible = listView.getVisibility();
		// location needs at least two slots. When the list is not VISIBLE, its measured width and
		// height minus one are written instead of a screen position.
		if (visible == View.VISIBLE) {
			listView.getLocationOnScreen(location);

		} else {
			location[0] = listView.getMeasuredWidth() - 1;
			location[1] = listView.getMeasuredHeight() - 1;
		}
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#getTop()
	 */
	@Override
	public int getTop() {
		return listView.getTop();
	}

	/**
	 * The drag operation has terminated.
	 * 
	 * @param source
	 *            A DragSource object representing the source of the drag
	 * @param data
	 *            The data that was being dragged
	 * @param action
	 *            The action that was performed on the drag
	 */
	@Override
	public void onDragEnd(IDragSource source, DragData data, int action) {
		// Cleans up only when a drag controller is set. onDragExit and onDragOver use it without a
		// check, so they depend on one being present.
		if (dragController != null) {
			scroller.stopScrolling();
			dragController.hideDropMarker();
			dropMarker.clear();
		}
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#onDragEnter(com.garvofen.common.ralvenia.ui.drag.IDragSource,
	 *      int, int, int, int, com.garvofen.common.ralvenia.ui.drag.DragPoint,
	 *      com.garvofen.common.ralvenia.ui.drag.DragData)
	 */
	@Override
	public void onDragEnter(IDragSource source, int x, int y, int xOffset,
			int yOffset, DragPoint dragPoint, DragData dragData) {
		scroller.stopScrolling();
		// Every entry starts as refused. Only onDragOver can change this to ACCEPT.
		dropAction = DropAction.REFUSE;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#onDragExit(com.garvofen.common.ralvenia.ui.drag.IDragSource,
	 *      int, int, int, int, com.garvofen.common.ralvenia.ui.drag.DragPoint,
	 *      com.garvofen.common.ralvenia.ui.drag.DragData)
	 */
	@Override
	public void onDragExit(IDragSource source, int x, int y, int xOffset,
			int yOffset, DragPoint dragPoint, DragData dragData) {
		scroller.stopScrolling();
		dragController.hideDropMarker();
		dropMarker.clear();
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDropTarget#onDragOver(com.garvofen.common.ralvenia.ui.drag.IDragSource,
	 *      int, int, int, int, com.garvofen.common.ralvenia.ui.drag.DragPoint,
	 *      com.garvofen.common.ralvenia.ui.drag.DragData)
	 */
	@Override
	public void onDragOver(final IDragSource source, final int x,
			final int y, final int xOffset, final int yOffset,
			final DragPoint dragPoint, final DragData dragData) {

		// width of the edge zones that scroll the list
		final int markerPadding = 40;
		// x is relative to the list, and a 40-pixel band at each edge scrolls instead of targeting
		// items. For a list 480 wide, x above 440 scrolls right and x below 40 scrolls left.
		if (x + markerPadding > this.listView.getWidth()) {
			scroller.setScrollSide(ScrollSide.RIGHT);
			dropMarker.clear();
			dragController.hideDropMarker();
			dropAction = DropAction.REFUSE;
		} else if (x < markerPadding) {
			scroller.setScrollSide(ScrollSide.LEFT);
			dropMarker.clear();
			dragController.hideDropMarker();
			dropAction = DropAction.REFUSE;
		} else {
			scroller.stopScrolling();
			// determine target view
			final View targetView = ViewLocator.findChildAt(listView, x, y);
			// index of the target view among the adapter items, -1 if none
			final int itemIndex = adapter.getItemIndex(targetView);

			// if we have a target and valid item index
			if (targetView != null && -1 != itemIndex) {
				// What is the middle of the target view ?
				final int middleX = targetView.getMeasuredWidth() / 2;

				// compute the touch x relative to the drop target
				final int posX = x - targetView.getLeft();

				// calculate drop target view location on screen
				final int drawLayer[] = new int[2];
				targetView.getLocationOnScreen(drawLayer);

				// check if we can drop onto the target view
				boolean accepted = requestDrop(itemIndex, dragData);
				if (accepted) {
					dragController.hideDropMarker();
					dropMarker.highlight(targetView, true);
					dropAction = DropAction.ACCEPT;
					dropPosition = itemIndex;
				}
				// the receiving item has been refused
				if (!accepted) {
					dropMarker.clear();
					dragController.hideDropMarker();
					dropAction = DropAction.REFUSE;
				}
			} else {
				// hide the drop marker if there is nothing to be dropped on
				dropMarker.clear();
				// dropAction is not changed here. A drop over a gap between items still uses the
				// last accepted item.
				dragController.hideDropMarker();
			}
		}
	}

	/**
	 * Nothing to do when a drag starts.
	 * 
	 * @param source
	 *            the source
	 * @param data
	 *            the data
	 * @param action
	 *            the action
	 */
	@Override
	public void onDragStart(IDragSource source, DragData data, int action) {
	}

	/**
	 * 
	 * Do the drop.
	 * 
	 * @param source
	 *            the source
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param xOffset
	 *            the x offset
	 * @param yOffset
	 *            the y offset
	 * @param dragPoint
	 *            the drag point
	 * @param dragData
	 *            the drag data
	 */
	@Override
	public void onDrop(IDragSource source, int x, int y, int xOffset,
			int yOffset, DragPoint dragPoint, DragData dragData) {
		// Only ACCEPT hands the item at dropPosition to the listener. Nothing in this class sets
		// ORDER_CHANGE.
		if (DropAction.REFUSE != dropAction) {
			if (DropAction.ACCEPT == dropAction) {
				if (dropFlowListener != null) {
					final Object toDrop = adapter.getItem(dropPosition);
					dropFlowListener.onDropDone(listView, toDrop, dragData);
				}
			}
		}
		// Reset after every drop, so the next drag starts as refused with no position.
		dropAction = DropAction.REFUSE;
		dropPosition = -1;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDragSource#onDropCompleted(com.garvofen.common.ralvenia.ui.drag.IDropTarget,
	 *      boolean)
	 */
	@Override
	public void onDropCompleted(IDropTarget target, boolean success) {
		// do nothing - handled by onDrop() and onDragEnd()
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.menu.IMenuListener#onMenuItemClicked(com.garvofen.common.ralvenia.ui.menu.MenuItem)
	 */
	@Override
	public void onMenuItemClicked(MenuItem item) {
		if (menuListener != null) {
			menuListener.onMenuItemClicked(item);
		}
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.menu.IMenuListener#onMenuItemLongClick(com.garvofen.common.ralvenia.ui.menu.MenuItem)
	 */
	@Override
	public boolean onMenuItemLongClick(MenuItem item) {
		// When dragging is enabled, a long click starts a copy drag and counts as consumed.
		// Otherwise the menu listener decides, and with no listener the click still counts as
		// consumed.
		boolean consumed = true;
		if (draggable && dragController != null) {
			dragController.startDrag(findViewByItemId(item.getId()), this,
					new DragData(null, "menu", item.getTitle()),
					IDragController.DRAG_ACTION_COPY);
		} else if (menuListener != null) {
			consumed = menuListener.onMenuItemLongClick(item);
		}
		return consumed;
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.menu.MenuAdapter.IAdapterFlowListener#onMenuItemViewCreated(android.view.View,
	 *      com.garvofen.common.ralvenia.ui.menu.MenuItem)
	 */
	@Override
	public synchronized void onMenuItemViewCreated(final View view,
			final MenuItem menuItem) {
		// Boxed so that contains and remove match by value. remove(int) would treat the ID as an
		// index.
		final Integer idAsInt = new Integer(menuItem.getId());
		if (animatingIds.contains(idAsInt)) {
			// Removing the ID limits the animation to the first view creation after insertion, so
			// later rebinds do not replay it.
			animatingIds.remove(idAsInt);
			// Create animation.
			final Animation anim = MenuController.createShowAnimation(view);
			anim.setFillBefore(true); // delay start
			view.startAnimation(anim);
		}
	}

	/**
	 * @see com.garvofen.common.ralvenia.ui.drag.IDragSource#setDragController(com.garvofen.common.ralvenia.ui.drag.IDragController)
	 */
	@Override
	public void setDragController(final IDragController controller) {
		// Moves the listener registration, so only the current controller notifies this object.
		if (dragController != null) {
			dragController.removeDragListener(this);
		}
		this.dragController = controller;
		if (this.dragController != null) {
			this.dragController.addDragListener(this);
		}
	}

	/**
	 * Whenever the entity title changes the entry or any occurrence inside the
	 * menu will be affected.
	 * 
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof MenuItem) {
			MenuItem menuItem = (MenuItem) observable;

			// Only a child view on screen is refreshed here. Other items show the new title the
			// next time getView binds them.
			View view = findViewByItemId(menuItem.getId());

			if (view != null) {
				if (view.getTag() instanceof ItemTag) {
					ItemTag tag = (ItemTag) view.getTag();
					// The tag's item is updated only when the titles differ. The view is rebound
					// either way.
					if (!tag.item.getTitle().equals(menuItem.getTitle())) {
						tag.item.setTitle(menuItem.getTitle());
					}
				}
				adapter.bindItemView(view);
			}
		}
	}

	/** Once its hide animation is over, the item leaves the menu. */
	static final class AnimationEndListener implements Animation.AnimationListener {
		private final MenuController controller;
		private final int itemId;

		AnimationEndListener(MenuController controller, int itemId) {
			this.controller = controller;
			this.itemId = itemId;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			controller.adapter.removeItem(itemId);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * MenuController resets this to REFUSE after every drop. Only ACCEPT reaches the drop flow
	 * listener.
	 */
	public enum DropAction {
	
		/** Unwanted Item is dragged onto the drop target*/
		REFUSE,
		/** wanted Item is dragged onto the drop target*/
		ACCEPT, 
		/**Order of items changed*/
		ORDER_CHANGE
	}
}
