/*
 * Forwards activity starts and ends, events, app info, feedback, registration ids and crash
 * reports to a service that it binds through an Intent from SettingsStore. Each public call wraps
 * its work in a WrappedTask and runs or posts it on the main Handler. If no service is bound yet,
 * the task waits in pendingTasks while connect starts a bind, and AgentServiceConnection drains
 * the queue once the binder arrives. A ReconnectTask drops the binding 30 s after no activity is
 * current or after the agent is disabled, and any RemoteException drops it at once, so the next
 * task binds afresh.
 */
package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evriza.capptain.ICapptainService;
import com.evriza.capptain.util.SettingsStore;

import java.util.LinkedList;
import java.util.Queue;

public class CapptainAgent {
	public static final String INTENT_ACTION_AGENT_CREATED = "com.evriza.capptain.intent.action.AGENT_CREATED";

	final Context context;
	private final SharedPreferences preferences;
	final Handler mainHandler;
	/**
	 * Installed as the default handler by the constructor only when the reportCrash setting is
	 * true.
	 */
	private final CrashHandler crashReporter = new CrashHandler(this, (byte)0);
	ComponentName serviceComponent;
	ICapptainService service;
	/**
	 * FIFO of the raw tasks waiting for a bind, filled only by WrappedTask while the agent is
	 * enabled and emptied from the head by FlushPendingTask.
	 */
	final Queue pendingTasks = new LinkedList();
	final Runnable reconnectTask = new ReconnectTask(this);
	final ServiceConnection serviceConnection = new AgentServiceConnection(this);
	/**
	 * True while reconnectTask sits posted on mainHandler; it keeps scheduleReconnect from posting
	 * a second copy.
	 */
	boolean reconnectScheduled;
	private final boolean reportCrash;
	private static CapptainAgent instance;
	private final OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Read when the class initializes, which is before any constructor can install crashReporter,
	 * so it holds the handler that was in place before the agent; CrashHandler passes each crash
	 * on to it.
	 */
	static final java.lang.Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * Synchronized, so two threads cannot each build an agent. The application context is stored
	 * so the singleton never holds an Activity, and the context passed to any later call is
	 * ignored.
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
		// Settings are read once here: crash reporting defaults to on, the preference file name
		// defaults to "capptain.agent" when missing or empty, and the file mode defaults to 0.
		this.reportCrash = settings.getBoolean("capptain:reportCrash", true);
		String agentName = settings.getString("capptain:agent:settings:name");
		int mode = settings.getInt("capptain:agent:settings:mode", 0);

