package com.garvofen.common.ralvenia.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * AdapterView that lays its children left to right, each measured exactly to its own LayoutParams.
 * Scrolling moves children through scrollOffset, the left edge of the first child, rather than
 * through scrollTo. Views that leave on the left are queued for reuse.
 */
public class HorizontalListView extends AdapterView
{

	/**
	 * Needed by the parent to render something.
	 * 
	 * @see HorizontalListView#setRenderCallback(IRenderCallback)
	 * 
	 */
	public interface IRenderCallback
	{

		/**
		 * Called when rendering finished (The data set has inflated fully into
		 * the UI)
		 * 
		 */
		public void onNewElementRenderFinished( );

		/**
		 * Called when rendering starts after a data-set change. When This occurs
		 * you should probably hide the UI, Show a loading view, or otherwise
		 * indicate to the user that you are loading a new list.
		 * 
		 */
		public void onNewElementRenderStarted( );
	}

	/**
	 * Whether to allow scrolling at this time
	 */
	public boolean enabled = true;

	/**
	 * Responding to scroll events to this gesture listeners
	 */
	private GestureDetector gestureDetector;

	/**
	 * Adapter to the horizontal list view
	 */
	protected ListAdapter adapter;

	/**
	 * Callback to the parent when rendering starts or ends
	 */
	private IRenderCallback renderCallback = null;

	/**
	 * Since this ListView recycles views as they are shown on the screen this
	 * deque contains previously constructed views cleared data for reuse
	 */
	private Queue recycledViews;

	/**
	 * Convenience variable used to initiate some behaviors
	 */
	boolean dataChanged = false;

	/**
	 * The first index ( that is visible) of the list
	 */
	int firstVisibleIndex;

	/**
	 * Listener for item clicks
	 */
	AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Listener for item select by rotating or changing the cursor
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener;

	/**
	 * The last index ( that is visible) of the list
	 */
	private int lastVisibleIndex;

	/**
	 * The offset applied as the list scrolls
	 */
	int scrollOffset;

	/**
	 * Implementation of a Scroller for the ListView.
	 */
	protected Scroller scroller;
	/**
	 * Used to temporally hold the previous x value that the scroller class
	 * computed. This value is used to compute the offset which is accumulated
	 * to the {@link #scrollOffset}.
	 */
	private int lastFlingX;
	/**
	 * Dimensions of the child in this ListView. Used to compute the amount of
	 * scrolling.
	 */
	private Rect childRect;

	public HorizontalListView( Context context )
	{
		this( context, null );
	}

