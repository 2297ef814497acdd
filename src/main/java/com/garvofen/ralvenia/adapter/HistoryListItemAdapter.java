/*
 * Shows the saved codes of one history category as list rows and lets the user star, open, share
 * and mark rows for deletion. The category chosen at construction decides which database query
 * fills itemList, and every notifyDataSetChanged call reruns that query. Favourite changes are
 * written straight to the database when the star is tapped. Delete marks live only in the selected
 * flag of each in-memory CodeItem until removeCheckedItems acts on them, and setEditable toggles
 * whether the delete checkboxes show.
 */
package com.garvofen.ralvenia.adapter;

import android.app.Activity;
import android.content.Context;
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

import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.history.HistoryItemsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HistoryListItemAdapter extends BaseAdapter {

    /**
     * Values 1 to 6 are also code type ids: they are passed to getCodesByType and compared with
     * CodeItem.getType. ALL, MY_CODES and FAVOURITES only select a query.
     */
    public static final int ALL = 0;
    public static final int TEXT = 1;
    public static final int WEBSITES = 2;
    public static final int PRODUCTS = 3;
    public static final int VCARDS = 4;
    public static final int CALLS = 5;
    public static final int SMS = 6;
    public static final int MY_CODES = 7; //created codes
    public static final int FAVOURITES = 8;

    private final Activity      activity;
    /**
     * Lets the anonymous click listeners reach the adapter, since inside them this means the
     * listener.
     */
    private final HistoryListItemAdapter self = this;
    private List<CodeItem> itemList;
    private final LayoutInflater inflater;
    /**
     * Row titles, indexed by a code's type id.
     */
    private String[] historyItems;
    private int category;
    private boolean editable = false;

    public HistoryListItemAdapter(Activity activity, int category) {
        this.activity = activity;
        this.category = category;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.historyItems = this.activity.getResources().getStringArray(R.array.history_menu_items);

        setItemList();
    }

    /**
     * Picks the query by category. Any value outside 0 to 8 matches no case and leaves itemList as
     * it was.
     */
    private void setItemList() {
        DatabaseManager.init(activity);

        switch (category) {
            case HistoryListItemAdapter.ALL:
                itemList = DatabaseManager.getInstance().getAllCodes();
                break;
            case HistoryListItemAdapter.TEXT:
            case HistoryListItemAdapter.WEBSITES:
            case HistoryListItemAdapter.PRODUCTS:
            case HistoryListItemAdapter.VCARDS:
            case HistoryListItemAdapter.CALLS:
            case HistoryListItemAdapter.SMS:
                itemList = DatabaseManager.getInstance().getCodesByType(category);
                break;
            case HistoryListItemAdapter.MY_CODES:
                itemList = DatabaseManager.getInstance().getCreatedCodes();
                break;
            case HistoryListItemAdapter.FAVOURITES:
                itemList = DatabaseManager.getInstance().getFavouriteCodes();
                break;
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int index) {
        return itemList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Uses the database code id, so a row's id follows the stored code rather than its
        // position.
        return itemList.get(index).getCodeId();
    }

    /**
     * Maps a code type to its gray icon. TEXT and any type without a case fall back to the text
     * icon; for example, type 4 gives the vcard icon and type 1 the text icon.
     */
    private int getIcon(final int type){
        int iconId = R.drawable.menu_icon_text_gray;
        switch (type){
               case WEBSITES:
                   iconId = R.drawable.menu_icon_link_gray;
                   break;
               case PRODUCTS:
                   iconId = R.drawable.menu_icon_cart_gray;
                   break;
               case VCARDS:
                   iconId = R.drawable.menu_icon_vcard_gray;
                    break;
               case CALLS:
                   iconId = R.drawable.menu_icon_phone_gray;
                    break;
               case SMS:
                   iconId = R.drawable.menu_icon_bubble_gray;
                    break;
           }
        return iconId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;

        // A fresh row has its child views looked up once and kept in a ViewHolder tag, while a
        // recycled row takes its holder from the tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_history, null);
            viewHolder = new ViewHolder();

            //item content
            viewHolder.icon = (ImageView) view.findViewById(R.id.itemIcon);
            viewHolder.title = (TextView) view.findViewById(R.id.itemTitle);
            viewHolder.content = (TextView) view.findViewById(R.id.content);
            viewHolder.star = (ImageView) view.findViewById(R.id.starImg);
            viewHolder.open_item = (LinearLayout) view.findViewById(R.id.lnl_open_item);
            viewHolder.share = (ImageView) view.findViewById(R.id.share_btn);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.toDelete = (CheckBox) view.findViewById(R.id.isToDelete);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final CodeItem item = itemList.get(i);

        // Visibility is set on every bind because a recycled row may carry the other state.
        if (editable) {
            viewHolder.toDelete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.toDelete.setVisibility(View.GONE);
        }

        viewHolder.icon.setImageResource(getIcon(item.getType()));
        // The type id picks the title from history_menu_items; for example, type 2 shows entry 2
        // of that array.
        viewHolder.title.setText(historyItems[item.getType()]);

        final Date date = new Date(item.getDate());
        // HH gives hours 0 to 23, so a time just after midnight shows as 00:05.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
        viewHolder.date.setText(sdf.format(date));

        // A code's own title takes precedence, and the row shows the raw content only when the
        // title is null.
        if (item.getTitle() != null) {
            viewHolder.content.setText(item.getTitle());
        } else {
            viewHolder.content.setText(item.getContent());
        }

        if(item.isFavourite())
            viewHolder.star.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
        else
            viewHolder.star.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_empty));

        // Listeners are set anew on each bind so that a recycled row acts on the item it now
        // shows, which is captured in the final item variable.
        viewHolder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(item.isFavourite()) {
                    item.isFavourite(false);
                    ((ImageView) view).setImageDrawable(activity.getResources().getDrawable(R.drawable.star_empty));
                }
                else {
                    item.isFavourite(true);
                    ((ImageView) view).setImageDrawable(activity.getResources().getDrawable(R.drawable.star_filled));
                }

                DatabaseManager.init(activity);
                DatabaseManager.getInstance().updateCode(item);
                // The reload inside notifyDataSetChanged replaces itemList with new objects, so
                // the old list is kept in order to copy each selected flag across by matching code
                // id. For example, if codes 3 and 7 were marked, the fresh objects with ids 3 and
                // 7 are marked again. A marked code missing from the reloaded list, such as one
                // just unstarred under FAVOURITES, has nothing to carry its mark.
                final List<CodeItem> previous = itemList;
                self.notifyDataSetChanged();
                // Delete selections are carried over to the reloaded items.
                for (CodeItem old : previous) {
                    if (old.selected) {
                        final long oldId = old.getCodeId();
                        for (CodeItem fresh : itemList) {
                            final long freshId = fresh.getCodeId();
                            if (freshId == oldId) {
                                fresh.selected = true;
                            }
                        }
                    }
                }
            }
        });

        viewHolder.open_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast needs the adapter's activity to be a HistoryItemsActivity; any other
                // activity makes it throw.
                if (activity != null) {
                    ((HistoryItemsActivity) activity).handleCodeClick(item);
                }
            }
        });

        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the code's title as the subject and its content as the body through a
                // chooser titled by share_msg.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, item.getContent());
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_msg)));
            }
        });

        // The listener is attached before setChecked. On a recycled row, the check change is then
        // written to this row's item and not to the item the row showed before.
        viewHolder.toDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                item.selected = checked;
            }
        });
        viewHolder.toDelete.setChecked(item.selected);

        return view;
    }

    /**
     * Also reloads itemList, through notifyDataSetChanged.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected code from the database by id and clears every flag.
     * notifyDataSetChanged then reloads itemList so that deleted rows drop out; the iterator
     * itself removes nothing from the list.
     */
    public void removeCheckedItems() {
        DatabaseManager.init(activity);

        Iterator<CodeItem> iter = itemList.iterator();
        while (iter.hasNext()) {
            CodeItem item = iter.next();
            if(item.selected) {
                DatabaseManager.getInstance().removeCode(item.getCodeId());
            }
            item.selected = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Every notification also reloads itemList from the database, so callers need not refresh it
     * themselves. The reload comes first, so the list view reads the new count.
     */
    @Override
    public void notifyDataSetChanged() {
        setItemList();
        super.notifyDataSetChanged();
    }

    /**
     * Holds one row's child views so that binding skips repeated findViewById lookups.
     */
    class ViewHolder {
        ImageView icon, share, star;
        TextView content;
        TextView title;
        TextView date;
        CheckBox toDelete;
        LinearLayout open_item;
    }
}
