/*
 * Shows a full-screen dialog holding a WebView that loads the given URL, with a close button laid
 * over its top-left corner, and reports the outcome to a DialogListener. onCreate builds the
 * frame, then the close button, then the web view. The web view client watches for navigation to
 * URLs with the scheme "ralvenia": host "login" passes the query parameters as a Bundle to
 * onComplete, and any other host calls onCancel. A page load error calls onError, and the close
 * button or back key call onCancel. The shared finished flag lets the listener hear at most one of
 * these, and the dialog is dismissed after each. A counted loading dialog shows while pages load.
 */
package com.garvofen.common.ralvenia.synchronization;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.dialogs.LoadingDialog;
import com.garvofen.ralvenia.R;

public class RalveniaLoginDialog extends Dialog {

	static final float[] sizeSmall = { 20, 60 };
	static final float[] sizeLarge = { 40, 60 };
	ImageView closeButton;
	WebView webView;
	FrameLayout container;
	DialogListener listener;
	private String url;
	/**
	 * Set once an outcome has gone to the listener; each path that reports checks and sets it
	 * first.
	 */
	boolean finished = false;
	static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Static, so showLoading and hideLoading are serialised across all dialogs, while loadingCount
	 * below belongs to each dialog.
	 */
	private static Object loadingLock = new Object();
	private LoadingDialog loadingDialog;
	/**
	 * Pending loads: the loading dialog opens when this goes from 0 to 1 and closes when it
	 * returns to 0.
	 */
	private int loadingCount = 0;

	public RalveniaLoginDialog(Context context, String url,
			DialogListener listener) {
		// The platform's translucent, title-less theme, so the page and close button sit over the
		// activity underneath.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.url = url;
		this.listener = listener;
	}

	/**
	 * Needs container to exist already. margin pads all four sides of the wrapper, and the view
	 * stays invisible, with JavaScript on and password saving off, until
	 * LoginWebViewClient.onPageFinished shows it.
	 */
	private void setupWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new LoginWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.loadUrl(url);
		webView.setLayoutParams(matchParentParams);
		webView.setVisibility(View.INVISIBLE);
		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(webView);
		container.addView(webViewContainer);
		webView.requestFocus();
	}

	/**
	 * Created hidden; onCreate adds it after the web view so it draws on top, and onPageFinished
	 * makes it visible.
	 */
	private void setupCloseButton() {
		closeButton = new ImageView(getContext());
		closeButton.setOnClickListener(new CloseClickListener(this));
		Drawable crossDrawable = getContext().getResources().getDrawable(
				R.drawable.close);
		closeButton.setImageDrawable(crossDrawable);
		closeButton.setVisibility(View.INVISIBLE);
	}

	public void showLoading() {
		synchronized (loadingLock) {
			loadingCount++;
			// only show the dialog for the first pending loading
			if (loadingCount == 1) {
				loadingDialog = new LoadingDialog(getContext());
				loadingDialog.setMessage(getContext().getString(
						R.string.misc_loading));
				loadingDialog.setCancelable(false);
				loadingDialog.show();
			}
		}
	}

	/**
	 * Each call must pair with an earlier showLoading: show, show, hide leaves the count at 1 and
	 * the dialog still up, and a second hide dismisses it.
	 */
	public void hideLoading() {
		synchronized (loadingLock) {
			loadingCount--;
			if (loadingCount == 0)
				loadingDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addContentView below, since window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new FrameLayout(getContext());
		setupCloseButton();
		// The page is inset by half the close icon's width, e.g. a 40 px icon gives 20 px padding,
		// so the top-left button overlaps the page's edge.
		setupWebView(closeButton.getDrawable().getIntrinsicWidth() / 2);
		// Added after the web view's wrapper so the FrameLayout draws it above the page.
		container.addView(closeButton, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		addContentView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/** The back key closes the dialog as the close button does, so the listener hears of it. */
	@Override
	public void onBackPressed() {
		closeButton.performClick();
	}

	/**
	 * Receives the dialog's outcome; this class calls only onComplete, onCancel and onError.
	 */
	public interface DialogListener {

		public abstract void onComplete(Bundle values);

		public abstract void onRalveniaError(SynchronizationError error);

		public abstract void onError(RalveniaException e);

		public abstract void onCancel();

	}

	/**
	 * Follows the sign-in page. The page ends by going to ralvenia://login?login=... (signed in,
	 * with the values in the query) or ralvenia://cancel; a page that fails to load is an error.
	 */
	static final class LoginWebViewClient extends WebViewClient {
		private final RalveniaLoginDialog dialog;
		/**
		 * True between a page start and its finish, so each load adds one to the dialog's loading
		 * count and removes one, even if onPageStarted fires repeatedly.
		 */
		private boolean loading;

		LoginWebViewClient(RalveniaLoginDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Returning false lets the WebView load ordinary pages itself.
			if (!"ralvenia".equals(uri.getScheme())) {
				return false;
			}
			// Once an outcome has been reported, later ralvenia URLs are still swallowed but
			// report nothing.
			if (!dialog.finished) {
				dialog.finished = true;
				if ("login".equals(uri.getHost())) {
					Bundle values = new Bundle();
					for (String name : uri.getQueryParameterNames()) {
						values.putString(name, uri.getQueryParameter(name));
					}
					dialog.listener.onComplete(values);
				} else {
					dialog.listener.onCancel();
				}
				dialog.dismiss();
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!loading) {
				loading = true;
				dialog.showLoading();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (loading) {
				loading = false;
				dialog.hideLoading();
			}
			// Revealed on every finish, also when reached through onReceivedError.
			dialog.webView.setVisibility(View.VISIBLE);
			dialog.closeButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Releases the loading count and hides the loading dialog before the login dialog
			// itself is dismissed.
			onPageFinished(view, failingUrl);
			if (!dialog.finished) {
				dialog.finished = true;
				dialog.listener.onError(new RalveniaException(description));
				dialog.dismiss();
			}
		}
	}

	/**
	 * Reports cancel unless an outcome was already reported, and dismisses either way;
	 * onBackPressed also comes through here.
	 */
	static final class CloseClickListener implements View.OnClickListener {
		private final RalveniaLoginDialog dialog;

		CloseClickListener(RalveniaLoginDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			if (!dialog.finished) {
				dialog.finished = true;
				dialog.listener.onCancel();
			}
			dialog.dismiss();
		}
	}
}
