package com.ralvenia.sdk;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Runs while geolocalization is on: follows the device's location, finds its address and country,
 * and hands them to the SDK, which sends them with each resolve request.
 */
public final class LocationService extends Service implements LocationListener {

	private LocationManager manager;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				manager.requestLocationUpdates(provider, 60000L, 50f, this);
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			} catch (SecurityException e) {
				// No location permission for this provider.
			}
		}
		if (best != null) {
			onLocationChanged(best);
		}
	}

	@Override
	public void onDestroy() {
		manager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(final Location location) {
		final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		// The geocoder asks a server: off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = "";
				String country = "";
				try {
					List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						StringBuilder lines = new StringBuilder();
						for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
							lines.append(lines.length() == 0 ? "" : ", ").append(found.get(0).getAddressLine(i));
						}
						address = lines.toString();
						country = found.get(0).getCountryCode() == null ? "" : found.get(0).getCountryCode().toLowerCase(Locale.US);
					}
				} catch (Exception e) {
					// No address: the location goes alone.
				}
				hand("setGeoLocationAndAddress", new Class<?>[] { Location.class, String.class, boolean.class }, location, address, false);
				hand("setCountryForGeoLocation", new Class<?>[] { Location.class, String.class }, location, country);
			}
		}).start();
	}

	// The SDK keeps these setters private; they are reached by name.
	private static void hand(String name, Class<?>[] types, Object... args) {
		ISDK sdk = Sdk.Instance();
		if (sdk == null) {
			return;
		}
		try {
			Method method = sdk.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			method.invoke(sdk, args);
		} catch (Exception e) {
			// The SDK was shut down meanwhile.
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
