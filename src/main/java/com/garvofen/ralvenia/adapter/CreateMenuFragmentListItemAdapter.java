/*
 * Supplies a list view with two fixed menu rows, each an icon and a title read from a string array
 * resource, inflating a row layout only when no recycled view is passed in.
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

public class CreateMenuFragmentListItemAdapter extends BaseAdapter {

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";

    private final LayoutInflater inflater;
    private Activity activity;
    private ArrayList<MenuItem> items;

    /**
     * Reads the title array and the inflater from the activity. The array must hold at least two
     * entries, because its first two fill rows 0 and 1 in the order they are added.
     */
    public CreateMenuFragmentListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        String[] menuItems = this.activity.getResources().getStringArray(R.array.qr_creation_fragment_menu_items);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items.add(new MenuItem(R.drawable.menu_icon_create_blue,  menuItems[0]));
        items.add(new MenuItem(R.drawable.menu_icon_folder_blue,   menuItems[1]));
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Every row reports id 0, so callers tell rows apart by position.
     */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Reuses convertView when the list hands one back and only rebinds its icon and title, so the
     * layout is inflated once per visible row.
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
