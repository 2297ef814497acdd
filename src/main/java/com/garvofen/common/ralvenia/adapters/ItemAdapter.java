package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.garvofen.ralvenia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The history's codes (those of one thumb_url filter, all without one), newest first, in an
 * item strip. Each item view is tagged with its item; the item view update listener fills it.
 */
public class ItemAdapter extends ItemAdapterBase {

	protected String filter;
	private boolean multiSelect = true;

	public ItemAdapter(Activity activity, MultilineItemView itemView, String filter) {
		super(activity, itemView);
		this.filter = filter;
	}

	/** The items as stored, read under the database lock. */
	protected List<Object> load(DataBaseUtil db) {
		return rows(db.getHistoryTable().getItems(null == filter || 0 == filter.length() ? null : "thumb_url='" + filter + "'"));
	}

	protected static List<Object> rows(Cursor rows) {
		List<Object> loaded = new ArrayList<Object>();
		while (rows.moveToNext()) {
			loaded.add(ApplicationParserCallback.historyItemOf(rows));
		}
		rows.close();
		return loaded;
	}

	/**
	 * Reads the items again in the background, then shows them and tells the listener, handing
	 * back the token.
	 */
	public void reload(final IAsyncOperationListener listener, final Object token) {
		new BackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final List<Object> loaded;
				synchronized (DataBaseUtil.LOCK) {
					loaded = load(AppContext.getInstance().getDataBaseUtil());
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						items.clear();
						items.addAll(loaded);
						notifyDataSetChanged();
						if (null != listener) {
							listener.onOperationComplete(true, token);
						}
					}
				});
			}
		});
	}

	/** Shows the codes of another thumb_url filter (all with null or ""). */
	public void setFilter(String filter) {
		this.filter = filter;
		reload(null, null);
	}

	/** The item of that raw content, null if none. */
	public HistoryItem findItem(String rawData) {
		for (Object item : items) {
			if (item instanceof HistoryItem && ((HistoryItem) item).rawData.equals(rawData)) {
				return (HistoryItem) item;
			}
		}
		return null;
	}

	/** Whether several items can be selected at once (the default); else a tap selects only one. */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@Override
	public void toggleSelection(Object item) {
		if (!multiSelect && !selectedItems.contains(item)) {
			clearSelection();
		}
		super.toggleSelection(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null != convertView ? convertView : layoutInflater.inflate(R.layout.item, parent, false);
		Object item = items.get(position);
		view.setTag(item);
		view.setOnClickListener(null != itemDoubleClickListener ? itemDoubleClickHandler : itemClickHandler);
		view.setOnLongClickListener(itemLongClickHandler);
		notifyViewUpdated(view, item);
		return view;
	}

	@Override
	public View getViewForItem(Object item) {
		for (Object view : getItemViews()) {
			if (item == ((View) view).getTag()) {
				return (View) view;
			}
		}
		return null;
	}

	@Override
	public Object getItemForView(View view) {
		return null == view ? null : view.getTag();
	}
}
