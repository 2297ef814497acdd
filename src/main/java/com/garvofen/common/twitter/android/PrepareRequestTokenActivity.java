/*
 * Runs the Twitter OAuth sign-in inside a WebView. onCreate builds the signpost consumer and
 * provider, reads optional tweet ids from the extras, and starts a share task. That task's
 * callback fetches a request token and loads the authorisation page. When the page redirects to
 * CALLBACK_URL, the web client hands the URL to onNewIntent. onNewIntent starts RequestTokenTask,
 * which trades the verifier for an access token, saves it in the default preferences and reports
 * the result through ShareUtils; the screen finishes as soon as the task starts.
 */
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
import com.garvofen.switcher.AnalyticsLogger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class PrepareRequestTokenActivity extends Activity {
	final String TAG = getClass().getName();


	/**
	 * Each call builds a new callback bound to this screen; when run, it reads the provider,
	 * consumer and webView from it.
	 */
	private ShareCallback createShareCallback() {
		return new TwitterShareCallback(PrepareRequestTokenActivity.this);
	}


	public static final String EXTRA_KEY_SEND_TWEET_SUCCESS_ID = "EXTRA_KEY_SEND_TWEET_SUCCESS_ID";
	public static final String EXTRA_KEY_SEND_TWEET_FAILED_ID = "EXTRA_KEY_SEND_TWEET_FAILED_ID";
	/**
	 * Both stay -1 when the matching extra is absent.
	 */
	int successTweetId = -1;
	int failedTweetId = -1;
	boolean requestPending = false;

	WebView webView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_twitter_loading);

		webView = (WebView) findViewById(R.id.webView);
		// The client catches the callback redirect before the WebView tries to load the custom
		// scheme.
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		try {
			consumer = new CommonsHttpOAuthConsumer(
					"YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
			provider = new CommonsHttpOAuthProvider(
					AnalyticsLogger.getTwitterOAuthUrl() + "request_token",
					AnalyticsLogger.getTwitterOAuthUrl() + "access_token",
					AnalyticsLogger.getTwitterOAuthUrl() + "authorize");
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

		// Runs after consumer and provider are set, because the callback's share() reads them; if
		// either is null, the request-token call fails and is rethrown as IllegalStateException.
		ShareUtils.startShareTask(this, createShareCallback());

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Handle the OAuth callback coming back from Twitter
		Uri uri = intent.getData();
		// Only a URI with the callback scheme is handled; anything else leaves the screen open.
		if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
			RequestTokenTask requestTokenActivity = new RequestTokenTask(this,
					PrepareRequestTokenActivity.this, consumer, provider, prefs);
			requestTokenActivity.execute(uri);

			// The task keeps its own references to consumer, provider and prefs, so it completes
			// after the screen finishes.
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



	/** The address the Twitter sign-in page sends back to, with the verifier. */
	static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	/** Asks for a request token (in the background), then shows Twitter's authorisation page; without one the screen closes. */
	static final class TwitterShareCallback implements ShareCallback {
		private final PrepareRequestTokenActivity activity;
		private String authorizationUrl;

		TwitterShareCallback(PrepareRequestTokenActivity activity) {
			this.activity = activity;
		}

		public void share() {
			try {
				// A network call that returns the Twitter page URL carrying the new request token;
				// any failure is rethrown unchecked and leaves authorizationUrl null.
				authorizationUrl = activity.provider.retrieveRequestToken(activity.consumer, CALLBACK_URL);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void onShareFinished(boolean success) {
			if (success) {
				// Loads the URL stored by share(); the sign-in later ends by redirecting to
				// CALLBACK_URL.
				activity.requestPending = true;
				activity.webView.loadUrl(authorizationUrl);
			} else {
				ShareUtils.notifyTwitterState(false);
				activity.finish();
			}
		}
	}

	/** The authorisation page went back to the callback address: the screen takes it as its new intent. */
	static final class TwitterWebViewClient extends WebViewClient {
		private final PrepareRequestTokenActivity activity;

		TwitterWebViewClient(PrepareRequestTokenActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the custom-scheme address; the
			// ACTION_VIEW intent built here carries it to onNewIntent as if the system had
			// delivered it.
			if (url.startsWith(CALLBACK_URL)) {
				activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}
	}

	/** Trades the callback's verifier for the access token, keeps it (the account is then connected), and says so. */
	static final class RequestTokenTask extends android.os.AsyncTask<Uri, Void, Boolean> {
		private final OAuthConsumer consumer;
		private final OAuthProvider provider;
		private final SharedPreferences prefs;

		RequestTokenTask(android.content.Context context, Activity activity, OAuthConsumer consumer, OAuthProvider provider,
				SharedPreferences prefs) {
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
		}

		@Override
		protected Boolean doInBackground(Uri... callback) {
			try {
				// The verifier from the callback query completes the exchange; afterwards the
				// consumer holds the access token and secret saved on the next line.
				provider.retrieveAccessToken(consumer, callback[0].getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER));
				prefs.edit().putString(ShareUtils.TWITTER_TOKEN, consumer.getToken())
						.putString(ShareUtils.TWITTER_SECRET, consumer.getTokenSecret()).commit();
				return true;
			} catch (Exception e) {
				// Any failure, such as a network error or a missing verifier, yields false, which
				// is reported as not connected.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			// Runs on the main thread, after the screen that started the task has already
			// finished.
			ShareUtils.notifyTwitterState(connected);
		}
	}
}
