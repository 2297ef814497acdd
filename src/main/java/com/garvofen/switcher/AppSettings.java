package com.garvofen.switcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the "app_settings" preferences: sound, vibration, location, push
 * notifications, the lottery, the online lookup of products, the currency, and the web prefixes
 * of the codes the scanner rewrites.
 */
public class AppSettings {

	private final SharedPreferences preferences;

	public AppSettings(Context context) {
		preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	private boolean get(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	private void set(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public boolean isSoundEnabled() {
		return get("sound", true);
	}

	public void setSoundEnabled(boolean enabled) {
		set("sound", enabled);
	}

	public boolean isVibrationEnabled() {
		return get("vibration", true);
	}

	public void setVibrationEnabled(boolean enabled) {
		set("vibration", enabled);
	}

	public boolean isGeolocationEnabled() {
		return get("geolocation", false);
	}

	public void setGeolocationEnabled(boolean enabled) {
		set("geolocation", enabled);
	}

	public boolean isPushNotifEnabled() {
		return get("push_notifications", true);
	}

	public void setPushNotifEnabled(boolean enabled) {
		set("push_notifications", enabled);
	}

	public boolean isLotteryAllowed() {
		return get("lottery", true);
	}

	public void setLotteryAllowed(boolean allowed) {
		set("lottery", allowed);
	}

	/** Whether products are looked up online: on once the lottery's terms are accepted. */
	public boolean isRemoteLookupEnabled() {
		return get("remote_lookup", false);
	}

	public void setRemoteLookupEnabled(boolean enabled) {
		set("remote_lookup", enabled);
	}

	/** The currency code, "" until the user chooses one. */
	public String getCurrency() {
		return preferences.getString("currency", "");
	}

	public void setCurrency(String currency) {
		preferences.edit().putString("currency", currency).commit();
	}

	/** The web prefixes (separated by ';') of the codes the scanner rewrites. */
	public String getPrefixDns() {
		return preferences.getString("prefix_dns", "http://rv.example/;https://rv.example/");
	}
}
