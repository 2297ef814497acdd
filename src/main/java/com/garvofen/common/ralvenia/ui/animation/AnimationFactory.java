package com.garvofen.common.ralvenia.ui.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' animations: the menu and the items slide up into place and down out of it,
 * panels slide in from the right and out to it, views fade and change height.
 */
public final class AnimationFactory {

	private AnimationFactory() {
	}

	private static Animation slide(float fromX, float toX, float fromY, float toY, long duration) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(duration);
		return animation;
	}

	/** The menu comes up from below, after offset ms. */
	public static Animation createMenuEnterAnimation(HorizontalListView menuView, long duration, int offset) {
		Animation animation = slide(0, 0, 1, 0, duration);
		animation.setStartOffset(offset);
		return animation;
	}

	public static Animation createMenuExitAnimation(HorizontalListView menuView, long duration, int offset) {
		Animation animation = slide(0, 0, 0, 1, duration);
		animation.setStartOffset(offset);
		animation.setFillAfter(true);
		return animation;
	}

	public static Animation createItemsEnterAnimation(long duration) {
		return slide(0, 0, 1, 0, duration);
	}

	public static Animation createItemsExitAnimation(long duration) {
		Animation animation = slide(0, 0, 0, 1, duration);
		animation.setFillAfter(true);
		return animation;
	}

	public static Animation slideInPanel(int duration) {
		return slide(1, 0, 0, 0, duration);
	}

	public static Animation slideOutPanel(int duration) {
		Animation animation = slide(0, 1, 0, 0, duration);
		animation.setFillAfter(true);
		return animation;
	}

	public static Animation fadeIn(int duration) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		return animation;
	}

	public static Animation fadeOut(int duration) {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		return animation;
	}

	/** The view's height goes from one value to the other (pixels). */
	public static Animation animateHeight(View view, int from, int to, int duration) {
		Animation animation = new SlideAnimation(view, -2, from, -2, to);
		animation.setDuration(duration);
		return animation;
	}

	/** Runs the task once the view's animation is over (at once without one), through the handler (the view's with null). */
	public static void runAfterAnimation(View view, Runnable task, Handler handler) {
		Animation animation = view.getAnimation();
		long delay = null == animation || animation.hasEnded() ? 0
				: Animation.START_ON_FIRST_FRAME == animation.getStartTime() ? animation.getStartOffset() + animation.getDuration()
				: Math.max(0, animation.getStartTime() + animation.getStartOffset() + animation.getDuration()
						- android.view.animation.AnimationUtils.currentAnimationTimeMillis());
		if (null != handler) {
			handler.postDelayed(task, delay);
		} else {
			view.postDelayed(task, delay);
		}
	}

	/** The views of the items shown, line by line. */
	public static List<View> getItemViews(MultilineItemView itemView) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i != itemView.getChildCount(); ++i) {
			if (itemView.getChildAt(i) instanceof HorizontalListView) {
				HorizontalListView line = (HorizontalListView) itemView.getChildAt(i);
				for (int j = 0; j != line.getChildCount(); ++j) {
					views.add(line.getChildAt(j));
				}
			}
		}
		return views;
	}
}
