/*
 * Hosts a web page in a WebView and sets what the back key does from the wa_ba query parameter of
 * each page's URL. onCreate appends wa_ba=wa_close to the start URL when it has none, builds the
 * layout and loads the page. The web view client parses each starting page's URL into a
 * BackActionInfo and stores it in the shared backAction field when it carries a back parameter.
 * onKeyDown reads that field to go back in history, close, or load a back URL built by a
 * reflective SDK call.
 */
package com.ralvenia.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.ralvenia.sdk.ISDK;
import com.ralvenia.sdk.Sdk;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * WebApp Activity
 */
public final class WebAppActivity extends Activity {

	/** Parameter URL key. */
	public static final String EXTRA_PARAM_URL = "EXTRA_PARAM_URL";
	/**
	 * Duration in milliseconds of both progress bar slide animations.
	 */
	public static final int LENGTH_ANIM = 250;
	/**
	 * Static, so it applies to every later instance; 0 means no header image, and any other value
	 * is used as a drawable resource id.
	 */
	public static int headerID = 0;
	/**
	 * Starts as a close action in onCreate and is replaced only by page loads whose URL has a
	 * non-empty wa_ba value.
	 */
	BackActionInfo backAction;
	TranslateAnimation progressHideAnimation;
	TranslateAnimation progressShowAnimation;
	WebView webView;

	/**
	 * Retains the back action and the back parameter (wa_ba) of the last
	 * parsed URL, together with its jsessionid.
	 */
	static class BackActionInfo {
		/**
		 * wa_back maps to BROWSER_BACK and wa_close to CLOSE_WEBAPP, both compared ignoring case;
		 * any other wa_ba value maps to OTHER_BACK.
		 */
		public enum Action {
			BROWSER_BACK, CLOSE_WEBAPP, OTHER_BACK;
		};

		/**
		 * Also kept when the URL has no wa_ba; onPageStarted discards such instances, so the
		 * default does not take effect there.
		 */
		private Action action = Action.OTHER_BACK;
		private String backParam;
		private String jsessionId;

		public static BackActionInfo fromUrl(URL parsedUrl,
				BackActionInfo previousbackActionInfo) {
			return new BackActionInfo(parsedUrl, previousbackActionInfo);
		}

		public static BackActionInfo newBrowserBackAction(
				final Context context) {
			return new BackActionInfo(Action.BROWSER_BACK, context);
		}

		public static BackActionInfo newCloseAction(final Context context) {
			return new BackActionInfo(Action.CLOSE_WEBAPP, context);
		}

		/**
		 * Construct a new {@link BackActionInfo} instance from an given action
		 * 
		 * @param action
		 * @param context
		 */
		private BackActionInfo(final Action action, final Context context) {
			this.action = action;
		}

		/**
		 * Construct a new {@link BackActionInfo} instance from an given URL /
		 * BackActionInfo instance
		 * 
		 * @param parsedUrl
		 * @param previousBackActionInfo
		 */
		private BackActionInfo(final URL parsedUrl,
				final BackActionInfo previousBackActionInfo) {
			// getQuery reads only the part after '?', so path parameters such as ";jsessionid="
			// before it are not seen.
			String query = parsedUrl.getQuery();
			this.jsessionId = getQueryParam(query, "jsessionid");
			this.backParam = getQueryParam(query, "wa_ba");
			if (this.backParam != null) {
				if (backParam.equalsIgnoreCase("wa_back")) {
					this.action = Action.BROWSER_BACK;
				} else if (backParam.equalsIgnoreCase("wa_close")) {
					this.action = Action.CLOSE_WEBAPP;
				} else {
					this.action = Action.OTHER_BACK;
				}
			}
			// Carries the session id forward so a later page without jsessionid still builds its
			// back URL with the last known one.
			if (previousBackActionInfo.getJsessionId() != null
					&& this.jsessionId == null) {
				this.jsessionId = previousBackActionInfo.getJsessionId();
			}
		}

		/**
		 * Get query parameters from a given URL
		 * 
		 * @param url
		 * @param paramName
		 * @return
		 */
		private String getQueryParam(String url, String paramName) {
			// Reparses the whole query on each call; the result is null when the name is absent
			// and "" when it appears without '='.
			Map<String, String> params = parseQuery(url);
			return (String) params.get(paramName);
		}

