package com.ralvenia.sdk;

import android.app.ActivityManager;
import android.content.Context;

import java.security.MessageDigest;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for the tag-service requests: the signature hash, the locale and currency sent, and
 * whether a service of this app runs.
 */
final class RequestUtils {

	private RequestUtils() {
	}

	/** The SHA-1 of the text's UTF-8 bytes, in lower-case hexadecimal. */
	static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a service whose class has this simple name is running in this app. */
	static boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				if (context.getPackageName().equals(service.service.getPackageName())
						&& service.service.getClassName().endsWith("." + serviceName)) {
					return true;
				}
			}
		}
		return false;
	}

	static Locale getCurrencyLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	/** The locale as language_COUNTRY, e.g. fr_FR. */
	static String getLocale(Context context) {
		return getCurrencyLocale(context).toString();
	}

	/** The ISO 4217 code of the locale's currency; empty when the locale has no country. */
	static String getCurrencyCode(Context context, Locale locale) {
		try {
			return Currency.getInstance(locale).getCurrencyCode();
		} catch (RuntimeException e) {
			return "";
		}
	}

	static String formatCurrencyCode(String currencyCode) {
		return currencyCode == null ? "" : currencyCode.trim().toUpperCase(Locale.US);
	}
}
