package com.garvofen.common.ralvenia.ui.drag;

import android.view.View;

/**
 * What is being dragged: the view it comes from, its kind ("HistoryItem", "MyList",
 * "MyListItem", "menu") and the item itself.
 */
public class DragData {

	public final View source;
	public final String type;
	public final Object item;

	public DragData(View source, String type, Object item) {
		this.source = source;
		this.type = type;
		this.item = item;
	}
}
