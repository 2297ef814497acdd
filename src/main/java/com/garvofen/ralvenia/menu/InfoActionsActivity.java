/*
 * Shows one information page chosen by the "action" extra, under the "title" extra. For the
 * contact, terms, privacy and help actions it loads the "url" extra into a `WebView` with
 * JavaScript on; terms are wrapped in an embedded document viewer. The credits action instead
 * shows a static layout whose four rows each open a site in the browser. The Up button finishes
 * the screen.
 */
package com.garvofen.ralvenia.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.db.CodeItem;

public class InfoActionsActivity extends SherlockActivity {
	
	private InfoActionsActivity self;
	private static final String TAG = "MT_INFO_RESULT";
	
	/**
	 * These values equal the row positions in `MenuInformationActivity`, which passes the tapped
	 * position as "action".
	 */
	public static final int ACTION_CONTACT = 0;
	public static final int ACTION_CGU = 1;
	public static final int ACTION_PRIVACY = 2;
	public static final int ACTION_HELP = 3;
	public static final int ACTION_CREDITS = 4;
	
	private WebView infoWebview;
	private CodeItem codeItem;
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		

		Intent myIntent = getIntent(); 
		Bundle data = myIntent.getExtras();
		int action = data.getInt("action");
		String title = data.getString("title");
		
		setTitle(title);
		// Any action value outside 0–4 matches no case, so no content view is set.
		switch (action) {
		case ACTION_CONTACT:
		case ACTION_CGU:
		case ACTION_PRIVACY:
		case ACTION_HELP:
			String url= data.getString("url");			
			
			setContentView(R.layout.activity_webview);
			
			infoWebview = (WebView) findViewById(R.id.info_webview);
			
		    // A plain `WebViewClient` makes clicked links load inside this `WebView` instead of
		    // being handed to a browser.
		    infoWebview.setWebViewClient(new WebViewClient());
		    
		    WebSettings webwiewSettings = infoWebview.getSettings();
		    webwiewSettings.setJavaScriptEnabled(true);
		    
		    // PDF documents are shown through an embedded viewer
		    if (action == ACTION_CGU) {
		    	// The target address is appended after "url=" as it is, without encoding.
		    	url = "http://docs.google.com/gview?embedded=true&url=" + url;
		    }
		    
		    infoWebview.loadUrl(url);
		    break;
		case ACTION_CREDITS:
			setContentView(R.layout.activity_info_credits);
			handleLinks();
			break;
		}
		
		actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
	}


	private void handleLinks() {
		LinearLayout publisher_site_lnk = (LinearLayout) findViewById(R.id.publisher_site_lnk);
		LinearLayout specification_site_lnk = (LinearLayout) findViewById(R.id.specification_site_lnk);
		LinearLayout design_site_lnk = (LinearLayout) findViewById(R.id.design_site_lnk);
		LinearLayout developer_site_lnk = (LinearLayout) findViewById(R.id.developer_site_lnk);
		
		publisher_site_lnk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	v.getContext().startActivity(new Intent("android.intent.action.VIEW",Uri.parse("http://" + getResources().getString(R.string.info_site)))); 
	        }
	  });
		
		specification_site_lnk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	v.getContext().startActivity(new Intent("android.intent.action.VIEW",Uri.parse("http://" + getResources().getString(R.string.info_credits_specification_site)))); 
	        }
	  });
		
		design_site_lnk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	v.getContext().startActivity(new Intent("android.intent.action.VIEW",Uri.parse("http://" + getResources().getString(R.string.info_credits_design_site)))); 
	        }
	  });
		
		developer_site_lnk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	v.getContext().startActivity(new Intent("android.intent.action.VIEW",Uri.parse("http://" + getResources().getString(R.string.info_credits_development_site)))); 
	        }
	  });
			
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
