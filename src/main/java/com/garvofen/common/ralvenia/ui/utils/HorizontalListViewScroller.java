/*
 * Keeps scrolling a HorizontalListView while a side is held: setScrollSide cancels pending tasks
 * and posts the matching task on a Handler, and each task scrolls by its step and reposts itself
 * every 50 ms for as long as scrollSide still equals its side. stopScrolling removes both tasks
 * and resets the side to NONE, which ends the loop.
 */
package com.garvofen.common.ralvenia.ui.utils;

import android.os.Handler;

import com.garvofen.common.ralvenia.ui.HorizontalListView;

public class HorizontalListViewScroller {
	private ScrollSide scrollSide = ScrollSide.NONE;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    Handler handler = new Handler();
    HorizontalListView listView = null;
    Runnable scrollLeftTask = new ScrollLeftTask(this);
    Runnable scrollRightTask = new ScrollRightTask(this);
    
    public HorizontalListView getListView() {
		return listView;
	}
	public void setListView(HorizontalListView listView) {
		// Stops scrolling before the old list is replaced, so a running task does not carry its
		// side over to the new list.
		if(this.listView!=null)
			stopScrolling();
		this.listView = listView;
	}
	
	// Cancels pending scroll tasks and schedules the one for the given side after a 50 ms delay
	public void setScrollSide(ScrollSide side) {
		// Setting the side it already has is ignored, so repeated calls do not restart the 50 ms
		// delay.
		if(side!=this.scrollSide) {
			stopScrolling();
			this.scrollSide = side;
			if(ScrollSide.RIGHT==side) {
				handler.postDelayed(scrollRightTask, 50L);
			} else if(ScrollSide.LEFT==side) {
				handler.postDelayed(scrollLeftTask, 50L);
			}
		}
	}
	public void stopScrolling() {
		handler.removeCallbacks(scrollLeftTask);
		handler.removeCallbacks(scrollRightTask);
		scrollSide = ScrollSide.NONE;
	}
	public HorizontalListViewScroller(HorizontalListView list) {
		setListView(list);
	}

	public enum ScrollSide {
		LEFT,
		RIGHT,
		NONE
	}

	/** Scrolls the list by a step towards the side while that side is kept, every 50 ms. */
	static class ScrollLeftTask implements Runnable {
		private final HorizontalListViewScroller scroller;
		private final ScrollSide side;
		private final int step;

		ScrollLeftTask(HorizontalListViewScroller scroller) {
			this(scroller, ScrollSide.LEFT, 20);
		}

		ScrollLeftTask(HorizontalListViewScroller scroller, ScrollSide side, int step) {
			this.scroller = scroller;
			this.side = side;
			this.step = step;
		}

		@Override
		public void run() {
			HorizontalListView list = scroller.listView;
			// Checked on every run: once the side changes or the list is cleared, the task stops
			// reposting itself.
			if (scroller.scrollSide == side && list != null) {
				if (list.canScroll(step, 0)) {
					list.scrollListBy(step, 0);
				}
				// Reposts even when canScroll fails, so scrolling resumes if the list becomes
				// scrollable while the side is held.
				scroller.handler.postDelayed(this, 50L);
			}
		}
	}

	static final class ScrollRightTask extends ScrollLeftTask {
		ScrollRightTask(HorizontalListViewScroller scroller) {
			// RIGHT uses a step of -20 and LEFT +20, passed unchanged to canScroll and
			// scrollListBy.
			super(scroller, ScrollSide.RIGHT, -20);
		}
	}
}
