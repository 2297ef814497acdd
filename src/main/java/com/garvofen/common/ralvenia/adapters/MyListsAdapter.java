package com.garvofen.common.ralvenia.adapters;

import android.app.Activity;

import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.database.utils.DataBaseUtil;
import com.garvofen.common.ralvenia.ui.menu.MultilineItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * My lists (the favourites first), each with its number of entries.
 */
public class MyListsAdapter extends ItemAdapter {

	public MyListsAdapter(Activity activity, MultilineItemView itemView) {
		super(activity, itemView, null);
	}

	@Override
	protected List<Object> load(DataBaseUtil db) {
		final List<Object> lists = new ArrayList<Object>();
		new ApplicationParserCallback().loadMyListsSync(new ApplicationParserCallback.IMyListsLoadedCallback() {
			@Override
			public void onMyListsLoaded(List<ListItem> loaded) {
				lists.addAll(loaded);
			}
		}, null, activity.getApplicationContext());
		return lists;
	}
}
