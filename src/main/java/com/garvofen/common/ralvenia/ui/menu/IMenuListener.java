package com.garvofen.common.ralvenia.ui.menu;

/**
 * Controller Listener for main menu item actions
 * 
 * 
 */
public interface IMenuListener {

	public void onMenuItemClicked(MenuItem item);

	/**
	 * Returns whether the long click was consumed. MenuController passes this value on.
	 */
	public boolean onMenuItemLongClick(MenuItem item);
}
