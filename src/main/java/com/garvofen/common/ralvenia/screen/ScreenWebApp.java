package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.ralvenia.sdk.Sdk;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;
import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit.ButtonSet;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.dialogs.LoadingDialog;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AnalyticsLogger;

/**
 * Activity that is used for loading web page.
 */
public final class ScreenWebApp extends ActivityBase {

	public static final String EXTRA_PARAM_URL = "EXTRA_PARAM_URL";
	public static final String EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT = "EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT";
	public static final String EXTRA_PARAM_POST_DATA = "EXTRA_PARAM_POST_DATA";

	public static final int LENGTH_ANIM = 250;

	private ScreenWebApp$LotteryApiInterface lotteryApi;
	WebView webView;
	ScreenWebApp$WebappApiInterface webappApi;
	TranslateAnimation showAnimation;
	TranslateAnimation hideAnimation;

	final ApplicationParserCallback parserCallback = new ApplicationParserCallback();

	String errorTitle = "";
	String errorMessage = "";
	
	boolean progressVisible = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.logEvent("screen_webapp", "on_create");

		Bundle extras = getIntent().getExtras();
		String url = "";
		try {
			url = extras.getString(ScreenWebApp.EXTRA_PARAM_URL);
		} catch (Throwable t) {}
		
		String urlLotteryScanResult = "";
		try {
			urlLotteryScanResult = extras.getString(ScreenWebApp.EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT).trim();
		} catch (Throwable t) {}
		
