/*
 * Keeps the signed-in login and synchronisation times in the default SharedPreferences, and runs
 * synchronisations one at a time on a background SyncThread. startSynchronization masks the
 * request with SYNCHRONIZE_ALL and refuses while a thread is running. The thread sends each
 * requested part's local data to the sync URL, merges the reply, records per-part times and posts
 * start and finish notices to the listeners through a main-looper Handler. The daily schedule
 * posts SyncRunnable on that Handler, delayed by getNextSyncDelay, which is measured from the last
 * recorded start. The login dialogs store the "login" value the page returns, which hasLogin and
 * every request need.
 */
package com.garvofen.common.ralvenia.synchronization;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.ralvenia.sdk.utils.SharedPreferencesUtils;
import com.garvofen.common.ralvenia.synchronization.RalveniaLoginDialog.DialogListener;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.AppProfile;
import com.ralvenia.sdk.IUserData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationEngine {

	public static final int SYNCHRONIZE_HISTORY = 1;

	public static final int SYNCHRONIZE_LISTS = 2;

	public static final int SYNCHRONIZE_MY_CODES = 4;

	// shares its bits with SYNCHRONIZE_HISTORY and SYNCHRONIZE_MY_CODES
	public static final int SYNCHRONIZE_PROFILE = 5;

	/**
	 * History, lists and my codes ORed together (1|2|4); profile's bits also fall inside it.
	 */
	public static final int SYNCHRONIZE_ALL = 7;

	/**
	 * The application context, held for the engine's lifetime.
	 */
	Context context;

	/**
	 * Used only in the constructor around the logging listener's registration; the notify methods
	 * lock on the engine instead.
	 */
	private static final Object listenerLock = new Object();

	/**
	 * Holds ISynchronizationListener objects, starting with one LoggingSyncListener; additions
	 * skip null and duplicates.
	 */
	private List listeners = new ArrayList();

	/**
	 * Non-null from startSynchronization until the thread's final notice runs clearThread on the
	 * main thread.
	 */
	private SyncThread syncThread = null;

	boolean autoSyncScheduled = false;

	/**
	 * Built on the caller's main looper, so notices and the daily SyncRunnable run on the main
	 * thread.
	 */
	Handler handler = null;

	Runnable syncRunnable = new SyncRunnable(this);

	/**
	 * Per instance, so every engine registers exactly one logging listener.
	 */
	private boolean listenerRegistered = false;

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
	 * Returns -1 when the key has never been stored or was reset by logout.
	 */
	private static long readSyncTime(Context context, String key) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getLong(key, -1);
	}

	/**
	 * Identity check: only the thread currently recorded can clear itself, so a stale call leaves
	 * a newer thread in place.
	 */
	private synchronized void clearThread(Thread threadToClear) {
		if (syncThread != null && threadToClear == syncThread) {
			syncThread = null;
		}
	}

	/**
	 * Enabling while already scheduled does nothing unless ignoreSet is true, which re-posts. The
	 * first-ever enable records now as the start time, so the first run comes a day later.
	 * Disabling removes the pending run.
	 */
	private synchronized void updateScheduling(boolean enable, boolean ignoreSet) {
		if (enable) {
			// Equivalent to !autoSyncScheduled || ignoreSet.
			if (!autoSyncScheduled || (autoSyncScheduled && ignoreSet == true)) {

				// Cleared first, so at most one SyncRunnable is ever pending.
				handler.removeCallbacks(syncRunnable);

				// if this is run for the first time:
				if (-1 == readSyncTime(context,
						"LAST_START_SYNCHRONIZATION_TIME_KEY")) {
					saveSyncTime(
							context,
							"LAST_START_SYNCHRONIZATION_TIME_KEY",
							new Date().getTime());
				}
				// In milliseconds, e.g. 4 h if the last start was 20 h ago, and 0 if it was over a
				// day ago.
				long nextSync = getNextSyncDelay();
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

	/**
	 * Empty string when no login is stored, which hasLogin treats as signed out.
	 */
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
	 * Called from runnables the SyncThread posts to the handler; holds the engine's monitor, the
	 * one its synchronized methods use, while each listener runs.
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
		// Wraps the caller's listener so the returned login is stored before the caller hears of
		// it.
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

	public void addListener(ISynchronizationListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Uses ignoreSet false, so switching on while already scheduled keeps the existing timer.
	 */
	public synchronized void setAutoSyncActive(boolean active) {
		updateScheduling(active, false);
	}

	public boolean hasLogin() {
		return getLogin(context).length() != 0;
	}

	/**
	 * Unknown bits are dropped, e.g. 9 & 7 = 1 runs history only and 8 & 7 = 0 returns false. Also
	 * returns false while a thread is running, and true once a new thread has started.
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
	 * The oldest of the four part times, and -1 if any part has never succeeded or logout reset
	 * it; e.g. times 100, 200, -1, 300 give -1.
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
		// The stored login is URL-encoded and appended as an email parameter with '&'; it is empty
		// when no login is stored.
		String url = AnalyticsLogger.getEmailLoginUrl() + "&email="
				+ Uri.encode(getLogin(context));
		RalveniaLoginDialog dialog = new RalveniaLoginDialog(activity,
				url, dialogListener);
		dialog.show();
	}

	/**
	 * Removes the login and resets each part's time to -1; the last start time and any pending
	 * daily run are kept.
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
	 * -1 when no start has been recorded; otherwise what is left of 24 h (86400000 ms) since it,
	 * e.g. a start 20 h ago gives 14400000, and exactly 24 h or more gives 0.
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

	/**
	 * CANCELLED and UNSPECIFIED_ERROR carry the same code, -100, so only the constant itself tells
	 * them apart.
	 */
	public enum SynchronizationError {
		NONE(0), CANCELLED(-100), UNSPECIFIED_ERROR(-100);

		int code = 0;

		SynchronizationError(int code) {
			this.code = code;
		}
	}

	/**
	 * One synchronisation: for each part asked for (history, lists, my codes, and the profile
	 * when both history and my codes are), the local entries go to the account's synchronisation
	 * service, which answers with the account's entries (from every device); those not here yet
	 * are added, and the profile takes the account's values. The listeners hear of it on the
	 * main thread.
	 */
	static final class SyncThread extends Thread {
		/**
		 * Each row is the part's bit, the scope name used in the request and by read and merge,
		 * and the preference key for its last success; rows run in this order.
		 */
		private static final String[][] SCOPES = { { "1", "history", "HISTORY_LAST_SYNCHRONIZATION_TIME" },
				{ "2", "lists", "LISTS_LAST_SYNCHRONIZATION_TIME" }, { "4", "codes", "MY_CODES_LAST_SYNCHRONIZATION_TIME" },
				{ "5", "profile", "PROFILE_LAST_SYNCHRONIZATION_TIME_KEY" } };

		private final SynchronizationEngine engine;
		private final int what;

		SyncThread(SynchronizationEngine engine, int what) {
			this.engine = engine;
			this.what = what;
		}

		private void post(Runnable notification) {
			engine.handler.post(notification);
		}

		@Override
		public void run() {
			// Recorded before any work; getNextSyncDelay measures from this.
			saveSyncTime(engine.context, "LAST_START_SYNCHRONIZATION_TIME_KEY", new Date().getTime());
			post(new Runnable() {
				public void run() {
					notifySyncStarted(engine, what);
				}
			});
			SynchronizationError result = SynchronizationError.NONE;
			for (final String[] scope : SCOPES) {
				final int type = Integer.parseInt(scope[0]);
				// Every bit of the part must be requested: with what = 1 profile is skipped, since
				// 1 & 5 = 1, while what = 5 runs history, codes and profile.
				if ((what & type) != type) {
					continue;
				}
				post(new Runnable() {
					public void run() {
						notifyItemSyncStarted(engine, type);
					}
				});
				// Blocks this background thread on the database and network.
				final SynchronizationError error = synchronize(scope[1]);
				if (error == SynchronizationError.NONE) {
					// Only a successful part records its time; a failed one keeps its old time and
					// becomes the overall result, the last failure winning.
					saveSyncTime(engine.context, scope[2], new Date().getTime());
				} else {
					result = error;
				}
				post(new Runnable() {
					public void run() {
						notifyItemSyncFinished(engine, type, error);
					}
				});
			}
			final SynchronizationError finished = result;
			post(new Runnable() {
				public void run() {
					// Cleared before the listeners run, so one may start a new synchronisation
					// from onSynchronizationFinished.
					engine.clearThread(SyncThread.this);
					notifySyncFinished(engine, what, finished);
				}
			});
		}

		/**
		 * Without a login fails at once, with no request. The database lock is held while reading
		 * and while merging, but not during the network exchange. Any exception is logged and
		 * turned into UNSPECIFIED_ERROR.
		 */
		private SynchronizationError synchronize(String scope) {
			if (!engine.hasLogin()) {
				return SynchronizationError.UNSPECIFIED_ERROR;
			}
			try {
				JSONArray local;
				synchronized (DataBaseUtil.LOCK) {
					local = read(scope);
				}
				HttpURLConnection connection = (HttpURLConnection) new URL(AnalyticsLogger.getSyncUrl() + "?login="
						+ Uri.encode(engine.getLogin(engine.context)) + "&scope=" + scope).openConnection();
				try {
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					try {
						out.write(local.toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
					// Any status other than 200 fails the part before the body is read, so nothing
					// is merged.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return SynchronizationError.UNSPECIFIED_ERROR;
					}
					// The "\A" delimiter makes next() return the whole body; an empty body becomes
					// "[]", which merges nothing.
					Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
					JSONArray account;
					try {
						account = new JSONArray(in.hasNext() ? in.next() : "[]");
					} finally {
						in.close();
					}
					synchronized (DataBaseUtil.LOCK) {
						merge(scope, account);
					}
					return SynchronizationError.NONE;
				} finally {
					// Runs after every return above as well as on exceptions.
					connection.disconnect();
				}
			} catch (Exception e) {
				AnalyticsLogger.log("SynchronizationEngine", "error", "Synchronisation of " + scope + " failed: " + e);
				return SynchronizationError.UNSPECIFIED_ERROR;
			}
		}

		/**
		 * Columns copied each way between a row and a JSON entry; "selected" is also the key merge
		 * matches on.
		 */
		private static final String[] COLUMNS = { "selected", "product_title", "thumb_url", "type", "icon", "user_edited" };

		private static JSONObject entry(Cursor row) throws JSONException {
			JSONObject entry = new JSONObject();
			for (String column : COLUMNS) {
				entry.put(column, row.getString(row.getColumnIndex(column)));
			}
			return entry;
		}

		/**
		 * Absent and null fields are left out, e.g. {"selected":"x","icon":null} gives only
		 * selected.
		 */
		private static ContentValues values(JSONObject entry) {
			ContentValues values = new ContentValues();
			for (String column : COLUMNS) {
				if (entry.has(column) && !entry.isNull(column)) {
					values.put(column, entry.optString(column));
				}
			}
			return values;
		}

		// The scope's local entries; a list's entries carry the list's name ("list", with
		// "favourite" for the favourites), an empty list stands as an entry without "selected".
		private static JSONArray read(String scope) throws JSONException {
			DataBaseUtil db = AppContext.getInstance().getDataBaseUtil();
			JSONArray entries = new JSONArray();
			if ("profile".equals(scope)) {
				AppProfile profile = AppContext.getInstance().getProfile();
				// The profile goes as a single entry with the gender's enum name, age, year of
				// birth and zip code.
				return entries.put(new JSONObject().put("gender", profile.getGender().name()).put("age", profile.getAge())
						.put("year_of_birth", profile.getYearOfBirth()).put("zip_code", profile.getZipCode()));
			}
			if (!"lists".equals(scope)) {
				// History reads the history table, any other scope (codes) the generated table,
				// row by row.
				Cursor rows = ("history".equals(scope) ? db.getHistoryTable() : db.getGeneratedTable()).getItems(null);
				while (rows.moveToNext()) {
					entries.put(entry(rows));
				}
				rows.close();
				return entries;
			}
			Cursor lists = db.getListsTable().getLists();
			while (lists.moveToNext()) {
				String name = lists.getString(lists.getColumnIndex("name"));
				boolean favourite = lists.getInt(lists.getColumnIndex("is_favourites")) == 1;
				// A header entry for each list, so an empty list still reaches the server.
				entries.put(new JSONObject().put("list", name).put("favourite", favourite));
				Cursor items = db.getListsTable().getItemsByListName(name);
				while (items.moveToNext()) {
					entries.put(entry(items).put("list", name).put("favourite", favourite));
				}
				items.close();
			}
			lists.close();
			return entries;
		}

		/**
		 * Profile entries overwrite each field but keep the current value where the entry lacks
		 * it, e.g. {"age":30} changes only the age; an unknown gender name throws and fails the
		 * part. History and codes entries pass their "selected" value as the key, and list entries
		 * add items.
		 */
		private static void merge(String scope, JSONArray entries) throws JSONException {
			DataBaseUtil db = AppContext.getInstance().getDataBaseUtil();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				if ("profile".equals(scope)) {
					AppProfile profile = AppContext.getInstance().getProfile();
					profile.setGender(IUserData.Gender.valueOf(entry.optString("gender", profile.getGender().name())));
					profile.setAge(entry.optInt("age", profile.getAge()));
					profile.setYearOfBirth(entry.optInt("year_of_birth", profile.getYearOfBirth()));
					profile.setZipCode(entry.optString("zip_code", profile.getZipCode()));
					continue;
				}
				if (!"lists".equals(scope)) {
					(("history".equals(scope)) ? db.getHistoryTable() : db.getGeneratedTable()).insertOrUpdateFields("selected",
							entry.getString("selected"), values(entry), new ArrayList<String>());
					continue;
				}
				boolean favourite = entry.optBoolean("favourite");
				String list = entry.getString("list");
				// A non-favourite list missing locally (id -1) is created first; favourite entries
				// never create a list.
				if (!favourite && db.getListsTable().getListId(list) == -1) {
					ContentValues name = new ContentValues();
					name.put("name", list);
					db.getListsTable().insertList(name);
				}
				// Header entries, those without "selected", only make sure the list exists.
				if (entry.has("selected")) {
					db.getListsTable().insertItem(list, favourite, values(entry));
				}
			}
		}
	}

	/** The daily synchronisation: runs it, then plans the next one. */
	static final class SyncRunnable implements Runnable {
		private final SynchronizationEngine engine;

		SyncRunnable(SynchronizationEngine engine) {
			this.engine = engine;
		}

		@Override
		public void run() {
			// The result is ignored: if a synchronisation is already running nothing new starts,
			// but the time is still recorded and the next run planned.
			engine.startSynchronization(SYNCHRONIZE_ALL);
			// Recorded here too, so the delay computed just below is a full day.
			saveSyncTime(engine.context, "LAST_START_SYNCHRONIZATION_TIME_KEY", new Date().getTime());
			// ignoreSet true forces a new post even though autoSyncScheduled is already set.
			engine.updateScheduling(true, true);
		}
	}

	/** Logs what the synchronisation does. */
	static final class LoggingSyncListener implements ISynchronizationListener {
		private static void log(String message) {
			AnalyticsLogger.log("SynchronizationEngine", "info", message);
		}

		@Override
		public void onSynchronizationFinished(int type, SynchronizationError error) {
			log("Synchronisation " + type + " finished: " + error);
		}

		@Override
		public void onSynchronizationStarted(int type) {
			log("Synchronisation " + type + " started");
		}

		@Override
		public void onItemSynchronizationFinished(int type, SynchronizationError error) {
			log("Part " + type + " finished: " + error);
		}

		@Override
		public void onItemSynchronizationStarted(int type) {
			log("Part " + type + " started");
		}

		@Override
		public void updateProgress(int progress) {
		}
	}

	/** Keeps the account the user signed in to (the "login" the page gave), then tells the caller. */
	static class SyncLoginListener implements DialogListener {
		final SynchronizationEngine engine;
		final DialogListener listener;

		SyncLoginListener(SynchronizationEngine engine, DialogListener listener) {
			this.engine = engine;
			this.listener = listener;
		}

		@Override
		public void onComplete(Bundle values) {
			// Stored only when non-empty; the whole bundle still goes to the caller.
			String login = values.getString("login");
			if (login != null && login.length() > 0) {
				engine.saveLogin(engine.context, login);
			}
			// A null caller listener is allowed and simply not told.
			if (listener != null) {
				listener.onComplete(values);
			}
		}

		@Override
		public void onRalveniaError(SynchronizationError error) {
			if (listener != null) {
				listener.onRalveniaError(error);
			}
		}

		@Override
		public void onError(RalveniaException e) {
			if (listener != null) {
				listener.onError(e);
			}
		}

		@Override
		public void onCancel() {
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	/** The same for a sign-in with the known e-mail. */
	static final class SyncEmailLoginListener extends SyncLoginListener {
		SyncEmailLoginListener(SynchronizationEngine engine, DialogListener listener) {
			super(engine, listener);
		}
	}
}
