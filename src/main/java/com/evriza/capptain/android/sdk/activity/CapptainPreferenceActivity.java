package com.evriza.capptain.android.sdk.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * PreferenceActivity which is capptain aware. May be used to replace standard
 * preference activity in order to notify capptain of activity start/stop. The
 * start/stop calls to capptain are done automatically.
 * 
 */
public abstract class CapptainPreferenceActivity extends PreferenceActivity {

	/**
	 * Null until onCreate has run, so getCapptainAgent returns null before then.
	 */
	private CapptainAgent agent;

	/**
	 * Null by default; override to attach extra data to every start report.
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
		// Ends what onResume started; every resume is matched by one end call.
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
