package com.garvofen.common.ralvenia.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.garvofen.common.ralvenia.adapters.HistoryItem;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.RalveniaApplication;

/**
 * Sharing codes: the share dialog sends a code's content through the apps that take text; the
 * Twitter and Facebook accounts count as connected while their tokens are kept (default
 * preferences).
 */
public final class ShareUtils {

	public static final String TWITTER_TOKEN = "twitter_oauth_token";
	public static final String TWITTER_SECRET = "twitter_oauth_token_secret";
	public static final String FACEBOOK_TOKEN = "facebook_access_token";

	private static ShareCallback twitterStateCallback;

	private ShareUtils() {
	}

	/** The text a code is shared as: its title, then its content. */
	static String shareText(HistoryItem item) {
		return null == item.title || 0 == item.title.length() || item.title.equals(item.rawData) ? item.rawData
				: item.title + "\n" + item.rawData;
	}

	/** Asks to share the item; yes sends its text to the app the user picks. */
	public static Dialog createShareDialog(final Activity activity, final int id, final String name, final HistoryItem item,
			DialogInterface.OnDismissListener dismissListener) {
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.share_title).setMessage(shareText(item))
				.setPositiveButton(R.string.share_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Analytics.logEvent(name, "share");
						Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText(item));
						activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)));
						activity.removeDialog(id);
					}
				}).setNegativeButton(R.string.misc_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.removeDialog(id);
					}
				}).create();
		dialog.setOnDismissListener(dismissListener);
		return dialog;
	}

	public static boolean isTwitterConnected() {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RalveniaApplication.getInstance());
		return 0 != prefs.getString(TWITTER_TOKEN, "").length() && 0 != prefs.getString(TWITTER_SECRET, "").length();
	}

	public static boolean isFacebookConnected(Context context) {
		return 0 != PreferenceManager.getDefaultSharedPreferences(context).getString(FACEBOOK_TOKEN, "").length();
	}

	/** The callback told when the Twitter account gets connected or not. */
	public static void setTwitterStateCallback(ShareCallback callback) {
		twitterStateCallback = callback;
	}

	/** Tells the callback set (the settings screen) whether the Twitter account is now connected. */
	public static void notifyTwitterState(boolean connected) {
		if (twitterStateCallback != null) {
			twitterStateCallback.onShareFinished(connected);
		}
	}

	/** Runs the callback's step in the background, then tells it whether it worked. */
	public static void startShareTask(Activity activity, final ShareCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... nothing) {
				try {
					callback.share();
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				callback.onShareFinished(success);
			}
		}.execute();
	}
}
