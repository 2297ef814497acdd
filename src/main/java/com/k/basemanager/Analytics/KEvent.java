/*
 * Builds one analytics event. At construction it snapshots device, app, config and consent data,
 * plus the event's category and its optional label, value, beacon and location, into a JSON
 * payload that getJSON later hands out. equals and hashCode ignore that payload. They compare only
 * the event fields and the creation time rounded to DELTA milliseconds, so two events with the
 * same fields created moments apart collapse into one in hash-based collections. toString gives a
 * short comma-joined summary for logging.
 */
package com.k.basemanager.Analytics;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.k.location.LocationHasher;
import com.k.basemanager.Config;
import com.k.basemanager.Privacy.TrackingParameters;
import com.k.basemanager.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class KEvent {

    /**
     * Rounding step in milliseconds for the timestamp used by equals and hashCode.
     */
    private  static final Integer DELTA = 3000;
    /**
     * Set when the object is created. It feeds both the "ts" payload field and the rounded
     * timestamp used for equality.
     */
    private Date mTimestamp = new Date();
    private String mAppToken;
    private String mEventCategory;
    private Optional mEventLabel;
    private Optional mEventValue;
    private Optional mBeaconData;
    private Optional mLocation;
    /**
     * Filled once in the constructor and never rebuilt, so later changes to config or consent do
     * not reach an existing event.
     */
    private JSONObject mDataToSend;

    public KEvent(Config pConfig, TrackingParameters pTrackingParams, String pEventCategory, Optional pEventLabel, Optional pEventValue, Optional pBeaconData, Optional pLocation) {
        this.mAppToken = pConfig.getAppToken();
        this.mEventCategory = pEventCategory;
        this.mEventLabel = pEventLabel;
        this.mEventValue = pEventValue;
        this.mBeaconData = pBeaconData;
        this.mLocation = pLocation;

        mDataToSend = new JSONObject();
        try {
            mDataToSend.put("tz", TimeZone.getDefault().getID());
            mDataToSend.put("lang", Utils.getLang());
            mDataToSend.put("md", Build.MODEL);
            mDataToSend.put("os", "android");
            mDataToSend.put("ov", Build.VERSION.RELEASE);
            mDataToSend.put("wifi", (pConfig.getWifiState()) ? "enabled" : "disabled");
            mDataToSend.put("ts", Utils.dateToTimestamp(mTimestamp));
            mDataToSend.put("sdkv", pConfig.getVersion());
            mDataToSend.put("bn", pConfig.getPackageName());
            mDataToSend.put("an", pConfig.getAppName());
            mDataToSend.put("av", pConfig.getAppVersion());
            mDataToSend.put("at", mAppToken);
            mDataToSend.put("sw", Integer.toString(pConfig.getScreenSize().x));
            mDataToSend.put("sh", Integer.toString(pConfig.getScreenSize().y));
            mDataToSend.put("ec", mEventCategory);
            // With Android's org.json, putting a null value removes the key, so an absent label or
            // value leaves "el" or "ev" out of the payload instead of writing null.
            mDataToSend.put("el", mEventLabel.orNull());
            mDataToSend.put("ev", mEventValue.orNull());
            // The client ID Optional must be present: Guava's get() throws on an absent Optional,
            // and that exception is not caught here.
            mDataToSend.put("cid", pTrackingParams.getClientID().get());

            if (mLocation.isPresent()) {
                // The payload carries only the LocationHasher encoding under "lid", never the raw
                // latitude and longitude. The Optional must hold an android Location or the cast
                // fails.
                mDataToSend.put("lid", LocationHasher.hash(((Location) mLocation.get()).getLatitude(), ((Location) mLocation.get()).getLongitude(), 10).encode());
            }

            if (mBeaconData.isPresent()) {
                JSONObject vBeaconObject = new JSONObject();
                // The beacon Optional is expected to hold a HashMap with minor, major and uuid
                // keys. A missing key yields null, which drops that key from the nested object.
                vBeaconObject.put("minor", ((HashMap) mBeaconData.get()).get("minor"));
                vBeaconObject.put("major", ((HashMap) mBeaconData.get()).get("major"));
                vBeaconObject.put("uuid", ((HashMap) mBeaconData.get()).get("uuid"));
                mDataToSend.put("beacon", vBeaconObject);
            }

            // The IAB consent string is added only when the privacy manager reports one. Both
            // consent flags below are always written.
            if (pTrackingParams.getPrivacyManager().getIABConsentString().isPresent()) {
                mDataToSend.put("iab_consent_string", pTrackingParams.getPrivacyManager().getIABConsentString().get());
            }
            mDataToSend.put("geodata_consent", pTrackingParams.getPrivacyManager().hasConsentGeoData());
            mDataToSend.put("geomedia_consent", pTrackingParams.getPrivacyManager().hasConsentGeoMedia());
        } catch (JSONException e) {
            // Wrapped unchecked so callers need no JSONException handling. Any such failure aborts
            // construction of the event.
            throw new RuntimeException(e);
        }
    }

    // Rounds the timestamp to the nearest multiple of DELTA so that events created close together compare equal.
    private Long getRoundedTimeStamp() {
        double time = this.mTimestamp.getTime();
        // Example: 10400 ms gives 10400 / 3000 = 3.47, rounds to 3 and returns 9000; 10600 ms
        // gives 3.53, rounds to 4 and returns 12000.
        return Math.round(time / DELTA) * DELTA;
    }

    @Override
    public boolean equals(Object pOtherObject) {
        // The same concrete class is required, so a subclass instance never equals a KEvent.
        if (pOtherObject.getClass() != this.getClass()) return false;
        KEvent vOtherEvent = (KEvent) pOtherObject;
        return vOtherEvent.mEventCategory.equals(this.mEventCategory) &&
                vOtherEvent.mEventLabel.equals(this.mEventLabel) &&
                vOtherEvent.mEventValue.equals(this.mEventValue) &&
                vOtherEvent.mBeaconData.equals(this.mBeaconData) &&
                vOtherEvent.mLocation.equals(this.mLocation) &&
                vOtherEvent.mEventCategory.equals(this.mEventCategory) &&
                (vOtherEvent.getRoundedTimeStamp().compareTo(this.getRoundedTimeStamp()) == 0);
    }

    /**
     * Returns the stored object itself, so changes a caller makes to it also show up in this
     * event's later getJSON results.
     */
    public JSONObject getJSON() {
        return this.mDataToSend;
    }

    @Override
    public int hashCode() {
        // Uses the same fields and rounded timestamp as equals, so events that compare equal also
        // hash alike.
        return Objects.hashCode(mEventCategory, mEventLabel, mEventValue, mBeaconData, mLocation, this.getRoundedTimeStamp());
    }

    @Override
    public String toString() {
        ArrayList vElements = new ArrayList();
        // Summary fields come first: category, then label and value, or the text null when absent.
        vElements.addAll(Arrays.asList(mEventCategory, (String) mEventLabel.orNull(), (String) mEventValue.orNull()));
        if (mBeaconData.isPresent()) vElements.add(((HashMap) mBeaconData.get()).toString());
        if (mLocation.isPresent()) vElements.add(((Location) mLocation.get()).toString());

        // Appends the stored "wifi" text when that key is present; if the lookup throws, the
        // summary simply ends without it.
        try {
            vElements.add(mDataToSend.getString("wifi"));
        } catch (JSONException ignored) {
        }
        return "{" + TextUtils.join(",", vElements) + "}\n";
    }
}
