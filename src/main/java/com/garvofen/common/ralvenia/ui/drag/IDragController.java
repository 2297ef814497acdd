package com.garvofen.common.ralvenia.ui.drag;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Interface IDragController manages drag and drop operations.<br>
 * The typical flow of a drag looks like this:
 * <ul>
 * <li>detect long press on IDragSource and call
 * {@link IDragController#startDrag(View, IDragSource, DragData, int)}</li>
 * <li>start listening for keyboard events and touch events</li>
 * <li>UP: cancel any drag in progress</li>
 * <li>MOVE:
 * <ul>
 * <li>If any drop targets are underneath the touched, call the drop targets
 * onDragEnter() method</li>
 * <li>Call the drop target's onDragOver() method if one was already underneath
 * the touch</li>
 * </ul>
 * </li>
 * <li>When done, call drop target's onDragExit(), onDrop() and source's
 * onDropCompleted()</li>
 * </ul>
 * 
 * 
 */
public interface IDragController {

	/**
	 * Indicates that the drag operation is a move
	 */
	public final static int DRAG_ACTION_MOVE = 0;

	/**
	 * Indicates that the drag operation is a copy
	 */
	public final static int DRAG_ACTION_COPY = 1;

	/**
	 * Result indicator for the drag
	 * 
	 */
	public final static int DRAG_RESULT_ACCEPTED = 1;

	/**
	 * Result indicator for the drag
	 * 
	 */
	public final static int DRAG_RESULT_CANCELLED = 0;

	/**
	 * Adds a drag listener to the interface.
	 * 
	 * @param l
	 *            the drag listener to add
	 */
	public void addDragListener(IDragListener l);

	/**
	 * Adds a IDropTarget. The controller uses this list to check touch events
	 * against possible drop targets
	 * 
	 * @param dt
	 *            the dt
	 * 
	 */
	public void addDropTarget(IDropTarget dt);

	/**
	 * Cancels any drag operation in progress.
	 */
	public void cancelDrag();

	/**
	 * Dispatches the keyboard events
	 * 
	 * @param event
	 *            the key event
	 * @return <tt>TRUE</tt> if the event was consumed, otherwise <tt>FALSE</tt>
	 * 
	 */
	public boolean dispatchKeyEvent(KeyEvent event);

	/**
	 * Dispatches an unhandled focus move
	 * 
	 * @param v
	 *            the focused view
	 * @param direction
	 *            the direction of the move
	 * @return <tt>TRUE</tt> if the event was consumed, otherwise <tt>FALSE</tt>
	 * 
	 */
	public boolean dispatchUnhandledMove(View v, final int direction);

	/**
	 * Hide drop marker.
	 * 
	 */
	public void hideDropMarker();

	/**
	 * Checks if this {@link IDragController} is dragging at the moment.
	 * 
	 * @return <tt>TRUE</tt> if the {@link IDragController} is dragging
	 */
	public boolean isDragging();

	/**
	 * Checks for intercept touch event.
	 * 
	 * @param ev
	 *            the current motion event
	 * 
	 * @return the result of the event handling
	 * 
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev);

	/**
	 * on touch event.
	 * 
	 * @param ev
	 *            the ev
	 * 
	 * @return the result of the event handling
	 * 
	 */
	public boolean onTouchEvent(MotionEvent ev);

	/**
	 * Removes <em>all</em> drop targets
	 * 
	 * 
	 */
	public void removeAllDropTargets();

	/**
	 * Removes a drag listener from the interface.
	 * 
	 * @param l
	 *            the drag listener to remove
	 * 
	 * 
	 * @see IDragListener
	 */
	public void removeDragListener(IDragListener l);

	/**
	 * Removes a drop target from the interface.
	 * 
	 * @param dt
	 *            the drop target to remove
	 * 
	 * 
	 */
	public void removeDropTarget(IDropTarget dt);

	/**
	 * Sets the window token.
	 * 
	 * @param token
	 *            the new window token
	 */
	public void setWindowToken(IBinder token);

	/**
	 * Show drop marker.
	 * 
	 * @param left
	 *            the displacement to the left at markers top position
	 * @param top
	 *            the displacement at the top of the marker
	 * @param width
	 *            the markers width
	 * @param height
	 *            the markers height
	 * @param displacementX
	 *            the displacement x
	 * @param displacementY
	 *            the displacement y
	 */
	public void showDropMarker(int left, int top, int width, int height,
			int displacementX, int displacementY);

	/**
	 * Called to initiate a dragging operation for a view.
	 * 
	 * @param v
	 *            The view that is being dragged
	 * @param source
	 *            An object representing where the drag originated
	 * @param dragData
	 *            The data associated with the object that is being dragged
	 * @param dragAction
	 *            The drag action: either {@link #DRAG_ACTION_MOVE} or
	 *            {@link #DRAG_ACTION_COPY}
	 */
	public void startDrag(View v, IDragSource source, DragData dragData,
			int dragAction);

	/**
	 * Called to initiate a dragging operation for a bitmap.
	 * 
	 * @param bitmap
	 *            the bitmap to drag
	 * @param xPos
	 *            the x pos
	 * @param yPos
	 *            the y pos
	 * @param xOffset
	 *            the displacement to the left at markers top position
	 * @param yOffset
	 *            the displacement at the top of the marker
	 * @param width
	 *            the markers width
	 * @param height
	 *            the markers height
	 * @param source
	 *            An object representing where the drag originated
	 * @param dragData
	 *            The data associated with the object that is being dragged
	 * @param dragAction
	 *            The drag action: either {@link #DRAG_ACTION_MOVE} or
	 *            {@link #DRAG_ACTION_COPY}
	 */
	public void startDrag(Bitmap bitmap, int xPos, int yPos, int xOffset,
			int yOffset, int width, int height, IDragSource source,
			DragData dragData, int dragAction);

}
