package com.garvofen.common.ralvenia.ui.dialogs;

/**
 * This enumeration represents different "sets" of buttons in an dialog.
 * 
 * 
 */
public enum DialogSimpleEdit$ButtonSet {
	/**
	 * Dialog will show <tt>create</tt> and <tt>cancel</tt> buttons
	 */
	CREATE_CANCEL,
	/**
	 * Dialog will show <tt>save</tt> and <tt>cancel</tt> buttons
	 */
	SAVE_CANCEL;

}
