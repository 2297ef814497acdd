package com.garvofen.common.ralvenia.synchronization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ralvenia.sdk.utils.SharedPreferencesUtils;
import com.garvofen.common.ralvenia.synchronization.RalveniaLoginDialog.DialogListener;
import com.garvofen.switcher.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs synchronizations on at most one thread at a time, schedules a daily automatic run, and
 * reports to registered listeners. The login and sync times live in the default shared
 * preferences.
 */
public class SynchronizationEngine {

	/**
	 * These are bit flags combined with |. For example, HISTORY | LISTS = 3.
	 */
	public static final int SYNCHRONIZE_HISTORY = 1;

	public static final int SYNCHRONIZE_LISTS = 2;

	public static final int SYNCHRONIZE_MY_CODES = 4;

	// shares its bits with SYNCHRONIZE_HISTORY and SYNCHRONIZE_MY_CODES
	public static final int SYNCHRONIZE_PROFILE = 5;

	/**
	 * 1 | 2 | 4 = 7. It also serves as the mask in startSynchronization.
	 */
	public static final int SYNCHRONIZE_ALL = 7;

	Context context;

	private static final Object listenerLock = new Object();

	private List listeners = new ArrayList();

	private SyncThread syncThread = null;

	boolean autoSyncScheduled = false;

	Handler handler = null;

	/**
	 * The same instance is posted every time, so removeCallbacks can cancel an earlier post.
	 */
	Runnable syncRunnable = new SyncRunnable(this);

	private boolean listenerRegistered = false;

	/**
	 * The engine keeps the application context rather than the given one, so it does not hold on
	 * to an activity.
	 */
	public SynchronizationEngine(Context _context) {
		context = _context.getApplicationContext();
		handler = new Handler(_context.getMainLooper());
		synchronized (listenerLock) {
			if (!listenerRegistered) {
				listeners.add(new LoggingSyncListener());
				listenerRegistered = true;
			}
		}
	}

