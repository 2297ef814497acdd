/*
 * Shows a web app in a WebView. Its URL, an optional lottery scan-result URL and an optional POST
 * body come from intent extras, and two JavaScript bridges, WebappFunctions and LotteryFunctions,
 * let the page call the app. Each bridge entry point first checks ownPage, which
 * WebappWebViewClient resets on every page start by comparing the page host with the start host.
 * List work runs on a BackgroundExecutor, caches lists in mLists and answers through javascript:
 * calls posted to the WebView. scan parses a code through the SDK and loads the resolved link in
 * the same WebView.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.app.Activity;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.adapters.ListItem;
import com.garvofen.common.ralvenia.application.ParseTask;
import com.garvofen.common.ralvenia.application.TagExecuteManager;
import com.garvofen.common.ralvenia.application.TagExecuteManager.Action;
import com.garvofen.common.ralvenia.data.update.HistoryUpdate;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is used for loading web page.
 */
public final class ScreenWebApp extends ActivityBase {

	/**
	 * Intent extra keys read in onCreate. Without any extras, the URL and the scan-result URL stay
	 * empty and the POST body stays null.
	 */
	public static final String EXTRA_PARAM_URL = "EXTRA_PARAM_URL";
	public static final String EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT = "EXTRA_PARAM_URL_LOTTERY_SCAN_RESULT";
	public static final String EXTRA_PARAM_POST_DATA = "EXTRA_PARAM_POST_DATA";

	/**
	 * Duration in milliseconds of the progress bar's two slide animations.
	 */
	public static final int LENGTH_ANIM = 250;

	private LotteryApiInterface lotteryApi;
	WebView webView;
	WebappApiInterface webappApi;
	TranslateAnimation showAnimation;
	TranslateAnimation hideAnimation;

	/**
	 * Used by CreateListCallback to create a list from dialog 100. WebappApiInterface keeps a
	 * separate instance of its own.
	 */
	final ApplicationParserCallback parserCallback = new ApplicationParserCallback();

	/**
	 * Title and text for dialog 104. ErrorDialogRunnable sets them before the dialog is rebuilt,
	 * because onCreateDialog reads them only when it creates the dialog.
	 */
	String errorTitle = "";
	String errorMessage = "";
	
	/**
	 * Whether dialog 105 is up. Only ProgressOverlayRunnable reads and writes it, on the UI
	 * thread, so a repeated show or hide request does nothing.
	 */
	boolean progressVisible = false;

