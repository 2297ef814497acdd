package com.garvofen.common.ralvenia.ui.menu;

/**
 * MenuController resets this to REFUSE after every drop. Only ACCEPT reaches the drop flow
 * listener.
 */
public enum MenuController$DropAction {
	
	/** Unwanted Item is dragged onto the drop target*/
	REFUSE,
	/** wanted Item is dragged onto the drop target*/
	ACCEPT, 
	/**Order of items changed*/
	ORDER_CHANGE
}
