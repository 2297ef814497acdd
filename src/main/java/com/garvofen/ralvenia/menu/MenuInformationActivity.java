/*
 * Shows the information menu through `InformationListAdapter` and opens `InfoActionsActivity` for
 * a tapped row. It passes the row's label as the title and the row position as the action. The
 * first four positions also get a page address, and the credits position gets none. A publisher
 * row opens a site in the browser through an `ACTION_VIEW` intent.
 */
package com.garvofen.ralvenia.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.adapter.InformationListAdapter;

public class MenuInformationActivity extends SherlockActivity {

	private static final String TAG = "MT_INFO_ACTIVITY";
	private ListView infoMenu;
	private InformationListAdapter listItemAdapter;
	private ActionBar actionBar;
	
	private String[] infoItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_info);

		actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		infoMenu = (ListView) findViewById(R.id.info_menu_list);
		listItemAdapter = new InformationListAdapter(this);
		infoMenu.setAdapter(listItemAdapter);

		// `openInfo` indexes this array by the clicked position. Its order must therefore match
		// the adapter's rows and the `ACTION_` constants in `InfoActionsActivity`.
		infoItems = getResources().getStringArray(R.array.info_menu_list);
		infoMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openInfo(position);
			}
		});

		/* Handle website link */
		LinearLayout publisher_site_lnk = (LinearLayout) findViewById(R.id.publisher_site_lnk);
		
		publisher_site_lnk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	v.getContext().startActivity(new Intent("android.intent.action.VIEW",Uri.parse("http://" + getResources().getString(R.string.info_site)))); 
	        }
	  });


	}

	private void openInfo(int position) {
		Bundle data = new Bundle();
		Intent intent = new Intent(this, InfoActionsActivity.class);
		
		data.putString("title", infoItems[position]);
		// The position is passed unchanged as the action, so tapping row 4 asks for
		// `ACTION_CREDITS`.
		data.putInt("action", position);
		
		// Position 4 (credits) matches no case and gets no "url", which `InfoActionsActivity` does
		// not read for credits.
		switch (position) {
			case InfoActionsActivity.ACTION_CONTACT:
				data.putString("url", "http://info.example/contact.php?background=ffffff");
				break;
			case InfoActionsActivity.ACTION_CGU:
				data.putString("url", "http://info.example/terms.pdf");
				break;
			case InfoActionsActivity.ACTION_PRIVACY:
				data.putString("url", "http://info.example/legal.php?background=ffffff");
				break;
			case InfoActionsActivity.ACTION_HELP:
				data.putString("url", "http://info.example/support.php?background=ffffff");
				break;
		}
		
		intent.putExtras(data);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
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
