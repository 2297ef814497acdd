/*
 * Declares the contract for a scale gesture detector: an implementation is fed each MotionEvent
 * through onTouchEvent and reports span, focus point, scale factor and timing, while an
 * OnScaleGestureListener receives begin, scale and end callbacks.
 */
package com.garvofen.common.ralvenia.ui.scaleimage;

import android.content.Context;
import android.view.MotionEvent;

public abstract class ScaleGestureDetector {
    /**
     * Neither argument is kept here, so a subclass that calls the listener has to store it itself.
     */
    public ScaleGestureDetector(Context ctx, OnScaleGestureListener listener)
    {
    }
    public abstract boolean onTouchEvent(MotionEvent me);
    public abstract float getCurrentSpan();
    public abstract float getFocusX();
    public abstract float getFocusY();
    public abstract float getScaleFactor();
    public abstract long getEventTime();
    public abstract boolean isInProgress();
    public abstract long getTimeDelta();
    public abstract float getPreviousSpan();

    public interface OnScaleGestureListener
    {
    	public boolean onScaleBegin(ScaleGestureDetector detector);
        public void onScaleEnd(ScaleGestureDetector detector);
        public boolean onScale(ScaleGestureDetector detector);

    }
}
