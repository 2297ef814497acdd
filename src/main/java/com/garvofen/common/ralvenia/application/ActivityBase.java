/*
 * Plays entry animations for a screen's menu strip and item view when it first resumes, plays exit
 * animations before it finishes, and swallows touch and key input while either runs. Input is
 * gated by a bit mask of lock flags guarded by uiLock: any set bit blocks events, and bits are set
 * and cleared only by runnables posted to the UI thread. onCreate marks the start animation
 * pending, and onResume runs it once; the appear bit is cleared when its watched animation ends.
 * The back key goes through finishActivity, whose lock is cleared just before finish. onCreate
 * also sets up the shared AppContext, analytics and SDK.
 */
package com.garvofen.common.ralvenia.application;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.ralvenia.sdk.Sdk;
import com.garvofen.common.ralvenia.ui.HorizontalListView;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.animation.AnimationFactory;
import com.garvofen.common.ralvenia.ui.menu.MenuView;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.ApplicationDefaults;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * ActivityBase.
 */
public class ActivityBase extends CapptainActivity {

    /** The Constant UI_LOCK_ANIMATE_SCREEN_APPEAR. */
    public static final long UI_LOCK_ANIMATE_SCREEN_APPEAR = 1 << 30;

    /** The Constant UI_LOCK_ANIMATE_SCREEN_DISAPPEAR. */
    public static final long UI_LOCK_ANIMATE_SCREEN_DISAPPEAR = 1 << 29;

    /** The ui lock. */
    final Object uiLock = new Object();

    /** The ui lock flags. */
    long uiLockFlags = 0L;

    /** The start animation pending. */
    private boolean startAnimationPending = false;
 
