/*
 * Holds the SDK's runtime state and turns a scanned barcode into signed request URLs enriched with
 * device, app, user and location data. initialize caches device and app facts in static fields,
 * checks the key, creates the settings, logger and (for a valid key) resolver and parser, and only
 * then sets initialized. Nearly every other method checks initialized and does nothing, returns
 * null or returns defaults until it is set. Location fixes come in through
 * setGeoLocationAndAddress and setCountryForGeoLocation, are formatted by getLocationData with
 * sentinel values, and are merged into the request map by getRequestParameters. shutdown releases
 * components and clears instance state, but leaves the static device facts in place.
 */
package com.ralvenia.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.decoder.IDecoder;
import com.ralvenia.sdk.parser.IParser;
import com.ralvenia.sdk.resolver.IResolver;
import com.ralvenia.sdk.utils.SdkUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class RalveniaSdk implements ISDK {
	/**
	 * Device and app facts are static, so every instance shares them; they stay empty until
	 * initialize fills them and are not cleared by shutdown.
	 */
	private static String androidVersion = "";
	private static String brand = "";
	private static String device = "";
	private static String displaySize = "";
	private static String versionName =  "";
	private static String buildNumber = "";
	private static String flavor =  "";
	
	/**
	 * Read by log; changed only through setIsLogEnabled, and shared by all instances.
	 */
	private static boolean logEnabled = false;
	
	private Context context = null;	
	private IUserData userData = null;
	/**
	 * Receives every location handed to setGeoLocationAndAddress, and receives null when the
	 * geolocation flag flips; initialize and shutdown reset it to null.
	 */
	private LocationListener locationListener;
	/**
	 * Set to false when startService throws; stopLocationService leaves it unchanged if
	 * stopService throws.
	 */
	private boolean locationServiceRunning;
	RalveniaSdkSettings settings = null;
	private TagResolver resolver = null;
	private TagParser parser = null;
	private TagLogger tagLogger = null;

	private boolean initialized = false;
	private boolean geolocalizationEnabled = false;
	/**
	 * Last stored fix; null while geolocation is enabled means no data yet, which getLocationData
	 * reports as -100/-200.
	 */
	private Location geoLocation = null;
	private String geoAddress = null;
	private String geoCountry = "";	
	
    /**
     * Each dialog is set back to null by its dismiss method so a second dismiss does nothing.
     */
    AlertDialog firstDialog = null;
    AlertDialog secondDialog = null;
    
    int pendingState = -1;
	
	/**
	 * Takes the result of key validation in initialize and selects which decoder class
	 * getDecoderObject loads.
	 */
	private boolean useStandardDecoder = false;
	
	/**
	 * Created with the instance rather than in initialize, so getDecoder returns it even before
	 * initialize or after shutdown.
	 */
	private IDecoder decoder = new DefaultDecoder(this);

    
	public RalveniaSdk() {
		super();
	} // RalveniaSdk()
	
	
	/**
	 * InitTask runs later on the main thread, after initialize has returned and released this
	 * object's lock.
	 */
	private void postInit(Context context) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new InitTask(this, context));
	} // postInit(Context)

	
	/**
	 * Same as postInit but for StopTask, also queued on the main looper.
	 */
	final void postStop(Context context) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new StopTask(this, context));
	} // postStop(Context)
	
	
	/**
	 * Returns false before initialize and after shutdown, whatever the flag holds.
	 */
	final synchronized boolean isGeolocalizationActive() {
		boolean b = false;
		if (initialized == true) {
			b = geolocalizationEnabled;
		} // if
		return b;
	} // isGeolocalizationActive()
	
	
	/**
	 * Chooses the base URL in this order: a getBackUrl method declared on the user data class,
	 * then the resource string, then the built-in default. Example: base B, raw data "a b", no
	 * session gives "B?wa_ba=a+b"; with session S it gives "B;jsessionid=S?wa_ba=a+b". Returns ""
	 * when not initialized or there is no user data. The early return for an empty session skips
	 * the log call.
	 */
	private final synchronized String createBackURL(String barcodeRawData, String httpSessionId) {
		String s = "";
		if (initialized == true  &&  userData != null) {
			try {
				// aca voy a tener tres posibilidades:
				//   1. La que quiere el desarrollador
				//   2. La que esta en los recursos
				//   3. La por defecto
				String wa_back_url = "";

				// primero validar si userData tiene el metodo implementado
				try {
	    			// getDeclaredMethod only finds a method declared on userData's own runtime
	    			// class, not an inherited one; any failure, including a non-String result,
	    			// falls back to "".
	    			Method method = userData.getClass().getDeclaredMethod("getBackUrl");
	    			method.setAccessible(true);
	    			wa_back_url = (String) method.invoke(userData);
	    			method.setAccessible(false);
				} // try
				catch (Throwable e) {
					wa_back_url = "";
				} // catch
				
				// si no esta implementado tomarlo de los recursos
				if (wa_back_url.length() == 0) {
					// A value equal to the resource name itself is treated as not found.
					wa_back_url = SdkUtils.getStringFromResources(context, "back_request_url");
					if ("back_request_url".equalsIgnoreCase(wa_back_url)) {
						wa_back_url = "";
					}
				}
				
				// si no esta en los recursos, usar la por defecto
				if (wa_back_url.length() == 0) {
					wa_back_url = "http://www.tagservice.example/webapp/back.html";
				} // if
				
				// URLEncoder uses form encoding, so spaces become '+'.
				s = wa_back_url + "?" + "wa_ba" + "=" + URLEncoder.encode(barcodeRawData, "UTF-8");
	
				// agregar el de la session si tiene
				if (httpSessionId == null  ||  httpSessionId.equals("")) {
					// no es necesario agregarlo
					return s;
				} // if
				else {
					// The session id goes in as a path parameter before the query and is not
					// encoded.
					s = wa_back_url + ";" + "jsessionid" + "=" + httpSessionId + "?" + "wa_ba" + "=" + URLEncoder.encode(barcodeRawData, "UTF-8");
				} // else
			} // try
			catch (Throwable e) {
				// Any failure, including a null value passed to encode, becomes an Error whose
				// message carries the caught throwable's cause rather than the throwable.
				throw new Error("Can not create back url: " + e.getCause());
			} // catch
        } // if

		log(getClass().getSimpleName(), "WebApp Back URL", s);
		
		return s;
	} // createBackURL(String, String)
	
	
	/**
	 * Picks the base URL the same way createBackURL does, then appends every parameter in a fixed
	 * order and signs the result. The signature is computed over exactly the text appended before
	 * it, so changing the order, adding a field or changing how a value is encoded changes the
	 * signature. Returns "" when not initialized or there is no user data.
	 */
	private final synchronized String createRedirectUrl(String barcodeContent, String barcodeFormat, String barcodeType, boolean socketInd, boolean jsonInd) {
		String redirectUrl = "";
		if (initialized == true  &&  userData != null) {
			try {
		        StringBuilder contenido = new StringBuilder();
		        
				// aca voy a tener tres posibilidades:
				//   1. La que quiere el desarrollador
				//   2. La que esta en los recursos
				//   3. La por defecto
				String wa_url = "";
				
				int wa_version = 3;  			// version por defecto
				
				// primero validar si userData tiene el metodo implementado
				try {
	    			Method method = userData.getClass().getDeclaredMethod("getRedirectUrl");
	    			method.setAccessible(true);
	    			wa_url = (String) method.invoke(userData);
	    			method.setAccessible(false);
				} // try
				catch (Throwable e) {
					wa_url = "";
				} // catch
				
				// si no esta implementado tomarlo de los recursos
				if (wa_url.length() == 0) {
					wa_url = SdkUtils.getStringFromResources(context, "mtag_sdk_redirect_url");
					if ("mtag_sdk_redirect_url".equalsIgnoreCase(wa_url)) {
						wa_url = "";
					}
				}
				
				// si no esta en los recursos, usar la por defecto
				if (wa_url.length() == 0) {
					// The default base ends in '?', so the query begins with "&os=".
					wa_url = "http://www.tagservice.example/service?";
				} // if
				
				// averiguar cual version invocar
				try {
	    			// A missing method, a non-Integer result or a null that fails to unbox all
	    			// fall back to version 3.
	    			Method method = userData.getClass().getDeclaredMethod("getWebappVersion");
	    			method.setAccessible(true);
	    			wa_version = (Integer) method.invoke(userData);
	    			method.setAccessible(false);
				} // try
				catch (Throwable e) {
					wa_version = 3;
				} // catch
				
				// Keys in the returned map are the literal "&name=" prefixes used below.
				Map<String, String> params = getRequestParameters(barcodeContent, barcodeFormat, barcodeType, wa_version, socketInd, jsonInd);
				
				// os, osvers, uuid, format, type, gen, age, la, lo, cell, lac, webapp, socket,
				// response and sdk go in unencoded; all other values pass through URLEncoder,
				// which throws on null.
				contenido.append("&os=").append(params.get("&os="));	
				contenido.append("&osvers=").append(params.get("&osvers="));	
				contenido.append("&brand=").append(URLEncoder.encode(params.get("&brand="), "UTF-8"));	
				contenido.append("&model=").append(URLEncoder.encode(params.get("&model="), "UTF-8"));	
				contenido.append("&size=").append(URLEncoder.encode(params.get("&size="), "UTF-8"));	
				contenido.append("&flavor=").append(URLEncoder.encode(params.get("&flavor="), "UTF-8"));	
				contenido.append("&version=").append(URLEncoder.encode(params.get("&version="), "UTF-8"));	
				contenido.append("&build=").append(URLEncoder.encode(params.get("&build="), "UTF-8"));	
				contenido.append("&uuid=").append(params.get("&uuid="));
				contenido.append("&locale=").append(URLEncoder.encode(params.get("&locale="), "UTF-8"));	
				contenido.append("&country=").append(URLEncoder.encode(params.get("&country="), "UTF-8"));	
				contenido.append("&cont=").append(URLEncoder.encode(params.get("&cont="), "UTF-8"));	
				contenido.append("&format=").append(params.get("&format="));
				contenido.append("&type=").append(params.get("&type="));
				contenido.append("&gen=").append(params.get("&gen="));
				contenido.append("&age=").append(params.get("&age="));
				contenido.append("&zipcode=").append(URLEncoder.encode(params.get("&zipcode="), "UTF-8"));	
				contenido.append("&currency=").append(URLEncoder.encode(params.get("&currency="), "UTF-8"));	
				contenido.append("&la=").append(params.get("&la="));
				contenido.append("&lo=").append(params.get("&lo="));
				contenido.append("&cell=").append(params.get("&cell="));
				contenido.append("&lac=").append(params.get("&lac="));
				contenido.append("&address=").append(URLEncoder.encode(params.get("&address="), "UTF-8"));	

				// getRequestParameters sets webapp and response in every case; only socket can be
				// missing, when socketInd is false.
				if (params.containsKey("&webapp=")) {
					contenido.append("&webapp=").append(params.get("&webapp="));	
				} // if
				
				if (params.containsKey("&socket=")) {
					contenido.append("&socket=").append(params.get("&socket="));	
				} // if

				if (params.containsKey("&response=")) {
					contenido.append("&response=").append(params.get("&response="));	
				} // if
				
				contenido.append("&sdk=").append(params.get("&sdk="));	
				
				// This is the exact text that gets signed; the secret below is appended to it only
				// for hashing and never goes into the URL.
				String firma = contenido.toString(); // obtiene todos los parametros
				String token = "<signature-secret>"; 
				String sig = firma + token;
				String signature = RequestUtils.hash(sig);
				
				contenido.append("&signature=").append(signature); 
				redirectUrl = wa_url + contenido.toString();
			} // try
			catch (Throwable e) {
				throw new Error("Can not create redirect url: " + e.getCause());
			} // catch
        } // if

		log(getClass().getSimpleName(), "Redirect URL", redirectUrl);
		
		return redirectUrl;
	} // createRedirectUrl(String, String, String, boolean, boolean)
	
	
	/**
	 * Starts the service only if RequestUtils does not already report it running under the class's
	 * simple name.
	 */
	private final void startLocationService() {
		if (initialized == true) {
			if (RequestUtils.isServiceRunning(context, LocationService.class.getSimpleName()) == false) {
				try {
					Intent intent = new Intent(context, LocationService.class);
					context.startService(intent);
					locationServiceRunning = true;
				} // try
				catch(Throwable t) {
					locationServiceRunning = false;
				} // catch
			} // if
		} // if
	} // startLocationService()
	
	
	/**
	 * Stops the service only if it is reported running, and ignores a failure to stop it.
	 */
	private final void stopLocationService() {
		if (initialized == true) {
			if (RequestUtils.isServiceRunning(context, LocationService.class.getSimpleName()) == true) {
				try {
					Intent intent = new Intent(context, LocationService.class);
					context.stopService(intent);
					locationServiceRunning = false;
				} // try
				catch(Throwable t) {
				} // catch
			} // if
		} // if
	} // stopLocationService()
	

	final void dismissFirstDialog() {
		if (firstDialog != null) {
			firstDialog.dismiss();
			firstDialog = null;
		} // if
	} // dismissFirstDialog()
	
	
	final void dismissSecondDialog() {
		if (secondDialog != null) {
			secondDialog.dismiss();
			secondDialog = null;
		} // if
	} // dismissSecondDialog()
	

	/**
	 * Loads StandardDecoder when the key was valid and SecurityDecoder otherwise, through a public
	 * no-argument constructor. Returns null when not initialized or when the class or constructor
	 * cannot be loaded.
	 */
	@SuppressWarnings("unchecked")
	private synchronized Object getDecoderObject() {
		Object obj = null;
		if (initialized == true) {
			if (useStandardDecoder == true) {
				try {
		        	Class classDefinition = Class.forName("com.ralvenia.sdk.activity.StandardDecoder");
					Constructor constructor = classDefinition.getConstructor();
					constructor.setAccessible(true); // the class is package-private
					obj = constructor.newInstance();
				} // try
				catch (Exception e) {
					// ni idea de que hacer aca
				} // catch
			} // if
			else {
				try {
		        	Class classDefinition = Class.forName("com.ralvenia.sdk.activity.SecurityDecoder");
					Constructor constructor = classDefinition.getConstructor();
					constructor.setAccessible(true); // the class is package-private
					obj = constructor.newInstance();
				} // try
				catch (Exception e) {
					// ni idea de que hacer aca
				} // catch
			} // if
		} // if

		return obj;
	} // getDecoderObject()
	
	
	/**
	 * Needs userData and settings to be non-null; its only shown caller runs after the initialized
	 * check. For flavor, locale, country and currency, a method declared on the user data class
	 * wins, and an empty or failed result falls back to a device or stored value.
	 */
	private final Map<String, String> getRequestParameters(String barcode, String format, String type, int wa_version, boolean socketInd, boolean jsonInd) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("&os=", "android");
		map.put("&osvers=", androidVersion);
		map.put("&brand=", brand);
		map.put("&model=", device);
		map.put("&size=", displaySize);

		String flavor;
		
		// try to get from userdata
		try {
			Method method = userData.getClass().getDeclaredMethod("getFlavor");
			method.setAccessible(true);
			flavor = (String) method.invoke(userData);
			method.setAccessible(false);
		} // try
		catch (Throwable e) {
			flavor = "";
		} // catch
		
		// if not from userdata get the package name
		if (flavor.length() == 0) {
			// Fallback is the last segment of the package name; for example "com.acme.shop" gives
			// "shop".
			flavor = RalveniaSdk.flavor;
		}
		
		map.put("&flavor=", flavor);
		map.put("&version=", RalveniaSdk.versionName);
		map.put("&build=", RalveniaSdk.buildNumber);
		// initialize creates the settings object, whose constructor stores a UUID if none exists.
		map.put("&uuid=", settings.getUUID().toLowerCase()); 
		
		String userDataLocale;
		
		// try to get from userdata
		try {
			Method method = userData.getClass().getDeclaredMethod("getLocale");
			method.setAccessible(true);
			userDataLocale = (String) method.invoke(userData);
			method.setAccessible(false);
		} // try
		catch (Throwable e) {
			userDataLocale = "";
		} // catch
		
		// if not from userdata get from the devise
		if (userDataLocale.length() == 0) {
			userDataLocale = RequestUtils.getLocale(context);
		}
		
		map.put("&locale=", userDataLocale);
		
		String userDataCountry;
		
		// try to get from userdata
		try {
			Method method = userData.getClass().getDeclaredMethod("getCountry");
			method.setAccessible(true);
			userDataCountry = (String) method.invoke(userData);
			method.setAccessible(false);
		} // try
		catch (Throwable e) {
			userDataCountry = "";
		} // catch
		
		// if not from userdata get from the devise
		if (userDataCountry.length() == 0) {
			// Falls back to the network country, then the geolocated country, then the default
			// locale.
			userDataCountry = getCountryCode(context);
		}
		
		map.put("&country=", userDataCountry);
		
		map.put("&cont=", barcode);
		map.put("&format=", format);
		map.put("&type=", type);
		
		// UserData
		
		IUserData.Gender userSex = userData.getGender();
		String sex = "";
		// Any other gender value, including null, is sent as an empty string.
		if (IUserData.Gender.MALE == userSex) {
			sex = "male";
		} // if
		else if (IUserData.Gender.FEMALE == userSex) {
			sex = "female";
		} // else if
		
		map.put("&gen=", sex);
		
		int userAge = userData.getAge();
		// An age of zero or less is sent as an empty string.
		map.put("&age=", (userAge > 0) ? String.valueOf(userAge) : "" );

		map.put("&zipcode=", userData.getZipCode());
		
		String currencyCode;
		
		// try to get from userdata
		try {
			Method method = userData.getClass().getDeclaredMethod("getCurrency");
			method.setAccessible(true);
			currencyCode = (String) method.invoke(userData);
			method.setAccessible(false);
		} // try
		catch (Throwable e) {
			currencyCode = "";
		} // catch
		
		// if not from userdata get from the devise
		if (currencyCode.length() == 0) {
			currencyCode = RequestUtils.getCurrencyCode(context, RequestUtils.getCurrencyLocale(context));
		}
		
		map.put("&currency=", RequestUtils.formatCurrencyCode(currencyCode));
		
		// Geolocalizacion
		
		// Set default values
		// Latitude >> -110 no enabled/paused   -100 enabled but no data available yet
		// Longitude >> -210 no enabled/paused   -200 enabled but no data available yet
		
		String[] coordenadaYDireccion;
		
		// This branch runs only while the flag is on; getLocationData then returns either
		// formatted coordinates or the -100/-200 placeholders, each time as four elements.
		if (geolocalizationEnabled == true  &&  (coordenadaYDireccion = getLocationData()) != null  &&  coordenadaYDireccion.length >= 3) {
			map.put("&la=", coordenadaYDireccion[0]);
			map.put("&lo=", coordenadaYDireccion[1]);
	        GsmCellLocation cellLocation = null;
	        try {
	        	// A missing service, a failed permission check or a non-GSM cell location
	        	// (ClassCastException) all leave cellLocation null, so cell and lac are sent
	        	// empty.
	        	cellLocation = (GsmCellLocation) ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
	        } // try
	        catch(Throwable t) {
	        }
	        if (cellLocation != null) {
	        	int cellId = cellLocation.getCid();
	        	int lac = cellLocation.getLac();
	    		// Negative ids, which GsmCellLocation uses when a value is unknown, are sent as
	    		// empty strings.
	    		map.put("&cell=", cellId < 0 ? "" : String.valueOf(cellId));
	    		map.put("&lac=", lac < 0 ? "" : String.valueOf(lac));
	        } // if
	        else {
	    		map.put("&cell=", "");
	    		map.put("&lac=", "");
	        } // else
			// The address is sent only with real coordinates, never with a placeholder pair.
			if (coordenadaYDireccion[0].equals("-110") || coordenadaYDireccion[0].equals("-100")  ||  coordenadaYDireccion[1].equals("-210") || coordenadaYDireccion[1].equals("-200")) {
				map.put("&address=", "");
			} // if
			else {
				map.put("&address=", coordenadaYDireccion[2]);
			} // else
		} // if
		else {
			// Geolocation off: the "not enabled" placeholders with empty cell, lac and address.
			map.put("&la=", "-110");
			map.put("&lo=", "-210");
			map.put("&cell=", "");
			map.put("&lac=", "");
			map.put("&address=", "");
		} // else

        // Example: -1 or 3 gives "3.0"; 1, 2 or 4 gives "1.0".
        if (wa_version < 0 || 3 == wa_version) {
        	map.put("&webapp=", "3.0");
        } // if
        else {
        	map.put("&webapp=", "1.0");
        } // if
        
        if (socketInd == true) {
            map.put("&socket=", "1.0");
        } // if
        
        if (jsonInd == true) {
        	map.put("&response=", "json");
        } // if
        else {
        	map.put("&response=", "html");
        } // else
        
        map.put("&sdk=", "3.1");

		return map;
	} // getRequestParameters(...)
	
	
	/**
	 * Writes at error level under one fixed tag, and only while logging is enabled.
	 */
	private final static void log(String className, String function, String message) {
		if (logEnabled == true) {
			Log.e("scannersdk", "[" + className + "]{" + function + "} : " + message);
		} // if
	} // log(String, String, String)
	
	
	/**
	 * Does nothing before initialize, after shutdown, or when there is no logger.
	 */
	private void logBarcode(Tag barcode) {
		if (initialized == true) {
			if (tagLogger != null) {
				tagLogger.logTag(barcode.getRawData(), barcode.getBarcodeType().value);
			} // if
		} // if
	} // logBarcode(Tag)
	
	
	/**
	 * A null location clears the country. With no stored fix yet, the country is taken as given.
	 * Otherwise it is taken only when the location matches the stored fix to within 1e-8 degrees,
	 * so a lookup result for an older fix is dropped. A null or empty code is stored as "".
	 */
	private final synchronized void setCountryForGeoLocation(Location location, String countryCode) {
		if (initialized == true) {
			try {
				if (location == null) {
					geoCountry = "";
				} // if
				else if (geoLocation == null) {
					geoCountry = (countryCode == null || countryCode.length() == 0 ? "" : countryCode);
				} // else if
				else {
					if (Math.abs(location.getLatitude() - geoLocation.getLatitude()) < 0.00000001  &&  Math.abs(location.getLongitude() - geoLocation.getLongitude()) < 0.00000001) { 
						geoCountry = (countryCode == null || countryCode.length() == 0 ? "" : countryCode);
					} // if
				} // else
			} // try
			catch (Exception e) {
				// ignore if can not handle the country
			} // catch
		} // if
	} // setCountryForGeoLocation(Location, String)
	
	
	/**
	 * A null location clears the fix and address. With no stored fix, the location is stored. When
	 * setOnSameLocation is true, only the address is updated, and only if the coordinates match
	 * the stored fix within 1e-8 degrees. Otherwise both are replaced. The listener gets the
	 * incoming location in every case, even when it was not stored.
	 */
	private final synchronized void setGeoLocationAndAddress(Location location, String address, boolean setOnSameLocation) {
		if (initialized == true) {
			try {
				if (location == null) {
					geoLocation = null;
					geoAddress = "";
				} // if
				else if (geoLocation == null) {
					geoLocation = location;
					geoAddress = (address == null ? "" : address);
				} // else if
				else if (setOnSameLocation == true) {
					if (Math.abs(location.getLatitude() - geoLocation.getLatitude()) < 0.00000001  &&  Math.abs(location.getLongitude() - geoLocation.getLongitude()) < 0.00000001) {
						geoAddress = (address == null || address.length() == 0 ? "" : address);
					} // if
				} // else if
				else {
					geoLocation = location;
					geoAddress = (address == null ? "" : address);
				} // else
				if (locationListener != null) {
					locationListener.onLocationChanged(location);
				} // if
			} // try
			catch (Exception e) {
				// ignore if can not handle the location
			} // catch
		} // if
	} // setGeoLocationAndAddress(Location, String, boolean)
	
		
	private final static void setIsLogEnabled(boolean isLogEnabled) {
		logEnabled = isLogEnabled;
	} // setIsLogEnabled(boolean)
	

	/**
	 * Network country is used only when a SIM is present, its state is known and the phone type is
	 * GSM; an empty result falls back to the geolocated country, then to the default locale.
	 * Example: a GSM phone on a network reporting "US" returns "us". A null context skips straight
	 * to the locale.
	 */
	public synchronized final String getCountryCode(Context context) {
		String countryCode = Locale.getDefault().getCountry().toLowerCase();
		String temp = "";
		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT  &&  telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					temp = telephonyManager.getNetworkCountryIso().toLowerCase();
				} // if
			} // if
			if (temp.length() == 0) {
				// Index 3 is the stored geo country, which is "" when geolocation is off or there
				// is no fix yet.
				String[] coordenadaYDireccion = getLocationData();
				if (coordenadaYDireccion != null && coordenadaYDireccion.length >= 4) {
					temp = coordenadaYDireccion[3];
				} // if
			} // if
			if (temp.length() != 0) {
				countryCode = temp;
			} // if
		} // if
		return countryCode;
	} // getCountryCode


	/**
	 * Geolocation is turned off while initialized is still true; setGeolocalizationEnabled does
	 * nothing once the flag is cleared, so the service would be left running.
	 */
	public synchronized void shutdown() {
		dismissFirstDialog();
		dismissSecondDialog();
		setGeolocalizationEnabled(false);
    	if (resolver != null) {
    		resolver.release();
    		resolver = null;
    	} // if
    	if (parser != null) {
    		parser.release();
    		parser = null;
    	} // if
    	if (tagLogger != null) {
    		tagLogger.release();
    		tagLogger = null;
    	} // if
    	initialized = false;
		useStandardDecoder = false;
		context = null;
		userData = null;
		settings = null;
		geoLocation = null;
		locationListener = null;
        geoAddress = "";
        geoCountry = "";
	} // shutdown()


	/**
	 * Replaces the argument with the application context before the checks, and does nothing when
	 * already initialized or when key or user data is null. A failure reading device or package
	 * info throws an Error after context and userData are already stored but before initialized is
	 * set.
	 */
	public synchronized boolean initialize(Context context, String key, IUserData userData) {
		context = context.getApplicationContext();
		if (initialized == false  &&  context != null  &&  key != null  &&  userData != null) {
        	boolean registered = false;
        	this.context = context;
			this.userData = userData;
			androidVersion = Build.VERSION.RELEASE.toLowerCase();
			RalveniaSdk.brand = Build.BRAND.toLowerCase();
			RalveniaSdk.device = Build.DEVICE.toLowerCase();
			try {
				Rect display = SdkUtils.getDisplaySize(context);
				RalveniaSdk.displaySize = String.format("%dx%d", display.width(), display.height());
			} // try
			catch(Throwable t) {
				throw new Error("Scanner SDK could not get important device information");
			} // catch
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				RalveniaSdk.versionName = packageInfo.versionName.toLowerCase();
				RalveniaSdk.buildNumber = String.valueOf(packageInfo.versionCode).toLowerCase();
			} // try
			catch(Throwable t) {
				throw new Error("Scanner SDK could not get important device information");
			} // catch
			try {
				// split takes a regular expression, so the dot is quoted to split on a literal
				// '.'.
				String token[] = this.context.getPackageName().split(Pattern.quote("."));
				RalveniaSdk.flavor = token[token.length - 1].toLowerCase();
			} // try
			catch(Throwable t) {
				throw new Error("Scanner SDK could not get important device information");
			} // catch
			// An invalid key leaves resolver and parser null, so getResolver and getParser return
			// null, and makes getDecoderObject pick SecurityDecoder.
			registered = SdkValidator.isValidKey(this.context, key);
			useStandardDecoder = registered;
			if (registered == true) {
				resolver = new TagResolver(this.context);
			} // if
			if (registered == true) {
				parser = new TagParser(this.context);
			} // if
			settings = new RalveniaSdkSettings(context);
			geoLocation = null;
			locationListener = null;
	        geoAddress = "";
	        geoCountry = "";
	    	tagLogger = new TagLogger();
	    	tagLogger.init(context);
	    	// Must be set before setGeolocalizationEnabled(false), which does nothing otherwise;
	    	// the call then stops any location service still running.
	    	initialized = true;
	    	setGeolocalizationEnabled(false);
	    	// -1 is the value stored when no mode has been set, and only that case posts InitTask.
	    	if (settings.getGeolocalizationMode() == -1) {
	    		postInit(context);
	    	} // if
		} // if
		return false; // always return false
	} // initialize(Context, String, IUserData)
	
	
	/**
	 * Always returns four elements: latitude, longitude, address and country. Disabled gives
	 * -110/-210; enabled with no fix gives -100/-200. Example: latitude -34.6037 is formatted as
	 * "-34.603700", and a locale that writes "-34,603700" has its comma replaced by a dot.
	 */
	protected final synchronized String[] getLocationData() {
    	String[] data = {"-110","-210","",""};
    	if (initialized == true  &&  geolocalizationEnabled == true) {
    	
			if (geoLocation != null) {
				data[0] = String.format("%.6f", geoLocation.getLatitude()).replace(',', '.');
				data[1] = String.format("%.6f", geoLocation.getLongitude()).replace(',', '.');
				data[2] = geoAddress;
				data[3] = geoCountry;
			} // if
			else {
				data[0] = "-100";
				data[1] = "-200";
				data[2] = "";
				data[3] = "";
			} // else
    	} // if
		return data;
	} // getLocationData()
	

	@Override
	public synchronized IDecoder getDecoder() {
		return decoder;
	} // getDecoder()


	@Override
	public synchronized IParser getParser() {
		return (initialized == true) ? parser : null;
	} // getParser()


	@Override
	public synchronized IResolver getResolver() {
    	return (initialized == true) ? resolver : null;
	} // getResolver()


	@Override
	public synchronized ISdkSettings getSdkSettings() {
		return (initialized == true) ? settings : null;
	} // getSdkSettings()


	@Override
	public synchronized IUserData getUserData() {
		return (initialized == true) ? userData : null;
	} // getUserData()


	@Override
	public synchronized void setGeolocalizationEnabled(boolean isGeolocalizationEnabled) {
		if (initialized == true) {
			if (geolocalizationEnabled == false  &&  isGeolocalizationEnabled == true  || geolocalizationEnabled == true  &&  isGeolocalizationEnabled == false) {
				geoLocation = null;
				geoAddress = "";
				geoCountry = "";
				if (locationListener != null) {
					locationListener.onLocationChanged(geoLocation);
				} // if
			} // if
			if (isGeolocalizationEnabled == true  &&  settings.getGeolocalizationMode() == 1) {
				startLocationService();
			} // if
			else {
				stopLocationService();
			} // else
			geolocalizationEnabled = isGeolocalizationEnabled;
		} // if
	} // setGeolocalizationEnabled(boolean)

} // RalveniaSdk
