/*
 * Builds the menu of code types that can be created, with one icon and one title per type. The
 * constructor adds five rows in a fixed order, and the public constants name each row by its
 * position. getView inflates a row layout only when no recycled one is given, and always rebinds
 * the icon and title.
 */
package com.garvofen.flashcode.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvofen.ralvenia.R;

import java.util.ArrayList;

public class CreateMenuListItemAdapter extends BaseAdapter {

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";
    private ArrayList<MenuItem> items;
    private Activity activity;
    private final LayoutInflater inflater;


    /**
     * Each constant equals the position of its row in items, so a click position can be compared
     * against them directly. For example, position 2 is the Facebook row. Changing the add order
     * below would break this match.
     */
    public static final int VCARD = 0;
    public static final int WEBSITE = 1;
    public static final int FACEBOOK_URL = 2;
    public static final int TWITTER_URL = 3;
    public static final int VIDEO_URL = 4;

    public CreateMenuListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        // Titles are read by index 0 to 4, so this array must have at least five entries.
        String[] titles = activity.getResources().getStringArray(R.array.qr_creation_menu_items);

        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.items.add(new MenuItem(R.drawable.menu_icon_vcard_blue, titles [0]));
        this.items.add(new MenuItem(R.drawable.menu_icon_link_blue, titles [1]));
        this.items.add(new MenuItem(R.drawable.menu_icon_facebook_blue, titles [2]));
        this.items.add(new MenuItem(R.drawable.menu_icon_twitter_blue, titles [3]));
        this.items.add(new MenuItem(R.drawable.menu_icon_video_blue, titles [4]));
    }


    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so only the position identifies the clicked row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = items.get(position);

        // A recycled row keeps its earlier views, but the icon and title are always overwritten
        // below, so stale content never shows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_menu_item_create, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.itemIcon);
        TextView title = (TextView) convertView.findViewById(R.id.itemTitle);

        icon.setImageResource(item.icon);
        title.setText(item.title);

        return convertView;
    }

    /**
     * The data for one row: a drawable resource id and its caption.
     */
    private class MenuItem {
        public int icon;
        public String title;

        public MenuItem (int icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }
}
