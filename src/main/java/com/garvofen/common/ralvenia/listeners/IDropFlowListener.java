/*
 * Callbacks for reordering items and for DragData drops on a view; the Requested methods return a
 * boolean, the Done methods report the outcome.
 */
package com.garvofen.common.ralvenia.listeners;

import android.view.View;

import com.garvofen.common.ralvenia.ui.drag.DragData;

public interface IDropFlowListener {
    public boolean onOrderChangeRequested(View view, Object source, int requestedPosition);
    public void onOrderChangeDone(View view, Object source, int actualPosition);
    public boolean onDropRequested(View view, Object source, DragData dragData);
    public void onDropDone(View view, Object source, DragData dragData);
}
