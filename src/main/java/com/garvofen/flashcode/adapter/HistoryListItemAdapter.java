/*
 * Lists saved codes for one category and lets the user star, share, open, select and delete them.
 * The constructor stores the category and loads matching rows from DatabaseManager through
 * setItemList. The overridden notifyDataSetChanged reloads that list from the database before
 * redrawing, so every change is first written to the database and then read back. getView binds
 * each row, installs click listeners that act on that row's CodeItem, and may start a background
 * thread that looks up a missing product name and stores it.
 */
package com.garvofen.flashcode.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvofen.flashcode.db.CodeItem;
import com.garvofen.flashcode.db.DatabaseManager;
import com.garvofen.flashcode.history.HistoryItemsActivity;
import com.garvofen.flashcode.utils.Utils;
import com.garvofen.ralvenia.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryListItemAdapter extends BaseAdapter {

    /**
     * Category ids 0 to 6 are also the code types stored on each CodeItem. getView uses them to
     * index the title array and to choose an icon. MY_CODES and FAVOURITES are used only as
     * filters in setItemList.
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

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Row titles indexed by code type; getView reads historyItems[item.getType()].
     */
    private String[] historyItems;
    private List<CodeItem> itemList;

    private int category;

    private boolean editable = false;
    /**
     * view, viewGroup and position hold the arguments of the latest getView call so that
     * updateList can repeat that call.
     */
    private View view;
    private ViewGroup viewGroup;
    private int position;
    /**
     * Gives the anonymous listeners and the background thread a plain reference to this adapter.
     */
    private final HistoryListItemAdapter self = this;

    public HistoryListItemAdapter(Activity activity, int category) {
        this.activity = activity;
        this.category = category;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        historyItems = this.activity.getResources().getStringArray(R.array.history_menu_items);
        setItemList();
    }

    /**
     * Chooses the database query from the category. For a category outside 0 to 8 no case matches,
     * itemList keeps its earlier value, and on first load it stays null, so getCount would throw.
     */
    private void setItemList() {
        DatabaseManager.init(this.activity);
        switch (category){
            case ALL:
                itemList = DatabaseManager.getInstance().getAllCodes();
                break;
            case TEXT:
            case WEBSITES:
            case PRODUCTS:
            case VCARDS:
            case CALLS:
            case SMS:
                // Types 1 to 6 pass the category straight through as the type filter.
                itemList = DatabaseManager.getInstance().getCodesByType(category);
                break;
            case MY_CODES:
                itemList = DatabaseManager.getInstance().getCreatedCodes();
                break;
            case FAVOURITES:
                itemList = DatabaseManager.getInstance().getFavouriteCodes();
                break;
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Unlike the menu adapters, rows here are identified by their database code id.
        return itemList.get(i).getCodeId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The arguments are stored before use because updateList reads them back later.
        view = convertView;
        viewGroup = parent;
        this.position = position;
        ViewHolder holder;

        // reuse views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Passing a null parent inflates the row without taking layout parameters from the
            // list.
            convertView = inflater.inflate(R.layout.list_item_history, null);
            view = convertView;

            // configure view holder
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
            holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
            // The content TextView is looked up with an id from the com.batch.android R class, not
            // from the app's own R.
            holder.content = (TextView) convertView.findViewById(com.batch.android.R.id.content);
            holder.star = (ImageView) convertView.findViewById(R.id.starImg);
            holder.open_item = (LinearLayout) convertView.findViewById(R.id.lnl_open_item);
            holder.share = (ImageView) convertView.findViewById(R.id.share_btn);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.toDelete = (CheckBox) convertView.findViewById(R.id.isToDelete);
            convertView.setTag(holder);
        }

        // fill data
        holder = (ViewHolder) convertView.getTag();

        final CodeItem item = itemList.get(this.position);

        // When editing is on, the delete checkbox is shown; GONE hides it and removes it from the
        // layout.
        if (editable) {
            holder.toDelete.setVisibility(View.VISIBLE);
        } else {
            holder.toDelete.setVisibility(View.GONE);
        }

        holder.icon.setImageResource(getIcon(item.getType()));
        // The code type is used directly as an array index, so history_menu_items must have an
        // entry for every type that is stored.
        holder.title.setText(this.historyItems[item.getType()]);

        Date codeDate = new Date(item.getDate());
        // H is the 0-23 hour, so midnight shows as 00:mm. MMMM gives the month name in the device
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
        String strCodeDate = dateFormat.format(codeDate);
        holder.date.setText(strCodeDate);

        // For products without a name yet, fetches the name online in a new Thread and reloads the list once it is stored
        if(item.getTitle() != null && !item.getTitle().equals("Scan en cours...")){
            holder.content.setText(item.getTitle());
        } else {
            // Only product rows try a name lookup. The lookup starts a new thread on every bind of
            // such a row while the title is still missing, and only when a network is available.
            if(item.getType() == PRODUCTS){
                if(Utils.isNetworkAvailable(activity)){
                    Thread t = new Thread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String title = getOnline("http://api.product-lookup.example/nomProduit.php?ean="+item.getContent());
                                    // The result is stored and written back even when it is null.
                                    // The list is then refreshed on the UI thread only when a
                                    // title came back.
                                    item.setTitle(title);

                                    DatabaseManager.init(activity);
                                    DatabaseManager.getInstance().updateCode(item);
                                    if (title != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                self.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                    t.start();
                }
                // While the lookup runs, the current title shows, which may be null, and it is
                // replaced once notifyDataSetChanged rebinds the row.
                holder.content.setText(item.getTitle());
            } else {
                holder.content.setText(item.getContent());
            }
        }

        if (item.isFavourite()) {
            holder.star.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
        } else {
            holder.star.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_empty));
        }

        

        // A tap flips the favourite flag and swaps the star image at once, then saves the item and
        // reloads the list so filtered views such as FAVOURITES drop or gain the row.
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isFavourite()) {
                    item.isFavourite(false);
                    ((ImageView) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.star_empty));
                } else {
                    item.isFavourite(true);
                    ((ImageView) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                }
                DatabaseManager.init(activity);
                DatabaseManager.getInstance().updateCode(item);
                self.notifyDataSetChanged();
            }
        });


        holder.open_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast assumes the adapter was built with a HistoryItemsActivity; any other
                // Activity throws ClassCastException here.
                if(activity != null) {
                    ((HistoryItemsActivity) activity).handleCodeClick(item);
                }
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the title as subject and the content as body through the system chooser
                // for plain text.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, item.getContent());
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_msg)));
            }
        });

        // The listener is replaced before setChecked runs below. On a recycled row, setChecked
        // would otherwise fire the previous item's listener and write into that item's selected
        // flag.
        holder.toDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                item.selected = b;
            }
        });

        holder.toDelete.setChecked(item.selected);

        return convertView;
    }

    /**
     * Repeats getView with the arguments from the most recent call, so it rebinds only the last
     * row drawn.
     */
    public void updateList() {
        getView(position, view, viewGroup);
    }

    /**
     * Toggling edit mode redraws all rows so that each checkbox's visibility follows the flag.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        this.notifyDataSetChanged();
    }

    /**
     * Deletes each selected code from the database and clears every selected flag. The reload then
     * drops the deleted rows from itemList.
     */
    public void removeCheckedItems() {
        DatabaseManager.init(this.activity);
        for (CodeItem item: itemList) {
            if(item.selected){
                DatabaseManager.getInstance().removeCode(item.getCodeId());
            }
            item.selected = false;
        }
        this.notifyDataSetChanged();
    }

    /**
     * The list is reloaded from the database before observers are told, so the redraw reads fresh
     * rows.
     */
    @Override
    public void notifyDataSetChanged() {
        setItemList();
        super.notifyDataSetChanged();
    }

    /**
     * Reads the whole response body as ISO-8859-1 and joins the lines with no separator, so line
     * breaks are lost. Any exception, such as a bad URL or a network failure, returns null. The
     * stream is closed in finally whether or not reading succeeded.
     */
    public String getOnline(String httpAdr){
        String result;
        InputStream in = null;
        try {
            URL url = new URL(httpAdr);
            URLConnection urlC;
            urlC = url.openConnection();
            in = urlC.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(""+line);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Maps a code type to its gray icon; ALL and unknown types fall back to the text icon.
     */
    private int getIcon(int streamType) {
        switch (streamType) {
            case TEXT:
                return R.drawable.menu_icon_text_gray;
            case WEBSITES:
                return R.drawable.menu_icon_link_gray;
            case PRODUCTS:
                return R.drawable.menu_icon_cart_gray;
            case VCARDS:
                return R.drawable.menu_icon_vcard_gray;
            case CALLS:
                return R.drawable.menu_icon_phone_gray;
            case SMS:
                return R.drawable.menu_icon_bubble_gray;
            default:
                return R.drawable.menu_icon_text_gray;
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView content;
        TextView date;
        ImageView star;
        LinearLayout open_item;
        ImageView share;
        CheckBox toDelete;
    }
}
