/*
 * Shows one data adapter's items as stacked HorizontalListView rows, each bound to a line adapter
 * from its MultilineItemViewAdapter. onMeasure learns the widest item and works out how many rows
 * the items need within maxLines. It adds or removes rows through updateLineCount and measures
 * again until the count is stable. Data changes reach onMultilineDataSetChanged, which posts a
 * RelayoutTask, and a measure that saw a size change tells the data-set listener.
 */
package com.garvofen.common.ralvenia.ui.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvofen.common.ralvenia.listeners.IAsyncOperationListener;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.utils.ViewLocator;
import com.garvofen.ralvenia.Styleable;

import java.util.ArrayList;
import java.util.List;

public class MultilineItemView extends ViewGroup implements MultilineItemViewAdapter.IMultilineDataSetChangedListener {

	public interface INumLinesChangedListrener
	{
		void OnNumLinesChanged();
	}

	private Context context = null;
	/**
	 * Row views in line order; index 0 is laid out at the bottom.
	 */
	private List itemViews = new ArrayList();

	private MultilineItemViewAdapter adapter = new MultilineItemViewAdapter(null);

	/**
	 * Size of the widest first item seen in any row. It only grows, and the line count is derived
	 * from its width.
	 */
	private Rect itemBounds = new Rect(0, 0, 0, 0);
	private int maxLines = 1;

	/**
	 * Raised when the item size or the data changes; lowered only after the data-set listener has
	 * been told.
	 */
	private boolean sizeChanged = false;
	private INumLinesChangedListrener numLinesChangedListener = null;

	private int minHeight = 0;
	
	private IAsyncOperationListener dataSetChangedListener = null;

	public MultilineItemView(Context context) {
		super(context);
		this.context = context;
		adapter.setListener(this);		
	}

