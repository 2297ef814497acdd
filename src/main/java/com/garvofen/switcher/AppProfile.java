package com.garvofen.switcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvenia.sdk.IUserData;

import java.util.Locale;

/**
 * The user's profile, kept in the "app_profile" preferences, and handed to the scanner SDK as its
 * user data: gender, age (-1 unknown), year of birth (0 unknown) and zip code, with the tag
 * service's address and the chosen currency.
 */
public class AppProfile implements IUserData {

	private final SharedPreferences preferences;
	private final AppSettings settings;

	public AppProfile(Context context) {
		preferences = context.getSharedPreferences("app_profile", Context.MODE_PRIVATE);
		settings = new AppSettings(context);
	}

	/** Where the SDK sends its resolve requests: the tag service setting. */
	public String getRedirectUrl() {
		return AnalyticsLogger.getTagServiceUrl();
	}

	/** The currency chosen in the settings, as the SDK sends it ("" leaves the device's). */
	public String getCurrency() {
		return settings.getCurrency().toUpperCase(Locale.US);
	}

	/** Whether the user ever filled the profile in. */
	public boolean isActivated() {
		return preferences.getBoolean("activated", false);
	}

	public void setIsActivated(boolean activated) {
		preferences.edit().putBoolean("activated", activated).commit();
	}

	@Override
	public int getAge() {
		return preferences.getInt("age", -1);
	}

	public void setAge(int age) {
		preferences.edit().putInt("age", age).commit();
	}

	public int getYearOfBirth() {
		return preferences.getInt("year_of_birth", 0);
	}

	public void setYearOfBirth(int year) {
		preferences.edit().putInt("year_of_birth", year).commit();
	}

	@Override
	public String getZipCode() {
		return preferences.getString("zip_code", "");
	}

	public void setZipCode(String zipCode) {
		preferences.edit().putString("zip_code", zipCode).commit();
	}

	@Override
	public IUserData.Gender getGender() {
		return IUserData.Gender.valueOf(preferences.getString("gender", IUserData.Gender.UNKNOWN.name()));
	}

	public void setGender(IUserData.Gender gender) {
		preferences.edit().putString("gender", gender.name()).commit();
	}

	/** Whether the form differs from what is stored; the profile screen sets it. */
	public boolean isChanged() {
		return preferences.getBoolean("changed", false);
	}

	public void setChanged(boolean changed) {
		preferences.edit().putBoolean("changed", changed).commit();
	}
}
