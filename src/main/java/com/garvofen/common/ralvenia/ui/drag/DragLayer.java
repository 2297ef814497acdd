package com.garvofen.common.ralvenia.ui.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The Class DragLayer is responsible to represent the drag operation visually
 * and to pass input to the current {@link IDragController}
 * 
 * 
 */
public class DragLayer extends FrameLayout {

	/**
	 * While this is null, every event takes the FrameLayout default path. Once it is set, the
	 * controller sees input first.
	 */
	IDragController dragController = null;

	/**
	 * Instantiates a new drag layer.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The frame's own key dispatch runs only when the controller did not consume the event,
		// because || short-circuits.
		boolean res = dragController == null ? super.dispatchKeyEvent(event)
				: dragController.dispatchKeyEvent(event)
						|| super.dispatchKeyEvent(event);

		return res;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Unhandled moves and touches go to the controller alone, with no fallback to the
		// superclass.
		return dragController == null ? super.dispatchUnhandledMove(focused,
				direction) : dragController.dispatchUnhandledMove(focused,
				direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragController == null ? super.onInterceptTouchEvent(ev)
				: dragController.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragController == null ? super.onTouchEvent(ev) : dragController
				.onTouchEvent(ev);
	}

	/**
	 * Sets the drag controller.
	 * 
	 * @param dragController
	 *            the new drag controller
	 */
	public void setDragController(IDragController dragController) {
		this.dragController = dragController;
	}
}