		/**
		 * Calls the non-public createBackURL(backParam, jsessionId) on the SDK instance by
		 * reflection; any exception, including a missing method, yields null.
		 */
		public String buildBackUrl() {
			String result = null;
			try {
				ISDK sdk = Sdk.Instance();
				Method m2;
				m2 = sdk.getClass().getDeclaredMethod("createBackURL",
						new Class[] { String.class, String.class });
				m2.setAccessible(true);
				result = (String) m2.invoke(sdk,
						new Object[] { getBackParam(), getJsessionId() });
				m2.setAccessible(false);
			} catch (Exception e) {
				result = null;
			}
			return result;
		}

		public Action getAction() {
			return this.action;
		}

		public String getBackParam() {
			return this.backParam;
		}

		public String getJsessionId() {
			return this.jsessionId;
		}

		/**
		 * Determine if the back parameter is missing; a back parameter value
		 * of null or "" doesn't count as a back parameter.
		 * 
		 * @return
		 */
		public boolean hasNoBackParam() {
			// A wa_ba that has no '=' parses to "", so it counts as missing too.
			return this.backParam == null || this.backParam.equals("");
		}

		/**
		 * Parse a given URL query and convert it to a key/value Map
		 * 
		 * @param query
		 * @return
		 */
		private Map parseQuery(String query) {
			Map<String, String> map = new HashMap<String, String>();
			if (query == null) {
				return map;
			}
			// '?', ';' and '&' separate pairs. For example "a=1;jsessionid=X" gives {a=1,
			// jsessionid=X} and "a=1&wa_ba=wa_back" gives {a=1, wa_ba=wa_back}.
			String[] splitted = query.split("[?;&]");
			for (String element : splitted) {
				String[] pair = element.split("=");
				// A pair without '=' maps its name to "", and a later duplicate name overwrites
				// the earlier value.
				map.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			return map;
		}
	}

	private static final void logFromClass(Class clazz, String source,
			String err_code) {
		logEvent(clazz.getSimpleName(), source, err_code);
	}

	/**
	 * Calls the static log(String, String, String) of the SDK class found by name; invoke with a
	 * null target works only because it is static, and every Throwable is swallowed so logging
	 * never affects the screen.
	 */
	private static final void logEvent(String event, String list,
			String eventLabel) {
		Class mobiTagClass;
		try {
			mobiTagClass = Class.forName("com.ralvenia.sdk.RalveniaSdk");
			Method method = mobiTagClass.getDeclaredMethod("log", new Class[] {
					String.class, String.class, String.class });
			method.setAccessible(true);
			method.invoke(null,
					new Object[] { event, list, eventLabel });
		} catch (Throwable e) {
		}
	}

