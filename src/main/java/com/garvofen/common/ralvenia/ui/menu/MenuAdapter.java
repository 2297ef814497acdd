package com.garvofen.common.ralvenia.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the data model of the ListView in the drag handle.
 * 
 * 
 */
public class MenuAdapter extends BaseAdapter {

	// Parent context.
	private Context context = null;

	// Layout inflater.
	private LayoutInflater inflater = null;

	/**
	 * Holds MenuItem objects in display order. insertItem refuses duplicate IDs, but getItems
	 * returns this same list, so changes made through it skip that check and notifyDataSetChanged.
	 */
	private List items = new ArrayList();

	// Layout resource of a menu item view.
	private int layoutResId = 0;

	// custom render listener
	private IAdapterFlowListener flowListener = null;

	/** The menu listener. */
	IMenuListener menuListener = null;

	/** The click listener. */
	private View.OnClickListener clickListener = new ItemClickListenerFactory(this);

	/**
	 * Instantiates a new menu adapter.
	 * 
	 * @param context
	 *            the context
	 * @param layout
	 *            the layout
	 * @param listener
	 *            the item event listener
	 */
	public MenuAdapter(final Context context, final int layout,
			final IMenuListener listener) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layout;
		menuListener = listener;
	}

	/**
	 * Gets the {@link MenuItem} ID of the specified view
	 * 
	 * @param view
	 *            the view
	 * @return the {@link MenuItem} ID of the specified view
	 * 
	 */
	public static int getMenuItemId(final View view) {
		// Returns -1 for a null view, a missing tag or a tag that is not an ItemTag. Callers treat
		// -1 as "no item".
		return view == null || view.getTag() == null
				|| !(view.getTag() instanceof ItemTag) ? -1
				: ((ItemTag) view.getTag()).item.getId();
	}

	/**
	 * Gets the items.
	 * 
	 * @return the items
	 */
	public List getItems() {
		return this.items;
	}

	/**
	 * Sets the layout resource
	 * 
	 * @param resource
	 *            the menu items layout resource ID to apply
	 * 
	 * 
	 */
	public synchronized void setLayoutResId(final int resource) {
		this.layoutResId = resource;
	}

	/**
	 * Clears out the view and applies the related item properties
	 * 
	 * @param view
	 *            the view to render
	 * 
	 * 
	 */
	public void bindItemView(final View view) {
		// Views without an ItemTag are left untouched. setup uses the item cached in the tag, not
		// a lookup by ID.
		if (view != null) {
			if (view.getTag() instanceof ItemTag) {
				((ItemTag) view.getTag()).item.setup(view);
			}
		}
	}

	/**
	 * Sets the flow listener.
	 * 
	 * @param listener
	 *            the IAdapterFlowListener
	 */
	public void setFlowListener(IAdapterFlowListener listener) {
		flowListener = listener;
	}

	/**
	 * Inserts a new item
	 * 
	 * @param item
	 *            the item to insert
	 * @param index
	 *            the position where the item has to be inserted
	 * @return <tt>TRUE</tt> if the item was successfully added,
	 *         <code>FALSE</code> if an item with the same ID already exists
	 *         or the specified index is wrong
	 * 
	 */
	public boolean insertItem(final MenuItem item, final int index) {
		boolean success = false;

		// An index equal to the size appends, and a larger one is refused. With 3 items, index 3
		// appends and index 4 returns false. A negative index is not checked here, so List.add
		// throws for it.
		if (this.containsItemId(item.getId()) || index > items.size()) {
			success = false;
		} else {
			items.add(index, item);
			notifyDataSetChanged();
			success = true;
		}
		return success;
	}

	/**
	 * Gets the index of the specified view inside of all of the adapters items.
	 * 
	 * @param menuItemView
	 *            the {@link View} to get the index from
	 * @return the index of the specified view inside of the adapter items
	 * 
	 */
	public int getItemIndex(View menuItemView) {
		int index = -1;

		/* if the view is not null and the tag contains a menu item object: */
		if (menuItemView != null && menuItemView.getTag() != null
				&& menuItemView.getTag() instanceof ItemTag) {

			// Matches by identity against the cached item, so a different MenuItem instance with
			// the same ID gives -1.
			ItemTag tag = (ItemTag) menuItemView.getTag();

			/* iterate over all items: */
			for (int i = 0; i != items.size(); i++) {

				/* if the current item is the item from the tag: */
				if (tag.item == items.get(i)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Removes the specified item
	 * 
	 * @param itemId
	 *            the ID of the item to remove
	 * 
	 * @return <tt>TRUE</tt> if exists and has been removed, <tt>FALSE</tt>
	 *         otherwise
	 * 
	 */
	public boolean removeItem(int itemId) {

		boolean success = false;
		MenuItem checkItem = this.findItemById(itemId);
		if (checkItem != null) {
			items.remove(checkItem);
			notifyDataSetChanged();
			success = true;
		}
		return success;
	}

	/**
	 * Finds an item with the given <code>itemId</code>
	 * 
	 * @param itemId
	 *            the itemId
	 * @return the found item or <code>NULL</code> if no item with the given ID
	 *         has been found.
	 * 
	 */
	public MenuItem findItemById(final int itemId) {

		MenuItem checkItem = null;
		// Linear scan. The first item with a matching ID wins.
		for (final Iterator iterator = items.iterator(); iterator
				.hasNext();) {
			final MenuItem item = (MenuItem) iterator.next();
			if (itemId == item.getId()) {
				checkItem = item;
				break;
			}
		}
		return checkItem;
	}

	/**
	 * Checks if an item with the given <code>itemId</code> has already been
	 * added
	 * 
	 * @param itemId
	 *            the itemId
	 * @return <tt>TRUE</tt> if the item with the specified <code>itemId</code>
	 *         already exists, <code>FALSE</code> otherwise
	 * 
	 */
	public boolean containsItemId(final int itemId) {

		boolean isContained = false;
		for (final Iterator iterator = items.iterator(); iterator
				.hasNext();) {
			final MenuItem menuItem = (MenuItem) iterator.next();
			if (itemId == menuItem.getId()) {
				isContained = true;
				break;
			}
		}
		return isContained;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int index) {
		// An out-of-range index throws, as List.get does.
		return items.get(index);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view still carries its previous item. The tag and both listeners are
		// therefore set again on every call.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
		}

		MenuItem item = (MenuItem) items.get(position);

		ItemTag itemTag = new ItemTag();
		itemTag.item = item; // cache the current menu item in the view
		convertView.setTag(itemTag);

		convertView.setOnClickListener(new ItemClickListener(this, item));

		convertView
				.setOnLongClickListener(new ItemLongClickListener(this, item));

		// Must run after setTag, because bindItemView reads the item from the tag.
		this.bindItemView(convertView);

		// The flow listener receives the fully bound view. MenuController starts entrance
		// animations from here.
		if (flowListener != null) {
			flowListener.onMenuItemViewCreated(convertView, item);
		}
		return convertView;
	}

	/** A click on an enabled item goes to the menu listener. */
	static final class ItemClickListener implements View.OnClickListener {
		private final MenuAdapter adapter;
		private final MenuItem item;

		ItemClickListener(MenuAdapter adapter, MenuItem item) {
			this.adapter = adapter;
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			if (item.isEnabled() && adapter.menuListener != null) {
				adapter.menuListener.onMenuItemClicked(item);
			}
		}
	}

	static final class ItemLongClickListener implements View.OnLongClickListener {
		private final MenuAdapter adapter;
		private final MenuItem item;

		ItemLongClickListener(MenuAdapter adapter, MenuItem item) {
			this.adapter = adapter;
			this.item = item;
		}

		@Override
		public boolean onLongClick(View view) {
			return item.isEnabled() && adapter.menuListener != null && adapter.menuListener.onMenuItemLongClick(item);
		}
	}

	/** A click on any item view: the item is the one its tag holds. */
	static final class ItemClickListenerFactory implements View.OnClickListener {
		private final MenuAdapter adapter;

		ItemClickListenerFactory(MenuAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(View view) {
			if (view.getTag() instanceof ItemTag) {
				new ItemClickListener(adapter, ((ItemTag) view.getTag()).item).onClick(view);
			}
		}
	}

	/**
	 * Interface to release content creation responsibility from
	 * MenuAdapter
	 * 
	 */
	public interface IAdapterFlowListener {

		/**
		 * This method is triggered by MenuAdapter to release content creation
		 * responsibility
		 * 
		 * 
		 * @param menuItem
		 *            the menu item that corresponds to the created view
		 * @param view
		 *            an instanced - and already binded item view
		 * 
		 * 
		 * 
		 */
		void onMenuItemViewCreated(View view, MenuItem menuItem);
	}
}
