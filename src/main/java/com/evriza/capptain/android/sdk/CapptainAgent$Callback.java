package com.evriza.capptain.android.sdk;

import android.os.Bundle;

/**
 * Receives, on the main thread, what CapptainAgent.getInfo asked the service for (null when the
 * service failed).
 */
public interface CapptainAgent$Callback {
	void onResult(Bundle info);
}
