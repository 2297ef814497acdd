/*
 * Supplies a list view with five information menu rows, each an icon and a title from the
 * info_menu_list string array, drawn in the create menu's row layout.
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

public class InformationListAdapter extends BaseAdapter {

    private static final String TAG = "MT_INFO_MENU_ADAPTER";

    private final LayoutInflater inflater;
    private Activity activity;
    private ArrayList<MenuItem> items;

    /**
     * The array needs at least five entries, and the rows keep the order in which they are added.
     */
    public InformationListAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        String[] menuItems = this.activity.getResources().getStringArray(R.array.info_menu_list);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items.add(new MenuItem(R.drawable.info_contact,  menuItems[0]));
        items.add(new MenuItem(R.drawable.info_conditions,  menuItems[1]));
        items.add(new MenuItem(R.drawable.info_confidentiality, menuItems[2]));
        items.add(new MenuItem(R.drawable.info_help, menuItems[3]));
        items.add(new MenuItem(R.drawable.info_credits,  menuItems[4]));
    }

    /**
     * Fixed at 5, the number of rows added in the constructor, so adding or removing a row means
     * changing this value too.
     */
    public int getCount() {
        return 5;
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Every row shares id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates a row only when the list passes no view to reuse.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MenuItem menuItem = items.get(position);

        if (view == null) {
            view = inflater.inflate(R.layout.list_menu_item_create, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
        TextView title = (TextView) view.findViewById(R.id.itemTitle);

        // Sets the size on each bind, in scaled pixels as setTextSize takes by default, so
        // recycled rows get it as well.
        title.setTextSize(17);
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
