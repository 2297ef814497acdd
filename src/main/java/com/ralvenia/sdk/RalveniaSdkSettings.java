/*
 * Keeps SDK settings in a private shared-preferences store: an install identifier and an integer
 * geolocation mode. The constructor makes sure an identifier exists, generating a random UUID the
 * first time and checking that it was written. The geolocation mode is read and written directly
 * in the same store.
 */
package com.ralvenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvenia.sdk.utils.SharedPreferencesUtils;

import java.util.UUID;

final class RalveniaSdkSettings implements ISdkSettings {
    private final String uuidKey = "MTAG_SDK_UUID";
    
	private Context appContext = null; 
	private SharedPreferences preferences = null;

    
	public RalveniaSdkSettings(Context context) {
		super();
    	String uuidInStorage = "";

    	if (context == null) {
    		throw new Error("Context can't be null");
    	} // if

    	appContext = context.getApplicationContext();
    	// Opened from the caller's context, while the mode methods reopen the same store by name
    	// from the application context.
    	preferences = context.getSharedPreferences("mtag_sdk_settings", Context.MODE_PRIVATE);
    	
		uuidInStorage = getPreference(preferences, uuidKey, "");
		
		// A new UUID is generated only when none is stored, so the same value is kept across
		// instances and launches until the stored data is cleared.
		if (uuidInStorage == null  ||  uuidInStorage.length() == 0) {
			setUUID(UUID.randomUUID().toString());
		} // if
	} // RalveniaSdkSettings()

	
	private static final String getPreference(SharedPreferences preferences, String preferenceKey, String defaultValue) {
		String preferenceValue = defaultValue;
		preferenceValue = preferences.getString(preferenceKey, defaultValue);
		return preferenceValue;
	} // getPreference(SharedPreferences, String, String)
	
	
	private static final void putPreference(SharedPreferences preferences, String preferenceKey, String preferenceValue) {
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putString(preferenceKey, preferenceValue);
		SharedPreferencesUtils.apply(editor); 
    } // putPreference(SharedPreferences, String, String)

	
	/**
	 * Null or empty values are ignored. After storing, the value is read back and an Error is
	 * thrown if it does not match.
	 */
	private final void setUUID(String uuid) {
		if (uuid == null  ||  uuid.length() == 0) {
		}
		else {
			putPreference(preferences, uuidKey, uuid);
			if (uuid.equals(getPreference(preferences, uuidKey, "")) == false) {
				throw new Error("Error storing UUID");
			} // if
		} // else
	} // setUUID(String)
	
	public int getGeolocalizationMode() {
		// Returns -1 when never set; RalveniaSdk posts its init task on -1 and starts the location
		// service only on 1.
		return appContext.getSharedPreferences("mtag_sdk_settings", Context.MODE_PRIVATE).getInt("MTAG_SDK_GLOBAL_GEOLOCALIZATION_DATA_ENABLED", -1);
	} // getGeolocalizationMode()
	

	public void setGeolocalizationMode(int geolocalizationMode) {
    	SharedPreferences sp = appContext.getSharedPreferences("mtag_sdk_settings", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit(); 

		editor.putInt("MTAG_SDK_GLOBAL_GEOLOCALIZATION_DATA_ENABLED", geolocalizationMode);
		
		SharedPreferencesUtils.apply(editor); 
	} // setGeolocalizationMode(int)


	/**
	 * Returns "" only if nothing is stored under the key.
	 */
	@Override
	public final String getUUID() {
		return getPreference(preferences, uuidKey, "");
	} // getUUID()
	
} // RalveniaSdkSettings
