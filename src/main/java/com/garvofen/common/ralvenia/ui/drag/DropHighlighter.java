package com.garvofen.common.ralvenia.ui.drag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Marks the item a drop would land on by giving its view the highlight colour as background; one
 * view at a time, its own background back when cleared.
 */
public class DropHighlighter {

	private final int color;
	private View highlighted;
	private Drawable background;

	public DropHighlighter(Context context, int color) {
		this.color = color;
	}

	public void highlight(View view, boolean on) {
		if (!on) {
			if (view == highlighted) {
				clear();
			}
			return;
		}
		if (view != highlighted) {
			clear();
			highlighted = view;
			background = view.getBackground();
			view.setBackgroundColor(color);
		}
	}

	public void clear() {
		if (highlighted != null) {
			highlighted.setBackgroundDrawable(background);
			highlighted = null;
			background = null;
		}
	}
}
