package com.evriza.capptain.android.sdk.activity;

import android.app.AliasActivity;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * Alias activity which is capptain aware. May be used to replace standard
 * alias activity in order to notify capptain of activity start/stop. The
 * start/stop calls to capptain are done automatically.
 * 
 */
public abstract class CapptainAliasActivity extends AliasActivity {

	/**
	 * Null until onCreate has run; getCapptainAgent returns it unchanged.
	 */
	private CapptainAgent agent;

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
