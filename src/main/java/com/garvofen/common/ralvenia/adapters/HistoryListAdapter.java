package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;

import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;
import com.ralvenia.sdk.barcode.Tag;

/**
 * The scanner's strip of recent codes (the whole history, newest first): a scanned code comes
 * first in it at once, before it is saved.
 */
public class HistoryListAdapter extends ItemAdapter {

	public HistoryListAdapter(Activity activity, MultilineItemView itemView) {
		super(activity, itemView, null);
	}

	/**
	 * Puts the scanned code first: its item when the strip has it, a new one otherwise. The
	 * listeners get the item: added at once, animated once the strip shows it.
	 */
	public boolean addScannedTag(Tag tag, IAsyncOperationListener added, final IAsyncOperationListener animated) {
		HistoryItem item = findItem(tag.getRawData());
		if (null != item) {
			items.remove(item);
		} else {
			item = new HistoryItem(System.currentTimeMillis(), HistoryUtils.getContentTypeName(tag.getContentType()),
					tag.getRawData(), tag.getContentType(), tag.getBarcodeType(), tag.getTitle(), "", -1, false);
		}
		items.add(0, item);
		notifyDataSetChanged();
		scrollToPosition(0);
		if (null != added) {
			added.onOperationComplete(true, item);
		}
		if (null != animated) {
			final HistoryItem shown = item;
			itemView.post(new Runnable() {
				@Override
				public void run() {
					animated.onOperationComplete(true, shown);
				}
			});
		}
		return true;
	}

	/** Marks the code's item as being parsed or not, and shows it so. */
	public void updateItemState(String rawData, boolean parsing) {
		HistoryItem item = findItem(rawData);
		if (null != item) {
			item.parsing = parsing;
			refreshItem(item);
		}
	}

	/** Scrolls the strip's lines to the item at that position. */
	public void scrollToPosition(int position) {
		for (int i = 0; i != itemView.getChildCount(); ++i) {
			if (itemView.getChildAt(i) instanceof HorizontalListView) {
				((HorizontalListView) itemView.getChildAt(i)).scrollToItem(position, false);
			}
		}
	}
}
