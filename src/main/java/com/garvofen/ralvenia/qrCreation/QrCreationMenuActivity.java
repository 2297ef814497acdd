/*
 * Lists the code types that can be created and starts the form activity for the tapped row,
 * reusing the fragment_qr_creation layout so the same qr_type_list id is found. Rows 0 to 4 map in
 * order to the five creation activities in the switch; other positions are ignored. Only the up
 * arrow is handled as a menu item, and it closes the screen.
 */
package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.adapter.CreateMenuListItemAdapter;

public class QrCreationMenuActivity extends SherlockActivity {
	private static final String TAG = "MT_MENU_ACTIVITY_CREATE";
	
	private ListView qrTypeList;
	private CreateMenuListItemAdapter listItemAdapter;
	
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_qr_creation);
		
		// Load the Action Bar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		qrTypeList = (ListView) findViewById(R.id.qr_type_list);
		
		// Positions are mapped by index alone, so the row order of CreateMenuListItemAdapter must
		// match the cases below.
		listItemAdapter = new CreateMenuListItemAdapter(this);
		qrTypeList.setAdapter(listItemAdapter);
		
		qrTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, int position, long id) {
				switch(position) {
	        	case 0: {
	        		openCreationActivity(CreationVCardActivity.class);
	                break;
	        	}
	        	case 1: {
	        		openCreationActivity(CreationSiteActivity.class);
	                break;
	        	}
	        	case 2: {
	        		openCreationActivity(CreationFacebookActivity.class);
	                break;
	        	}
	        	case 3: {
	        		openCreationActivity(CreationTwitterActivity.class);
	                break;
	        	}
	        	case 4: {
	        		openCreationActivity(CreationVideoActivity.class);
	                break;
	        	}
	        }
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * Starts the activity without asking for a result, leaving this menu beneath the form on the
	 * back stack.
	 */
	public void openCreationActivity(Class qrActivityName) {
		Intent i = new Intent(this, qrActivityName);
		startActivity(i);
	}
}
