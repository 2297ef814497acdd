package com.garvofen.common.ralvenia.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view from one size to another: a size is pixels, -1 for the view's full
 * size (taken when the animation starts), or -2 to leave that dimension alone.
 */
public class SlideAnimation extends Animation {

	private final View view;
	private final int[] sizes;
	private final int[] full = new int[2];

	public SlideAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
		this.view = view;
		this.sizes = new int[] { fromWidth, fromHeight, toWidth, toHeight };
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		full[0] = params != null && params.width > 0 ? params.width : width;
		full[1] = params != null && params.height > 0 ? params.height : height;
	}

	@Override
	protected void applyTransformation(float time, Transformation transformation) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			if (sizes[i] != -2 && sizes[i + 2] != -2) {
				int from = sizes[i] == -1 ? full[i] : sizes[i];
				int to = sizes[i + 2] == -1 ? full[i] : sizes[i + 2];
				int size = (int) (from + (to - from) * time);
				if (i == 0) {
					params.width = size;
				} else {
					params.height = size;
				}
			}
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