	public HorizontalListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		// Both must exist before initState, which clears the queue and writes the rect.
		// gestureListener is already set by then because field initializers run before the
		// constructor body.
		this.recycledViews = new LinkedList( );
		this.childRect = new Rect( 0, 0, 0, 0 );
		initState( );
	}

	/**
	 * Grows the rect to the largest measured child size. The rect stays anchored at 0,0, so
	 * width() is the widest child; scrollToItem and onFling treat that as the width of every item.
	 */
	private void expandBounds( Rect rect, View v )
	{
		int width = v.getMeasuredWidth( );
		int height = v.getMeasuredHeight( );

		if ( width > rect.width( ) )
		{
			rect.right = width;
		}

		if ( height > rect.height( ) )
		{
			rect.bottom = height;
		}
	}

	/**
	 * Add a view to the ListView
	 * 
	 * @param view
	 *            The view to add
	 * @param position
	 *            The position at which to add the view
	 */
	private void addAndMeasureView( View view, int position )
	{
		LayoutParams params = view.getLayoutParams( );
		if ( params == null )
		{
			params = new LayoutParams( LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT );
		}
		// Passing true avoids requesting another layout while still inside onLayout. Position -1
		// appends and 0 prepends.
		addViewInLayout( view, position, params, true );

		final int childWidth = params.width;
		final int childHeight = params.height;
		// A fixed LayoutParams width or height is given exactly; match_parent takes the list's
		// size and wrap_content at most that.
		view.measure( getChildMeasureSpec( MeasureSpec.makeMeasureSpec( getWidth( ),
				MeasureSpec.EXACTLY ), 0, childWidth ), getChildMeasureSpec( MeasureSpec.makeMeasureSpec(
				getHeight( ), MeasureSpec.EXACTLY ), 0, childHeight ) );
	}

	/**
	 * Updates the x, y positions of all of the children in this ListView. Also
	 * updates their clip rectangles.
	 * 
	 * @param state
	 *            The state representation of this ListView.
	 */
	private void layoutChildren( LayoutState state )
	{
		// Children sit back to back from state.offset, which is 0 or negative here, all with top
		// 0. Offset -30 and widths 100 give lefts -30, 70, 170.
		int left = state.offset;

		for ( int left_edge = 0; left_edge != getChildCount( ); ++left_edge )
		{
			View child = getChildAt( left_edge );
			int width = child.getMeasuredWidth( );
			int height = child.getMeasuredHeight( );
			int right_edge = left + width;

			int y_offset = 0;
			child.layout( left, y_offset, right_edge, y_offset + height );

			left += width;

		}
	}

	/**
	 * This method will recycle elements in the off frame to the left that are
	 * no longer visible.
	 * 
	 * @param state
	 * @param recycledViews
	 */
	private void recycleLeftViews( LayoutState state, Queue recycledViews )
	{
		// Views are collected first and removed afterwards, because removing inside the loop would
		// shift child indices.
		List recycleList = new ArrayList( );
		int left_edge = state.offset;

		for ( int child = 0; child != getChildCount( ); ++child )
		{
			View v = getChildAt( child );
			int width = v.getMeasuredWidth( );
			int right_edge = left_edge + width;

			if ( right_edge < 0 )
			{
				// A child wholly off the left advances firstIndex and offset together, so the
				// children kept do not move. Offset -130 and a first width of 100 leave offset
				// -30.
				state.firstIndex += 1;
				state.offset += width;
				left_edge = state.offset;
				recycleList.add( v );
			}
			else if ( left_edge > state.width )
			{
				// Children starting past the right edge are recycled too, without touching
				// firstIndex.
				recycleList.add( v );
			}
			left_edge = right_edge;
		}

		for ( int i = 0; i < recycleList.size( ); ++i )
		{
			View v = (View)recycleList.get( i );
			v.clearAnimation( );
			removeViewInLayout( v );
			recycledViews.offer( v );
		}
	}

	/**
	 * This method will fill in the list to the right by filling to the end of
	 * the current view with new views. This method will reuse any views being
	 * held in a queue during this method.
	 * 
	 * @param state
	 *            The current state of the ListView
	 * @param recycler
	 *            A queue currently holding views to be reused in this ListView
	 */
	private void fillRight( LayoutState state, Queue recycler, Rect rect )
	{
		// Existing children are counted from firstIndex. New views are then appended until the
		// filled width covers width + |offset|, so the area stays covered while the first child
		// hangs off the left.
		int position = state.firstIndex;
		int fill_around = 0;

		for ( int start_index = 0; start_index != getChildCount( ); ++start_index )
		{
			View view = getChildAt( start_index );
			if ( position > adapter.getCount( ) )
			{
				removeViewInLayout( view );
			}
			else
			{
				expandBounds( rect, view );
				fill_around += view.getMeasuredWidth( );
			}
			++position;
		}

		while ( position < adapter.getCount( ) && fill_around < state.width
				+ Math.abs( state.offset ) )
		{
			// poll() returns null on an empty queue, which passes null as convertView to the
			// adapter.
			View v = adapter.getView( position, (View)recycler.poll( ), this );
			addAndMeasureView( v, -1 );
			expandBounds( rect, v );
			fill_around += v.getMeasuredWidth( );
			++position;
		}

		// fillLeft relies on this value, so fillRight must run first.
		state.filledWidth = fill_around;
	}

	/**
	 * This method will set the ListViews scroll state to the initial state.
	 * This method will reset the adapter fields, reset the scroller, and clear
	 * the recycled views.
	 */
	private synchronized void initState( )
	{
		firstVisibleIndex = 0;
		lastVisibleIndex = 0;
		scrollOffset = 0;
		childRect.right = childRect.bottom = 0;
		recycledViews.clear( );
		scroller = new Scroller( getContext( ) );
		gestureDetector = new GestureDetector( getContext( ), gestureListener );
		viewConfiguration = ViewConfiguration.get( getContext( ) );
		touchSlop = viewConfiguration.getScaledTouchSlop( );
	}

	/**
	 * This method will fill in ListView to the left by filling from the
	 * beginning of the current screen with new views. This method will reuse
	 * any views held in a the queue. This method will also reuse any views held
	 * in recycler and if the method has enough views it will pop them out of
	 * the queue.
	 * 
	 * @param state
	 *            The current state of the ListView.
	 * @param recycler
	 *            A queue holding previously constructed ListView entries.
	 */
	private void fillLeft( LayoutState state, Queue recycler, Rect rect )
	{

		// If the content ends before the right edge, the offset shifts right to close the gap.
		// Width 480, offset -50, filled 400 gives 350, and the offset becomes 80. Earlier items
		// are then prepended while offset > 0.
		int fill_off = state.offset + state.filledWidth;
		if ( fill_off < state.width )
		{
			state.offset += state.width - fill_off;
		}

		while ( state.firstIndex > 0 && state.offset > 0 )
		{
			--state.firstIndex;
			View v = adapter.getView( state.firstIndex, (View)recycler.poll( ), this );
			addAndMeasureView( v, 0 );
			expandBounds( rect, v );
			state.filledWidth += v.getMeasuredWidth( );
			state.offset -= v.getMeasuredWidth( );
		}

		// At the first item with a gap still on the left, the list is pinned at 0. The flag lets
		// onLayout stop a running fling.
		if ( state.firstIndex == 0 && state.offset > 0 )
		{
			state.hitLeftEdge = true;
			state.offset = 0;
		}
	}

	/**
	 * Reset the ListView to its initial state.
	 */
	final synchronized void resetList( )
	{
		// Children are dropped and layout is requested so onLayout rebuilds from index 0.
		initState( );
		removeAllViewsInLayout( );
		requestLayout( );
	}

	/**
	 * Reset the ListView to its initial state.
	 */
	public void refresh( )
	{
		resetList( );
	}

	/**
	 * Scroll the ListView by the specified dx value.
	 * 
	 * @param dx
	 *            The direction as well as magnitude to shift the ListView. A
	 *            positive value results in motion to the right.
	 */
	synchronized public void scrollListBy( int dx, int dy )
	{
		// Only accumulates; children move on the next onLayout. dy is ignored.
		scrollOffset += dx;
		post( scrollRunnable );
	}

	/**
	 * Scroll the list so that the specified index is shown. This action is
	 * only performed if the list has items with a known width.
	 * 
	 * @param index
	 *            The index to scroll to
	 * @param animate
	 *            Whether to animate the scrolling.
	 * 
	 * @return Always false.
	 */
	synchronized public boolean scrollToItem( int index, boolean animate )
	{

		// Positions here are pixels from the list start and assume uniform item width. Width 100,
		// firstVisibleIndex 3 and a first child left of -40 give lo_pos 340. hi_pos is the
		// position where the last item ends at the right edge, and the target is clamped to it.
		int children_count = adapter.getCount( );
		int child_width = childRect.width( );

		if ( children_count != 0 && child_width != 0 )
		{
			if ( index < children_count )
			{
				// Needs at least one laid-out child.
				int lo_pos = firstVisibleIndex * child_width
						- getChildAt( 0 ).getLeft( );
				int hi_pos = adapter.getCount( ) * child_width - getMeasuredWidth( );
				int fill_pos = index * child_width;
				fill_pos = fill_pos <= hi_pos ? fill_pos : hi_pos;

				if ( animate )
				{
					scroller.startScroll( 0, 0, fill_pos - lo_pos, 0 );
					// Animated scrolls start the scroller at 0, so lastFlingX is reset to let
					// onLayout apply per-frame deltas.
					lastFlingX = 0;
				}
				else
				{
					scrollOffset += lo_pos - fill_pos;
				}

				requestLayout( );
			}
		}
		return false;
	}

	/*
	 * This method will set the {@link #scroller} flag to finished and return
	 * true.
	 * 
	 * @param e The motion event that caused this method to be called.
	 * 
	 * @return True if the event was consumed, false otherwise.
	 */
	protected boolean onDown( MotionEvent e )
	{
		// Stops any fling or animated scroll as soon as a touch lands.
		scroller.forceFinished( true );
		return true;
	}

	/**
	 * Callback method to be invoked when the user performs a fling action.
	 * 
	 * @param e1
	 *            The down event that caused this fling to be called.
	 * 
	 * @param e2
	 *            The move event that caused this fling to be called.
	 * 
	 * @param velX
	 *            The velocity along the horizontal axis that resulted in this
	 *            fling.
	 * 
	 * @param velY
	 *            The velocity along the y axis that resulted in this fling.
	 * 
	 * @return True if the event was consumed, false otherwise.
	 */
	synchronized protected boolean onFling( MotionEvent e1, MotionEvent e2,
			float velX, float velY )
	{
		// Flings run in absolute scroll position between 0 and hi_pos. velX is negated because a
		// leftward swipe must increase the position.
		int children_count = adapter.getCount( );
		int child_width = childRect.width( );

		if ( children_count != 0 && child_width != 0 )
		{

			int lo_pos = firstVisibleIndex * child_width;
			lo_pos -= getChildAt( 0 ).getLeft( );
			int hi_pos = adapter.getCount( ) * child_width - getMeasuredWidth( );
			// Starting lastFlingX at the fling origin makes the first delta in onLayout relative.
			lastFlingX = lo_pos;
			scroller.fling( lo_pos, 0, (int)-velX, 0, 0, hi_pos, 0, 0 );
			requestLayout( );

			return true;
		}

		// The event counts as consumed even when no fling starts.
		return true;
	}

	/**
	 * Determine if this ListView can be scrolled by the specified dx value.
	 * 
	 * @param dx
	 *            The direction as well as magnitude to shift the ListView. A
	 *            positive value results in motion to the right.
	 * 
	 * @return True if the list can be scrolled. False otherwise.
	 */
	synchronized public boolean canScroll( int dx, int dy )
	{
		// Judged against the last layout: dx > 0 is refused at the first item once the offset
		// would turn positive.
		final int cur_scroll_offset = scrollOffset + dx;
		final int item_count = adapter.getCount( );

		if ( item_count != 0 )
		{
			// Cant scroll left pass first child
			if ( firstVisibleIndex == 0 && cur_scroll_offset > 0 )
			{
				return false;
			}
			// Cant scroll right pass last child
			if ( lastVisibleIndex >= item_count )
			{
				View child = getChildAt( this.getChildCount( ) - 1 );
				if ( dx < 0 && child.getRight( ) <= this.getWidth( ) )
					return false;
			}
		}
		return true;
	}

	@Override
	public ListAdapter getAdapter( )
	{
		return adapter;
	}

	public int getFirstVisibleItemIndex( )
	{
		return firstVisibleIndex;
	}

	public int getLastVisibleItemIndex( )
	{
		return lastVisibleIndex;
	}

	@Override
	public View getSelectedView( )
	{
		return null;
	}

	/**
	 * Position of the last ACTION_DOWN event, used by the
	 * {@link #onInterceptTouchEvent} method
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * The value that the motion event must have changed from the last
	 * ACTION_DOWN event in order for the event to be intercepted.
	 */
	private int touchSlop;
	private ViewConfiguration viewConfiguration;

	/*
	 * This method will determine if the motion event will be intercepted. This
	 * is important in order to allow the ListView to scroll.
	 * 
	 * @param e The motion event.
	 * 
	 * @return True if the event will be intercepted (event will go to the
	 * ListView) otherwise the event will trickle down to the child.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent e )
	{
		boolean result = false;
		switch ( e.getAction( ) )
		{
			case MotionEvent.ACTION_DOWN:
			{
				touchDownX = e.getX( );
				touchDownY = e.getY( );
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{

				// Only horizontal travel beyond the touch slop takes the gesture from the
				// children.
				if ( Math.abs( e.getX( ) - touchDownX  ) > touchSlop  )
				{
					result = true;
				}

				if ( result )
				{
					// A synthetic DOWN starts the detector here, since the real DOWN may have gone
					// to a child.
					MotionEvent event = MotionEvent.obtain( e );
					event.setAction( MotionEvent.ACTION_DOWN );
					gestureDetector.onTouchEvent( event );
				}
				break;
			}
			default:
			{
				result = super.onInterceptTouchEvent( e );
				break;
			}
		}

		return result;
	}

	@Override
	protected synchronized void onLayout( boolean changed, int l, int t, int r,
			int b )
	{
		super.onLayout( changed, l, t, r, b );

		// With nothing to show, a data change still yields a started/finished callback pair.
		if ( adapter == null || adapter.getCount( ) == 0 )
		{
			removeAllViewsInLayout( );
			firstVisibleIndex = 0;
			lastVisibleIndex = 0;
			scrollOffset = 0;
			childRect.right = childRect.bottom = 0;

			if ( dataChanged )
			{
				if ( renderCallback != null )
				{
					renderCallback.onNewElementRenderStarted( );
					renderCallback.onNewElementRenderFinished( );
				}
				dataChanged = false;
			}
			// With no adapter we don't want to do any more work
			return;
		}

		if ( dataChanged )
		{
			// Children and queued views may hold old data, so all are discarded. The first index
			// is clamped to the last item.
			removeAllViewsInLayout( );
			recycledViews.clear( );

			// Reset the first visible index
			if ( firstVisibleIndex >= adapter.getCount( ) )
			{
				firstVisibleIndex = adapter.getCount( ) - 1;
			}

			childRect.right = childRect.bottom = 0;

			if ( renderCallback != null )
			{
				renderCallback.onNewElementRenderStarted( );
			}
		}

		if ( scroller.computeScrollOffset( ) )
		{
			int curr_x = scroller.getCurrX( );

			// The scroller position grows as content moves left, so its step since the last layout
			// is subtracted.
			scrollOffset -= curr_x - lastFlingX;
			lastFlingX = curr_x;
		}

		childRect.right = childRect.bottom = 0;

		LayoutState state = new LayoutState( getMeasuredWidth( ), firstVisibleIndex,
				scrollOffset );

		// Order matters: fillRight sets filledWidth for fillLeft, recycling follows filling, and
		// positioning comes last.
		fillRight( state, recycledViews, childRect );
		fillLeft( state, recycledViews, childRect );
		recycleLeftViews( state, recycledViews );

		layoutChildren( state );

		firstVisibleIndex = state.firstIndex;
		// Exclusive upper index.
		lastVisibleIndex = state.firstIndex + getChildCount( );
		scrollOffset = state.offset;

		if ( !scroller.isFinished( ) && (state.hitLeftEdge) )
		{
			scroller.forceFinished( true );
		}

		// Layout keeps being reposted while the scroller runs or after a data change.
		if ( !scroller.isFinished( ) || dataChanged )
		{
			post( scrollRunnable );
		}

		if ( dataChanged && renderCallback != null )
		{
			renderCallback.onNewElementRenderFinished( );
		}

		// Cleared last so every step above still sees it.
		dataChanged = false;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int mode = MeasureSpec.getMode( heightMeasureSpec );

		// Height is the tallest non-GONE child, or 0 with none; width comes straight from the
		// spec. AT_MOST is left to super.
		if ( MeasureSpec.EXACTLY == mode || MeasureSpec.UNSPECIFIED == mode )
		{
			int measured_height = 0;

			for ( int i = 0; i != getChildCount( ); ++i )
			{
				View v = getChildAt( i );
				LayoutParams params = v.getLayoutParams( );
				int width = params.width;
				int height = params.height;

				v.measure( getChildMeasureSpec( widthMeasureSpec, 0, width ),
						getChildMeasureSpec( heightMeasureSpec, 0, height ) );
				height = v.getMeasuredHeight( );

				if ( View.GONE != v.getVisibility( ) )
				{
					if ( height > measured_height )
						measured_height = height;
				}
			}
			setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ),
					measured_height );
		}
		else
		{
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}

	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		return gestureDetector.onTouchEvent( event );
	}

	/**
	 * Remove all views from this ListView. This method will clean any
	 * animations before removing views.
	 */
	@Override
	public void removeAllViewsInLayout( )
	{
		for ( int i = 0; i != getChildCount( ); ++i )
		{
			View v = getChildAt( i );
			v.clearAnimation( );
		}
		super.removeAllViewsInLayout( );
	}

	@Override
	public void setAdapter( Adapter adapter )
	{
		// A plain Adapter that is not a ListAdapter throws ClassCastException.
		setAdapter( (ListAdapter)adapter );
	}

	/**
	 * Convenience setter for the adapter. This is the same as calling
	 * {@link android.widget.AdapterView#setAdapter(Adapter)}.
	 * 
	 * @param adapter
	 */
	public void setAdapter( ListAdapter adapter )
	{
		// The observer moves to the new adapter, so changes in a replaced adapter no longer reach
		// this view.
		if ( this.adapter != null )
		{
			this.adapter.unregisterDataSetObserver( dataSetObserver );
		}

		this.adapter = adapter;
		if ( this.adapter != null )
		{
			this.adapter.registerDataSetObserver( dataSetObserver );
		}

		resetList( );
	}

	@Override
	public void setOnItemClickListener(
			com.garvofen.common.ralvenia.ui.HorizontalListView.OnItemClickListener onItemClickListener )
	{
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public void setOnItemSelectedListener(
			com.garvofen.common.ralvenia.ui.HorizontalListView.OnItemSelectedListener onItemSelectedListener )
	{
		this.onItemSelectedListener = onItemSelectedListener;
	}

	/**
	 * Set the render callback that will be called when rendering action occurs.
	 * The callback will receive the {@link IRenderCallback#onNewElementRenderStarted()}
	 * when new render start. The render callback will receive
	 * {@link IRenderCallback#onNewElementRenderFinished()} when new rendering is finished.
	 * 
	 * @see {@link IRenderCallback}
	 * 
	 * @param cb
	 *            The callback for rendering.
	 */
	synchronized public void setRenderCallback( IRenderCallback cb )
	{
		this.renderCallback = cb;
	}

	@Override
	public void setSelection( int index )
	{

	}

	private Runnable scrollRunnable = new LayoutRunnable( this );

	private DataSetObserver dataSetObserver = new AdapterDataObserver( this );

	private GestureDetector.OnGestureListener gestureListener = new FlingGestureListener( this );

	/**
	 * One layout pass: the list's width, the index and left edge of the first child, the width
	 * filled by fillRight, and whether fillLeft met the start of the list.
	 */
	static final class LayoutState
	{
		int width;
		int firstIndex;
		int offset;
		int filledWidth;
		boolean hitLeftEdge;

		LayoutState( int width, int firstIndex, int offset )
		{
			this.width = width;
			this.firstIndex = firstIndex;
			this.offset = offset;
		}
	}

	static final class LayoutRunnable implements Runnable
	{
		private final HorizontalListView list;

		LayoutRunnable( HorizontalListView list )
		{
			this.list = list;
		}

		@Override
		public void run( )
		{
			list.requestLayout( );
		}
	}

	/** A change of the data is laid out again from the same place; an invalidation starts over. */
	static final class AdapterDataObserver extends DataSetObserver
	{
		private final HorizontalListView list;

		AdapterDataObserver( HorizontalListView list )
		{
			this.list = list;
		}

		@Override
		public void onChanged( )
		{
			synchronized ( list )
			{
				list.dataChanged = true;
			}
			list.invalidate( );
			list.requestLayout( );
		}

		@Override
		public void onInvalidated( )
		{
			list.resetList( );
		}
	}

	/** Drags scroll the list, flings run on, and a tap on a child is an item click. */
	static final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private final HorizontalListView list;

		FlingGestureListener( HorizontalListView list )
		{
			this.list = list;
		}

		@Override
		public boolean onDown( MotionEvent e )
		{
			return list.onDown( e );
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			return list.enabled && list.onFling( e1, e2, velocityX, velocityY );
		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
		{
			int dx = (int)-distanceX;
			if ( list.enabled && list.canScroll( dx, 0 ) )
			{
				list.scrollListBy( dx, 0 );
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed( MotionEvent e )
		{
			for ( int i = 0; i != list.getChildCount( ); ++i )
			{
				View child = list.getChildAt( i );
				if ( e.getX( ) >= child.getLeft( ) && e.getX( ) < child.getRight( ) )
				{
					int position = list.firstVisibleIndex + i;
					if ( list.onItemClickListener != null )
					{
						list.onItemClickListener.onItemClick( list, child, position, list.adapter.getItemId( position ) );
					}
					return true;
				}
			}
			return false;
		}
	}
}
