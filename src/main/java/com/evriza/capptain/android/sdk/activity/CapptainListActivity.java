package com.evriza.capptain.android.sdk.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * ListActivity which is capptain aware. May be used to replace standard list
 * activity in order to notify capptain of activity start/stop. The start/stop
 * calls to capptain are done automatically.
 * 
 */
public abstract class CapptainListActivity extends ListActivity {

	/**
	 * Stays null until onCreate runs.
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

		// When no adapter is set, attach an empty one and detach it again
		if (getListAdapter() == null) {
			// Setting an adapter makes the activity build its list view; clearing it right away
			// keeps getListAdapter() returning null for subclasses.
			setListAdapter(new EmptyListAdapter(this));
			setListAdapter(null);
		}
	}

	@Override
	protected void onPause() {
		agent.endActivity();
		super.onPause();
	}

	@Override
	protected void onResume() {
		agent.startActivity(this, getCapptainActivityName(),
				getCapptainActivityExtra());
		super.onResume();
	}

	/** A list with no rows. */
	static final class EmptyListAdapter extends BaseAdapter {
		EmptyListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
	}
}
