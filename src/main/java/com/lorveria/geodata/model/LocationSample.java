package com.lorveria.geodata.model;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.lorveria.consents.ConsentsManager;
import com.lorveria.helper.DateHelper;
import com.lorveria.helper.HashUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix with the consent flags that were current when it was built.
 */
public class LocationSample implements ConsentedEvent {

    private double latitude;
    private double longitude;
    private float accuracy;
    private float verticalAccuracy;
    private double altitude;
    private float speed;

    private long time;
    private String provider;
    private boolean consentMedia;
    private boolean consentData;

    public LocationSample(Context context, Location location) {
        // If either coordinate is exactly 0, the fix is dropped. All fields keep their defaults:
        // zero time, null provider and no consent.
        if (isZeroCoordinate(location)) {
            return;
        }

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();

        // Vertical accuracy exists only from API 26. Below that it stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            verticalAccuracy = location.getVerticalAccuracyMeters();
        }

        altitude = location.getAltitude();
        speed = location.getSpeed();
        time = location.getTime();
        provider = location.getProvider();
        consentMedia = ConsentsManager.getGeoMediaConsent(context);
        consentData = ConsentsManager.getGeoDataConsent(context);
    }

    @Override
    public JSONObject toJson(String seed) {
        SimpleDateFormat simpleDateFormat = DateHelper.dateFormat;
        String formatedTime = simpleDateFormat.format(new Date(time));

        try {
            // The id changes if any of seed, position, accuracy or formatted time differs.
            String targetString = seed + ";" + latitude
                + ";" + longitude + ";"
                + accuracy + ";" + formatedTime;
            String eventId = HashUtils.hash(targetString);

            JSONObject locationAsJson = new JSONObject();

            locationAsJson.put("localDate", formatedTime);
            locationAsJson.put("latitude", latitude);
            locationAsJson.put("longitude", longitude);
            locationAsJson.put("accuracy", Math.round(accuracy));
            locationAsJson.put("altitude", Math.round(altitude));
            locationAsJson.put("verticalAccuracy", Math.round(verticalAccuracy));
            locationAsJson.put("eventId", eventId);
            locationAsJson.put("speed", speed);
            locationAsJson.put("consentMedia", consentMedia);
            locationAsJson.put("consentData", consentData);

            return locationAsJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public boolean hasConsentMedia() {
        return consentMedia;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public long getTime() {
        return time;
    }

    private boolean isZeroCoordinate(Location location) {
        return (location.getLatitude() == 0.0 || location.getLongitude() == 0.0);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public boolean hasConsentData() {
        return consentData;
    }

    /**
     * Straight-line distance in meters from latitude and longitude only. Altitude is ignored.
     */
    public float distanceTo(LocationSample b) {
        Location a1 = new Location("");
        Location b1 = new Location("");
        a1.setLatitude(this.getLatitude());
        a1.setLongitude(this.getLongitude());
        b1.setLatitude(b.getLatitude());
        b1.setLongitude(b.getLongitude());

        return a1.distanceTo(b1);
    }
}