	/**
	 * Handle the current back action.
	 */
	private void handleBackAction() {
		switch(this.backAction.getAction()) {
		   case BROWSER_BACK: 
		    // With history left the WebView goes back one page; on the first page the activity
		    // closes instead.
		    if (webView.canGoBack()) {
		    	webView.goBack();
		     } else {
				WebAppActivity.this.finish();
			 }
		     break;
		   case CLOSE_WEBAPP:
				WebAppActivity.this.finish();
		     break;
		   case OTHER_BACK:
		    // Loads whatever buildBackUrl returns, which is null when the reflective call fails.
		    this.webView.loadUrl(this.backAction.buildBackUrl());
		     break;
		   default:
		     break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Default before any page is parsed, so the back key closes the activity until a page
		// names another action.
		this.backAction = BackActionInfo.newCloseAction(this);
		Bundle params = getIntent().getExtras();
		String url = "";
		try {
			// With no extras, params is null and the exception is caught, leaving the URL empty.
			url = params.getString(EXTRA_PARAM_URL);
		} catch (Throwable t) {
		}
		if (url == null) {
			url = "";
		}
		if (url.indexOf("&wa_ba") == -1 && url.indexOf("?wa_ba") == -1) {
			url = url + (url.indexOf('?') == -1 ? "?" : "&") + "wa_ba=wa_close";
		}

		// Layout container
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// View switcher layout
		ViewSwitcher viewSwitcher = new ViewSwitcher(this);

		// Progress bar
		final ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setBackgroundColor(Color.GRAY);
		progressBar.setIndeterminate(false);

		// Loading view
		RelativeLayout loadingLayout = new RelativeLayout(this);
		ProgressBar spinner = new ProgressBar(this);
		spinner.setIndeterminate(true);
		RelativeLayout.LayoutParams spinnerLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(spinner, spinnerLayoutParam);
		loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		loadingLayout.setBackgroundColor(Color.GRAY);

		// Web View
		this.webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Add the two components to the switcher
		viewSwitcher.addView(loadingLayout);
		// Order matters: the switcher first shows child 0, the spinner layout, and onPageFinished
		// flips to this web view.
		viewSwitcher.addView(webView);
		LinearLayout.LayoutParams lPW = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1f);
		// Weight 1 makes the switcher take all height left below the header and the progress bar.
		viewSwitcher.setLayoutParams(lPW);

		// Optional header image
		if (WebAppActivity.headerID != 0) {
			ImageView header = new ImageView(getApplicationContext());
			header.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			header.setBackgroundResource(WebAppActivity.headerID);
			container.addView(header);
		}

		// Add the component to the container
		container.addView(progressBar);
		container.addView(viewSwitcher);

		// Show the container
		setContentView(container);

		// Slides the bar down by its own height over LENGTH_ANIM ms; the show animation runs the
		// reverse, and both read the height as it is when onCreate runs.
		progressHideAnimation = new TranslateAnimation(0, 0, 0,
				progressBar.getHeight());
		progressHideAnimation.setDuration(LENGTH_ANIM);
		progressShowAnimation = new TranslateAnimation(0, 0,
				progressBar.getHeight(), 0);
		progressShowAnimation.setDuration(LENGTH_ANIM);

		// Web view clients and settings
		WebappWebViewClient webViewClient = new WebappWebViewClient(this, viewSwitcher,
				progressBar);
		this.webView.setWebChromeClient(new WebappWebChromeClient(this, progressBar));
		// Pages need JavaScript enabled to run their scripts.
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.setWebViewClient(webViewClient);
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.loadUrl(url);
		this.webView.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key act once, and returning true stops the
		// default back handling from also finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			logFromClass(getClass(), "",
					"screen_" + "webapp" + "_physical_back_button");
			handleBackAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Follows the pages: each page that names a back action (wa_ba) sets the one the back key
	 * takes; links to other apps (tel:, mailto:, market:...) open them; the page shows once
	 * loaded, the progress bar only while loading.
	 */
	static final class WebappWebViewClient extends WebViewClient {
		private final WebAppActivity activity;
		private final ViewSwitcher switcher;
		private final ProgressBar progressBar;

		WebappWebViewClient(WebAppActivity activity, ViewSwitcher switcher, ProgressBar progressBar) {
			this.activity = activity;
			this.switcher = switcher;
			this.progressBar = progressBar;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load http and https pages itself, so those reach
			// onPageStarted.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (RuntimeException e) {
				logFromClass(WebAppActivity.class, "", "No app for " + url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// Built from the current backAction so the session id is carried over; an instance
				// without a wa_ba value is dropped.
				BackActionInfo info = BackActionInfo.fromUrl(new URL(url), activity.backAction);
				if (!info.hasNoBackParam()) {
					activity.backAction = info;
				}
			} catch (MalformedURLException e) {
				// Not a web address: the back action stays.
			}
			progressBar.setVisibility(View.VISIBLE);
			progressBar.startAnimation(activity.progressShowAnimation);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Flips only once: after the first page the web view is already current, so later
			// loads do not switch back to the spinner.
			if (switcher.getCurrentView() != view) {
				switcher.showNext();
			}
			progressBar.startAnimation(activity.progressHideAnimation);
			progressBar.setVisibility(View.GONE);
		}
	}

	static final class WebappWebChromeClient extends WebChromeClient {
		private final ProgressBar progressBar;

		WebappWebChromeClient(WebAppActivity activity, ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// WebView reports 0 to 100, which matches the horizontal bar's default maximum of 100.
			progressBar.setProgress(progress);
		}
	}
}
