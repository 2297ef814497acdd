package com.garvofen.switcher;

import com.ralvenia.sdk.barcode.ContentType;

/**
 * The app's fixed choices: how long the screens' elements take to come in, what the item strips
 * are in (their mode), and which codes can be shared.
 */
public final class ApplicationDefaults {

	/** What a tap on an item strip does now. */
	public enum ItemsMode {
		DEFAULT, DELETE, EDIT, SHARE, ADD_TO_LIST, CREATE_A_CODE
	}

	public interface IItemsModeGetter {
		ItemsMode getItemsMode();
	}

	/** How long a screen's menu and items take to slide in or out, in ms. */
	public static final long elementsDuration = 300;

	/** How long after the menu the items start to come in, in ms. */
	public static final long elementsStartOffset = 100;

	private ApplicationDefaults() {
	}

	/** Whether a code of that type can be shared: every type but the unknown. */
	public static boolean isSupported(ContentType type) {
		return type != null && type != ContentType.UNKNOWN;
	}
}
