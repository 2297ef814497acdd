package com.ralvenia.sdk.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Where the scanner looks: a frame centred on the screen (framing rect) and the same part of the
 * camera preview (crop rect). Each spans (divider - 1) / divider of the smaller side; square
 * makes them squares, otherwise they keep the proportions of the screen and of the preview.
 */
final class FramingRectCalculator {

	private FramingRectCalculator() {
	}

	/** Index 0 is the framing rect, index 1 the crop rect (null without a preview). */
	static Rect[] calculateRects(Activity activity, Rect previewRect, boolean square, int divider) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Rect framing = centred(metrics.widthPixels, metrics.heightPixels, square, divider);
		Rect crop = previewRect == null ? null : centred(previewRect.width(), previewRect.height(), square, divider);
		return new Rect[] { framing, crop };
	}

	private static Rect centred(int width, int height, boolean square, int divider) {
		int frameWidth = (square ? Math.min(width, height) : width) * (divider - 1) / divider;
		int frameHeight = (square ? Math.min(width, height) : height) * (divider - 1) / divider;
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		return new Rect(left, top, left + frameWidth, top + frameHeight);
	}
}
