/*
 * Builds the four-row information menu, with one icon and one title per row, read from a
 * string-array resource. getView reuses the creation menu's row layout, sets a larger title text
 * size and rebinds the icon and title on every call.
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

public class InformationListAdapter extends BaseAdapter {

    private static final String TAG = "MT_INFO_MENU_ADAPTER";
    private ArrayList<MenuItem> items;
    private Activity activity;
    private final LayoutInflater inflater;

    public InformationListAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        // Titles are read by index 0 to 3, so info_menu_list needs at least four entries.
        String[] titles = activity.getResources().getStringArray(R.array.info_menu_list);

        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.items.add(new MenuItem(R.drawable.info_contact, titles [0]));
        // Rows 1 and 2 share the same drawable and differ only in their titles.
        this.items.add(new MenuItem(R.drawable.info_confidentiality, titles [1]));
        this.items.add(new MenuItem(R.drawable.info_confidentiality, titles [2]));
        this.items.add(new MenuItem(R.drawable.info_conditions, titles [3]));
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
        // All rows return id 0, so the position alone identifies a row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_menu_item_create, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.itemIcon);
        TextView title = (TextView) convertView.findViewById(R.id.itemTitle);
        // The size is set on every bind, including recycled rows. It applies only to this
        // adapter's rows, even though the layout is shared.
        title.setTextSize(17.0f);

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
