/*
 * Stores and reads app settings in the default shared preferences. Text values for keys other than
 * currency are saved as strings. Every other value is saved as an int, with the currency turned
 * into its position in the currency array and turned back into the name when read. The web-service
 * currency comes from the same saved position in a second, parallel array.
 */
package com.garvofen.ralvenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvofen.ralvenia.R;

import java.util.Arrays;

public class RalveniaConfigs {

	public static final String SOUND = "sound";
	public static final String VIBRATION = "vibration";
	public static final String NOTIFICATIONS = "notifications";
	public static final String CURRENCY = "currency";
	public static final String GPS = "gps";
	private static final String TAG = "MT_CONFIGURATION";

	private static final int DEFAULT_SOUND = 1;
	private static final int DEFAULT_VIBRATION = 1;
	private static final int DEFAULT_NOTIFICATIONS = 1;
	private static final int DEFAULT_GPS = 1;
	private static final int DEFAULT_CURRENCY = 0;

	private Context context;
	private String[] currency;
	private String[] currencyWs;

	public RalveniaConfigs(Context context) {
		super();
		this.context = context;
		// Both arrays are loaded once, and getConfig and getWSCurrency index them by the same
		// stored position, so their entries must line up.
		currency = context.getResources().getStringArray(R.array.currency);
		currencyWs = context.getResources().getStringArray(R.array.currencyWs);
	}

	/** Method used to configure the app; the currency is stored as its index in the currency array */
	public void setConfig(String key, Object value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		if (value instanceof String && !key.equals(CURRENCY)) {
			// a text setting (version "c": the time of the last ad)
			edit.putString(key, (String) value).commit();
			return;
		}
		// For currency the name is looked up in the array, so the second entry is saved as 1;
		// other keys must already hold an Integer or the cast throws.
		Integer aux = (Integer) (key.equals(CURRENCY) ? Arrays.asList(currency).indexOf(value) : value);
		edit.putInt(key, aux);
		edit.commit();
	}

	/** Method used to return the configurations, returns Object to casted */
	public Object getConfig(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored type is checked first because a key saved as a string cannot be read back
		// with getInt.
		if (preferences.getAll().get(key) instanceof String) {
			return preferences.getString(key, null);
		}
		int value = preferences.getInt(key, getDefault(key));
		return (key.equals(CURRENCY)) ? currency[value] : value;
	}

	/**
	 * Unset sound, vibration, GPS and notifications default to 1 (on), while currency and unknown
	 * keys fall back to 0, the first currency.
	 */
	private int getDefault(String key) {
		if (key.equals(RalveniaConfigs.SOUND)
				|| key.equals(RalveniaConfigs.VIBRATION)
				|| key.equals(RalveniaConfigs.GPS))
			return 1;
		else if (key.equals(RalveniaConfigs.CURRENCY))
			return 0;
		else if (key.equals(RalveniaConfigs.NOTIFICATIONS))
			return 1;
		else
			return 0;
	}

	public String getWSCurrency() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int pos = preferences.getInt(RalveniaConfigs.CURRENCY, 0);
		return currencyWs[pos];
	}
}
