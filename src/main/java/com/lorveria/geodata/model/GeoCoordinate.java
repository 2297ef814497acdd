package com.lorveria.geodata.model;

import android.location.Location;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A latitude/longitude pair with an attached JSON object that may carry extra fields.
 */
public class GeoCoordinate implements Serializable {

    private double latitude = 0.0;
    private double longitude = 0.0;
    private JSONObject json = new JSONObject();

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Changes the stored JSON in place and returns that same object. Other keys are kept, and the
     * coordinates are overwritten only when missing or different.
     */
    public JSONObject toJsonWithCoordinates() {

        try {
            if (!this.json.has("longitude")) {
                this.json.put("longitude", longitude);
            } else if (this.json.getDouble("longitude") != longitude) {
                this.json.put("longitude", longitude);
            }

            if (!this.json.has("latitude")) {
                this.json.put("latitude", latitude);
            } else if (this.json.getDouble("latitude") != latitude) {
                this.json.put("latitude", latitude);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return this.json;
    }

    @Nullable
    public JSONObject getJson() {
        return json;
    }

    public float distanceTo(LocationSample b) {
        GeoCoordinate c = new GeoCoordinate();
        c.latitude = b.getLatitude();
        c.longitude = b.getLongitude();
        return this.distanceTo(c);
    }

    public float distanceTo(SPTVisit b) {
        GeoCoordinate c = new GeoCoordinate();
        c.latitude = b.getLatitude();
        c.longitude = b.getLongitude();
        return this.distanceTo(c);
    }

    /**
     * Distance in meters, using latitude and longitude only.
     */
    public float distanceTo(GeoCoordinate b) {
        Location a1 = new Location("");
        Location b1 = new Location("");
        a1.setLatitude(this.latitude);
        a1.setLongitude(this.longitude);
        b1.setLatitude(b.latitude);
        b1.setLongitude(b.longitude);

        return a1.distanceTo(b1);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
