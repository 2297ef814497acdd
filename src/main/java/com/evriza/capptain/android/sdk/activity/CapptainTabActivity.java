package com.evriza.capptain.android.sdk.activity;

import android.app.TabActivity;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * TabActivity which is capptain aware. May be used to replace standard tab
 * activity in order to notify capptain of activity start/stop. The start/stop
 * calls to capptain are done automatically.
 * 
 */
public abstract class CapptainTabActivity extends TabActivity {

	/**
	 * Stays null until onCreate runs; the getter returns it unchanged.
	 */
	private CapptainAgent agent;

	/**
	 * Null by default; override to send extra data with every start report.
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
		// Closes the session opened in onResume, one end call per resume.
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
