package com.garvofen.common.ralvenia.application;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garvofen.common.ralvenia.ui.menu.MenuItem;
import com.garvofen.ralvenia.R;

/**
 * Fills a menu item's view (layout menu_item): its title, its counter when it has one, dimmed
 * and inactive when the item is disabled.
 */
public class ItemsMenuController implements MenuItem.IMenuItemController {

	public ItemsMenuController(Activity activity) {
	}

	@Override
	public void setupMenuItem(MenuItem item, View itemView) {
		((TextView) itemView.findViewById(R.id.menu_item_title)).setText(item.getTitle());
		TextView counter = (TextView) itemView.findViewById(R.id.menu_item_counter);
		counter.setText(String.valueOf(item.getCounter()));
		counter.setVisibility(item.getCounter() >= 0 ? View.VISIBLE : View.GONE);
		itemView.setEnabled(item.isEnabled());
		itemView.findViewById(R.id.menu_item_title).setEnabled(item.isEnabled());
	}
}
