package com.garvofen.common.ralvenia.ui.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The picture that follows the finger while dragging (or a drop marker): a small window of its
 * own above the activity, placed in screen pixels.
 */
public class DragPoint extends ImageView {

	private final WindowManager windowManager;
	private WindowManager.LayoutParams params;

	public DragPoint(Context context, WindowManager windowManager) {
		super(context);
		this.windowManager = windowManager;
	}

	public DragPoint(Context context, WindowManager windowManager, Bitmap bitmap) {
		this(context, windowManager);
		setImageBitmap(bitmap);
	}

	/** Shows it at x, y with the given size (-2: its own), or moves it there when shown. */
	public void show(IBinder token, int x, int y, int width, int height) {
		if (params == null) {
			params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.token = token;
			params.x = x;
			params.y = y;
			windowManager.addView(this, params);
		} else {
			params.x = x;
			params.y = y;
			params.width = width;
			params.height = height;
			windowManager.updateViewLayout(this, params);
		}
	}

	public void remove() {
		if (params != null) {
			windowManager.removeView(this);
			params = null;
		}
	}
}
