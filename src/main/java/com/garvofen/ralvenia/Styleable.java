package com.garvofen.ralvenia;

/**
 * The attributes of the app's own views, read by index (res/values/attrs.xml declares them in
 * that order).
 */
public final class Styleable {

	/** userContent, menuItemLayout, itemLines, itemMinHeight, menuBackground, itemsBackground, visibleContent. */
	public static final int[] MenuView = R.styleable.MenuView;

	/** minHeight, maxLines. */
	public static final int[] MultilineItemView = R.styleable.MultilineItemView;

	private Styleable() {
	}
}
