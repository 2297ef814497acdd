package com.garvofen.common.ralvenia.ui.menu;

/**
 * Set as the tag of a menu item's view: the item it shows.
 */
public class ItemTag {
	public MenuItem item;
}
