/*
 * Callback that receives the current selection as a raw, untyped List.
 */
package com.garvofen.common.ralvenia.listeners;

import java.util.List;

public interface OnSelectionChangedListener {
	void onSelectionChanged(List selectedElements);
}
