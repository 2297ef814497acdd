package com.garvofen.common.ralvenia.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AppProfile;
import com.garvofen.switcher.AppSettings;

/**
 * What the whole app shares, made once by initialize: the settings, the profile (the scanner
 * SDK's user data), the database, the synchronisation engine, the usage state, the scan events
 * and the tips.
 */
public final class AppContext {

	private static final AppContext INSTANCE = new AppContext();

	private Context context;
	private boolean initialized;
	private AppSettings settings;
	private AppProfile profile;
	private DataBaseUtil dataBaseUtil;
	private SynchronizationEngine synchronizationEngine;
	private UsageState usageState;
	private ScanEvents scanEvents;
	private TipsManager tipsManager;

	private AppContext() {
	}

	public static AppContext getInstance() {
		return INSTANCE;
	}

	/** Makes the shared parts for the application's context, and counts a launch. */
	public synchronized void initialize(Context appContext) {
		context = appContext.getApplicationContext();
		settings = new AppSettings(context);
		profile = new AppProfile(context);
		if (dataBaseUtil != null) {
			dataBaseUtil.close();
		}
		dataBaseUtil = new DataBaseUtil(context);
		// The favourites list is made on the first start, and again if it is ever gone.
		new ApplicationParserCallback().loadListItemsAsync(null, true, 0, 0, null);
		synchronizationEngine = new SynchronizationEngine(context);
		usageState = new UsageState(context);
		scanEvents = new ScanEvents(context, usageState);
		tipsManager = new TipsManager();
		usageState.countLaunch();
	}

	/** Called once the app's start is done (the SDK made too). */
	public synchronized void completeInitialization() {
		initialized = true;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public AppProfile getProfile() {
		return profile;
	}

	/** What the scanner SDK is told of the user. */
	public AppProfile getSdkConfiguration() {
		return profile;
	}

	public DataBaseUtil getDataBaseUtil() {
		return dataBaseUtil;
	}

	public SynchronizationEngine getSynchronizationEngine() {
		return synchronizationEngine;
	}

	public UsageState getUsageState() {
		return usageState;
	}

	public ScanEvents getScanEvents() {
		return scanEvents;
	}

	public TipsManager getTipsManager() {
		return tipsManager;
	}

	/** How the app has been used: launches, first run, terms, rating. */
	public static final class UsageState {
		private final SharedPreferences preferences;

		UsageState(Context context) {
			preferences = context.getSharedPreferences("usage_state", Context.MODE_PRIVATE);
		}

		void countLaunch() {
			preferences.edit().putInt("launch_count", getLaunchCount() + 1).commit();
		}

		public int getLaunchCount() {
			return preferences.getInt("launch_count", 0);
		}

		public boolean isFirstRun() {
			return preferences.getBoolean("first_run", true);
		}

		public void setFirstRun(boolean firstRun) {
			preferences.edit().putBoolean("first_run", firstRun).commit();
		}

		public boolean isTermsAccepted() {
			return preferences.getBoolean("terms_accepted", false);
		}

		public void markTermsAccepted() {
			preferences.edit().putBoolean("terms_accepted", true).commit();
		}

		public boolean hasRated() {
			return preferences.getBoolean("rated", false);
		}

		public void setRated(boolean rated) {
			preferences.edit().putBoolean("rated", rated).commit();
		}

		/** The number of 1D (for1D) or 2D scans, and the time of the last one. */
		public int getScanCount(boolean for1D) {
			return preferences.getInt(for1D ? "scans_1d" : "scans_2d", 0);
		}

		public long getLastScanTime() {
			return preferences.getLong("last_scan", 0);
		}

		void countScan(boolean for1D) {
			preferences.edit().putInt(for1D ? "scans_1d" : "scans_2d", getScanCount(for1D) + 1)
					.putLong("last_scan", System.currentTimeMillis()).commit();
		}
	}

	/**
	 * The scanner's events: each scan is counted, and the counts and the time of the last scan go
	 * to the Capptain agent as app info (its announcements, such as "no scan for a week", use
	 * them); search opens the history.
	 */
	public static final class ScanEvents {
		private final Context context;
		private final UsageState usageState;

		ScanEvents(Context context, UsageState usageState) {
			this.context = context;
			this.usageState = usageState;
		}

		public void on1dScanned() {
			scanned(true);
		}

		public void on2dScanned() {
			scanned(false);
		}

		private void scanned(boolean for1D) {
			usageState.countScan(for1D);
			Bundle info = new Bundle();
			info.putInt("scans_1d", usageState.getScanCount(true));
			info.putInt("scans_2d", usageState.getScanCount(false));
			info.putLong("last_scan", usageState.getLastScanTime());
			CapptainAgent.getInstance(context).sendAppInfo(info);
		}

		public void openSearch(Context from) {
			from.startActivity(new Intent().setClassName(from, "com.garvofen.common.ralvenia.screen.ScreenHistory"));
		}
	}

	/** The tips shown while a code takes long to come: one after the other, in turn. */
	public static final class TipsManager {
		private int next;

		public Dialog createDialog(Activity activity, int id, String name) {
			String[] tips = activity.getResources().getStringArray(R.array.tips);
			String tip = tips[next++ % tips.length];
			return DialogFactory.createTextDialog(activity, id, name, activity.getString(R.string.tips_title), tip, null);
		}
	}
}
