package com.evriza.capptain.android.sdk.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * ActivityGroup which is capptain aware. May be used to replace standard
 * activity group in order to notify capptain of activity start/stop. The
 * start/stop calls to capptain are done automatically.
 * 
 */
public abstract class CapptainActivityGroup extends ActivityGroup {

	/**
	 * Null until onCreate has run; the getter returns it as is.
	 */
	private CapptainAgent agent;

	/**
	 * Null by default; override to attach extra data to each start report.
	 */
	protected Bundle getCapptainActivityExtra() {
		return null;
	}

	protected String getCapptainActivityName() {
		return ClassNameHelper.getClassName(getClass());
	}

	public final CapptainAgent getCapptainAgent() {
		return agent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		agent = CapptainAgent.getInstance(this);
	}

	@Override
	protected void onPause() {
		// Closes the session opened in onResume, so each resume has one matching end call.
		agent.endActivity();
		super.onPause();
	}

	@Override
	protected void onResume() {
		agent.startActivity(this, getCapptainActivityName(),
				getCapptainActivityExtra());
		super.onResume();
	}

}
