/*
 * Draws a ProgressBar clipped to a pill shape, whose corner radius is half the height, with a 3 dp
 * black outline and a line one third as thick in light grey inside it. dispatchDraw clips the
 * whole view to that shape. onDraw recomputes the rectangles from the current size on every draw,
 * strokes both outlines, clips to the outer one, lets ProgressBar draw the bar, then strokes the
 * outline again on top. The three constructors set up the paints identically and switch to a
 * software layer from API 11.
 */
package com.garvofen.common.ralvenia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Progress bar drawn as a rounded bar with a dark outer and a light inner
 * border.
 */
public class CustomProgress extends ProgressBar {

	/**
	 * 3 dp in pixels, e.g. 9 px at density 3.
	 */
	private final float outerStrokeWidth = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources()
					.getDisplayMetrics());

	private final Path clipPath = new Path();

	/**
	 * Sizes given here are replaced from the measured size in onDraw on each draw.
	 */
	private final RectF clipRect = new RectF(0, 0, getWidth(), getHeight());

	private final Path outerPath = new Path();

	private final RectF outerRect = new RectF(outerStrokeWidth,
			outerStrokeWidth, getWidth() - outerStrokeWidth * 2,
			getHeight() - outerStrokeWidth * 2);

	private final Paint outerPaint = new Paint();

	private final float innerStrokeWidth;

	private final Path innerPath;

	private final RectF innerRect;

	private final Paint innerPaint;

	@SuppressLint("NewApi")
	public CustomProgress(Context context) {
		super(context);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeWidth(outerStrokeWidth);
		outerPaint.setAntiAlias(true);
		outerPaint.setColor(Color.BLACK);
		// A third of the outer width, e.g. 9 px gives 3 px.
		innerStrokeWidth = outerStrokeWidth / 3;
		innerPath = new Path();
		innerRect = new RectF(innerStrokeWidth, innerStrokeWidth, getWidth()
				- innerStrokeWidth * 2, getHeight() - innerStrokeWidth * 2);
		innerPaint = new Paint();
		innerPaint.setStyle(Paint.Style.STROKE);
		innerPaint.setStrokeWidth(innerStrokeWidth);
		innerPaint.setAntiAlias(true);
		innerPaint.setColor(Color.argb(255, 178, 178, 178));
		// From API 11, drawing goes to a software layer, so the clipPath calls below run on a
		// software canvas.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@SuppressLint("NewApi")
	public CustomProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeWidth(outerStrokeWidth);
		outerPaint.setAntiAlias(true);
		outerPaint.setColor(Color.BLACK);
		innerStrokeWidth = outerStrokeWidth / 3;
		innerPath = new Path();
		innerRect = new RectF(innerStrokeWidth, innerStrokeWidth, getWidth()
				- innerStrokeWidth * 2, getHeight() - innerStrokeWidth * 2);
		innerPaint = new Paint();
		innerPaint.setStyle(Paint.Style.STROKE);
		innerPaint.setStrokeWidth(innerStrokeWidth);
		innerPaint.setAntiAlias(true);
		innerPaint.setColor(Color.argb(255, 178, 178, 178));
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@SuppressLint("NewApi")
	public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeWidth(outerStrokeWidth);
		outerPaint.setAntiAlias(true);
		outerPaint.setColor(Color.BLACK);
		innerStrokeWidth = outerStrokeWidth / 3;
		innerPath = new Path();
		innerRect = new RectF(innerStrokeWidth, innerStrokeWidth, getWidth()
				- innerStrokeWidth * 2, getHeight() - innerStrokeWidth * 2);
		innerPaint = new Paint();
		innerPaint.setStyle(Paint.Style.STROKE);
		innerPaint.setStrokeWidth(innerStrokeWidth);
		innerPaint.setAntiAlias(true);
		innerPaint.setColor(Color.argb(255, 178, 178, 178));
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		clipPath.reset();
		// The radius is half the height, e.g. 20 px tall gives 10 px, so both ends are full
		// semicircles.
		clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
				getHeight() / 2, getHeight() / 2, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Inset by half the stroke, because a stroke is centred on its path; with 9 px the
		// rectangle starts at 4.5 px and the whole outline stays inside the view.
		outerRect.set(outerStrokeWidth / 2, outerStrokeWidth / 2, getWidth()
				- outerStrokeWidth / 2, getHeight() - outerStrokeWidth / 2);
		outerPath.reset();
		outerPath.addRoundRect(outerRect, outerRect.height() / 2,
				outerRect.height() / 2, Path.Direction.CW);
		canvas.drawPath(outerPath, outerPaint);

		// Inset the same way by half the thinner stroke, so this line lies inside the outer
		// outline.
		innerRect.set(innerStrokeWidth / 2, innerStrokeWidth / 2, getWidth()
				- innerStrokeWidth / 2, getHeight() - innerStrokeWidth / 2);
		innerPath.addRoundRect(innerRect, innerRect.height() / 2,
				innerRect.height() / 2, Path.Direction.CW);
		canvas.drawPath(innerPath, innerPaint);

		// clip the bar itself to the rounded shape before drawing it
		clipRect.set(outerStrokeWidth / 2, outerStrokeWidth / 2, getWidth()
				- outerStrokeWidth / 2, getHeight() - outerStrokeWidth / 2);
		clipPath.reset();
		clipPath.addRoundRect(clipRect, getHeight() / 2, getHeight() / 2,
				Path.Direction.CW);
		canvas.clipPath(clipPath);
		// ProgressBar draws the bar itself, limited to the clip just set.
		super.onDraw(canvas);

		// draw the outer border again on top of the bar
		canvas.drawPath(outerPath, outerPaint);
	}
}
