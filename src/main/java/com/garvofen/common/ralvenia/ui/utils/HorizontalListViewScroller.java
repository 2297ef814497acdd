package com.garvofen.common.ralvenia.ui.utils;

import android.os.Handler;

import com.garvofen.common.ralvenia.ui.HorizontalListView;

public class HorizontalListViewScroller {
	private ScrollSide scrollSide = ScrollSide.NONE;
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper.
     */
    Handler handler = new Handler();
    HorizontalListView listView = null;
    /**
     * Single fixed instances, so removeCallbacks can match and cancel the posted tasks.
     */
    Runnable scrollLeftTask = new ScrollLeftTask(this);
    Runnable scrollRightTask = new ScrollRightTask(this);
    
    public HorizontalListView getListView() {
		return listView;
	}
	public void setListView(HorizontalListView listView) {
		// Cancels tasks pending for the previous list; the constructor's first call finds none.
		if(this.listView!=null)
			stopScrolling();
		this.listView = listView;
	}
	
	// Cancels pending scroll tasks and schedules the one for the given side after a 50 ms delay
	public void setScrollSide(ScrollSide side) {
		if(side!=this.scrollSide) {
			this.scrollSide = side;
			stopScrolling();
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
}