	/**
	 * Returns -1 when the key was never stored.
	 */
	private static long readSyncTime(Context context, String key) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getLong(key, -1);
	}

	/**
	 * The slot is cleared only if it still belongs to the given thread, so a stale thread cannot
	 * clear a newer one.
	 */
	private synchronized void clearThread(Thread threadToClear) {
		if (syncThread != null && threadToClear == syncThread) {
			syncThread = null;
		}
	}

	/**
	 * When enabling, this posts only if nothing is scheduled yet, unless ignoreSet forces a
	 * repost. Disabling cancels any pending run.
	 */
	private synchronized void updateScheduling(boolean enable, boolean ignoreSet) {
		if (enable) {
			if (!autoSyncScheduled || (autoSyncScheduled && ignoreSet == true)) {

				handler.removeCallbacks(syncRunnable);

				// if this is run for the first time:
				if (-1 == readSyncTime(context,
						"LAST_START_SYNCHRONIZATION_TIME_KEY")) {
					// Storing the current time here makes the first automatic run wait a full day
					// (86400000 ms).
					saveSyncTime(
							context,
							"LAST_START_SYNCHRONIZATION_TIME_KEY",
							new Date().getTime());
				}
				long nextSync = getNextSyncDelay();
				// The step above guarantees a start time exists, so the delay is never -1 here.
				handler.postDelayed(syncRunnable, nextSync);
			}
			autoSyncScheduled = true;
		} else {
			autoSyncScheduled = false;
			handler.removeCallbacks(syncRunnable);
		}
	}

	private void saveLogin(Context context, String login) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("RALVENIA_LOGIN", login);
		SharedPreferencesUtils.apply(editor);
	}

	static void saveSyncTime(Context context, String key, long time) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, time);
		SharedPreferencesUtils.apply(editor);
	}

	private String getLogin(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String login = sharedPreferences.getString(
				"RALVENIA_LOGIN", "");

		if (login == null)
			return "";

		return login;
	}

	/**
	 * Listeners are called in registration order, on the calling thread, while holding the
	 * engine's lock. startSynchronization and clearThread use the same lock.
	 */
	static void notifySyncFinished(SynchronizationEngine engine, int type,
			SynchronizationError error) {
		synchronized (engine) {
			for (Object listener : engine.listeners) {
				((ISynchronizationListener) listener).onSynchronizationFinished(
						type, error);
			}
		}
	}

	static void notifySyncStarted(SynchronizationEngine engine, int type) {
		synchronized (engine) {
			for (Object listener : engine.listeners) {
				((ISynchronizationListener) listener).onSynchronizationStarted(type);
			}
		}
	}

	static void notifyItemSyncFinished(SynchronizationEngine engine, int type,
			SynchronizationError error) {
		synchronized (engine) {
			for (Object listener : engine.listeners) {
				((ISynchronizationListener) listener)
						.onItemSynchronizationFinished(type, error);
			}
		}
	}

	static void notifyItemSyncStarted(SynchronizationEngine engine, int type) {
		synchronized (engine) {
			for (Object listener : engine.listeners) {
				((ISynchronizationListener) listener).onItemSynchronizationStarted(type);
			}
		}
	}

	static synchronized void notifyProgress(SynchronizationEngine engine,
			int progress) {
		synchronized (engine) {
			for (Object listener : engine.listeners) {
				((ISynchronizationListener) listener).updateProgress(progress);
			}
		}
	}

	/**
	 * Opens the login popup in the current activity, listener will receive the
	 * desired results.
	 */
	public void showLoginDialog(Activity activity, DialogListener listener) {
		// The dialog reports to a wrapper around the caller's listener.
		DialogListener dialogListener = new SyncLoginListener(this, listener);
		RalveniaLoginDialog dialog = new RalveniaLoginDialog(activity,
				AnalyticsLogger.getLoginUrl(), dialogListener);
		dialog.show();
	}

	/**
	 * Switch on and off all automatic synchronizations here
	 */
	public void setAutoSyncAllowed(Context context, boolean active) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(
				"IS_AUTO_SYNCHRONIZATION_ALLOWED_KEY", active);
		SharedPreferencesUtils.apply(editor);

		setAutoSyncActive(active);
	}

	/**
	 * Null listeners and duplicates are ignored.
	 */
	public void addListener(ISynchronizationListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * If a run is already scheduled, this does not repost it.
	 */
	public synchronized void setAutoSyncActive(boolean active) {
		updateScheduling(active, false);
	}

	public boolean hasLogin() {
		return getLogin(context).length() != 0;
	}

	/**
	 * Unknown bits are dropped. For example, 9 & 7 = 1 selects history only, while 8 alone becomes
	 * 0 and returns false. Also returns false while a thread is running.
	 */
	public synchronized boolean startSynchronization(int what) {
		int filteredWhat = what & SYNCHRONIZE_ALL;
		if (filteredWhat == 0) {
			return false;
		}
		// creates a safety, that only one thread can be executed at one time
		if (syncThread != null) {
			return false;
		}
		syncThread = new SyncThread(this, filteredWhat);
		syncThread.start();
		return true;
	}

	public boolean isAutoSyncAllowed(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(
				"IS_AUTO_SYNCHRONIZATION_ALLOWED_KEY", false);
	}

	/**
	 * Returns the earliest of the four times. If any kind was never synced, or times were reset by
	 * logout, the result is -1.
	 */
	public long getLastSyncTime() {
		long time1 = readSyncTime(context,
				"HISTORY_LAST_SYNCHRONIZATION_TIME");
		long time2 = readSyncTime(context,
				"LISTS_LAST_SYNCHRONIZATION_TIME");
		long time3 = readSyncTime(context,
				"MY_CODES_LAST_SYNCHRONIZATION_TIME");
		long time4 = readSyncTime(context,
				"PROFILE_LAST_SYNCHRONIZATION_TIME_KEY");
		return Math.min(time4, Math.min(time1, Math.min(time2, time3)));
	}

	/**
	 * Opens the login popup in the current activity, listener will receive the
	 * desired results.
	 */
	public void showLoginDialogWithEmail(Activity activity,
			DialogListener listener) {
		DialogListener dialogListener = new SyncEmailLoginListener(this, listener);
		// The login is URL-encoded and joined with "&", so the base URL must already carry a
		// query.
		String url = AnalyticsLogger.getEmailLoginUrl() + "&email="
				+ Uri.encode(getLogin(context));
		RalveniaLoginDialog dialog = new RalveniaLoginDialog(activity,
				url, dialogListener);
		dialog.show();
	}

	/**
	 * Resets all four sync times to -1. The start time and scheduling are left untouched.
	 */
	public void logout(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("RALVENIA_LOGIN");
		SharedPreferencesUtils.apply(editor);

		saveSyncTime(this.context,
				"HISTORY_LAST_SYNCHRONIZATION_TIME", -1);
		saveSyncTime(this.context, "LISTS_LAST_SYNCHRONIZATION_TIME",
				-1);
		saveSyncTime(this.context,
				"MY_CODES_LAST_SYNCHRONIZATION_TIME", -1);
		saveSyncTime(this.context,
				"PROFILE_LAST_SYNCHRONIZATION_TIME_KEY", -1);
	}

	public void removeListener(ISynchronizationListener listener) {
		if (listener != null) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Milliseconds until a day has passed since the last start: 0 if already overdue, -1 if never
	 * started. For example, a start 20 h ago gives 86400000 - 72000000 = 14400000 (4 h).
	 */
	public long getNextSyncDelay() {
		long lastStartSync = readSyncTime(context,
				"LAST_START_SYNCHRONIZATION_TIME_KEY");
		long nextSync = -1;
		if (lastStartSync != -1) {
			long currentTime = new Date().getTime();
			if (currentTime - lastStartSync > 86400000) {
				nextSync = 0;
			} else {
				nextSync = 86400000 - (currentTime - lastStartSync);
			}
		}

		return nextSync;
	}

	public interface ISynchronizationListener {

		public abstract void onSynchronizationFinished(int type,
				SynchronizationError error);

		public abstract void onSynchronizationStarted(int type);

		public abstract void onItemSynchronizationFinished(int type,
				SynchronizationError error);

		public abstract void onItemSynchronizationStarted(int type);

		public abstract void updateProgress(int progress);

	}

	public enum SynchronizationError {
		NONE(0), CANCELLED(-100), UNSPECIFIED_ERROR(-100);

		int code = 0;

		SynchronizationError(int code) {
			this.code = code;
		}
	}
}