    /**
     * Animate activity start.
     */
    protected void animateActivityStart() {
        // The items view is looked up on its own first. A MenuView supplies its item view only
        // when the layout has no R.id.items, and a view under R.id.menu that is not a MenuView
        // counts as no menu.
        final View menu = findViewById(R.id.menu);
        View itemView = findViewById(R.id.items);
        final HorizontalListView menuView;

        if (menu != null && menu instanceof MenuView) {
            if (itemView == null)
                itemView = ((MenuView) menu).getItemView();
            menuView = ((MenuView) menu).getMenuView();
        } else
            menuView = null;

        // With neither view there is nothing to animate, so the method returns before the appear
        // lock is set and input stays open.
        if (null == menuView && null == itemView)
            return;

        // One listener is attached to one animation only: the menu's when there is a menu,
        // otherwise the items'. So the appear bit is cleared exactly once, when that animation
        // ends, whatever the other animation is doing.
        final Animation.AnimationListener listener = new StartAnimationListener(this);

        if (null != menuView) {
            final Animation animMenu = AnimationFactory.createMenuEnterAnimation(menuView,
                    ApplicationDefaults.elementsDuration, 0);

            animMenu.setAnimationListener(listener);
            // Both animations share elementsDuration and elementsStartOffset.
            animMenu.setStartOffset(ApplicationDefaults.elementsStartOffset);
            menuView.startAnimation(animMenu);
        }

        if (null != itemView) {
            final Animation animItem = AnimationFactory.createItemsEnterAnimation(ApplicationDefaults.elementsDuration);
            if (null == menuView)
                animItem.setAnimationListener(listener);
            animItem.setStartOffset(ApplicationDefaults.elementsStartOffset);
            // This runs from onResume on the UI thread, so the lockUiEvents that follows takes
            // effect at once, before any touch can be dispatched.
            itemView.startAnimation(animItem);
        }

        // Lock UI
        lockUiEvents(UI_LOCK_ANIMATE_SCREEN_APPEAR);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Returning true while locked reports the touch as handled, so no view in the window
        // receives it.
        return isUiEventsUnlocked() ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Finish activity.
     */
    public void finishActivity() {
        // Finds the views the same way as animateActivityStart.
        final View menu = findViewById(R.id.menu);
        View itemView = findViewById(R.id.items);
        final HorizontalListView menuView;

        if (menu != null && menu instanceof MenuView) {
            if (itemView == null)
                itemView = ((MenuView) menu).getItemView();
            menuView = ((MenuView) menu).getMenuView();
        } else
            menuView = null;

        // Without views the screen closes at once, with no animation and no lock.
        if (null == menuView && null == itemView) {
            finish();
        } else {

            final Map<View, Animation> anims = new HashMap<>();

            if (null != menuView)
                anims.put(menuView, AnimationFactory.createMenuExitAnimation(menuView,
                        ApplicationDefaults.elementsDuration, 0));

            // The item view animates out only when VISIBLE, while the menu strip always does. With
            // no menu and hidden items the map is empty, and the screen finishes directly.
            if (null != itemView && itemView.getVisibility() == View.VISIBLE)
                anims.put(itemView, AnimationFactory.createItemsExitAnimation(ApplicationDefaults.elementsDuration));

            final int size = anims.size();
            if (0 == size)
                finish();
            else {
                // Keys come out in HashMap order, so which view gets the FinishAnimationListener
                // is not fixed. With both views, key 0 finishes the activity when its own
                // animation ends, and key 1 only hides its view, even if that view is still
                // animating at that moment.
                final Object[] keys = anims.keySet().toArray();
                for (int i = 0; i != size; ++i) {
                    final Animation anim = anims.get(keys[i]);
                    anim.setAnimationListener(0 == i ? new FinishAnimationListener(this,
                            (View) keys[i]) : new ExitAnimationListener(this,
                            (View) keys[i]));
                    ((View) keys[i]).startAnimation(anim);
                }
                // The disappear bit is cleared by the FinishAnimationListener right before
                // finish(), so input stays blocked for the whole exit.
                lockUiEvents(UI_LOCK_ANIMATE_SCREEN_DISAPPEAR);
            }
        }
    }

    /**
     * Checks if is ui events locked.
     * 
     * @return true, if is ui events locked
     */
    synchronized protected boolean isUiEventsLocked() {
        synchronized (uiLock) {
            // Any set bit locks. Flags 0x40000000 (appear) or 0x60000000 (both) return true, and
            // only 0 unlocks.
            return 0L != uiLockFlags;
        }
    }

    /**
     * Checks if is ui events unlocked.
     * 
     * @return true, if is ui events unlocked
     */
    synchronized protected boolean isUiEventsUnlocked() {
        synchronized (uiLock) {
            return 0L == uiLockFlags;
        }
    }

    /**
     * Lock ui events.
     * 
     * @param flag
     *            the flag
     */
    synchronized public void lockUiEvents(final long flag) {
        // runOnUiThread runs the runnable at once when called on the UI thread and posts it
        // otherwise, so from a worker thread the lock lands some time after this returns.
        runOnUiThread(new LockUiRunnable(this, flag));
    }

    /**
     * Lock ui events.
     * 
     * @param flag
     *            the flag
     * @param timeOut
     *            the time out
     */
    synchronized public void lockUiEvents(final long flag,
            final long timeOut) {
        lockUiEvents(flag);
        // The no-argument Handler binds to the calling thread's Looper, so this overload must be
        // called on a thread that has one. After timeOut milliseconds the flag's bit is cleared
        // even if it was set again in between; clearing an already clear bit changes nothing.
        new UnlockUiHandler(this,
                flag).sendMessageDelayed(new Message(), timeOut);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evriza.capptain.android.sdk.activity.CapptainActivity#onCreate(android
     * .os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set only in onCreate, so the entry animation plays on the first onResume after
        // creation and not on later resumes.
        startAnimationPending = true;

        // The first activity in the process initializes analytics, AppContext and, unless started
        // with "load" false, the SDK. Later ones only recreate the SDK if its instance is gone.
        if (!AppContext.getInstance().isInitialized()) {
            AnalyticsLogger.init(RalveniaApplication.getInstance());
            AnalyticsLogger.log(
                    "ActivityBase", "info", "initializing ApplicationDataHolder & SDK");
            AppContext.getInstance().initialize(RalveniaApplication.getInstance());

            // The SDK is shut down before the optional create, so with "load" false no SDK is left
            // running after this branch.
            Sdk.shutdownSdk();
            // The "load" extra defaults to true when the intent lacks it.
            if (getIntent().getBooleanExtra("load", true))
                Sdk.createSdk(getApplicationContext(), "YOUR_SDK_KEY", AppContext.getInstance().getSdkConfiguration());

            // AppContext is marked done only after the SDK step, so later activities take the else
            // branch.
            AppContext.getInstance().completeInitialization();
        } else {
            // A screen started with "load" false (the splash's first-run terms) leaves the SDK to
            // the screens after the consents.
            if (Sdk.Instance() == null && getIntent().getBooleanExtra("load", true)) {
                Sdk.createSdk(getApplicationContext(), "YOUR_SDK_KEY", AppContext.getInstance().getSdkConfiguration());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent ev) {
        boolean ret = true;

        // While locked, every key down is consumed (ret stays true) and none reaches the
        // framework.
        if (isUiEventsUnlocked()) {
            // A first back press plays the exit animation instead of the default finish. Back
            // repeats and other keys go to the superclass and return its result.
            if (KeyEvent.KEYCODE_BACK == keyCode && ev.getRepeatCount() == 0)
                finishActivity();
            else
                ret = super.onKeyDown(keyCode, ev);
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent ev) {
        // Key ups always report handled. The superclass sees them only when unlocked, and its
        // answer is ignored.
        if (isUiEventsUnlocked())
            super.onKeyUp(keyCode, ev);
        return true;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evriza.capptain.android.sdk.activity.CapptainActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only after finish(), so ActivityLauncher hears of closing screens
        // but not of screens going to the background.
        if (isFinishing()) {
            ActivityLauncher.onActivityFinishing(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evriza.capptain.android.sdk.activity.CapptainActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (startAnimationPending) {
            animateActivityStart();
            startAnimationPending = false;
        }
    }

    /**
     * Unlock ui events.
     * 
     * @param flag
     *            the flag
     */
    synchronized public void unlockUiEvents(final long flag) {
        // Like lockUiEvents, the change runs immediately on the UI thread and is posted from other
        // threads.
        runOnUiThread(new UnlockUiRunnable(this, flag));
    }


    /** The screen's entry animation is over: input comes back. */
    static class StartAnimationListener implements Animation.AnimationListener {
        final ActivityBase activity;

        StartAnimationListener(ActivityBase activity) {
            this.activity = activity;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Clears only the appear bit; a disappear lock set meanwhile stays.
            activity.unlockUiEvents(UI_LOCK_ANIMATE_SCREEN_APPEAR);
        }
    }

    /** A view has animated out: it stays hidden. */
    static class ExitAnimationListener extends StartAnimationListener {
        final View view;

        ExitAnimationListener(ActivityBase activity, View view) {
            super(activity);
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // This overrides onAnimationEnd without calling super, so ending an exit animation
            // never clears the appear bit; it only keeps the view hidden.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /** The last exit animation is over: the screen finishes. */
    static final class FinishAnimationListener extends ExitAnimationListener {
        FinishAnimationListener(ActivityBase activity, View view) {
            super(activity, view);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            super.onAnimationEnd(animation);
            // The order is: hide the view, clear the disappear bit, then finish. onPause then
            // reports the finishing screen to ActivityLauncher.
            activity.unlockUiEvents(UI_LOCK_ANIMATE_SCREEN_DISAPPEAR);
            activity.finish();
        }
    }

    static class LockUiRunnable implements Runnable {
        final ActivityBase activity;
        final long flag;

        LockUiRunnable(ActivityBase activity, long flag) {
            this.activity = activity;
            this.flag = flag;
        }

        public void run() {
            synchronized (activity.uiLock) {
                // OR sets this flag's bit and leaves the others as they are.
                activity.uiLockFlags |= flag;
            }
        }
    }

    static final class UnlockUiRunnable extends LockUiRunnable {
        UnlockUiRunnable(ActivityBase activity, long flag) {
            super(activity, flag);
        }

        @Override
        public void run() {
            synchronized (activity.uiLock) {
                // AND with the complement clears only this flag's bit. From 0x60000000 (both),
                // unlocking the appear bit 0x40000000 leaves 0x20000000, so input stays locked.
                activity.uiLockFlags &= ~flag;
            }
        }
    }

    static final class UnlockUiHandler extends Handler {
        private final ActivityBase activity;
        private final long flag;

        UnlockUiHandler(ActivityBase activity, long flag) {
            this.activity = activity;
            this.flag = flag;
        }

        @Override
        public void handleMessage(Message message) {
            // Goes back through unlockUiEvents, so the change still runs via runOnUiThread.
            activity.unlockUiEvents(flag);
        }
    }
}
