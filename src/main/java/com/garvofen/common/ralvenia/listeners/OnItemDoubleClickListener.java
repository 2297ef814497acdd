/*
 * Callback that receives the double-clicked item as an untyped object.
 */
package com.garvofen.common.ralvenia.listeners;

public interface OnItemDoubleClickListener {
	void onItemDoubleClicked(Object object);
}
