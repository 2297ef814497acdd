package com.garvofen.common.ralvenia.ui.drag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garvofen.ralvenia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags for an activity whose DragLayer hands it the touches: the picture of the dragged view
 * follows the finger, the drop target under it is told of the drag entering, moving over and
 * leaving it, and on release it gets the drop when it accepts it; a release over no target, or
 * one that refuses, cancels the drag. Coordinates given to targets are relative to them.
 */
public class ActivityDragController implements IDragController {

	private final Activity activity;
	private final List<IDragListener> listeners = new ArrayList<IDragListener>();
	private final List<IDropTarget> targets = new ArrayList<IDropTarget>();
	private IBinder windowToken;

	private boolean dragging;
	private IDragSource source;
	private DragData dragData;
	private DragPoint dragPoint;
	private DragPoint marker;
	private IDropTarget lastTarget;
	/** The last touch on the screen, and where in the dragged picture the finger holds it. */
	private int touchX, touchY, offsetX, offsetY;

	public ActivityDragController(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void addDragListener(IDragListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDragListener(IDragListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addDropTarget(IDropTarget target) {
		if (!targets.contains(target)) {
			targets.add(target);
		}
	}

	@Override
	public void removeDropTarget(IDropTarget target) {
		targets.remove(target);
	}

	@Override
	public void removeAllDropTargets() {
		targets.clear();
	}

	@Override
	public void setWindowToken(IBinder token) {
		windowToken = token;
	}

	@Override
	public boolean isDragging() {
		return dragging;
	}

	@Override
	public void startDrag(View view, IDragSource source, DragData dragData, int dragAction) {
		int[] location = { touchX, touchY };
		Bitmap picture = null;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			view.getLocationOnScreen(location);
			picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(picture));
		}
		startDrag(picture, location[0], location[1], 0, 0, view == null ? 0 : view.getWidth(),
				view == null ? 0 : view.getHeight(), source, dragData, dragAction);
	}

	@Override
	public void startDrag(Bitmap bitmap, int xPos, int yPos, int xOffset, int yOffset, int width, int height,
			IDragSource source, DragData dragData, int dragAction) {
		if (dragging || !source.allowDrag()) {
			return;
		}
		dragging = true;
		this.source = source;
		this.dragData = dragData;
		offsetX = touchX - xPos + xOffset;
		offsetY = touchY - yPos + yOffset;
		dragPoint = new DragPoint(activity, activity.getWindowManager(), bitmap);
		dragPoint.show(windowToken, touchX - offsetX, touchY - offsetY, width > 0 ? width : -2, height > 0 ? height : -2);
		for (IDragListener listener : new ArrayList<IDragListener>(listeners)) {
			listener.onDragStart(source, dragData, dragAction);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = (int) event.getRawX();
		touchY = (int) event.getRawY();
		if (!dragging) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				dragPoint.show(windowToken, touchX - offsetX, touchY - offsetY, -2, -2);
				dragOver();
				break;
			case MotionEvent.ACTION_UP:
				dragOver();
				drop();
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
			default:
				break;
		}
		return true;
	}

	/** The target under the touch, with the touch relative to it in place[0], place[1]. */
	private IDropTarget findTarget(int[] place) {
		Rect hit = new Rect();
		int[] location = new int[2];
		for (int i = targets.size() - 1; i >= 0; i--) {
			IDropTarget target = targets.get(i);
			target.getHitRect(hit);
			target.getLocationOnScreen(location);
			hit.offset(location[0] - target.getLeft(), location[1] - target.getTop());
			if (hit.contains(touchX, touchY)) {
				place[0] = touchX - location[0];
				place[1] = touchY - location[1];
				return target;
			}
		}
		return null;
	}

	private void dragOver() {
		int[] place = new int[2];
		IDropTarget target = findTarget(place);
		if (lastTarget != null && lastTarget != target) {
			int[] location = new int[2];
			lastTarget.getLocationOnScreen(location);
			lastTarget.onDragExit(source, touchX - location[0], touchY - location[1], offsetX, offsetY, dragPoint,
					dragData);
		}
		if (target != null) {
			if (target != lastTarget) {
				target.onDragEnter(source, place[0], place[1], offsetX, offsetY, dragPoint, dragData);
			}
			target.onDragOver(source, place[0], place[1], offsetX, offsetY, dragPoint, dragData);
		}
		lastTarget = target;
	}

	private void drop() {
		int[] place = new int[2];
		IDropTarget target = findTarget(place);
		boolean accepted = false;
		if (target != null) {
			target.onDragExit(source, place[0], place[1], offsetX, offsetY, dragPoint, dragData);
			if (target.acceptDrop(source, place[0], place[1], offsetX, offsetY, dragPoint, dragData)) {
				target.onDrop(source, place[0], place[1], offsetX, offsetY, dragPoint, dragData);
				accepted = true;
			}
		}
		source.onDropCompleted(target, accepted);
		endDrag(accepted ? DRAG_RESULT_ACCEPTED : DRAG_RESULT_CANCELLED);
	}

	@Override
	public void cancelDrag() {
		if (dragging) {
			if (lastTarget != null) {
				lastTarget.onDragExit(source, -1, -1, offsetX, offsetY, dragPoint, dragData);
			}
			source.onDropCompleted(null, false);
			endDrag(DRAG_RESULT_CANCELLED);
		}
	}

	private void endDrag(int result) {
		dragging = false;
		lastTarget = null;
		dragPoint.remove();
		hideDropMarker();
		for (IDragListener listener : new ArrayList<IDragListener>(listeners)) {
			listener.onDragEnd(source, dragData, result);
		}
	}

	/** While dragging, keys are the drag's. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return dragging;
	}

	@Override
	public boolean dispatchUnhandledMove(View view, int direction) {
		return false;
	}

	/**
	 * Shows the drop marker, a bar of the given size whose middle is at left, top (screen
	 * pixels).
	 */
	@Override
	public void showDropMarker(int left, int top, int width, int height, int displacementX, int displacementY) {
		if (marker == null) {
			marker = new DragPoint(activity, activity.getWindowManager());
			marker.setImageResource(R.drawable.drop_target);
		}
		marker.show(windowToken, left - width / 2, top, width, height);
	}

	@Override
	public void hideDropMarker() {
		if (marker != null) {
			marker.remove();
		}
	}
}
