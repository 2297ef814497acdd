package com.garvofen.common.ralvenia.ui.scaleimage;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Makes the pinch detector: the platform's from Android 2.2 on, the dummy that sees no pinch
 * before.
 */
public final class ScaleDetectorFactory {

	private ScaleDetectorFactory() {
	}

	public static ScaleGestureDetector create(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
		if (Build.VERSION.SDK_INT >= 8) {
			return new PlatformScaleGestureDetector(context, listener);
		}
		return new ScaleGestureDetectorDummy(context, listener);
	}

	/** The platform's detector, reporting to the listener as this detector. */
	static final class PlatformScaleGestureDetector extends ScaleGestureDetector
			implements android.view.ScaleGestureDetector.OnScaleGestureListener {
		private final OnScaleGestureListener listener;
		private final android.view.ScaleGestureDetector detector;

		PlatformScaleGestureDetector(Context context, OnScaleGestureListener listener) {
			super(context, listener);
			this.listener = listener;
			detector = new android.view.ScaleGestureDetector(context, this);
		}

		@Override
		public boolean onScaleBegin(android.view.ScaleGestureDetector platform) {
			return listener.onScaleBegin(this);
		}

		@Override
		public boolean onScale(android.view.ScaleGestureDetector platform) {
			return listener.onScale(this);
		}

		@Override
		public void onScaleEnd(android.view.ScaleGestureDetector platform) {
			listener.onScaleEnd(this);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return detector.onTouchEvent(event);
		}

		@Override
		public float getCurrentSpan() {
			return detector.getCurrentSpan();
		}

		@Override
		public float getFocusX() {
			return detector.getFocusX();
		}

		@Override
		public float getFocusY() {
			return detector.getFocusY();
		}

		@Override
		public float getScaleFactor() {
			return detector.getScaleFactor();
		}

		@Override
		public long getEventTime() {
			return detector.getEventTime();
		}

		@Override
		public boolean isInProgress() {
			return detector.isInProgress();
		}

		@Override
		public long getTimeDelta() {
			return detector.getTimeDelta();
		}

		@Override
		public float getPreviousSpan() {
			return detector.getPreviousSpan();
		}
	}
}
