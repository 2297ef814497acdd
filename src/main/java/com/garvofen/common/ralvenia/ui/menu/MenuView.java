/*
 * Stacks a user-supplied content view, a MultilineItemView of items and a HorizontalListView menu
 * vertically, in that order, and switches which of them are shown. The item and menu views are
 * created in onFinishInflate together with their ListPresenter and MenuController.
 * setVisibleContent computes a downward offset covering the parts to hide and can slide the view
 * there with a TranslateAnimation. It applies the children's visibility at once, or when
 * AnimationFinishListener sees the animation end. onLayout reapplies the current content without
 * animation after every pass, and currentHeight, animating and visibleContent are written under
 * the view's monitor.
 */
package com.garvofen.common.ralvenia.ui.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.ralvenia.Styleable;

public class MenuView extends ViewGroup {

	/**
	 * Hears the start and end of an animated content change; only the animated path of
	 * setVisibleContent reports to it.
	 */
	public interface IMenuContentAnimationListener {
		public void onAnimationStarted(VisibleContent oldContent, VisibleContent newContent);
		public void onAnimationFinished(VisibleContent contentVisible);
	}

	/**
	 * Enumeration of possible visible content.
	 *
	 */
	public enum VisibleContent {
		Menu,				/// Menu, items and user content.
		Items,				/// Items and user content, menu hidden.
		UserContent,		/// Only user content.
		None,				/// Nothing.
	}

	private Context context = null;

	/**
	 * Determines the content that is visible.
	 */
	VisibleContent visibleContent = VisibleContent.Menu;

	/**
	 * View provided by the user.
	 */
	private View userContentView = null;

	/**
	 * Multi-line view showing the selectable items.
	 */
	private MultilineItemView itemView = null;

	/**
	 * Visible menu view.
	 */
	private HorizontalListView menuView = null;

	/**
	 * Id of the child, looked up among the inflated children, that serves as user content; 0 means
	 * none.
	 */
	private int userContentResId = 0;

	/**
	 * Offset the view was last moved to, or -1 before any animated change has recorded one.
	 */
	int currentHeight = -1;
	/**
	 * True from the start of an animated change until its end.
	 */
	boolean animating = false;

	private MenuController menuController = null;
	private ListPresenter itemsController = null;

	/**
	 * Layout resource handed to MenuController; stays -1 unless the attribute gives a nonzero id.
	 */
	private int menuResId = -1;
	private int itemLines = 1;
	private int itemMinHeight = 0;
	private int menuBackgroundResId = 0;
	private int itemBackgroundResId = 0;

	public MenuView(Context context) {
		super(context);
		this.context = context;
	}

