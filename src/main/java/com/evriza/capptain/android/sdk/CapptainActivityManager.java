/*
 * Keeps, as one shared instance, the activity currently shown and its name, and tells every
 * registered listener each time either changes. The activity is held only through a WeakReference,
 * so the manager never keeps a finished activity alive.
 */
package com.evriza.capptain.android.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CapptainActivityManager {
	private static CapptainActivityManager instance = new CapptainActivityManager();
	/**
	 * One shared reference to nothing, so after clearCurrentActivity callers still get a non-null
	 * reference whose get() returns null.
	 */
	private WeakReference emptyRef = new WeakReference(null);
	private WeakReference currentActivityRef = this.emptyRef;
	private String currentActivityName;

	/**
	 * Used as a concurrent set: listeners are the keys and placeholder is the value for every
	 * entry, so a listener added twice is stored once.
	 */
	private Map listeners = new ConcurrentHashMap();
	private Object placeholder = new Object();

	public static CapptainActivityManager getInstance(){
		return instance;
	}

	public void addListener(Listener listener){
		this.listeners.put(listener, placeholder);
		// A new listener hears the current state at once, which may be the empty reference and a
		// null name.
		listener.onCurrentActivityChanged(this.currentActivityRef, this.currentActivityName);
	}

	public void removeListener(Listener listener){
		this.listeners.remove(listener);
	}

	public WeakReference getCurrentActivityRef(){
		return this.currentActivityRef;
	}

	public String getCurrentActivityName(){
		return this.currentActivityName;
	}

	public void setCurrentActivity(Activity activity, String activityName){
		this.currentActivityRef = new WeakReference(activity);
		// A null name becomes "default" and any other name is trimmed, so " Home " is stored as
		// "Home"; only clearCurrentActivity leaves the name null.
		if (activityName == null) {
			activityName = "default";
		} else {
			activityName = activityName.trim();
		}

		this.currentActivityName = activityName;
		for (Listener listener: (Set<Listener>) this.listeners.keySet()){
			listener.onCurrentActivityChanged(this.currentActivityRef,
					this.currentActivityName);
		}
	}

	public void clearCurrentActivity(){
		this.currentActivityRef = this.emptyRef;
		this.currentActivityName = null;
		for (Listener listener: (Set<Listener>) this.listeners.keySet()){
			listener.onCurrentActivityChanged(this.currentActivityRef,
					this.currentActivityName);
		}
	}

	/**
	 * Told of each change of the activity on screen; the name is null when none is.
	 */
	public interface Listener {
		void onCurrentActivityChanged(WeakReference currentActivity, String currentActivityName);
	}
}
