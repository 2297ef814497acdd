package com.garvofen.common.ralvenia.ui.drag;

import android.graphics.Rect;

/**
 * A place things can be dropped on. Positions are relative to the target; the controller finds
 * the target under the pointer from its hit rectangle and its place on the screen.
 */
public interface IDropTarget {

	public boolean acceptDrop(IDragSource source, int x, int y, int xOffset, int yOffset, DragPoint dragPoint,
			DragData dragData);

	public Rect estimateDropLocation(IDragSource source, int x, int y, int xOffset, int yOffset,
			DragPoint dragPoint, DragData dragData, Rect recycle);

	public void onDrop(IDragSource source, int x, int y, int xOffset, int yOffset, DragPoint dragPoint,
			DragData dragData);

	public void onDragEnter(IDragSource source, int x, int y, int xOffset, int yOffset, DragPoint dragPoint,
			DragData dragData);

	public void onDragOver(IDragSource source, int x, int y, int xOffset, int yOffset, DragPoint dragPoint,
			DragData dragData);

	public void onDragExit(IDragSource source, int x, int y, int xOffset, int yOffset, DragPoint dragPoint,
			DragData dragData);

	public void getHitRect(Rect outRect);

	public int getLeft();

	public int getTop();

	public void getLocationOnScreen(int[] outLocation);
}
