package com.garvofen.common.ralvenia.ui.transitions;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by toX, toY while it shrinks to nothing around pivotX, pivotY (pixels of the
 * view): a scanned code flying into the strip.
 */
public class SlideZoomAnimation extends Animation {

	private final int toX;
	private final int pivotX;
	private final int toY;
	private final int pivotY;

	public SlideZoomAnimation(int toX, int pivotX, int toY, int pivotY) {
		this.toX = toX;
		this.pivotX = pivotX;
		this.toY = toY;
		this.pivotY = pivotY;
	}

	@Override
	protected void applyTransformation(float time, Transformation transformation) {
		float scale = 1f - time;
		transformation.getMatrix().setScale(scale, scale, pivotX, pivotY);
		transformation.getMatrix().postTranslate(toX * time, toY * time);
	}
}
