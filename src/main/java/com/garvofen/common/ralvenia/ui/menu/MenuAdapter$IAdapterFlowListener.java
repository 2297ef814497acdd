package com.garvofen.common.ralvenia.ui.menu;

import android.view.View;

/**
 * Interface to release content creation responsibility from
 * MenuAdapter
 * 
 */
public interface MenuAdapter$IAdapterFlowListener {

	/**
	 * This method is triggered by MenuAdapter to release content creation
	 * responsibility
	 * 
	 * 
	 * @param menuItem
	 *            the menu item that corresponds to the created view
	 * @param view
	 *            an instanced - and already binded item view
	 * 
	 * 
	 * 
	 */
	void onMenuItemViewCreated(View view, MenuItem menuItem);
}
