package com.garvofen.common.ralvenia.ui.menu;

import android.content.Context;
import android.widget.BaseAdapter;

import com.garvofen.common.ralvenia.ui.HorizontalListView;

/**
 * Shows an adapter's items in a MultilineItemView, and tells where its first line is scrolled:
 * the index of the first item shown, and the last index it can reach (the items after it fill
 * the line).
 */
public class ListPresenter {

	private final MultilineItemView itemView;
	private BaseAdapter adapter;

	public ListPresenter(Context context, MultilineItemView itemView) {
		this.itemView = itemView;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		itemView.setAdapter(adapter);
	}

	public void setMaxLines(int maxLines) {
		itemView.setMaxLines(maxLines);
	}

	private HorizontalListView firstLine() {
		return itemView.getChildCount() == 0 ? null : (HorizontalListView) itemView.getChildAt(0);
	}

	public int getCurrentIndex() {
		HorizontalListView line = firstLine();
		return line == null ? 0 : line.getFirstVisibleItemIndex();
	}

	public int getLastIndex() {
		HorizontalListView line = firstLine();
		if (line == null || line.getAdapter() == null) {
			return 0;
		}
		return Math.max(0, line.getAdapter().getCount() - line.getChildCount());
	}
}