		String postData = null;
		try {
			postData = extras.getString(ScreenWebApp.EXTRA_PARAM_POST_DATA);
		} catch (Throwable t) {
		}
		setContentView(R.layout.screen_webapp);
		final ViewSwitcher mSwitcher = (ViewSwitcher) findViewById(R.id.screen_webapp_switcher);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.screen_webapp_progress);
		showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1f);
		showAnimation.setDuration(LENGTH_ANIM);
		hideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0);
		hideAnimation.setDuration(LENGTH_ANIM);

		final ViewFlipper mViewFlipper = (ViewFlipper) findViewById(R.id.header_button_switcher);
		if (mViewFlipper != null) {
			mViewFlipper.setDisplayedChild(mViewFlipper
					.indexOfChild(findViewById(R.id.header_button_scan)));
		}
		final View mScanButton = findViewById(R.id.header_button_scan);
		mScanButton.setOnClickListener(new ScanClickListener(this));

		WebViewClient webViewClient = new WebappWebViewClient(this, mSwitcher, progressBar);
		webView = (WebView) findViewById(R.id.screen_webapp_webview);
		webView.setWebChromeClient(new ProgressChromeClient(this, progressBar));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
		webappApi = new ScreenWebApp$WebappApiInterface(this, webView);
		webView.addJavascriptInterface(webappApi, "WebappFunctions");
		if (urlLotteryScanResult.length() != 0) {
			Analytics.logEvent("screen_webapp", "lottery_started");
			AnalyticsLogger.log("ScreenWebApp", "WEBAPP", "lottery_started");
		}		
		lotteryApi = new ScreenWebApp$LotteryApiInterface(this, webView, urlLotteryScanResult);
		webView.addJavascriptInterface(lotteryApi, "LotteryFunctions");

		if (postData == null) {
			webView.loadUrl(url);
		} else {
			try {
				webView.postUrl(url, postData.getBytes("utf-8"));
			} catch (Throwable t) {
				// fall back to a plain load
				webView.loadUrl(url);
			}
		}
		webView.requestFocus(View.FOCUS_DOWN);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 100: {
				dialog = DialogFactory.createEditDialog(
					this,
					getResources().getString(R.string.lists_create_new_list_message),
					"",
					getResources().getString(R.string.lists_edit_list_name_hint),
					20,
					ButtonSet.CREATE_CANCEL
				);

				DialogFactory.setupEditDialog(
					this,
					100,
					dialog,
					"dialog_create_list",
					new CreateListCallback(this, dialog),
					true,
					null,
					true,
					null,
					DialogFactory.getInputView(dialog)
				);

				break;
			}
			case 101: {
				dialog = DialogFactory.createMessageDialog(
					this,
					id,
					"dialog_list_already_exists",
					null,
					getResources().getString(R.string.list_already_exist_message),
					null,
					true,
					null
				);

				break;
			}
			case 102: {
				dialog = DialogFactory.createMessageDialog(
					this,
					id,
					"dialog_max_items_in_list",
					null,
					getResources().getString(R.string.message_list_items_overflow),
					null,
					true,
					null
				);

				break;
			}
			case 103: {
				dialog = DialogFactory.createMessageDialog(
					this,
					id,
					"dialog_max_lists_created",
					null,
					getResources().getString(R.string.message_lists_overflow),
					null,
					true,
					null
				);

				break;
			}

			case 104: {
				dialog = DialogFactory.createMessageDialog(
					this,
					id,
					"dialog_error",
					errorTitle,
					errorMessage,
					null,
					true,
					null
				);

				break;
			}

			case 105: {
				final LoadingDialog loadingDialog = new LoadingDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getResources().getString(R.string.misc_loading));
				loadingDialog.setCancelable(false);
				break;
			}

			default: {
				break;
			}
		}

		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.logEvent("screen_webapp", "on_destroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				finishActivity();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void showErrorDialog(final String title, final String message) {
		runOnUiThread(new ErrorDialogRunnable(this, title, message));
	}

	public void showProgressOverlay(final boolean visible) {
		runOnUiThread(new ProgressOverlayRunnable(this, visible));
	}


	static final class ScanClickListener extends ScanButtonClickListener {
		ScanClickListener(ScreenWebApp screen) {
			super(screen);
		}
	}

	/** While a page loads the progress bar shows; once loaded, the page does. */
	static final class WebappWebViewClient extends WebViewClient {
		private final ScreenWebApp screen;
		private final ViewSwitcher switcher;
		private final ProgressBar progressBar;

		WebappWebViewClient(ScreenWebApp screen, ViewSwitcher switcher, ProgressBar progressBar) {
			this.screen = screen;
			this.switcher = switcher;
			this.progressBar = progressBar;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.startAnimation(screen.showAnimation);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.startAnimation(screen.hideAnimation);
			progressBar.setVisibility(View.GONE);
			if (switcher.getCurrentView() != view) {
				switcher.showNext();
			}
		}
	}

	static final class ProgressChromeClient extends WebChromeClient {
		private final ProgressBar progressBar;

		ProgressChromeClient(ScreenWebApp screen, ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			progressBar.setProgress(progress);
		}
	}

	static final class ErrorDialogRunnable implements Runnable {
		private final ScreenWebApp screen;
		private final String title;
		private final String message;

		ErrorDialogRunnable(ScreenWebApp screen, String title, String message) {
			this.screen = screen;
			this.title = title;
			this.message = message;
		}

		public void run() {
			screen.errorTitle = title;
			screen.errorMessage = message;
			screen.removeDialog(104);
			screen.showDialog(104);
		}
	}

	/** The wait dialog over the page, shown or not. */
	static final class ProgressOverlayRunnable implements Runnable {
		private final ScreenWebApp screen;
		private final boolean visible;

		ProgressOverlayRunnable(ScreenWebApp screen, boolean visible) {
			this.screen = screen;
			this.visible = visible;
		}

		public void run() {
			if (visible && !screen.progressVisible) {
				screen.showDialog(105);
			} else if (!visible && screen.progressVisible) {
				screen.removeDialog(105);
			}
			screen.progressVisible = visible;
		}
	}

	/** A new list under the name typed (not empty, not taken, at most 30), then the page hears of the lists. */
	static final class CreateListCallback implements View.OnClickListener {
		private final ScreenWebApp screen;
		private final Dialog dialog;

		CreateListCallback(ScreenWebApp screen, Dialog dialog) {
			this.screen = screen;
			this.dialog = dialog;
		}

		public void onClick(View view) {
			String name = DialogSimpleEdit.getEditorText(dialog).trim();
			if (0 == name.length()) {
				return;
			}
			if (screen.webappApi.getListsNames().contains(name)) {
				screen.showDialog(101);
			} else if (screen.webappApi.getListsNames().size() >= 30) {
				screen.showDialog(103);
			} else {
				screen.parserCallback.createMyListAsync(name, new ApplicationParserCallback.IDataBaseSaveMyListCallback() {
					public void onSaveToDataBaseComplete(long result, String listName) {
						screen.webappApi.onListsUpdated();
					}
				});
			}
		}
	}
}
