/*
 * Callback that receives the long-clicked item as an untyped object.
 */
package com.garvofen.common.ralvenia.listeners;

public interface OnItemLongClickListener {
	void onItemLongClick(Object object);
}
