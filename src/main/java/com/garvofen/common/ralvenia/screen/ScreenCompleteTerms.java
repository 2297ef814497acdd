/*
 * Shows the full terms and conditions in a WebView, picking the asset page for the device language
 * with English as fallback. It reports the user's choice back to the calling screen as a boolean
 * "isAccepted" extra with RESULT_OK. Intent extras decide whether the title-bar scan button shows
 * and whether the accept/cancel row is hidden. A progress bar and a cover view stay up until the
 * page finishes loading, then the page and the buttons fade in. proceed() steps through a
 * location-choice dialog, then a confirmation dialog, then opens the scanner, and the nested
 * dialog listeners call it after each click.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AppSettings;

/**
 * Complete terms and conditions screen
 * 
 */
public class ScreenCompleteTerms extends ActivityBase {

	/**
	 * When true in the launching intent, the accept/cancel button row is hidden and the screen
	 * only displays the terms.
	 */
	public static final String EXTRA_HIDE_BUTTONS = "extra_hide_buttons";
	/**
	 * Key of a boolean extra; when it is true, the title-bar scan button is shown and given a
	 * click listener.
	 */
	public static final  String isScanScreenButtonVisible = "isScanScreenButtonVisible";
	
	Button acceptButton;
	Button cancelButton;
	View webViewCover;
	ProgressBar progressBar;
	private View buttonLayout;

	/**
	 * Built once per activity instance; the location-choice dialog listeners write the user's
	 * answer into it.
	 */
	final AppSettings settings = new AppSettings(RalveniaApplication.getInstance());

	/** whether the terms dialog has already been shown in proceed() */
	private boolean termsDialogShown = false;

	/** whether the scan dialog has already been shown in proceed() */
	private boolean scanDialogShown = false;
	

	/** webview */
	private WebView webView;

	/**
	 * Works as a three-step sequence driven by the two flags: the first call shows dialog 100
	 * (location choice), the second shows dialog 101 (confirmation), and the third starts the
	 * scanner and finishes this screen. The listeners of both dialogs call back here, so each
	 * click advances one step. The flags are instance fields, so a new instance starts again at
	 * step one.
	 */
	final void proceed() {

		if (!termsDialogShown) {

			termsDialogShown = true;
			showDialog(100);
		} else {

			termsDialogShown = true;

			if (!scanDialogShown) {
				scanDialogShown = true;
				showDialog(101);
			} else {

				scanDialogShown = true;

				// The NEW_TASK flag and the start-animation extra go to the scanner; finish() then
				// removes this screen, so Back from the scanner does not return to the terms.
				final Intent intent = new Intent(this, ScreenScanner.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EXTRA_KEY_START_ANIMATION", 1);
				startActivity(intent);
				ActivityLauncher.onActivityStarted(this, intent);

				finish();
			}

		}

	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Analytics.logEvent("screen_complete_terms", "on_create");

		setContentView(R.layout.screen_complete_terms);

		acceptButton = (Button) findViewById(R.id.screen_complete_terms_accept_button);
		cancelButton = (Button) findViewById(R.id.screen_complete_terms_cancel_button);
		webViewCover = (View) findViewById(R.id.screen_complete_terms_conditions_webview_cover);
		buttonLayout = (View) findViewById(R.id.screen_complete_terms_button_layout);

		final Animation interpolatorWebView = AnimationUtils.loadAnimation(this,
				R.anim.fadein);

		final Animation interpolator = AnimationUtils.loadAnimation(this,
				R.anim.fadein);
		
		final Bundle bundle = getIntent().getExtras();
		
		
		// Stays false when there is no extras bundle or the key is absent.
		boolean isScanVisible=false;
		
		
		if(bundle != null && bundle.containsKey(isScanScreenButtonVisible))
		{
			isScanVisible=bundle.getBoolean(isScanScreenButtonVisible);
		}
		
		
		
		if(isScanVisible)
		{
			// Display the scan button in the title bar
			ViewFlipper viewFlipper = (ViewFlipper) this.findViewById(R.id.header_button_switcher);

			if (viewFlipper != null) {

				// Switches the header flipper to whichever child is the scan button; the null
				// check lets layouts without a flipper skip this step.
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.header_button_scan)));

			}
			