	/** The start page's host. The bridges answer only while a page of that host is shown. */
	String appHost;
	/**
	 * volatile because the bridge methods read it on the WebView's bridge thread while
	 * onPageStarted writes it on the UI thread. It is true until the first page starts loading.
	 */
	volatile boolean ownPage = true;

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
			// getExtras returns null when the intent carries no extras, so getString throws and
			// the catch keeps the default.
			url = extras.getString(ScreenWebApp.EXTRA_PARAM_URL);
		} catch (Throwable t) {}
		
		String urlLotteryScanResult = "";
		try {
			// trim on a missing extra throws, which leaves the empty default, meaning no lottery
			// scan-result URL.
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
		// Show moves the bar from its place down by its own height, and hide moves it from one
		// height below back to its place.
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

		// Only the host is kept. An empty or hostless start URL gives a null appHost, and then no
		// page counts as own once loading starts, so every gated bridge call is ignored.
		appHost = Uri.parse(url == null ? "" : url).getHost();
		WebViewClient webViewClient = new WebappWebViewClient(this, mSwitcher, progressBar);
		webView = (WebView) findViewById(R.id.screen_webapp_webview);
		webView.setWebChromeClient(new ProgressChromeClient(this, progressBar));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
		webappApi = new WebappApiInterface(this, webView);
		// The public methods of each interface become callable from the page under these names.
		webView.addJavascriptInterface(webappApi, "WebappFunctions");
		// Lottery start is logged only when a scan-result URL was given.
		if (urlLotteryScanResult.length() != 0) {
			Analytics.logEvent("screen_webapp", "lottery_started");
			AnalyticsLogger.log("ScreenWebApp", "WEBAPP", "lottery_started");
		}		
		lotteryApi = new LotteryApiInterface(this, webView, urlLotteryScanResult);
		webView.addJavascriptInterface(lotteryApi, "LotteryFunctions");

		// With a body, the URL is POSTed with the body encoded as UTF-8. If encoding or posting
		// throws, the page is loaded with a plain request instead.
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
			// Dialog for a new list's name. Its create action runs CreateListCallback, which is
			// given this dialog so it can read the typed text.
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
			// Dialogs 101, 102 and 103 are plain messages: a name already taken, a list already
			// holding 30 entries, and 30 lists already made. CreateListCallback and AddToListTask
			// raise them.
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

			// Built from errorTitle and errorMessage as they stand at creation time.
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

			// Wait dialog that the user cannot cancel, shown while a code from the page is parsed.
			// Only ProgressOverlayRunnable shows or removes it.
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

		// None of these dialogs closes on a touch outside it. An unknown id returns null.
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
		// Only the first back event counts, and held repeats go to super. It steps back through
		// the WebView's history and closes the screen only when there is none.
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
		// Both helpers may be called from any thread, for example from onParsingFinished or
		// ScanTask. runOnUiThread moves the dialog work to the UI thread.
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
			// Every page start decides afresh whether the bridges answer. A page on another host
			// turns them off until a page of the start host starts loading again.
			screen.ownPage = screen.appHost != null && screen.appHost.equals(Uri.parse(url).getHost());
			progressBar.setVisibility(View.VISIBLE);
			progressBar.startAnimation(screen.showAnimation);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.startAnimation(screen.hideAnimation);
			progressBar.setVisibility(View.GONE);
			// The WebView is shown once, on the first finished page. After that this check stops
			// any further flips.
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
			// Mirrors the WebView's load progress, reported from 0 to 100, in the bar.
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
			// Removing first makes onCreateDialog build dialog 104 again with the new title and
			// text, instead of reusing the cached one.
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
			// Acts only on a change of state, so two shows in a row open one dialog, and a hide
			// without a show removes nothing.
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
			// A blank name does nothing.
			String name = DialogSimpleEdit.getEditorText(dialog).trim();
			if (0 == name.length()) {
				return;
			}
			// Both checks use names cached in mLists by the last load. If no lists have loaded
			// yet, the names are empty and both checks pass.
			if (screen.webappApi.getListsNames().contains(name)) {
				screen.showDialog(101);
			} else if (screen.webappApi.getListsNames().size() >= 30) {
				screen.showDialog(103);
			} else {
				// The list is created asynchronously. Once it is saved, the page is sent the
				// reloaded lists through onListsUpdated, which does nothing unless an own page is
				// shown.
				screen.parserCallback.createMyListAsync(name, new ApplicationParserCallback.IDataBaseSaveMyListCallback() {
					public void onSaveToDataBaseComplete(long result, String listName) {
						screen.webappApi.onListsUpdated();
					}
				});
			}
		}
	}

	/**
	 * @description JavaScript interface for lottery callback mechanism.
	 */
	public static class LotteryApiInterface {

		Activity mActivity;
		WebView mWebView = null;
		String mUrlScanResult = "";

		LotteryApiInterface(Activity activity, WebView webView, String urlScanResult) {
			this.mActivity = activity;
			this.mWebView = webView;
			// A null URL becomes empty, and the URL is trimmed.
			mUrlScanResult = urlScanResult == null ? "" :  urlScanResult.trim();
		}

		public synchronized void toScanResult() {
			// Ignored unless an own page is shown. finish is posted to the WebView, so it runs on
			// the UI thread.
			if (!((ScreenWebApp) mActivity).ownPage) {
				return;
			}
			mWebView.post(new ScanResultRunnable(this));
		}


		/** toScanResult: back from the lottery to the scanned code's result (the scanner). */
		static final class ScanResultRunnable implements Runnable {
			private final LotteryApiInterface api;

			ScanResultRunnable(LotteryApiInterface api) {
				this.api = api;
			}

			public void run() {
				api.mActivity.finish();
			}
		}
	}

	/**
	 * @description JavaScript interface for web application callback mechanism.
	 */
	public static class WebappApiInterface implements IParserCallback {

		/**
		 * Raw list of ListDescriptor from the last load, or null before any load. Each load
		 * replaces the whole list rather than changing it.
		 */
		List mLists = null;
   

		private BackgroundExecutor mBackgroundExecutor = null;
		Activity mActivity;
		ApplicationParserCallback mParserCallback = null;
		WebView mWebView = null;


		WebappApiInterface(Activity activity, WebView webView) {
			this.mActivity = activity;
			this.mBackgroundExecutor = new BackgroundExecutor();
			this.mParserCallback = new ApplicationParserCallback();
			this.mWebView = webView;
		}

		final void executeJavascripFunction(String func, String param) {
			// Posted to the WebView because its methods must run on the UI thread, while callers
			// run on the executor.
			mWebView.post(new JavascriptExecutor(this, func, param));
		}

		final ListDescriptor getListDescriptorByName(String listName) {
			List lists = mLists;

			if (lists != null) {
				for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
					ListDescriptor descriptor = (ListDescriptor) iterator.next();

					// The first exact, case-sensitive match wins. Null is returned when no lists
					// are loaded or the name is absent.
					if (descriptor.name.equals(listName)) {
						return descriptor;
					}
				}
			}

			return null;
		}

		final String listToJson(ListDescriptor list) {
			JSONObject list_item = new JSONObject();
			try {
				// For example, a list "Books" with 3 entries that is not the favourites gives name
				// "Books", isFavorite 0, img "", pos "" and count 3.
				list_item.put("name", list.name);
				list_item.put("isFavorite", list.favorite ? 1 : 0);
				list_item.put("img", "");
				list_item.put("pos", "");
				list_item.put("count", list.count);
			} catch (Throwable t) {}
			return list_item.toString();
		}

		final String listsToJson(List lists) {
			JSONArray jsonArr = new JSONArray();
			if (lists != null) {
				for (Iterator iterator = lists.iterator(); iterator.hasNext();) {
					ListDescriptor list = (ListDescriptor) iterator.next();
					JSONObject list_item = new JSONObject();
					try {
						list_item.put("name", list.name);
						list_item.put("isFavorite", list.favorite ? 1 : 0);
						list_item.put("img", "");
						list_item.put("pos", "");
						list_item.put("count", list.count);
						jsonArr.put(list_item);
					} catch (Throwable t) {
						continue;
					}
				}
			}
			return jsonArr.toString();
		}

		final List loadLists() {
			final ArrayList lst = new ArrayList();

			// The list is returned after loadMyListsSync returns, so it holds whatever
			// ListsLoadCallback has added by then.
			mParserCallback.loadMyListsSync(new ListsLoadCallback(this, lst), null, mActivity.getApplicationContext());
			return lst;
		}

		/** Whether the page shown is of the start page's host, the only one that may call the bridge. */
		final boolean fromOwnPage() {
			return ((ScreenWebApp) mActivity).ownPage;
		}

		private void loadUrlInWebapp(String url) {
			mWebView.post(new LoadUrlRunnable(this, url));
		}

		/**
		 * Each gated entry point is synchronized on this interface and returns at once unless an
		 * own page is shown. The work itself goes to the executor or to the UI thread, so the
		 * page's call does not wait for it.
		 */
		public synchronized void addToList(String listName) {
			if (!fromOwnPage()) {
				return;
			}
			mBackgroundExecutor.execute(new AddToListTask(this, listName));
		}

		public synchronized void closeWebapp() {
			if (!fromOwnPage()) {
				return;
			}
			mActivity.runOnUiThread(new CloseWebappRunnable(this));
		}

		public synchronized void createList() {
			if (!fromOwnPage()) {
				return;
			}
			mActivity.runOnUiThread(new CreateListRunnable(this));
		}

		public synchronized void getLists() {
			if (!fromOwnPage()) {
				return;
			}
			mBackgroundExecutor.execute(new LoadListsTask(this));
		}

		/**
		 * Builds a new list of names on each call, empty when nothing has loaded. It has no
		 * ownPage check and is called natively by CreateListCallback.
		 */
		public synchronized List getListsNames() {
			List l = mLists;
			ArrayList lst = new ArrayList();
			if (l != null) {
				for (Iterator iterator = l.iterator(); iterator.hasNext();) {
					ListDescriptor descriptor = (ListDescriptor) iterator.next();
					lst.add(descriptor.name);
				}
				return lst;
			}
			return lst;
		}

		public void onListUpdated(ListDescriptor listDescr) {
			if (listDescr != null) {
				// position is passed as the ListItem id, matching ListsLoadCallback, which fills
				// position from getId. The count is copied back from newList after
				// updateListEntry, and the page is then sent the descriptor.
				ListItem newList = new ListItem(listDescr.name, listDescr.count, listDescr.favorite, listDescr.position);
				mParserCallback.updateListEntry(newList, null);
				listDescr.count = newList.getItemCount();
				mBackgroundExecutor.execute(new ListUpdateTask(this, listDescr));
			}
		}

		public synchronized void onListsUpdated() {
			if (!fromOwnPage()) {
				return;
			}
			mBackgroundExecutor.execute(new ListsRefreshTask(this));
		}

		@Override
		public void onParsingFinished(Tag tag, SdkError error, Object obj) {
			// A RESOLVED_TITLE field, when present, becomes the title. Otherwise HistoryUtils
			// supplies a default title.
			tag.setTitle(tag.getFields().containsKey("RESOLVED_TITLE")
					? (String) tag.getFields().get("RESOLVED_TITLE")
					: HistoryUtils.createDefaultTitle(tag)
			);

			ParseTask parseTask = TagExecuteManager.resolveTagAction(mActivity, tag, error, false, null, null);
			((ScreenWebApp) mActivity).showProgressOverlay(false);

			// Only EXECUTE_INTENT and SHOW_INFO_DIALOG act. Any other action just ends the wait.
			if (Action.EXECUTE_INTENT == parseTask.action) {
				if (parseTask.callback != null) {
					parseTask.callback.run();
				}

				// History entry for the parsed tag, timestamped now. HistoryUpdate completes it
				// with the resolved fields.
				HistoryItem histItem = new HistoryItem(
						System.currentTimeMillis(),
						HistoryUtils.getContentTypeName(tag.getContentType()),
						tag.getRawData(),
						tag.getContentType(),
						tag.getBarcodeType(),
						tag.getTitle(),
						"",
						-1L,
						false
				);

				String loadUrl = "";
				// URI is preferred to RESOLVED_LINK. With neither, an empty URL is loaded.
				if (tag.getFields().containsKey("URI")) {
					loadUrl = (String) tag.getFields().get("URI");
				} else if (tag.getFields().containsKey("RESOLVED_LINK")) {
					loadUrl = (String) tag.getFields().get("RESOLVED_LINK");
				}
				loadUrlInWebapp(loadUrl);

				// after link is opened, update history entry
				HistoryUpdate.applyResolvedData(mActivity, HistoryUpdate.UPDATE_HISTORY_TAG, SdkError.NONE, histItem, tag.getFields());

			} else if (Action.SHOW_INFO_DIALOG == parseTask.action) {
				((ScreenWebApp) mActivity).showErrorDialog(parseTask.title, parseTask.message);
			}
		}

		@Override // IParserCallback
		public void onParsingStarted(Tag tag, Object obj) {
		}

		public synchronized void scan(String listName) {
			if (!fromOwnPage()) {
				return;
			}
			mBackgroundExecutor.execute(new ScanTask(this, listName));
		}


		/** One of my lists as the page knows it. */
		static final class ListDescriptor {
			String name;
			int count;
			boolean favorite;
			long position;
		}

		/** Calls a function of the page with its argument (JSON). */
		static final class JavascriptExecutor implements Runnable {
			private final WebappApiInterface api;
			private final String function;
			private final String param;

			JavascriptExecutor(WebappApiInterface api, String function, String param) {
				this.api = api;
				this.function = function;
				this.param = param;
			}

			public void run() {
				// For example, function onListsLoaded with param [] becomes
				// javascript:onListsLoaded([]), and a null param gives an empty argument list.
				api.mWebView.loadUrl("javascript:" + function + "(" + (null == param ? "" : param) + ")");
			}
		}

		/** My lists, as descriptors: name, number of entries, favourites or not, place. */
		static final class ListsLoadCallback implements ApplicationParserCallback.IMyListsLoadedCallback {
			private final List lists;

			ListsLoadCallback(WebappApiInterface api, List lists) {
				this.lists = lists;
			}

			public void onMyListsLoaded(List<ListItem> loaded) {
				// Appends one descriptor per loaded item, in loaded order, taking position from
				// the item's id.
				for (int i = 0; i < loaded.size(); i++) {
					ListDescriptor list = new ListDescriptor();
					list.name = loaded.get(i).getName();
					list.count = loaded.get(i).getItemCount();
					list.favorite = loaded.get(i).isFavourite();
					list.position = loaded.get(i).getId();
					lists.add(list);
				}
			}
		}

		static final class LoadUrlRunnable implements Runnable {
			private final WebappApiInterface api;
			private final String url;

			LoadUrlRunnable(WebappApiInterface api, String url) {
				this.api = api;
				this.url = url;
			}

			public void run() {
				api.mWebView.loadUrl(url);
			}
		}

		/** getLists: the page gets my lists (onListsLoaded). */
		static class LoadListsTask implements Runnable {
			final WebappApiInterface api;

			LoadListsTask(WebappApiInterface api) {
				this.api = api;
			}

			public void run() {
				// Reloads on the executor thread and replaces mLists before answering, so later
				// name checks see this load.
				api.mLists = api.loadLists();
				api.executeJavascripFunction("onListsLoaded", api.listsToJson(api.mLists));
			}
		}

		/** The lists changed: the page gets them again (onListsUpdated). */
		static final class ListsRefreshTask extends LoadListsTask {
			ListsRefreshTask(WebappApiInterface api) {
				super(api);
			}

			@Override
			public void run() {
				// The same reload as LoadListsTask. Only the page function that is called differs.
				api.mLists = api.loadLists();
				api.executeJavascripFunction("onListsUpdated", api.listsToJson(api.mLists));
			}
		}

		/** One list changed: the page gets it (onListUpdated). */
		static final class ListUpdateTask implements Runnable {
			private final WebappApiInterface api;
			private final ListDescriptor list;

			ListUpdateTask(WebappApiInterface api, ListDescriptor list) {
				this.api = api;
				this.list = list;
			}

			public void run() {
				api.executeJavascripFunction("onListUpdated", api.listToJson(list));
			}
		}

		/** addToList: the page shown joins the list as a web code (a full list, 30 entries, refuses it). */
		static final class AddToListTask implements Runnable {
			private final WebappApiInterface api;
			private final String listName;

			AddToListTask(WebappApiInterface api, String listName) {
				this.api = api;
				this.listName = listName;
			}

			public void run() {
				// Lists are loaded on demand when the page has not asked for them yet.
				if (null == api.mLists) {
					api.mLists = api.loadLists();
				}
				final ListDescriptor list = api.getListDescriptorByName(listName);
				if (null == list) {
					return;
				}
				// With 30 entries or more, dialog 102 is shown on the UI thread and nothing is
				// added.
				if (list.count >= 30) {
					api.mActivity.runOnUiThread(new Runnable() {
						public void run() {
							api.mActivity.showDialog(102);
						}
					});
					return;
				}
				// The page's URL and title can only be read on the UI thread. This task posts the
				// read and waits on the latch for up to 5 seconds, and a timeout, an interrupt or
				// a page without a URL adds nothing.
				final String[] page = new String[2];
				final CountDownLatch read = new CountDownLatch(1);
				api.mWebView.post(new Runnable() {
					public void run() {
						page[0] = api.mWebView.getUrl();
						page[1] = api.mWebView.getTitle();
						read.countDown();
					}
				});
				try {
					if (!read.await(5, TimeUnit.SECONDS) || null == page[0]) {
						return;
					}
				} catch (InterruptedException e) {
					return;
				}
				// The page becomes a QR web tag with its URL as raw data. A null title becomes
				// empty.
				Tag tag = new Tag(page[0], BarcodeType.BARCODE_TYPE_QR);
				tag.setContentType(ContentType.WEB);
				tag.setTitle(null == page[1] ? "" : page[1]);
				long now = System.currentTimeMillis();
				// The favourites list is addressed by its flag with a null name, and any other
				// list by its name. Both time arguments are the same moment.
				api.mParserCallback.insertTagIntoList(list.favorite ? null : list.name, list.favorite, tag, now, now);
				api.onListUpdated(list);
			}
		}

		static final class CloseWebappRunnable implements Runnable {
			private final WebappApiInterface api;

			CloseWebappRunnable(WebappApiInterface api) {
				this.api = api;
			}

			public void run() {
				api.mActivity.finish();
			}
		}

		/** createList: the new-list dialog. */
		static final class CreateListRunnable implements Runnable {
			private final WebappApiInterface api;

			CreateListRunnable(WebappApiInterface api) {
				this.api = api;
			}

			public void run() {
				// Removing first makes onCreateDialog build a fresh dialog 100, instead of reusing
				// the cached one with its old text.
				api.mActivity.removeDialog(100);
				api.mActivity.showDialog(100);
			}
		}

		/** scan: the page's code is parsed (a wait dialog meanwhile), then run in the web app. */
		static final class ScanTask implements Runnable {
			private final WebappApiInterface api;
			private final String code;

			ScanTask(WebappApiInterface api, String code) {
				this.api = api;
				this.code = code;
			}

			public void run() {
				// A null or blank code does nothing and shows no overlay. Otherwise the trimmed
				// code is parsed as a QR tag with the interface as callback, and onParsingFinished
				// takes the overlay down.
				if (null == code || 0 == code.trim().length()) {
					return;
				}
				((ScreenWebApp) api.mActivity).showProgressOverlay(true);
				Sdk.Instance().getParser().parse(new Tag(code.trim(), BarcodeType.BARCODE_TYPE_QR), api, 1, api.mActivity, null);
			}
		}
	}
}
