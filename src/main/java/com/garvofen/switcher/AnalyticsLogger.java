package com.garvofen.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garvofen.ralvenia.R;

/**
 * The app's log, and the servers it talks to. Each address is a setting: the value stored under
 * its key in the "server_settings" preferences, else the app's default (the string resource of
 * that name).
 */
public final class AnalyticsLogger {

	public static final String SETTINGS = "server_settings";

	private static Context context;

	private AnalyticsLogger() {
	}

	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static void log(String tag, String level, String message) {
		if ("error".equals(level)) {
			Log.e(tag, message);
		} else if ("warning".equals(level)) {
			Log.w(tag, message);
		} else if ("debug".equals(level)) {
			Log.d(tag, message);
		} else {
			Log.i(tag, message);
		}
	}

	private static String setting(String key, int defaultId) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		return settings.getString(key, context.getString(defaultId));
	}

	/** The tag service, which resolves indirect codes and products for the scanner SDK. */
	public static String getTagServiceUrl() {
		return setting("tag_service_url", R.string.server_tag_service_url);
	}

	/** The ad-selection service (version "c"'s ad screen). */
	public static String getAdSelectionUrl() {
		return setting("ad_selection_url", R.string.server_ad_selection_url);
	}

	/** Twitter's OAuth addresses (request_token, authorize and access_token follow it). */
	public static String getTwitterOAuthUrl() {
		return setting("twitter_oauth_url", R.string.server_twitter_oauth_url);
	}

	/** The web app's page. */
	public static String getWebAppUrl() {
		return setting("webapp_url", R.string.server_webapp_url);
	}

	/** The lottery result page and the form data to post to it. */
	public static String[] getLotteryResultConfig() {
		return new String[] { setting("lottery_result_url", R.string.server_lottery_result_url),
				setting("lottery_result_post", R.string.server_lottery_result_post) };
	}

	/** The lottery terms' title and page. */
	public static String[] getLotteryTermsConfig() {
		return new String[] { context.getString(R.string.lottery_terms), setting("lottery_terms_url", R.string.server_lottery_terms_url) };
	}

	/** The account's sign-in page. */
	public static String getLoginUrl() {
		return setting("login_url", R.string.server_login_url);
	}

	/** The sign-in page for a known e-mail (with a query, to which "&email=" is added). */
	public static String getEmailLoginUrl() {
		return setting("email_login_url", R.string.server_email_login_url);
	}

	/** The account's synchronisation service. */
	public static String getSyncUrl() {
		return setting("sync_url", R.string.server_sync_url);
	}
}
