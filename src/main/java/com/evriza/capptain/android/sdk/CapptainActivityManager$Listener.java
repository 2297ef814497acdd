package com.evriza.capptain.android.sdk;

import java.lang.ref.WeakReference;

/**
 * Told of each change of the activity on screen; the name is null when none is.
 */
public interface CapptainActivityManager$Listener {
	void onCurrentActivityChanged(WeakReference currentActivity, String currentActivityName);
}
