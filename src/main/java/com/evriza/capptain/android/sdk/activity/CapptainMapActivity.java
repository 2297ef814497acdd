package com.evriza.capptain.android.sdk.activity;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * MapActivity which is capptain aware. May be used to replace standard map
 * activity in order to notify capptain of activity start/stop. The start/stop
 * calls to capptain are done automatically.
 * 
 */
public abstract class CapptainMapActivity extends MapActivity {

	/**
	 * Null until onCreate has run, so getCapptainAgent returns null before then.
	 */
	private CapptainAgent agent;

	protected Bundle getCapptainActivityExtra() {
		return null;
	}

	/**
	 * Defaults to the class name from ClassNameHelper; override to report another name.
	 */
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
		// Pairs with the start call in onResume; each resume gets one end call.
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
