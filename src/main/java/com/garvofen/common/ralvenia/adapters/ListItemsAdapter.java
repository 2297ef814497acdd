package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;
import android.database.Cursor;

import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.switcher.ApplicationDefaults;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one of my lists (the favourites when isFavourite) in their order; they are
 * dragged (and so reordered) only while the screen is in its default mode.
 */
public class ListItemsAdapter extends ItemAdapter {

	private final String listName;
	private final boolean isFavourite;
	private ApplicationDefaults.IItemsModeGetter modeGetter;

	public ListItemsAdapter(Activity activity, MultilineItemView itemView, String listName, boolean isFavourite) {
		super(activity, itemView, null);
		this.listName = listName;
		this.isFavourite = isFavourite;
	}

	@Override
	protected List<Object> load(DataBaseUtil db) {
		Cursor rows = isFavourite ? db.getListsTable().getFavoriteItems() : db.getListsTable().getItemsByListName(listName);
		List<Object> entries = new ArrayList<Object>();
		for (Object row : rows(rows)) {
			HistoryItem item = (HistoryItem) row;
			AdTagItem entry = new AdTagItem(item.databaseId, item.rawData, item.contentType, item.barcodeType, item.title,
					item.image, item.userEdited);
			entry.icon = item.icon;
			entry.timestamp = item.timestamp;
			entries.add(entry);
		}
		return entries;
	}

	/** The click listener hears every tap, in selection mode too (it decides what a tap does). */
	@Override
	public void setItemClickListener(OnItemClickListener listener) {
		super.setItemClickListener(listener);
		setSecondaryItemClickListener(listener);
	}

	public void setItemsModeGetter(ApplicationDefaults.IItemsModeGetter getter) {
		modeGetter = getter;
	}

	@Override
	public boolean allowDrag() {
		return super.allowDrag()
				&& (null == modeGetter || ApplicationDefaults.ItemsMode.DEFAULT == modeGetter.getItemsMode());
	}
}
