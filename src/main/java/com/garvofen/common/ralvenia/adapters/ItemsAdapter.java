package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;
import android.database.Cursor;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.listeners.OnItemClickListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;

import java.util.List;

/**
 * My codes (the generated codes) in their order, in an item strip.
 */
public class ItemsAdapter extends ItemAdapter {

	private HistoryItem lastUsedItem;
	private SynchronizationEngine.ISynchronizationListener synchronizationListener;

	public ItemsAdapter(Activity activity, MultilineItemView itemView, String filter) {
		super(activity, itemView, filter);
	}

	@Override
	protected List<Object> load(DataBaseUtil db) {
		return rows(db.getGeneratedTable().getItems(null));
	}

	/** The click listener hears every tap, in selection mode too (it decides what a tap does). */
	@Override
	public void setItemClickListener(OnItemClickListener listener) {
		super.setItemClickListener(listener);
		setSecondaryItemClickListener(listener);
	}

	/** The listener is told of the synchronisations (my codes change with them). */
	public void setSynchronizationListener(SynchronizationEngine.ISynchronizationListener listener) {
		SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
		if (null != synchronizationListener) {
			engine.removeListener(synchronizationListener);
		}
		synchronizationListener = listener;
		if (null != listener) {
			engine.addListener(listener);
		}
	}

	/** The code the user opened last (to edit it). */
	public void setLastUsedItem(HistoryItem item) {
		lastUsedItem = item;
	}

	/** Reads the last used code again from my codes (it may have been edited) and shows it. */
	public void updateItems() {
		if (null == lastUsedItem || -1 == items.indexOf(lastUsedItem)) {
			return;
		}
		HistoryItem stored = null;
		synchronized (DataBaseUtil.LOCK) {
			Cursor row = AppContext.getInstance().getDataBaseUtil().getGeneratedTable().getItems(null);
			while (row.moveToNext() && null == stored) {
				if (row.getLong(row.getColumnIndex("_id")) == lastUsedItem.databaseId) {
					stored = ApplicationParserCallback.historyItemOf(row);
				}
			}
			row.close();
		}
		if (null != stored) {
			items.set(items.indexOf(lastUsedItem), stored);
			lastUsedItem = stored;
			notifyDataSetChanged();
		}
	}
}
