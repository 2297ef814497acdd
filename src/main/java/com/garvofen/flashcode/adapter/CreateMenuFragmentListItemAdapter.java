/*
 * Builds the two-row menu for the code-creation screen, with one icon and one title per row. The
 * constructor fills a fixed list from a string-array resource, and the BaseAdapter callbacks read
 * that list by position. getView reuses a recycled row when one is given and rebinds its icon and
 * title each time.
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

public class CreateMenuFragmentListItemAdapter extends BaseAdapter{

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";
    /**
     * Filled once in the constructor and never changed afterwards, so getCount is always 2.
     */
    private ArrayList<MenuItem> items;
    private Activity activity;
    private final LayoutInflater inflater;

    public CreateMenuFragmentListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        // The resource array must hold at least two entries, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        String[] titles = activity.getResources().getStringArray(R.array.qr_creation_fragment_menu_items);

        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.items.add(new MenuItem(R.drawable.menu_icon_create_blue, titles [0]));
        this.items.add(new MenuItem(R.drawable.menu_icon_folder_blue, titles [1]));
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
        // Every row reports id 0, so callers must tell rows apart by position, not by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = items.get(position);

        // Inflation happens only when no recycled row is given; a reused row still gets its icon
        // and title set below, so it never keeps a previous row's content.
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
     * Holds the data for one row: a drawable resource id and the text shown next to it.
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
