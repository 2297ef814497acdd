/*
 * Shows a fixed remote page for managing codes in a WebView with JavaScript enabled; the up arrow
 * closes the screen, and other menu items go to the base class.
 */
package com.garvofen.ralvenia.qrCreation;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;

public class MyCodesActivity extends SherlockActivity {
	private static final String TAG = "MT_MY_CODES_ACTIVITY";
	private WebView info_webview;
	
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_webview);
		
		// Load the Action Bar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		info_webview = (WebView) findViewById(R.id.info_webview);
		
		// Without a WebViewClient, links followed on the page would be handed to an external
		// browser; this one keeps them inside the WebView.
		info_webview.setWebViewClient(new WebViewClient());
		WebSettings webSettings = info_webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		info_webview.loadUrl("https://qrcodes-portal.example/gestion.php");
		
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
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	
}
