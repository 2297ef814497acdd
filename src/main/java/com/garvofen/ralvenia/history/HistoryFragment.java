/*
 * Fragment showing the list of code categories; a tap opens HistoryItemsActivity with that row's
 * type id in the extras under codeType. onCreateView inflates the layout and builds a new adapter
 * each time it runs. onResume and updateList tell the adapter to redraw, so the rows reflect data
 * changed elsewhere. updateList and setPosition check for null, so they do nothing when called
 * before onCreateView has run.
 */
package com.garvofen.ralvenia.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvofen.ralvenia.adapter.HistoryMenuListItemAdapter;
import com.garvofen.ralvenia.R;

public class HistoryFragment extends SherlockFragment{

    /**
     * Per instance, and replaced on every onCreateView.
     */
    private View view;
    private ListView historyList;
    private static final String TAG = "MT_MENU_FRAGMENT_HISTORY";
    private HistoryMenuListItemAdapter listItemAdapter;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        view = layoutInflater.inflate(R.layout.fragment_history, viewGroup, false);
        historyList = (ListView) view.findViewById(R.id.history_list);

        listItemAdapter = new HistoryMenuListItemAdapter(getActivity());
        historyList.setAdapter(listItemAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent historyListItemIntent = new Intent(getActivity(), HistoryItemsActivity.class);
                Bundle bundle = new Bundle();
                // The row position is mapped to a type id by the adapter, so list order need not
                // match the type numbers.
                int typeClicked = listItemAdapter.getTypeIdOfCLickedItem(position);
                bundle.putInt("codeType", typeClicked);
                historyListItemIntent.putExtras(bundle);
                startActivity(historyListItemIntent);
            }
        });
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws each time the fragment returns to the foreground.
        listItemAdapter.notifyDataSetChanged();
    }

    public void updateList() {
        if(listItemAdapter != null){
            listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls so that item index sits offset pixels below the top of the list.
     */
    public void setPosition(int index, int offset){
        if(historyList != null){
            historyList.setSelectionFromTop(index, offset);
        }
    }
}
