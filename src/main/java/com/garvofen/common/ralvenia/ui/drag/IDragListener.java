package com.garvofen.common.ralvenia.ui.drag;

/**
 * The Interface IDragListener.
 * 
 * 
 */
public interface IDragListener {

	/**
	 * On drag start.
	 * 
	 * @param source
	 *            the source
	 * @param data
	 *            the data
	 * @param action
	 *            the action, either
	 *            {@link IDragController#DRAG_ACTION_COPY}, or
	 *            {@link IDragController#DRAG_ACTION_MOVE}
	 */
	public void onDragStart(IDragSource source, DragData data, int action);

	/**
	 * On drag end.
	 * 
	 * @param source
	 *            the source
	 * @param data
	 *            the data
	 * @param result
	 *            can either be
	 *            {@link IDragController#DRAG_RESULT_ACCEPTED} , or
	 *            {@link IDragController#DRAG_RESULT_CANCELLED}
	 */
	public void onDragEnd(IDragSource source, DragData data, int result);
}
