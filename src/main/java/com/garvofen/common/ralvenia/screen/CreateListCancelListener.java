package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.view.View;

import com.garvofen.common.ralvenia.application.ApplicationParserCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-list dialog of two codes dropped on each other (history, scanner strip): cancel
 * forgets the codes; create makes the list of them under the name typed.
 */
final class CreateListCancelListener implements View.OnClickListener {

	private final List items;

	CreateListCancelListener(ScreenHistory screen) {
		items = screen.pendingMergeItems;
	}

	CreateListCancelListener(ScreenScanner screen) {
		items = screen.selectedItemsForList;
	}

	public void onClick(View view) {
		items.clear();
	}

	/**
	 * Creates the list with the items (a copy), then runs created on the main thread; taken
	 * when the name is already a list's.
	 */
	static void createList(final Activity screen, final ApplicationParserCallback data, String name, List items,
			final Runnable created, final Runnable taken) {
		final List copy = new ArrayList(items);
		data.createMyListAsync(name, new ApplicationParserCallback.IDataBaseSaveMyListCallback() {
			public void onSaveToDataBaseComplete(long result, String listName) {
				if (-1 == result) {
					screen.runOnUiThread(taken);
					return;
				}
				data.saveAdapterItemsAsync(listName, false, copy, new ApplicationParserCallback.IDataBaseSaveMyListItemsCallback() {
					public void onSaveToDataBaseComplete() {
						screen.runOnUiThread(created);
					}
				});
			}
		});
	}
}
