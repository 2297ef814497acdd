/*
 * Implements the detector as a no-op: it never consumes a touch, never calls the listener, reports
 * no gesture in progress and returns zero for every span, focus, factor and time.
 */
package com.garvofen.common.ralvenia.ui.scaleimage;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureDetectorDummy extends ScaleGestureDetector{
	
	public ScaleGestureDetectorDummy(Context ctx, OnScaleGestureListener listener){
		super(ctx, listener);
	}
	public boolean onTouchEvent(MotionEvent me)
	{
		return false;
	}
	public float getCurrentSpan()
	{
		return 0;
	}
	public float getFocusX()
	{
		return 0;
	}
	public float getFocusY()
	{
		return 0;
	}
	public float getScaleFactor()
	{
		return 0;
	}
	public long getEventTime()
	{
		return 0;
	}
	public boolean isInProgress()
	{
		return false;
	}
	public long getTimeDelta()
	{
		return 0;
	}
	public float getPreviousSpan()
	{
		return 0;
	}
}
