package com.lorveria.locServices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorveria.geodata.model.LocationSample;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.IabConsentStore;
import com.lorveria.iab.IabPurposeStore;
import com.lorveria.permissions.LocationPermissionHelper;

/**
 * The device's locations: updates from each location provider but the passive one, a minute
 * apart, moving or not (a stay makes a visit only from several fixes), while started, handed to
 * the listener while geodata or geomedia consent is given; and one GPS fix on request.
 */
public class LocationService {

    public interface PreciseLocationCallback {
        void onLocation(LocationSample sample);
    }

    private static LocationService instance;

    private final Context context;
    private final IabPurposeStore store;
    private final LocServicesListener listener;
    private final LocationManager locationManager;
    private final Updates updates = new Updates(this);
    private boolean started;

    private LocationService(Context context, IabPurposeStore store, LocServicesListener listener) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.listener = listener;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationService getInstance(Context context, IabPurposeStore store, LocServicesListener listener) {
        if (instance == null) {
            instance = new LocationService(context, store, listener);
        }
        return instance;
    }

    public boolean canStartUpdates() {
        return locationManager != null && LocationPermissionHelper.hasInUsePermission(context);
    }

    public synchronized void startUpdates(Context context) {
        if (started) {
            return;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue; // it only repeats the other providers' fixes
                }
                locationManager.requestLocationUpdates(provider, 60000L, 0f, updates, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            LogManager.error("LocationService", "No location permission: " + e);
        }
    }

    public synchronized void stopUpdates(Context context) {
        locationManager.removeUpdates(updates);
        started = false;
    }

    /** One GPS fix for the callback; null when none can be asked. */
    public void requestPreciseLocation(final Context context, final PreciseLocationCallback callback) {
        try {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                public void onLocationChanged(Location location) {
                    callback.onLocation(new LocationSample(context, location));
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            callback.onLocation(null);
        }
    }

    static final class Updates implements LocationListener {
        private final LocationService service;

        Updates(LocationService service) {
            this.service = service;
        }

        public void onLocationChanged(Location location) {
            if (Boolean.TRUE.equals(service.store.getConsent(IabConsentStore.GEODATA, service.context))
                    || Boolean.TRUE.equals(service.store.getConsent(IabConsentStore.GEOMEDIA, service.context))) {
                service.listener.locationReceivedCallback(service.context, location);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }
}
