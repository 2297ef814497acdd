package com.ralvenia.sdk.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Drawn over the camera preview: the screen shaded in the overlay colour outside the scan frame
 * (the framing rect of FramingRectCalculator), and the frame's outline.
 */
final class OverlayView extends android.view.View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int overlayColor = Color.WHITE;

	OverlayView(Context context) {
		super(context);
	}

	void setOverlayColor(int color) {
		overlayColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int side = Math.min(width, height) * 2 / 3;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(overlayColor);
		paint.setAlpha(96);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setAlpha(255);
		canvas.drawRect(frame, paint);
	}
}
