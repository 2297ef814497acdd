/*
 * Builds the history side menu, where each row shows an icon, a title and the number of stored
 * codes of that kind. Rows are kept in a display order that differs from the code-type numbering,
 * so two constant sets exist: LIST_* for row positions and the rest for type ids, linked by
 * getTypeIdOfCLickedItem. Counts are loaded from DatabaseManager when the adapter is built and
 * again on each notifyDataSetChanged.
 */
package com.garvofen.flashcode.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvofen.flashcode.db.DatabaseManager;
import com.garvofen.ralvenia.R;

import java.util.ArrayList;

public class HistoryMenuListItemAdapter extends BaseAdapter {

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";
    private ArrayList<MenuItem> items;
    private Activity activity;
    private final LayoutInflater inflater;

    /**
     * Row positions in display order. For example, favourites sit at row 1, but text, which is
     * type 1, sits at row 7.
     */
    public static final int LIST_ALL = 0;
    public static final int LIST_FAVOURITES = 1;
    public static final int LIST_WEBSITES = 2;
    public static final int LIST_PRODUCTS = 3;
    public static final int LIST_VCARDS = 4;
    public static final int LIST_CALLS = 5;
    public static final int LIST_SMS = 6;
    public static final int LIST_TEXT = 7;

    /**
     * Type ids that must match the category numbering used by HistoryListItemAdapter; FAVOURITES
     * is 8 here and there.
     */
    public static final int ALL = 0;
    public static final int TEXT = 1;
    public static final int WEBSITES = 2;
    public static final int PRODUCTS = 3;
    public static final int VCARDS = 4;
    public static final int CALLS = 5;
    public static final int SMS = 6;

    public static final int MY_CODES = 7;
    public static final int FAVOURITES = 8;

    public HistoryMenuListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        // The title array is ordered by type id, so row 1 takes titles[8] for favourites and row 7
        // takes titles[1] for text. The array needs at least nine entries.
        String[] titles = activity.getResources().getStringArray(R.array.history_menu_items);

        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.items.add(new MenuItem(R.drawable.menu_icon_all_blue, titles [0]));
        this.items.add(new MenuItem(R.drawable.menu_icon_favorites_blue, titles [8]));
        this.items.add(new MenuItem(R.drawable.menu_icon_link_blue, titles [2]));
        this.items.add(new MenuItem(R.drawable.menu_icon_cart_blue, titles [3]));
        this.items.add(new MenuItem(R.drawable.menu_icon_vcard_blue, titles [4]));
        this.items.add(new MenuItem(R.drawable.menu_icon_phone_blue, titles [5]));
        this.items.add(new MenuItem(R.drawable.menu_icon_bubble_blue, titles [6]));
        this.items.add(new MenuItem(R.drawable.menu_icon_text_blue, titles [1]));

        setCountValues();
    }

    /**
     * Each row index is paired by hand with the matching type query, so the row order in the
     * constructor and these indexes must change together.
     */
    public void setCountValues() {
        // Some literals synchronization :(
        DatabaseManager.init(this.activity);
        this.items.get(2).count = DatabaseManager.getInstance().countCodesByType(WEBSITES);
        this.items.get(3).count = DatabaseManager.getInstance().countCodesByType(PRODUCTS);
        this.items.get(4).count = DatabaseManager.getInstance().countCodesByType(VCARDS);
        this.items.get(5).count = DatabaseManager.getInstance().countCodesByType(CALLS);
        this.items.get(6).count = DatabaseManager.getInstance().countCodesByType(SMS);
        this.items.get(7).count = DatabaseManager.getInstance().countCodesByType(TEXT);
        this.items.get(1).count = DatabaseManager.getInstance().countFavoriteCodes();
        this.items.get(0).count = DatabaseManager.getInstance().countAllCodes();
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
        // Every row has id 0; use getTypeIdOfCLickedItem on the position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = items.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_menu_item_history, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.itemIcon);
        TextView title = (TextView) convertView.findViewById(R.id.itemTitle);
        TextView count = (TextView) convertView.findViewById(R.id.itemCount);

        icon.setImageResource(item.icon);
        title.setText(item.title);
        // Shown in brackets, for example "(12)".
        count.setText("(" + item.count + ")");

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are told first and the counts are reread afterwards.
        super.notifyDataSetChanged();
        setCountValues();
    }

    /**
     * Turns a row position into the type id used for filtering. For example, pos 1 gives
     * FAVOURITES (8), pos 7 gives TEXT (1), and any position outside 0 to 7 gives -1.
     */
    public int getTypeIdOfCLickedItem(int pos) {
        switch (pos) {
            case LIST_ALL:
                return ALL;
            case LIST_FAVOURITES:
                return FAVOURITES;
            case LIST_WEBSITES:
                return WEBSITES;
            case LIST_PRODUCTS:
                return PRODUCTS;
            case LIST_VCARDS:
                return VCARDS;
            case LIST_CALLS:
                return CALLS;
            case LIST_SMS:
                return SMS;
            case LIST_TEXT:
                return TEXT;
            default:
                return -1;
        }
    }

    /**
     * The data for one row; count starts at 0 until setCountValues fills it.
     */
    private class MenuItem {
        public int icon;
        public String title;
        public int count;

        public MenuItem (int icon, String title) {
            this.icon = icon;
            this.title = title;
            this.count = 0;
        }
    }
}
