package com.garvofen.common.ralvenia.helpers;

import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.garvofen.ralvenia.RalveniaApplication;

/**
 * Screen events, sent to the Capptain agent as an event named after the screen, with the event in
 * its "event" property.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String screen, String event) {
		Bundle properties = new Bundle();
		properties.putString("event", event);
		CapptainAgent.getInstance(RalveniaApplication.getInstance()).sendEvent(screen, properties);
	}
}
