package com.garvofen.common.ralvenia.screen;

import android.app.Activity;

import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.ui.menu.MenuController;
import com.garvofen.common.ralvenia.ui.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * My lists as a menu's items, after its own: ids from 1000, the list as data, its number of
 * entries as counter (the scanner's menu; the history's lists panel, whose input is locked
 * (128) while they load).
 */
final class MyListsLoadedCallback implements ApplicationParserCallback.IMyListsLoadedCallback {

	private final Activity screen;
	private final MenuController menu;
	private final MenuItem.IMenuItemController controller;
	private final Runnable done;

	MyListsLoadedCallback(ScreenScanner screen) {
		this(screen, screen.menuView.getMenuController(), screen.menuItemController, null);
	}

	MyListsLoadedCallback(final ScreenHistory screen) {
		this(screen, screen.menuController, screen.menuItemController, new Runnable() {
			public void run() {
				screen.unlockUiEvents(128L);
			}
		});
	}

	private MyListsLoadedCallback(Activity screen, MenuController menu, MenuItem.IMenuItemController controller, Runnable done) {
		this.screen = screen;
		this.menu = menu;
		this.controller = controller;
		this.done = done;
	}

	public void onMyListsLoaded(final List<ListItem> lists) {
		screen.runOnUiThread(new Runnable() {
			public void run() {
				for (MenuItem item : new ArrayList<MenuItem>((List<MenuItem>) menu.getItems())) {
					if (item.getId() >= 1000) {
						menu.removeItem(item.getId(), false);
					}
				}
				for (int i = 0; i < lists.size(); i++) {
					MenuItem item = new MenuItem(1000 + i, lists.get(i).getName(), controller, lists.get(i));
					item.setCounter(lists.get(i).getItemCount());
					menu.addItem(item, -1, false);
				}
				if (null != done) {
					done.run();
				}
			}
		});
	}

	/** The list's menu item shows its number of entries again. */
	static void showCount(Activity screen, final MenuController menu, final ListItem list) {
		screen.runOnUiThread(new Runnable() {
			public void run() {
				for (MenuItem item : (List<MenuItem>) menu.getItems()) {
					if (item.getData() == list) {
						item.setCounter(list.getItemCount());
					}
				}
			}
		});
	}
}
