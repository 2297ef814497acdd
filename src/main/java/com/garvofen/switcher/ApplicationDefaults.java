package com.garvofen.switcher;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvofen.common.ralvenia.adapters.AdTagItem;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.ItemAdapterBase;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.ralvenia.R;
import com.ralvenia.sdk.barcode.ContentType;

/**
 * The app's fixed choices: how long the screens' elements take to come in, what the item strips
 * are in (their mode), and which codes can be shared.
 */
public final class ApplicationDefaults {

	/** What a tap on an item strip does now. */
	public enum ItemsMode {
		DEFAULT, DELETE, EDIT, SHARE, ADD_TO_LIST, CREATE_A_CODE
	}

	public interface IItemsModeGetter {
		ItemsMode getItemsMode();
	}

	/** How long a screen's menu and items take to slide in or out, in ms. */
	public static final long elementsDuration = 300;

	/** How long after the menu the items start to come in, in ms. */
	public static final long elementsStartOffset = 100;

	private ApplicationDefaults() {
	}

	/** Whether a code of that type can be shared: every type but the unknown. */
	public static boolean isSupported(ContentType type) {
		return type != null && type != ContentType.UNKNOWN;
	}

	/**
	 * Fills the app's item views (layout item): a code's title (its content when it has none),
	 * the icon of its type and a progress sign while it is parsed or run; a list's name, icon and
	 * number of entries; the selection mark. A tap on the icon goes to the click listener, with
	 * the item as the icon's tag.
	 */
	public static ItemAdapterBase.IItemViewUpdateListener getDefaultItemViewUpdateListener(final Activity activity,
			final ItemAdapterBase adapter, final View.OnClickListener clickListener) {
		return new ItemAdapterBase.IItemViewUpdateListener() {
			@Override
			public void onUpdateViewItem(View view, Object item) {
				String title;
				String icon;
				boolean busy = false;
				TextView count = (TextView) view.findViewById(R.id.item_count);
				if (item instanceof ListItem) {
					ListItem list = (ListItem) item;
					title = list.getName();
					icon = list.isFavourite() ? "list_favourite" : "list";
					count.setText(String.valueOf(list.getItemCount()));
					count.setVisibility(View.VISIBLE);
				} else {
					HistoryItem code = (HistoryItem) item;
					title = null == code.title || 0 == code.title.length() ? code.rawData : code.title;
					icon = code.icon;
					busy = code.parsing || (item instanceof AdTagItem && ((AdTagItem) item).isExecuting);
					count.setVisibility(View.GONE);
				}
				((TextView) view.findViewById(R.id.item_title)).setText(title);
				int iconId = activity.getResources().getIdentifier(String.valueOf(icon), "drawable", activity.getPackageName());
				ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
				iconView.setImageResource(0 != iconId ? iconId : R.drawable.type_notes);
				iconView.setTag(item);
				if (null != clickListener) {
					iconView.setOnClickListener(clickListener);
				}
				view.findViewById(R.id.item_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.item_selected).setVisibility(adapter.isItemSelected(item) ? View.VISIBLE : View.GONE);
			}
		};
	}
}
