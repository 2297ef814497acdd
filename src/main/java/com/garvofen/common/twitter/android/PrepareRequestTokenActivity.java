package com.garvofen.common.twitter.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvofen.common.ralvenia.ui.utils.ShareCallback;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.ralvenia.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class PrepareRequestTokenActivity extends Activity {
	final String TAG = getClass().getName();


	private ShareCallback createShareCallback() {
		return new TwitterShareCallback(PrepareRequestTokenActivity.this);
	}


	public static final String EXTRA_KEY_SEND_TWEET_SUCCESS_ID = "EXTRA_KEY_SEND_TWEET_SUCCESS_ID";
	public static final String EXTRA_KEY_SEND_TWEET_FAILED_ID = "EXTRA_KEY_SEND_TWEET_FAILED_ID";
	int successTweetId = -1;
	int failedTweetId = -1;
	boolean requestPending = false;

	WebView webView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_twitter_loading);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		try {
			consumer = new CommonsHttpOAuthConsumer(
					"YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
			provider = new CommonsHttpOAuthProvider(
					"http://api.twitter.com/oauth/request_token",
					"http://api.twitter.com/oauth/access_token",
					"http://api.twitter.com/oauth/authorize");
		} catch (Exception e) {
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_KEY_SEND_TWEET_SUCCESS_ID)) {
				successTweetId = extras
						.getInt(EXTRA_KEY_SEND_TWEET_SUCCESS_ID);
			}
			if (extras.containsKey(EXTRA_KEY_SEND_TWEET_FAILED_ID)) {
				failedTweetId = extras.getInt(EXTRA_KEY_SEND_TWEET_FAILED_ID);
			}
		}

		ShareUtils.startShareTask(this, createShareCallback());

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Handle the OAuth callback coming back from Twitter
		Uri uri = intent.getData();
		if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
			RequestTokenTask requestTokenActivity = new RequestTokenTask(this,
					PrepareRequestTokenActivity.this, consumer, provider, prefs);
			requestTokenActivity.execute(uri);

			finish();
		}
	}

	OAuthConsumer consumer;
	OAuthProvider provider;

	WebViewClient webViewClient = new TwitterWebViewClient(this);

	public void webLoadFinishedResponseReceived(String url, String title,
			String htmlContent, String updateMessageSource) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


}