		this.preferences = context.getSharedPreferences(
				TextUtils.isEmpty(agentName) ? "capptain.agent" : agentName,
						mode);
		this.preferenceListener = new PreferenceChangeListener(this);
		// The listener is also kept in a field because SharedPreferences holds registered
		// listeners only weakly; without the field it could be collected and stop firing.
		this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);

		if (this.reportCrash) {
			Thread.setDefaultUncaughtExceptionHandler(this.crashReporter);
		}
		// PACKAGE_ADDED intents carry a package: data URI, and a filter that names no scheme
		// matches no intent that has data, so the scheme is required for the receiver ever to
		// fire.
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

	/**
	 * The callback receives null when the service call fails, and is never called at all while the
	 * agent is disabled, since WrappedTask drops the task.
	 */
	public void getInfo(Callback callback) {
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

	/**
	 * When no service is bound, this flush is itself queued and starts a bind; onServiceConnected
	 * then drains the whole queue, the flush included.
	 */
	public void flushPending() {
		runOnMainThread(new FlushPendingTask(this));
	}

	public void setEnabled(boolean enabled) {
		// commit writes synchronously and fires preferenceListener, which starts or schedules the
		// release of the binding.
		preferences.edit().putBoolean("capptain:enabled", enabled).commit();
	}

	public boolean isEnabled() {
		return preferences.getBoolean("capptain:enabled", true);
	}

	public void endActivity(){
		// The manager is cleared before the task is queued, so that when EndActivityTask later
		// calls scheduleReconnect the current name is already null and the 30 s release gets
		// posted.
		CapptainActivityManager.getInstance().clearCurrentActivity();
		runOnMainThread(new EndActivityTask(this));
	}

	public void startActivity(Activity activity, String activityName, Bundle params){
		// The manager is set first, so if this start triggers a bind, scheduleReconnect in
		// onServiceConnected sees an activity on screen and does not schedule a release.
		CapptainActivityManager.getInstance().setCurrentActivity(activity, activityName);
		runOnMainThread(new StartActivityTask(this, activityName, params));
	}

	/**
	 * Every task is wrapped in the enabled and bound checks. On the main thread it runs at once;
	 * from any other thread it is posted to the main looper, so all tasks touch the agent's state
	 * from a single thread.
	 */
	private void runOnMainThread(Runnable runnable) {
		runnable = new WrappedTask(this, runnable);
		if (Thread.currentThread() == this.mainHandler.getLooper().getThread())
			runnable.run();
		else
			this.mainHandler.post(runnable);
	}

	/**
	 * Clears the flag so that a later scheduleReconnect may post the task again; the return value
	 * is a constant.
	 */
	static boolean resetReconnectScheduled(CapptainAgent agent) {
		agent.reconnectScheduled = false;
		return false;
	}

	/**
	 * Removes a posted release, if any, and clears the flag, keeping the two in step.
	 */
	final void cancelReconnect() {
		this.mainHandler.removeCallbacks(this.reconnectTask);
		this.reconnectScheduled = false;
	}

	// Schedules the delayed task when no activity is running or the agent is disabled
	static void scheduleReconnect(CapptainAgent agent) {
		// For example, after endActivity the name is null, so the release is posted once; a second
		// call before it runs finds reconnectScheduled true and does nothing. While an activity is
		// current and the agent is enabled, nothing is posted.
		if (!agent.reconnectScheduled
				&& (CapptainActivityManager.getInstance().getCurrentActivityName() == null || !agent.isEnabled())) {
			agent.mainHandler.postDelayed(agent.reconnectTask, 30000L);
			agent.reconnectScheduled = true;
		}
	}

	// Lets the service go, whether the bind took or not
	static void disconnect(CapptainAgent agent) {
		// A set serviceComponent means bindService was called, so an unbind is owed; unbindService
		// throws IllegalArgumentException for a connection that is not registered.
		if (agent.serviceComponent != null) {
			try {
				agent.context.unbindService(agent.serviceConnection);
			} catch (IllegalArgumentException e) {
				// The bind never took.
			}
		}
		// Both fields are cleared, which is the state connect needs before it will bind again.
		agent.service = null;
		agent.serviceComponent = null;
	}

	// Binds to the service unless already bound or binding
	static void connect(CapptainAgent agent) {
		// Any posted release is cancelled first, because a bind is wanted now.
		agent.cancelReconnect();
		// Both null means no binding and none in progress. A set serviceComponent with a null
		// service means a bind is already outstanding, so a second bindService is not issued.
		if (agent.service == null && agent.serviceComponent == null) {
			Intent intent = SettingsStore.getServiceIntent(agent.context);
			// With no intent nothing is bound and queued tasks stay queued until a later connect
			// finds one.
			if (intent != null) {
				agent.serviceComponent = intent.getComponent();
				// BIND_AUTO_CREATE starts the service if it is not running.
				agent.context.bindService(intent, agent.serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Runs a task once the service is bound: at once when it is, else after the bind, in the order
	 * the tasks came. A disabled agent sends nothing.
	 */
	static final class WrappedTask implements Runnable {
		private final CapptainAgent agent;
		private final Runnable task;

		WrappedTask(CapptainAgent agent, Runnable task) {
			this.agent = agent;
			this.task = task;
		}

		@Override
		public void run() {
			// Disabled means the task is dropped, not queued, so it will not run once the agent is
			// enabled again.
			if (!agent.isEnabled()) {
				return;
			}
			if (agent.service == null) {
				// The raw task is queued, not this wrapper, so when the queue is drained it runs
				// without checking isEnabled again.
				agent.pendingTasks.add(task);
				connect(agent);
			} else {
				task.run();
			}
		}
	}

	/** Runs the tasks that waited for the service, oldest first. */
	static final class FlushPendingTask implements Runnable {
		private final CapptainAgent agent;

		FlushPendingTask(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void run() {
			// A task whose call throws disconnects, which nulls service and ends the loop; the
			// rest stay queued for the next bind. With three queued tasks where the second fails,
			// the third stays.
			while (agent.service != null && !agent.pendingTasks.isEmpty()) {
				((Runnable) agent.pendingTasks.poll()).run();
			}
		}
	}

	static final class AgentServiceConnection implements ServiceConnection {
		private final CapptainAgent agent;

		AgentServiceConnection(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// asInterface returns the Stub itself when the service shares this process, otherwise
			// a Proxy over the binder.
			agent.service = ICapptainService.Stub.asInterface(binder);
			// The queue is drained directly rather than through runOnMainThread, since the task
			// now finds a bound service and needs no wrapper checks.
			new FlushPendingTask(agent).run();
			// Bound while nothing is on screen (a task sent from the background): let go later.
			scheduleReconnect(agent);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service's process died: the next task binds again.
			agent.service = null;
			agent.serviceComponent = null;
		}
	}

	/**
	 * Posted by scheduleReconnect 30 s after the last activity ended (or once the agent is
	 * disabled): lets the service go, so that the next task binds to it afresh.
	 */
	static final class ReconnectTask implements Runnable {
		private final CapptainAgent agent;

		ReconnectTask(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void run() {
			// The flag is cleared before the release so that a later scheduleReconnect can post
			// again.
			resetReconnectScheduled(agent);
			disconnect(agent);
		}
	}

	/** Turning the agent off lets the service go; turning it on binds again for the screen shown. */
	static final class PreferenceChangeListener implements OnSharedPreferenceChangeListener {
		private final CapptainAgent agent;

		PreferenceChangeListener(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			if ("capptain:enabled".equals(key)) {
				// Disabling posts the delayed release. Enabling binds at once only when an
				// activity is on screen; with none, binding waits for the next task.
				if (!agent.isEnabled()) {
					scheduleReconnect(agent);
				} else if (CapptainActivityManager.getInstance().getCurrentActivityName() != null) {
					connect(agent);
				}
			}
		}
	}

	/**
	 * A bind that found no service leaves serviceComponent set; once a package is installed, the
	 * bind is tried again.
	 */
	static final class PackageAddedReceiver extends BroadcastReceiver {
		private final CapptainAgent agent;

		PackageAddedReceiver(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// This is the state of a bindService call that never delivered a service; the stale
			// bind is dropped so connect can try again.
			if (agent.service == null && agent.serviceComponent != null) {
				disconnect(agent);
				// A fresh bind is made only when tasks are waiting for it.
				if (!agent.pendingTasks.isEmpty()) {
					connect(agent);
				}
			}
		}
	}

	/** Hands an uncaught exception to the service, then to the handler that was there before. */
	static final class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final CapptainAgent agent;

		CrashHandler(CapptainAgent agent, byte unused) {
			this.agent = agent;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// The field is read once into a local, because a task on another thread may set it to
			// null between the check and the call.
			ICapptainService service = agent.service;
			if (service != null) {
				Bundle info = new Bundle();
				info.putString("thread", thread.getName());
				info.putString("class", throwable.getClass().getName());
				info.putString("message", throwable.getMessage());
				info.putString("stacktrace", Log.getStackTraceString(throwable));
				try {
					// A direct, blocking call from the crashing thread, since a posted task might
					// never run once the process dies.
					service.sendError("crash", info);
				} catch (RemoteException e) {
					// The process is going down anyway.
				}
			}
			// The earlier handler still runs after the report, so whatever it did before the agent
			// was installed still happens.
			if (defaultExceptionHandler != null) {
				defaultExceptionHandler.uncaughtException(thread, throwable);
			}
		}
	}

	static final class StartActivityTask implements Runnable {
		private final CapptainAgent agent;
		private final String activityName;
		private final Bundle params;

		StartActivityTask(CapptainAgent agent, String activityName, Bundle params) {
			this.agent = agent;
			this.activityName = activityName;
			this.params = params;
		}

		@Override
		public void run() {
			// Cancels a release posted by an earlier EndActivityTask: when activity A ends and B
			// starts within 30 s, the binding is kept.
			agent.cancelReconnect();
			try {
				// service is non-null here, because this runs only from WrappedTask with a bound
				// service or from a flush that checks service first; the same holds for every task
				// below.
				agent.service.startActivity(activityName, params);
			} catch (RemoteException e) {
				disconnect(agent);
			}
		}
	}

	static final class EndActivityTask implements Runnable {
		private final CapptainAgent agent;

		EndActivityTask(CapptainAgent agent) {
			this.agent = agent;
		}

		@Override
		public void run() {
			try {
				agent.service.endActivity();
			} catch (RemoteException e) {
				disconnect(agent);
			}
			// Runs even after a failed call; the name was cleared by endActivity, so the release
			// is posted and later finds nothing left to unbind.
			scheduleReconnect(agent);
		}
	}

	static final class SendEventTask implements Runnable {
		private final CapptainAgent agent;
		private final String eventName;
		private final Bundle properties;

		SendEventTask(CapptainAgent agent, String eventName, Bundle properties) {
			this.agent = agent;
			this.eventName = eventName;
			this.properties = properties;
		}

		@Override
		public void run() {
			try {
				agent.service.sendEvent(eventName, properties);
			} catch (RemoteException e) {
				disconnect(agent);
			}
		}
	}

	static final class SendAppInfoTask implements Runnable {
		private final CapptainAgent agent;
		private final Bundle info;

		SendAppInfoTask(CapptainAgent agent, Bundle info) {
			this.agent = agent;
			this.info = info;
		}

		@Override
		public void run() {
			try {
				agent.service.sendAppInfo(info);
			} catch (RemoteException e) {
				disconnect(agent);
			}
		}
	}

	static final class SendReachFeedbackTask implements Runnable {
		private final CapptainAgent agent;
		private final String applicationId;
		private final String feedbackName;
		private final String feedbackToken;
		private final Bundle properties;

		SendReachFeedbackTask(CapptainAgent agent, String applicationId, String feedbackName, String feedbackToken, Bundle properties) {
			this.agent = agent;
			this.applicationId = applicationId;
			this.feedbackName = feedbackName;
			this.feedbackToken = feedbackToken;
			this.properties = properties;
		}

		@Override
		public void run() {
			try {
				agent.service.sendReachFeedback(applicationId, feedbackName, feedbackToken, properties);
			} catch (RemoteException e) {
				disconnect(agent);
			}
		}
	}

	static final class SendC2DMRegistrationIdTask implements Runnable {
		private final CapptainAgent agent;
		private final String registrationId;
		private final boolean isActive;

		SendC2DMRegistrationIdTask(CapptainAgent agent, String registrationId, boolean isActive) {
			this.agent = agent;
			this.registrationId = registrationId;
			this.isActive = isActive;
		}

		@Override
		public void run() {
			try {
				agent.service.sendC2DMRegistrationId(registrationId, isActive);
			} catch (RemoteException e) {
				disconnect(agent);
			}
		}
	}

	/** Hands the service's info to the callback, on the main thread. */
	static final class GetInfoTask implements Runnable {
		private final CapptainAgent agent;
		private final Callback callback;

		GetInfoTask(CapptainAgent agent, Callback callback) {
			this.agent = agent;
			this.callback = callback;
		}

		@Override
		public void run() {
			Bundle info = null;
			try {
				info = agent.service.getInfo();
			} catch (RemoteException e) {
				disconnect(agent);
			}
			// Reached on both paths, so the caller hears back with the Bundle or with null.
			callback.onResult(info);
		}
	}

	/**
	 * Receives, on the main thread, what CapptainAgent.getInfo asked the service for (null when the
	 * service failed).
	 */
	public interface Callback {
		void onResult(Bundle info);
	}
}