	public MultilineItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultilineItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;


		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.MultilineItemView, defStyle, 0);

		try{
			minHeight = a.getDimensionPixelSize(0, 0);
		} catch (Throwable ex) {}

		maxLines = a.getInteger(1, 1);
		a.recycle();
		
		adapter.setListener(this);
	}

	/**
	 * Zero is ignored and larger counts are clamped to maxLines. Growing resizes the line adapter
	 * before adding rows, and shrinking detaches and removes rows before resizing it. Each row is
	 * then bound to its line adapter, and the listeners and a relayout follow only when the count
	 * changed.
	 */
	private synchronized void updateLineCount(int newLines) {

		int oldLines = itemViews.size();

		// Never set to zero lines
		if(newLines != 0) {

			if(newLines > maxLines) {
				newLines = maxLines;
			}

			if(itemViews.size() < newLines) {

				// Tell the line adapter that the lines have changed
				adapter.setLineCount(newLines);

				// Add new lines.
				for(int i = itemViews.size(); i != newLines; i++) {

					HorizontalListView itemView = new HorizontalListView(context, null);

					addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					itemView.layout(0, 0, 0, 0);

					itemViews.add(itemView);
				}

			} else if(itemViews.size() > newLines) {

				// Remove the extra lines.
				while(itemViews.size() > newLines) {

					HorizontalListView itemView = (HorizontalListView)itemViews.get(itemViews.size() - 1);

					// Remove this view and the related line adapter
					itemView.setAdapter(null);
					itemViews.remove(itemView);

					removeView(itemView);
				}

				// Notify the line adapter
				adapter.setLineCount(newLines);
			}

			// Make sure line adapter are assigned to each list view.
			for(int i = 0; i != newLines; i++) {

				HorizontalListView list = (HorizontalListView)itemViews.get(i);

				// Assign the line adapter to each list view.
				BaseAdapter lineAdapter = adapter.getLineAdapter(i);

				if(list.getAdapter() != lineAdapter) {
					list.setAdapter(lineAdapter);
				}
			}

			if(oldLines != newLines) {

				adapter.notifyLinesChanged();

				requestLayout();

				invalidate();
				
				if(numLinesChangedListener != null) {
					numLinesChangedListener.OnNumLinesChanged();
				}
			}
		}
	}

	/**
	 * Locates a child line view with {@link ViewLocator}.
	 */
	public HorizontalListView findItemView(int line, int position) {

		return (HorizontalListView)ViewLocator.findChildAt(this, line, position);
	}

	public void refreshAll() {

		for(int i = 0; i != itemViews.size(); i++) {
			HorizontalListView itemView = (HorizontalListView)itemViews.get(i);

			itemView.refresh();
		}

	}

	public int getMaxLines() {
		return maxLines;
	}

	@Override
	protected void onFinishInflate() {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return false;
	}

	/**
	 * All rows take the tallest row's height and are stacked upward from the bottom edge. Example:
	 * with a view 200 px tall and 50 px rows, row 0 spans 150 to 200 and row 1 spans 100 to 150.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int width = r - l;
		int bottom = b - t;

		// Determine the height of the rows.

		int sharedHeight = 0;

		for(int i = 0; i != itemViews.size(); i++) {

			if(sharedHeight < ((HorizontalListView)itemViews.get(i)).getMeasuredHeight()) {
				sharedHeight = ((HorizontalListView)itemViews.get(i)).getMeasuredHeight();
			}
		}

		// Bottom to top.
		for(int i = 0; i != itemViews.size(); i++) {

			((View)itemViews.get(i)).layout(0, bottom - sharedHeight, width, bottom);

			bottom -= sharedHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

		int top = 0;

		int lines = 0;

		// Repeats until the computed line count matches the rows present; each changed count
		// rebuilds the rows and measures again.
		while(true) {

			// Lines may have been added or removed in the previous pass.
			final int count = getChildCount();

			lines = 0;
			top = 0;

			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);

				// OR-ing EXACTLY into the width makes each row exactly as wide as the parent.
				child.measure(parentWidth | View.MeasureSpec.EXACTLY, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				if(child instanceof HorizontalListView) {

					HorizontalListView list = (HorizontalListView)child;

					if(View.GONE != child.getVisibility()) {

						lines++;

						if(top < child.getMeasuredHeight()) {
							top = child.getMeasuredHeight();
						}
					}

					// Only the first child of each row is sampled for the item size.
					if(list.getChildCount() > 0) {

						View listChild = list.getChildAt(0);

						if(listChild.getMeasuredWidth() > itemBounds.width()) {
							itemBounds.right = listChild.getMeasuredWidth();
							itemBounds.bottom = listChild.getMeasuredHeight();
							sizeChanged = true;
						}
					}
				}
			}

			// Example: 10 items 100 px wide in 320 px need 1000 px, and 3 full widths plus a
			// remainder make 4 lines, clamped to maxLines; 320/100 rounded up gives at least 4
			// items per line. No items gives 0 lines, which becomes 1.
			if(itemBounds.width() != 0 && parentWidth != 0 && adapter.getAdapter() != null) {

				int count2 = adapter.getAdapter().getCount();

				// Check if the view needs to shrink--
				int newNumLines = 0;

				int longestDimension = count2*itemBounds.width();

				newNumLines = longestDimension/parentWidth + ((longestDimension%parentWidth == 0) ? 0 : 1);
				int minItemsPerLine = parentWidth/itemBounds.width() + ((parentWidth%itemBounds.width() == 0) ? 0 : 1);

				if(newNumLines > maxLines) {
					newNumLines = maxLines;
				} else if(newNumLines == 0) {
					newNumLines = 1;
				}

				// Do a new measure pass to make items fit.
				if(newNumLines != itemViews.size()) {

					updateLineCount(newNumLines);
					adapter.setMinItemsPerLine(minItemsPerLine);
					continue;				
				} else {
					adapter.setMinItemsPerLine(minItemsPerLine);
				}
			}

			break;
		}

		// Compute the height
		
		int count2 = 0;
		
		if(adapter != null && adapter.getAdapter() != null) {
			count2 = adapter.getAdapter().getCount();
		}
			
		// Height is the tallest row times the visible rows, 0 when the data adapter has no items,
		// and never below minHeight.
		int width = (count2 == 0) ? 0 : top*lines;
		
		width = Math.max(width, minHeight);
		
		setMeasuredDimension(parentWidth, width);
		
		// Call the data set changed listener if we've changed the size of the view.
		if(sizeChanged) {
			// With no listener set the flag stays raised, so the listener is told on a later
			// measure once one is set.
			if(dataSetChangedListener != null) {
				dataSetChangedListener.onOperationComplete(true, null);
				sizeChanged = false;
			}
		}
	}

	/**
	 * Posting defers the relayout to the view's message queue, so a change raised while measuring
	 * (through updateLineCount) doesn't request layout inside that pass. A null adapter is
	 * ignored.
	 */
	@Override
	public void onMultilineDataSetChanged(BaseAdapter adapter) {

		if(adapter != null) {
			sizeChanged = true;

			post(new RelayoutTask(this));
		}
	}

	/**
	 * The same adapter again is ignored. The first adapter also creates the first row, so there is
	 * a list to measure.
	 */
	public void setAdapter(BaseAdapter adapter) {

		if (this.adapter.getAdapter() != adapter) {

			this.adapter.setAdapter(adapter);

			if(itemViews.size() == 0) {
				updateLineCount(1);
			}

			requestLayout();
		}
	}

	public void setDataSetChangedListener(
			IAsyncOperationListener dataSetChangedListener) {
		this.dataSetChangedListener = dataSetChangedListener;
	}

	/**
	 * Zero or negative values are ignored. Rows aren't removed here; when a data adapter is set,
	 * the relayout posted through the adapter's listener lets the next measure clamp the count.
	 */
	public void setMaxLines(int maxLines) {

		if(maxLines > 0) {
			this.maxLines = maxLines;
			adapter.notifyLinesChanged();
		}
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
		requestLayout();
	}

	public void setNumLinesChangedListener(
			INumLinesChangedListrener numLinesChangedListener) {
		this.numLinesChangedListener = numLinesChangedListener;
	}




	static final class RelayoutTask implements Runnable {
		private final MultilineItemView view;

		RelayoutTask(MultilineItemView view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.requestLayout();
			view.invalidate();
		}
	}
}
