package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evriza.capptain.ICapptainService;
import com.evriza.capptain.util.SettingsStore;

import java.util.LinkedList;
import java.util.Queue;

public class CapptainAgent {
	public static final String INTENT_ACTION_AGENT_CREATED = "com.evriza.capptain.intent.action.AGENT_CREATED";

	final Context context;
	private final SharedPreferences preferences;
	final Handler mainHandler;
	private final CrashHandler crashReporter = new CrashHandler(this, (byte)0);
	ComponentName serviceComponent;
	ICapptainService service;
	final Queue pendingTasks = new LinkedList();
	final Runnable reconnectTask = new ReconnectTask(this);
	final ServiceConnection serviceConnection = new AgentServiceConnection(this);
	boolean reconnectScheduled;
	private final boolean reportCrash;
	private static CapptainAgent instance;
	/**
	 * This is kept in a field because SharedPreferences holds its listeners only weakly.
	 */
	private final OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * It is captured when the class loads, before the constructor installs crashReporter, so it
	 * holds the previous handler.
	 */
	static final java.lang.Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * The application context is kept, so the singleton never pins an Activity.
	 */
	public static synchronized CapptainAgent getInstance(Context context) {
		if (instance == null) {
			instance = new CapptainAgent(context.getApplicationContext());
		}
		return instance;
	}

	private CapptainAgent(Context context) {
		this.context = context;
		this.mainHandler = new Handler(Looper.getMainLooper());

		Bundle settings = SettingsStore.getSettings(context);
		this.reportCrash = settings.getBoolean("capptain:reportCrash", true);
		String agentName = settings.getString("capptain:agent:settings:name");
		int mode = settings.getInt("capptain:agent:settings:mode", 0);

		// The name falls back to "capptain.agent" when unset, and the mode defaults to 0.
		this.preferences = context.getSharedPreferences(
				TextUtils.isEmpty(agentName) ? "capptain.agent" : agentName,
						mode);
		this.preferenceListener = new PreferenceChangeListener(this);
		this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);

		if (this.reportCrash) {
			// This replaces the handler for the whole process, not just for this agent.
			Thread.setDefaultUncaughtExceptionHandler(this.crashReporter);
		}
		IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		packageFilter.addDataScheme("package");
		this.context.registerReceiver(new PackageAddedReceiver(this), packageFilter);

		SettingsStore.broadcast(this.context,
				new Intent("com.evriza.capptain.intent.action.AGENT_CREATED"),
				context.getPackageName());
	}

	public void sendAppInfo(Bundle info) {
		runOnMainThread(new SendAppInfoTask(this, info));
	}

	public void getInfo(CapptainAgent$Callback callback) {
		runOnMainThread(new GetInfoTask(this, callback));
	}

	public void sendEvent(String eventName, Bundle properties) {
		runOnMainThread(new SendEventTask(this, eventName, properties));
	}

	public void sendReachFeedback(String applicationId, String feedbackName, String feedbackToken, Bundle properties) {
		runOnMainThread(new SendReachFeedbackTask(this, applicationId, feedbackName, feedbackToken, properties));
	}

	public void sendC2DMRegistrationId(String registrationId, boolean isActive) {
		runOnMainThread(new SendC2DMRegistrationIdTask(this, registrationId, isActive));
	}

	public void flushPending() {
		runOnMainThread(new FlushPendingTask(this));
	}

	public void setEnabled(boolean enabled) {
		// commit writes synchronously; isEnabled reads true until this is called.
		preferences.edit().putBoolean("capptain:enabled", enabled).commit();
	}

	public boolean isEnabled() {
		return preferences.getBoolean("capptain:enabled", true);
	}

	public void endActivity(){
		// The activity state changes on the caller's thread before the task is queued, so
		// scheduleReconnect sees it at once.
		CapptainActivityManager.getInstance().clearCurrentActivity();
		runOnMainThread(new EndActivityTask(this));
	}

	public void startActivity(Activity activity, String activityName, Bundle params){
		CapptainActivityManager.getInstance().setCurrentActivity(activity, activityName);
		runOnMainThread(new StartActivityTask(this, activityName, params));
	}

	/**
	 * Every task ends up on the main thread, which keeps service, pendingTasks and
	 * reconnectScheduled confined to it.
	 */
	private void runOnMainThread(Runnable runnable) {
		runnable = new WrappedTask(this, runnable);
		if (Thread.currentThread() == this.mainHandler.getLooper().getThread())
			runnable.run();
		else
			this.mainHandler.post(runnable);
	}

	/**
	 * This clears only the flag and leaves any posted task in place; it always returns false.
	 */
	static boolean resetReconnectScheduled(CapptainAgent agent) {
		agent.reconnectScheduled = false;
		return false;
	}

	final void cancelReconnect() {
		this.mainHandler.removeCallbacks(this.reconnectTask);
		this.reconnectScheduled = false;
	}

	// Schedules the delayed task when no activity is running or the agent is disabled
	static void scheduleReconnect(CapptainAgent agent) {
		// The flag stops a second post from stacking another 30 second delay.
		if (!agent.reconnectScheduled
				&& (CapptainActivityManager.getInstance().getCurrentActivityName() == null || !agent.isEnabled())) {
			agent.mainHandler.postDelayed(agent.reconnectTask, 30000L);
			agent.reconnectScheduled = true;
		}
	}

	// Binds to the service unless already bound or binding
	static void connect(CapptainAgent agent) {
		// Any pending reconnect is dropped first so it cannot fire after this bind.
		agent.cancelReconnect();
		if (agent.service == null && agent.serviceComponent == null) {
			Intent intent = SettingsStore.getServiceIntent(agent.context);
			if (intent != null) {
				// Setting serviceComponent before binding marks a bind in progress, so a repeat
				// call does not bind twice.
				agent.serviceComponent = intent.getComponent();
				// Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not
				// running.
				agent.context.bindService(intent, agent.serviceConnection, 1);
			}
		}
	}
}
