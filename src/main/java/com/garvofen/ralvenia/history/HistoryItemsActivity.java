/*
 * Lists the stored codes of one type in a `ListView` backed by `HistoryListItemAdapter`, with the
 * type read from the launching intent. The edit menu action toggles the delete action's visibility
 * and the adapter's editable mode together, and delete asks the adapter to remove its checked
 * rows. `handleCodeClick` opens `ScanResultActivity` for one code, but only when a network is
 * available.
 */
package com.garvofen.ralvenia.history;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.ScanResultActivity;
import com.garvofen.ralvenia.adapter.HistoryListItemAdapter;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.utils.Utils;

public class HistoryItemsActivity extends SherlockActivity {

	public static final String TAG = "MT_HISTORY_ITEM_ACTIVITY";
	
	private ListView historyList;
	private HistoryListItemAdapter listItemAdapter;
	private ActionBar actionBar;
	
	private MenuItem deleteItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_items);
		
		actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent myIntent = getIntent(); 
		// The intent must carry extras with "codeType", or `getExtras()` yields null and this line
		// throws.
		int codeType = myIntent.getExtras().getInt("codeType");
		
		historyList = (ListView) findViewById(R.id.history_items_list);
		listItemAdapter = new HistoryListItemAdapter(this, codeType);
		historyList.setAdapter(listItemAdapter);
		
		String[] historyItems = getResources().getStringArray(R.array.history_menu_items);
		// `codeType` also indexes the menu label array, so type 2 picks entry 2 of
		// `history_menu_items`. A value past the array's end throws here.
		setTitle(historyItems[codeType]);

	}
	
	public void handleCodeClick(CodeItem codeItem) {
		
		/*
		 * Without an internet connection, alert the user
		 * with a short message.
		 */
		if (Utils.isNetworkAvailable(this)) {
			Intent intent = new Intent(this, ScanResultActivity.class);
			Bundle data = new Bundle();
			// Only the id is passed on, under the key "codeID", not the whole `CodeItem`.
			data.putInt("codeID", codeItem.getCodeId());
			intent.putExtras(data);
			startActivity(intent);
		} else {
			Toast.makeText(this, 
					R.string.no_internet_msg_history, 
					getResources().getInteger(R.integer.msg_show_time)).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_list_history_item, menu);
		// This is kept so the edit action can flip its visibility later; `onOptionsItemSelected`
		// relies on this menu having been created first.
		deleteItem = menu.findItem(R.id.delete_history_items);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	    switch (item.getItemId()) {
	    	case R.id.edit_history_items:
	    		// The delete action's visibility and the adapter's editable mode are always set to
	    		// the same value, so delete is offered only while rows can be checked.
	    		boolean show = !deleteItem.isVisible();
	    		deleteItem.setVisible(show);
	    		listItemAdapter.setEditable(show);
	    		break;
	    	case R.id.delete_history_items:
	    		listItemAdapter.removeCheckedItems();
	    		break;
	    	case android.R.id.home:
	            finish();
	            break;
	    	default:
	    		ret = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return ret;
	}
}
