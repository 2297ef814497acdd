/*
 * Shows a privacy-policy page from the app's assets in a web view, choosing the page by the device
 * language and falling back to English. onCreate wires up a web view client and a chrome client
 * that share the screen's progress bar and cover view. The chrome client feeds load progress into
 * the bar. The view client shows the bar when loading starts, and when loading ends it hides the
 * bar and fades the cover and the page. Mailto links in the page go to sendEmail instead of being
 * navigated to.
 */
package com.garvofen.common.ralvenia.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.ralvenia.R;

public class ScreenPrivacyPolicy extends ActivityBase
{
	/**
	 * Intent extra key; a true value makes onCreate show the scan button in the header and give it
	 * a listener, while absent or false leaves the header as laid out.
	 */
	public static final String isScanScreenButtonVisible = "isScanScreenButtonVisible";
	private WebView webView;
	ProgressBar progressBar;
	View coverView;

	/**
	 * Opens an e-mail app with recipients, subject and body filled in, first as message/rfc822
	 * and, if starting that throws anything, again as text/plain. Returns true when either start
	 * succeeded and false when both threw. FLAG_ACTIVITY_NEW_TASK lets any Context start it, not
	 * only an activity.
	 */
	static final boolean sendEmail(Context context, String[] recipients, String subject, String message)
	{
		boolean doCommit = true;

		try
		{
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			email.putExtra(Intent.EXTRA_EMAIL, recipients);
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, message);
			email.setType("message/rfc822");
			context.startActivity(email);
			doCommit = true;
		}
		catch (Throwable t)
		{
			doCommit = false;
		}

		if (!doCommit)
		{
			// retry with a plain text type
			try
			{
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				email.putExtra(Intent.EXTRA_EMAIL, recipients);
				email.putExtra(Intent.EXTRA_SUBJECT, subject);
				email.putExtra(Intent.EXTRA_TEXT, message);
				email.setType("text/plain");
				context.startActivity(email);
				doCommit = true;
			}
			catch (Throwable t)
			{
				doCommit = false;
			}
		}

		return doCommit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.logEvent("ScreenPrivacyPolicy", "on_create");

		setContentView(R.layout.screen_privacy_policy);

		coverView = findViewById(R.id.screen_privacy_policy_webview_cover);

		// Two instances of the same fade-in, so the cover and the web view each run their own
		// animation in onPageFinished.
		final Animation firstFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

		final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

		boolean wasScanInvoked = false;
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(isScanScreenButtonVisible))
		{
			wasScanInvoked = b.getBoolean(isScanScreenButtonVisible);
		}

		if (wasScanInvoked)
		{

			View scanSwitcher = null;
			ViewFlipper switcher = null;

			scanSwitcher = findViewById(R.id.header_button_scan);

			switcher = (ViewFlipper) findViewById(R.id.header_button_switcher);
			if (switcher != null)
			{
				// Shows the flipper child that is the scan button; the null check allows a layout
				// without the flipper.
				switcher.setDisplayedChild(switcher.indexOfChild(scanSwitcher));
			}

			findViewById(R.id.header_button_scan).setOnClickListener(new ScanButtonListener(this));

		}

		webView = (WebView) findViewById(R.id.screen_privacy_policy_webview);
		webView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView.getSettings().setJavaScriptEnabled(true);
		PrivacyWebViewClient cli = new PrivacyWebViewClient(this, fadeIn, firstFadeIn);

		webView.setWebViewClient(cli);
		webView.setWebChromeClient(new PrivacyWebChromeClient(this));

		// The page name carries the locale's language code, so "fr" gives privacy_policy_fr.html.
		String url = "file:///android_asset/privacy_policy_" + getResources().getConfiguration().locale.getLanguage() + ".html";

		try
		{
			String fileName = url.replace("file:///android_asset/", "");
			boolean found = false;
			// Lists the asset root and matches names ignoring case; if no asset matches, or
			// listing throws, the English page loads instead.
			String[] assets = getAssets().list("");

			for (String s : assets)
			{
				if (s.compareToIgnoreCase(fileName) == 0)
				{
					found = true;

					break;
				}
			}

			if (!found)
			{
				url = "file:///android_asset/privacy_policy_en.html";
			}
		}
		catch (Exception e)
		{
			url = "file:///android_asset/privacy_policy_en.html";
		}

		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Analytics.logEvent("ScreenPrivacyPolicy", "on_destroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// A first Back press closes the screen and a first Search press is consumed with no
		// action; every other key, including repeated Back, returns false without reaching the
		// base class.
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finishActivity();
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{

		}
		else
		{
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	static final class ScanButtonListener extends ScanButtonClickListener {
		ScanButtonListener(ScreenPrivacyPolicy screen) {
			super(screen);
		}
	}

	/** The page shows once loaded; its e-mail links open a message to the address. */
	static final class PrivacyWebViewClient extends WebViewClient
	{
		private final ScreenPrivacyPolicy screen;
		private final Animation fadeIn;
		private final Animation firstFadeIn;

		PrivacyWebViewClient(ScreenPrivacyPolicy screen, Animation fadeIn, Animation firstFadeIn)
		{
			this.screen = screen;
			this.fadeIn = fadeIn;
			this.firstFadeIn = firstFadeIn;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Non-mailto URLs return false so the web view loads them itself. A mailto link
			// becomes an e-mail to its To address, with a missing subject or body sent as an empty
			// string, and returning true stops navigation.
			if (!MailTo.isMailTo(url))
			{
				return false;
			}
			MailTo mail = MailTo.parse(url);
			sendEmail(screen, new String[] { mail.getTo() }, null == mail.getSubject() ? "" : mail.getSubject(),
					null == mail.getBody() ? "" : mail.getBody());
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			screen.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hides the bar and the cover and fades the page in, so the page appears only once
			// loading has finished.
			screen.progressBar.setVisibility(View.GONE);
			screen.coverView.startAnimation(firstFadeIn);
			screen.coverView.setVisibility(View.GONE);
			view.startAnimation(fadeIn);
		}
	}

	static final class PrivacyWebChromeClient extends WebChromeClient
	{
		private final ScreenPrivacyPolicy screen;

		PrivacyWebChromeClient(ScreenPrivacyPolicy screen)
		{
			this.screen = screen;
		}

		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// Progress runs from 0 to 100 and goes into the same bar that the view client shows
			// and hides.
			screen.progressBar.setProgress(progress);
		}
	}
}
