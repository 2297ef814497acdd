/*
 * Backs a list view with five creation menu rows, each pairing an icon with a title from a string
 * array resource. The public constants are both the index into that array and the row position,
 * because rows are added in the same order. A click position can therefore be compared directly
 * with them.
 */
package com.garvofen.ralvenia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvofen.ralvenia.R;

import java.util.ArrayList;

public class CreateMenuListItemAdapter extends BaseAdapter {

    /**
     * Values 0 to 4 match the order rows are added in the constructor, so reordering those adds
     * changes which constant a position means.
     */
    public static final int VCARD = 0;
    public static final int WEBSITE = 1;
    public static final int FACEBOOK_URL = 2;
    public static final int TWITTER_URL = 3;
    public static final int VIDEO_URL = 4;

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";

    private final LayoutInflater inflater;
    private Activity activity;
    private ArrayList<MenuItem> items;

    /**
     * The string array must hold at least five entries, one per constant, or indexing it throws.
     */
    public CreateMenuListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        String[] menuItems = this.activity.getResources().getStringArray(R.array.qr_creation_menu_items);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items.add(new MenuItem(R.drawable.menu_icon_vcard_blue,  menuItems[VCARD]));
        items.add(new MenuItem(R.drawable.menu_icon_link_blue,   menuItems[WEBSITE]));
        items.add(new MenuItem(R.drawable.menu_icon_facebook_blue, menuItems[FACEBOOK_URL]));
        items.add(new MenuItem(R.drawable.menu_icon_twitter_blue,  menuItems[TWITTER_URL]));
        items.add(new MenuItem(R.drawable.menu_icon_video_blue,  menuItems[VIDEO_URL]));
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * All rows share id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates the row layout only when no recycled view arrives, then sets the icon and title on
     * either kind of view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MenuItem menuItem = items.get(position);

        if (view == null) {
            view = inflater.inflate(R.layout.list_menu_item_create, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
        TextView title = (TextView) view.findViewById(R.id.itemTitle);

        icon.setImageResource(menuItem.icon);
        title.setText(menuItem.title);

        return view;
    }

    private class MenuItem {
        public int icon;
        public String title;

        public MenuItem(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }
}
