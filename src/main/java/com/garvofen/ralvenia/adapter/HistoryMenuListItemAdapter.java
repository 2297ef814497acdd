/*
 * Builds the eight rows of the history menu, each with an icon, a title and a count of saved
 * codes, and turns a tapped row into the category id that HistoryListItemAdapter expects. Two
 * numbering schemes meet here. ALL to FAVOURITES index the history_menu_items title array, while
 * LIST_ALL to LIST_TEXT are row positions set by the order rows are added in the constructor.
 * Counts come from the database at construction and again on every notifyDataSetChanged call.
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
import com.garvofen.ralvenia.db.DatabaseManager;

import java.util.ArrayList;

public class HistoryMenuListItemAdapter extends BaseAdapter {

    /**
     * These index history_menu_items and hold the same values as HistoryListItemAdapter's
     * categories.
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

    /**
     * Row positions. Positions 0 and 2 to 6 hold the same number as the type ids of the categories
     * they show, but favourites sit at 1 and text at 7.
     */
    public static final int LIST_ALL = 0;
    public static final int LIST_FAVOURITES = 1;
    public static final int LIST_WEBSITES = 2;
    public static final int LIST_PRODUCTS = 3;
    public static final int LIST_VCARDS = 4;
    public static final int LIST_CALLS = 5;
    public static final int LIST_SMS = 6;
    public static final int LIST_TEXT = 7;

    private static final String TAG = "MT_MENU_ITEM_ADAPTER";

    private final LayoutInflater inflater;
    private Activity activity;
    private ArrayList<MenuItem> items;

    public HistoryMenuListItemAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<MenuItem>();
        // The array must hold at least nine entries, since FAVOURITES reads index 8.
        String[] menuItems = this.activity.getResources().getStringArray(R.array.history_menu_items);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items.add(new MenuItem(R.drawable.menu_icon_all_blue, menuItems[ALL]));
        items.add(new MenuItem(R.drawable.menu_icon_favorites_blue, menuItems[FAVOURITES]));
        items.add(new MenuItem(R.drawable.menu_icon_link_blue, menuItems[WEBSITES]));
        items.add(new MenuItem(R.drawable.menu_icon_cart_blue, menuItems[PRODUCTS]));
        items.add(new MenuItem(R.drawable.menu_icon_vcard_blue, menuItems[VCARDS]));
        items.add(new MenuItem(R.drawable.menu_icon_phone_blue, menuItems[CALLS]));
        items.add(new MenuItem(R.drawable.menu_icon_bubble_blue, menuItems[SMS]));
        items.add(new MenuItem(R.drawable.menu_icon_text_blue, menuItems[TEXT]));

        setCountValues();
    }

    /**
     * Writes each row's count by position. For WEBSITES through SMS the type id doubles as the row
     * position; for example, items.get(4) is the vcard row and gets countCodesByType(4). Text and
     * favourites use their LIST_ positions, since TEXT used as a position would hit the favourites
     * row.
     */
    public void setCountValues() {
        DatabaseManager.init(activity);
        items.get(WEBSITES).count = DatabaseManager.getInstance().countCodesByType(WEBSITES);
        items.get(PRODUCTS).count = DatabaseManager.getInstance().countCodesByType(PRODUCTS);
        items.get(VCARDS).count = DatabaseManager.getInstance().countCodesByType(VCARDS);
        items.get(CALLS).count = DatabaseManager.getInstance().countCodesByType(CALLS);
        items.get(SMS).count = DatabaseManager.getInstance().countCodesByType(SMS);
        items.get(LIST_TEXT).count = DatabaseManager.getInstance().countCodesByType(TEXT);
        items.get(LIST_FAVOURITES).count = DatabaseManager.getInstance().countFavoriteCodes();
        items.get(ALL).count = DatabaseManager.getInstance().countAllCodes();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows report id 0; getTypeIdOfCLickedItem turns a position into a category.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MenuItem menuItem = items.get(position);

        // Reuses a recycled row when given one and rebinds all three fields.
        if (view == null) {
            view = inflater.inflate(R.layout.list_menu_item_history, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
        TextView title = (TextView) view.findViewById(R.id.itemTitle);
        TextView count = (TextView) view.findViewById(R.id.itemCount);

        icon.setImageResource(menuItem.icon);
        title.setText(menuItem.title);
        // A count of 12 shows as (12).
        count.setText("(" + menuItem.count + ")");

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the row counts from the database each time observers are notified.
        super.notifyDataSetChanged();
        setCountValues();
    }

    /**
     * Maps a row position to the HistoryListItemAdapter category it opens. For example, position 1
     * gives FAVOURITES (8) and position 7 gives TEXT (1), while a position outside 0 to 7 returns
     * -1.
     */
    public int getTypeIdOfCLickedItem(int position) {
        int typeId = -1;

        switch (position) {
            case LIST_ALL:
                typeId = HistoryListItemAdapter.ALL;
                break;
            case LIST_WEBSITES:
                typeId = HistoryListItemAdapter.WEBSITES;
                break;
            case LIST_FAVOURITES:
                typeId = HistoryListItemAdapter.FAVOURITES;
                break;
            case LIST_PRODUCTS:
                typeId = HistoryListItemAdapter.PRODUCTS;
                break;
            case LIST_VCARDS:
                typeId = HistoryListItemAdapter.VCARDS;
                break;
            case LIST_CALLS:
                typeId = HistoryListItemAdapter.CALLS;
                break;
            case LIST_SMS:
                typeId = HistoryListItemAdapter.SMS;
                break;
            case LIST_TEXT:
                typeId = HistoryListItemAdapter.TEXT;
                break;
        }

        return typeId;
    }

    private class MenuItem {
        public int icon;
        public String title;
        /**
         * Stays 0 until setCountValues fills it.
         */
        public int count;

        public MenuItem(int icon, String title) {
            this.icon = icon;
            this.title = title;
            this.count = 0;
        }
    }
}
