package com.garvofen.common.ralvenia.application;

import android.app.Activity;

import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.common.ralvenia.ui.menu.MenuView;

import java.util.List;

/**
 * The screens' menu items, by id: 100 settings, 101 history, 102 profile, 103 my lists, 104 scan
 * from a picture, 105 my codes, 106 create a code; 200 add a list, 201 share, 202 edit, 203
 * delete, 204 delete all, 205 add to a list, 206 decode; 300 web, 301 contact, 302 call, 303
 * text, 304 SMS, 305 new picture. Their titles are the strings menu_item_&lt;id&gt;.
 */
public final class MenuItemFactory {

	private MenuItemFactory() {
	}

	public static MenuItem createMenuItem(Activity activity, int id, MenuItem.IMenuItemController controller) {
		int title = activity.getResources().getIdentifier("menu_item_" + id, "string", activity.getPackageName());
		return new MenuItem(id, 0 != title ? activity.getString(title) : "", controller, null);
	}

	/** A mode's menu: only the given items can be used. */
	public static void disableAllExcept(MenuView menuView, List<Integer> ids) {
		for (Object item : menuView.getMenuController().getItems()) {
			((MenuItem) item).setEnabled(null != ids && ids.contains(((MenuItem) item).getId()));
		}
	}

	/** Back to the default menu: every item but the given ones (none with null) can be used. */
	public static void enableAllExcept(MenuView menuView, List<Integer> ids) {
		for (Object item : menuView.getMenuController().getItems()) {
			((MenuItem) item).setEnabled(null == ids || !ids.contains(((MenuItem) item).getId()));
		}
	}
}
