package com.garvofen.common.ralvenia.ui.drag;

/**
 * The Interface IDragSource is responsible for providing drag source
 * capabilities
 * 
 * 
 */
public interface IDragSource {

	/**
	 * Should return whether this drag source is draggable?
	 * 
	 * @return <tt>TRUE</tt> if dragging from this source is allowed
	 */
	public boolean allowDrag();

	/**
	 * The drag operation has terminated with the given result.
	 * 
	 * @param target
	 *            the target located at the end drag location
	 * @param success
	 *            Returns true if the drop was successful, false otherwise
	 */
	public void onDropCompleted(IDropTarget target, boolean success);

	/**
	 * Sets the drag controller.
	 * 
	 * @param dragController
	 *            the drag controller
	 */
	public void setDragController(IDragController dragController);
}
