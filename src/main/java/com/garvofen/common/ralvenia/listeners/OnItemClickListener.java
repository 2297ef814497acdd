/*
 * Callback that receives the clicked item as an untyped object.
 */
package com.garvofen.common.ralvenia.listeners;

public interface OnItemClickListener {
	void onItemClicked(Object object);
}
