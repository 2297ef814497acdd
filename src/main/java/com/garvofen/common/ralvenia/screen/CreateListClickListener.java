package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;

import java.util.List;

/**
 * Create in the new-list dialog of two codes dropped on each other (scanner strip, history): the
 * list of them under the name typed; an empty name does nothing, a taken one is said so.
 */
class CreateListClickListener implements View.OnClickListener {

	private final Activity screen;
	private final Dialog dialog;
	private final ApplicationParserCallback data;
	private final List items;
	private final List names;
	private final int takenDialog;

	CreateListClickListener(ScreenScanner screen, Dialog dialog) {
		this(screen, dialog, screen.parserCallback, screen.selectedItemsForList, screen.getMyListNames(), 1008);
	}

	CreateListClickListener(ScreenHistory screen, Dialog dialog) {
		this(screen, dialog, screen.mParserCallback, screen.pendingMergeItems, screen.getListNames(), 111);
	}

	private CreateListClickListener(Activity screen, Dialog dialog, ApplicationParserCallback data, List items, List names,
			int takenDialog) {
		this.screen = screen;
		this.dialog = dialog;
		this.data = data;
		this.items = items;
		this.names = names;
		this.takenDialog = takenDialog;
	}

	public void onClick(View view) {
		final String name = DialogSimpleEdit.getEditorText(dialog).trim();
		if (0 == name.length()) {
			return;
		}
		Runnable taken = new Runnable() {
			public void run() {
				screen.showDialog(takenDialog);
			}
		};
		if (names.contains(name)) {
			taken.run();
			return;
		}
		CreateListCancelListener.createList(screen, data, name, items, new Runnable() {
			public void run() {
				if (screen instanceof ScreenScanner) {
					((ScreenScanner) screen).reloadMyLists();
				} else {
					((ScreenHistory) screen).reloadMyLists();
				}
			}
		}, taken);
		items.clear();
	}
}