	public MenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.MenuView, defStyle, 0);

		// Attributes are read by index: 0 user content id, 1 menu layout, 2 item lines (kept at 1
		// unless positive), 3 item minimum height, 4 and 5 backgrounds, 6 initial content.
		userContentResId = a.getResourceId(0, 0);

		if(a.getResourceId(1, 0) != 0) {
			menuResId = a.getResourceId(1, menuResId);
		}

		if(a.getInteger(2, 0) > 0) {
			itemLines = a.getInteger(2, 1);
		}

		// A missing or unreadable dimension leaves the minimum height at 0, since any exception is
		// swallowed.
		try{
			itemMinHeight = a.getDimensionPixelSize(3, 0);
		}catch (Throwable ex) {
		}

		menuBackgroundResId = a.getResourceId(4, 0);
		itemBackgroundResId = a.getResourceId(5, 0);

		// The value is an ordinal into VisibleContent, so 0 is Menu, 1 Items, 2 UserContent and 3
		// None; an absent attribute means Menu. currentHeight stays -1 either way, so no offset is
		// known yet.
		if (-1 != a.getInteger(6, -1)) {
			visibleContent = VisibleContent.values()[a.getInteger(6, 0)];
			currentHeight = -1;
		} else {
			visibleContent = VisibleContent.Menu;
			currentHeight = -1;
		}

		a.recycle();
	}

	/**
	 * Maps the content to GONE or VISIBLE for each child and calls setVisibility only where it
	 * differs. Needs onFinishInflate to have created the item and menu views; the user content
	 * view may be absent.
	 */
	final void updateVisibility(VisibleContent visibleContent) {

		int userView = View.VISIBLE;
		int items = View.VISIBLE;
		int menu = View.VISIBLE;

		switch (visibleContent) {
		case Items:
			menu = View.GONE;
			items = View.VISIBLE;
			userView = View.VISIBLE;
			break;
		case Menu:
			menu = View.VISIBLE;
			items = View.VISIBLE;
			userView = View.VISIBLE;
			break;
		case UserContent:
			userView = View.VISIBLE;
			items = View.GONE;
			menu = View.GONE;
			break;
		case None:
			userView = View.GONE;
			items = View.GONE;
			menu = View.GONE;
			break;
		}

		if(userContentView != null && userContentView.getVisibility() != userView) {
			userContentView.setVisibility(userView);
		}

		if(itemView.getVisibility() != items) {
			itemView.setVisibility(items);
		}

		if(menuView.getVisibility() != menu) {
			menuView.setVisibility(menu);
		}
	}

	/**
	 * Returns the downward offset that hides everything below the given content.
	 */
	private int getContentHeight (VisibleContent visibleContent) {

		int height = 0;

		// Example: with a 48 px menu and a 96 px item view, Items gives 48 and UserContent gives
		// 144; Menu hides nothing and gives 0, and None uses the whole measured height.
		switch(visibleContent) {
		
		case Items:
			height = menuView.getMeasuredHeight();
			break;
		case Menu:
			break;
		case UserContent:
			height = menuView.getMeasuredHeight() + itemView.getMeasuredHeight();
			break;
		case None:
			height = getMeasuredHeight();
			break;
		}

		return height;
	}
	/**
	 * Sets the visible content of this {@link MenuView}.
	 * @param visibleContent The new visible content.
	 * @param animated Whether to animate the transition.
	 * @param animationListener Optional listener for whether the animation starts and ends.
	 */
	public synchronized void setVisibleContent(VisibleContent visibleContent, boolean animated,
			final IMenuContentAnimationListener animationListener)
	{

		VisibleContent oldVisibleContent = this.visibleContent;
		int targetHeight = getContentHeight(visibleContent);


		// Nothing happens when both the offset and the content already match, or while an
		// animation runs; a request made during an animation is dropped, not queued.
		if (currentHeight != targetHeight || oldVisibleContent != visibleContent) {
			if (!animating) {

				this.visibleContent = visibleContent;

				// True while no offset has been recorded. The animation then starts from the old
				// content's offset, the new content becomes visible before it runs, and fillBefore
				// shows that start offset from the first frame.
				final boolean noHeight = (-1 == currentHeight);

				if (animated) {

					animating = true;

					if (noHeight) {

						currentHeight = getContentHeight(oldVisibleContent);
						
						// Make the new content visible before animating.
						updateVisibility(visibleContent);
					}

					// Do the animation.
					Animation animation = new TranslateAnimation(0.0f, 0.0f, currentHeight, targetHeight);
					// Slides the whole view vertically over 200 ms. fillAfter is false, so the
					// translation is dropped at the end and the end listener's visibility change
					// takes over.
					animation.setDuration(200);
					animation.setRepeatCount(0);
					animation.setFillAfter(false);
					animation.setFillBefore(noHeight);

					final boolean doAnimated = animated;
					final VisibleContent previousVisibleContent = oldVisibleContent;
					final VisibleContent fvisibleContent = visibleContent;
					final int ftargetHeight = targetHeight;

					AnimationStateListener realListener = new AnimationFinishListener(this, ftargetHeight,
							previousVisibleContent, fvisibleContent, doAnimated, animationListener);

					// Must be set before startAnimation so onAnimationStart finds it.
					setRealAnimationListener(realListener);
					// Hosts that run view animations without drawing (Robolectric) skip the view's
					// own start and end hooks; the animation's listener hears them there.
					animation.setAnimationListener(realListener);

					// Start the animation.
					startAnimation(animation);
				}
				else {

					// Apply the new content without animation.
					updateVisibility(this.visibleContent);

					// A -1 offset is left alone here, so repeated layouts keep taking this path
					// and reapplying visibility until an animated change records an offset.
					if(!noHeight) {
						currentHeight = targetHeight;
					}
				}
			}		
		}
	}

	public MultilineItemView getItemView() {
		return itemView;
	}

	public ListPresenter getItemsController() {
		return itemsController;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public HorizontalListView getMenuView() {
		return menuView;
	}

	public VisibleContent getVisibleContent() {
		return visibleContent;
	}

	private AnimationStateListener realAnimationListener = null;

	/**
	 * Forwards to the pending listener and then drops it, so a later animation end on this view
	 * does not reach a finished change.
	 */
	@Override
	protected void onAnimationEnd() {

		super.onAnimationEnd();

		if(realAnimationListener != null) {
			realAnimationListener.animationEnded();
			realAnimationListener = null;
		}
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();

		if(realAnimationListener != null) {
			realAnimationListener.animationStarted();
		}
	}

	/**
	 * Looks up the user content among the inflated children, then appends the item view and the
	 * menu view after them, so the child order is user content, items, menu. The null checks keep
	 * a second call from adding them twice.
	 */
	@Override
	protected void onFinishInflate() {

		if (userContentResId != 0) {
			userContentView = findViewById(userContentResId);
		}

		if(itemView == null) {
			itemView = new MultilineItemView(context, null);

			itemView.setMinHeight(itemMinHeight);

			if(itemBackgroundResId != 0) {
				itemView.setBackgroundDrawable(getContext().getResources()
						.getDrawable(itemBackgroundResId));
			}

			addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			itemView.requestLayout();

			itemsController = new ListPresenter(context, itemView);
			itemsController.setMaxLines(itemLines);
		}

		if (menuView == null) {
			menuView = new HorizontalListView(context, null);

			if(menuBackgroundResId != 0) {
				menuView.setBackgroundDrawable(getContext().getResources()
						.getDrawable(menuBackgroundResId));
			}
			addView(menuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			menuView.requestLayout();

			menuController = new MenuController(context, menuView);
			menuController.setLayoutResId(menuResId);
		}

		requestLayout();
	}

	/**
	 * Never intercepts, so touches always reach the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return false;
	}

	/**
	 * Places visible children top to bottom: user content centred horizontally at the top, items
	 * below it, the menu below both. Offsets use the user content and item views' measured heights
	 * whatever their visibility.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		final int offset = 0;
		final int width = r - l;
		int top = 0;

		for (int i = 0; i < count; i++) {
			final View child = (View) getChildAt(i);

			if (child.getVisibility() == VISIBLE) {

				if (child == userContentView) {

					final int childLeft = offset + ((width - child.getMeasuredWidth()) / 2);
					child.layout(childLeft, top, childLeft + child.getMeasuredWidth(), 
							top + child.getMeasuredHeight());

				} else if (child == itemView) {

					int top2 = top;
					if(userContentView != null) {
						top2 += userContentView.getMeasuredHeight();
					}

					child.layout(0, top2, child.getMeasuredWidth(), top2 + child.getMeasuredHeight());

				} else if (child == menuView) {

					int top2 = top;

					if(userContentView != null) {
						top2 += userContentView.getMeasuredHeight();
					}

					if(itemView != null) {
						top2 += itemView.getMeasuredHeight();
					}

					child.layout(0, top2, child.getMeasuredWidth(), top2 + child.getMeasuredHeight());
				}
			}
		}

		// Reapplies the current content without animation after every layout, so visibility and,
		// once known, the offset follow the fresh heights.
		synchronized (this) {
			setVisibleContent(this.visibleContent, false, null);
		}
	}

	/**
	 * Height is the sum of the non-GONE children and width is the parent's spec size. User content
	 * may be at most the parent's size in each dimension, and the rows get unbounded height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int top = 0;
		final int count = getChildCount();

		final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child == userContentView) {
				child.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.AT_MOST));

				if(View.GONE != child.getVisibility()) {
					top += userContentView.getMeasuredHeight();
				}
			} else if (child == itemView) {
				// The raw pixel width serves as the spec; its mode bits are zero, which is
				// UNSPECIFIED with that width as a hint.
				child.measure(parentWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				if(View.GONE != child.getVisibility()) {
					top += child.getMeasuredHeight();
				}

			} else if (child == menuView) {
				child.measure(parentWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				if(View.GONE != child.getVisibility()) {
					top += child.getMeasuredHeight();
				}

			}
		}

		setMeasuredDimension(parentWidth, top);
	}

	public void setRealAnimationListener(AnimationStateListener realAnimationListener) {
		this.realAnimationListener = realAnimationListener;
	}



	/**
	 * Told when the view's own content animation starts and ends (once each, through the view's
	 * hooks or the animation's listener, whichever comes first).
	 */
	public interface AnimationStateListener extends Animation.AnimationListener {
		void animationStarted();

		void animationEnded();
	}

	/**
	 * At its end a content change is applied: the offset reached, the new content's visibility,
	 * and the caller told.
	 */
	static final class AnimationFinishListener implements AnimationStateListener {
		private final MenuView view;
		private final int targetHeight;
		private final VisibleContent previous;
		private final VisibleContent next;
		private final IMenuContentAnimationListener listener;

		AnimationFinishListener(MenuView view, int targetHeight, VisibleContent previous, VisibleContent next,
				boolean animated, IMenuContentAnimationListener listener) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.previous = previous;
			this.next = next;
			this.listener = listener;
		}

		private boolean started;
		private boolean ended;

		@Override
		public void onAnimationStart(Animation animation) {
			animationStarted();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animationEnded();
		}

		@Override
		public void animationStarted() {
			if (!started && listener != null) {
				listener.onAnimationStarted(previous, next);
			}
			started = true;
		}

		@Override
		public void animationEnded() {
			if (ended) {
				return;
			}
			ended = true;
			// Locks the view as setVisibleContent does, so the offset, the animating flag and the
			// visibility change together; the caller is told after the lock is released.
			synchronized (view) {
				view.currentHeight = targetHeight;
				view.animating = false;
				view.updateVisibility(next);
			}
			if (listener != null) {
				listener.onAnimationFinished(next);
			}
		}
	}
}
