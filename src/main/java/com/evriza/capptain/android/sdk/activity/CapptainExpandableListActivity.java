/*
 * Reports this expandable-list screen to the agent: onCreate fetches the agent, onResume sends a
 * start with the screen name and extra, and onPause sends the end. The agent field is set only in
 * onCreate, which the lifecycle runs before the other two. When no adapter is set at creation, an
 * adapter with zero groups is set and then cleared.
 */
package com.evriza.capptain.android.sdk.activity;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.ClassNameHelper;

/**
 * ExpandableListActivity which is capptain aware. May be used to replace
 * standard expandable list activity in order to notify capptain of activity
 * start/stop. The start/stop calls to capptain are done automatically.
 * 
 */
public abstract class CapptainExpandableListActivity extends
		ExpandableListActivity {

	private CapptainAgent agent;

	/**
	 * Subclasses may override this to attach data to each start report; it is null by default.
	 */
	protected Bundle getCapptainActivityExtra() {
		return null;
	}

	/**
	 * Defaults to the helper's name for the runtime subclass, so each subclass reports its own
	 * name.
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

		// When no adapter is set, attach an empty one and detach it again
		if (getExpandableListAdapter() == null) {
			setListAdapter(new EmptyExpandableListAdapter(this));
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
		// Runs on every resume, so each return to the screen reports a new start.
		agent.startActivity(this, getCapptainActivityName(),
				getCapptainActivityExtra());
		super.onResume();
	}

	/** An expandable list with no groups. */
	static final class EmptyExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * The context argument is ignored; nothing is stored.
		 */
		EmptyExpandableListAdapter(Context context) {
		}

		@Override
		public int getGroupCount() {
			// With zero groups there are no rows to show, so the other methods just return
			// placeholders.
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