			findViewById(R.id.header_button_scan).setOnClickListener(new ScanButtonClickListener(this));
		}
		

		// One listener serves both buttons and tells them apart by identity against acceptButton.
		final TermsButtonListener termsButtonListener = new TermsButtonListener(this);
		acceptButton.setOnClickListener(termsButtonListener);
		cancelButton.setOnClickListener(termsButtonListener);
		webView = (WebView) findViewById(R.id.screen_complete_terms_conditions_webview);
		webView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView.getSettings().setJavaScriptEnabled(true);

		// interpolator becomes the buttons' fade-in and interpolatorWebView the page's; both load
		// the same fadein animation.
		final TermsWebViewClient webViewClient = new TermsWebViewClient(this,
				interpolator, interpolatorWebView);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new TermsWebChromeClient(this));

		String fullTermsFileName = "file:///android_asset/complete_terms_conditions_";

		// load the local terms in the selected locale
		fullTermsFileName += getResources().getConfiguration().locale.getLanguage() + ".html";

		final boolean languageSpecificTermsExistsInAssets = isLanguageSpecificTermsExitsInAssets(fullTermsFileName);

		if (!languageSpecificTermsExistsInAssets) {

			fullTermsFileName = "file:///android_asset/complete_terms_conditions_en.html";
		}

		webView.loadUrl(fullTermsFileName);
		
		// In some cases this screen has been called to show only the terms (without the buttons)
		if (getIntent().getBooleanExtra(EXTRA_HIDE_BUTTONS, false)) {
		    buttonLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Check language specific file is available in assets folder
	 * 
	 * @param fullTermsFileName asset URL of the terms file
	 * @return true if the file exists in the assets folder
	 */
	private boolean isLanguageSpecificTermsExitsInAssets(final String fullTermsFileName) {
		boolean flag = false;

		try {
			// replace file://android_assets/ string with empty to get assets file with extension
			final String assetsFileName = fullTermsFileName.replace("file:///android_asset/", "");

			// Only the asset root is listed, and the match ignores case. Any failure while listing
			// counts as not found, which sends the caller to the English page.
			final String[] fileArr = this.getAssets().list("");

			for (final String element : fileArr) {

				// compare file name with asset file array list
				if (element.compareToIgnoreCase(assetsFileName) == 0) {
					// if language specific file exists in asset folder
					flag = true;
					break;
				}
			}

		} catch (final Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		// Activity.showDialog calls this only the first time each id is shown and reuses that
		// dialog afterwards; unknown ids return null.
		Dialog dialog = null;

		switch (id) {

		case 100:
			dialog = DialogFactory.createChoiceDialog(this, 100,
					new DialogPositiveListener(this), new DialogNegativeListener(this));
			break;

		case 101:
			dialog = DialogFactory.createConfirmDialog(this, 101,
					new DialogDismissListener(this));
			break;

		default:
			break;
		}
		return dialog;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Analytics.logEvent("screen_complete_terms", "on_destroy");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on its first press, not an auto-repeat, reports isAccepted=false with RESULT_OK,
		// like the cancel button. Search is swallowed. Every other key, including repeated Back
		// events, returns false without reaching the superclass.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			final Intent intent = new Intent();
			intent.putExtra("isAccepted", false);
			setResult(Activity.RESULT_OK, intent);
			finishActivity();
		}

		else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			// consume the search key
		}

		else {
			result = false;
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();

	}



	/** Accept or not: the screen that asked for the terms gets the answer ("isAccepted"). */
	static final class TermsButtonListener implements View.OnClickListener {
		private final ScreenCompleteTerms screen;

		TermsButtonListener(ScreenCompleteTerms screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(View view) {
			// Any view other than the accept button counts as cancel.
			final boolean accepted = view == screen.acceptButton;
			Analytics.logEvent("screen_complete_terms", accepted ? "accept" : "cancel");
			screen.setResult(Activity.RESULT_OK, new Intent().putExtra("isAccepted", accepted));
			screen.finishActivity();
		}
	}

	/** The page shows once loaded: the cover goes, the page and the buttons fade in. */
	static final class TermsWebViewClient extends WebViewClient {
		private final ScreenCompleteTerms screen;
		private final Animation buttonsIn;
		private final Animation pageIn;

		TermsWebViewClient(ScreenCompleteTerms screen, Animation buttonsIn, Animation pageIn) {
			this.screen = screen;
			this.buttonsIn = buttonsIn;
			this.pageIn = pageIn;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown when loading begins; onPageFinished hides it again.
			screen.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			screen.progressBar.setVisibility(View.GONE);
			// The cover hides the WebView until the page is ready, so a half-loaded page is never
			// visible.
			screen.webViewCover.setVisibility(View.GONE);
			view.startAnimation(pageIn);
			screen.buttonLayout.startAnimation(buttonsIn);
		}
	}

	static final class TermsWebChromeClient extends WebChromeClient {
		private final ScreenCompleteTerms screen;

		TermsWebChromeClient(ScreenCompleteTerms screen) {
			this.screen = screen;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// progress is the WebView's 0 to 100 load percentage, passed straight to the bar.
			screen.progressBar.setProgress(progress);
		}
	}

	/** Location allowed in the consent dialog: the settings keep it; then the next step. */
	static final class DialogPositiveListener implements DialogInterface.OnClickListener {
		private final ScreenCompleteTerms screen;

		DialogPositiveListener(ScreenCompleteTerms screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The choice is saved before proceed() opens the confirmation dialog.
			screen.settings.setGeolocationEnabled(true);
			screen.proceed();
		}
	}

	/**
	 * Location declined: stores false in the settings and then moves on, so either answer in
	 * dialog 100 leads to dialog 101.
	 */
	static final class DialogNegativeListener implements DialogInterface.OnClickListener {
		private final ScreenCompleteTerms screen;

		DialogNegativeListener(ScreenCompleteTerms screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			screen.settings.setGeolocationEnabled(false);
			screen.proceed();
		}
	}

	/**
	 * Button listener of confirmation dialog 101. It only calls proceed(), which on this third
	 * call opens the scanner.
	 */
	static final class DialogDismissListener implements DialogInterface.OnClickListener {
		private final ScreenCompleteTerms screen;

		DialogDismissListener(ScreenCompleteTerms screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			screen.proceed();
		}
	}
}
