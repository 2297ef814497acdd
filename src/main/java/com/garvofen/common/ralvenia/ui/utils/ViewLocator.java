package com.garvofen.common.ralvenia.ui.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds views by position.
 */
public final class ViewLocator {

	private ViewLocator() {
	}

	/** The visible child of the group under x, y (in the group's coordinates), null if none. */
	public static View findChildAt(ViewGroup group, int x, int y) {
		if (group == null) {
			return null;
		}
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	/** The size of the activity's display, in pixels. */
	public static Point getDisplaySize(Activity activity) {
		return new Point(activity.getWindowManager().getDefaultDisplay().getWidth(),
				activity.getWindowManager().getDefaultDisplay().getHeight());
	}
}
