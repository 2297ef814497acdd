package com.lorveria.geodata.model;

import android.location.Location;

import com.lorveria.helper.DateHelper;
import com.lorveria.helper.HashUtils;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ConfigValues;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visit with a position, arrival and departure in epoch milliseconds, optional type and rank,
 * consent flags and its raw samples. A time of 0 means unset.
 */
public class SPTVisit implements ConsentedEvent, Serializable {

    private double latitude = 0.0;
    private double longitude = 0.0;
    private double accuracy = 0.0;

    private long arrivalTime = 0;
    private long departureTime = 0;
    private String visitType = "";
    private int typeRank = -1;
    private boolean consentData;
    private boolean consentMedia;
    private ArrayList<LocationSample> locations = new ArrayList<>();

    public SPTVisit() {

        latitude = 0.0;
        longitude = 0.0;
        accuracy = 0.0;
        arrivalTime = 0;
        departureTime = 0;
        typeRank = -1;
        locations = new ArrayList<>();
    }

    /**
     * Null samples are skipped rather than written as JSON nulls.
     */
    private JSONArray locationsToJson(String seed) {
        JSONArray jsonArray = new JSONArray();
        for (LocationSample location : locations) {
            if (location != null) {
                jsonArray.put(location.toJson(seed));
            }
        }
        return jsonArray;
    }

    /**
     * Returns null for an unset arrival. The event id then contains the text "null" in that place.
     */
    private String formatArrivalTime() {
        String arrivalTimeFormated = "";

        if (arrivalTime != 0) {
            arrivalTimeFormated = DateHelper.dateFormat.format(arrivalTime);
        } else {
            return null;
        }

        return arrivalTimeFormated;
    }

    @Override
    public JSONObject toJson(String seed) {
        SimpleDateFormat simpleDateFormat = DateHelper.dateFormat;
        try {
            JSONObject visitJson = new JSONObject();
            // Unset times are still formatted, so a zero arrival or departure shows as the epoch
            // date. The duration is in milliseconds.
            visitJson.put("localArrival", simpleDateFormat.format(new Date(getArrivalTime())));
            visitJson.put("localDeparture", simpleDateFormat.format(new Date(getDepartureTime())));
            visitJson.put("duration", String.valueOf(getDepartureTime() - getArrivalTime()));
            visitJson.put("latitude", getLatitude());
            visitJson.put("longitude", getLongitude());
            visitJson.put("accuracy", Math.round(getAccuracy()));
            visitJson.put("eventId", getEventId(seed));
            visitJson.put("consentMedia", hasConsentMedia());
            visitJson.put("consentData", hasConsentData());

            // The default rank of -1 is left out of the JSON.
            if (getTypeRank() >= 0) {
                visitJson.put("typeRank", getTypeRank());
            }

            if (getType() != null && getType().length() > 0) {
                visitJson.put("type", getType());
            }

            if (locations != null && locations.size() > 0) {
                visitJson.put("locations", locationsToJson(seed));
            }

            return visitJson;

        } catch (JSONException e) {
            LogManager.error("SPTVisit", "Could't get SPTVisit asJson: " + e);
            return null;
        }
    }


    /**
     * The id depends only on the seed, position, accuracy and arrival time. Changing the departure
     * or the samples keeps the same id.
     */
    public String getEventId(String seed) {
        String targetString = seed + ";" + getLatitude() + ";"
                + getLongitude() + ";" + getAccuracy() + ";"
                + formatArrivalTime();

        return HashUtils.hash(targetString);
    }

    public double getAccuracy() {
        return accuracy;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    /**
     * Throws when the sample list is empty.
     */
    public long getLastLocationTime() {
        return locations.get(locations.size() - 1).getTime();
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Only latitude and longitude are set, with an empty provider name.
     */
    public Location toLocation() {
        Location newLocation = new Location("");
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        return newLocation;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getType() {
        return visitType;
    }

    public int getTypeRank() {
        return typeRank;
    }

    public void setType(String type) {
        this.visitType = type;
    }

    @Override
    public boolean hasConsentMedia() {
        return consentMedia;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setConsentMedia(boolean consentMedia) {
        this.consentMedia = consentMedia;
    }

    public ArrayList<LocationSample> getLocations() {
        return locations;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public SPTVisit(SPTVisit source, boolean excludeLocations) {
        this.latitude = source.latitude;
        this.longitude = source.longitude;
        this.accuracy = source.accuracy;
        this.arrivalTime = source.arrivalTime;
        this.departureTime = source.departureTime;
        this.visitType = source.visitType;
        this.typeRank = source.typeRank;
        this.consentData = source.consentData;
        this.consentMedia = source.consentMedia;
        // When locations are not excluded, the copy shares the source's list object, so changes to
        // one list show in both.
        if (excludeLocations) {
            this.locations = new ArrayList<>();
        } else {
            this.locations = source.locations;
        }
    }

    @Override
    public boolean hasConsentData() {
        return consentData;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTypeRank(int typeRank) {
        this.typeRank = typeRank;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setConsentData(boolean consentData) {
        this.consentData = consentData;
    }

    public void setLocations(ArrayList<LocationSample> locations) {
        this.locations = locations;
    }

    /**
     * A null sample leaves the position at its current values.
     */
    public void updateFromLocation(LocationSample visitStartLocation) {
        if (visitStartLocation == null) return;

        this.latitude = visitStartLocation.getLatitude();
        this.longitude = visitStartLocation.getLongitude();
        this.accuracy = visitStartLocation.getAccuracy();
    }

    public enum SPTVisitFilter {
        None,
        Home,
        Work
    }

    /**
     * If both times are 0 there is no range, and every filter returns false.
     */
    public boolean matchesFilter(SPTVisitFilter filter) {
        TimeRange visitDate = TimeRange.create(arrivalTime, departureTime);

        boolean isWeekend = false;
        boolean minDurationRespected = false;

        if (visitDate != null) {
            // This holds whether arrival and departure fall on the same calendar day.
            isWeekend = visitDate.isSameDay();
            // Strictly more than one hour. Exactly 60 minutes does not count.
            minDurationRespected = visitDate.durationMillis() > 60L * 60L * 1000L; //60min in millis
        }

        switch(filter) {
            case None:
                break;
            case Work:
                if (visitDate != null) {
                    // Recursion ends here, because the Home case never calls back into Work.
                    boolean isHome = matchesFilter(SPTVisitFilter.Home);

                    // Calendar day numbers 2..6 are Monday to Friday.
                    boolean isWorkDay = visitDate.isWithinDayOfWeekRange(2, 6);

                    Integer wifias = ConfigValues.getInteger("WORK_FILTER_SIMPLE_RANGE_START_1");
                    Integer wifibs = ConfigValues.getInteger("WORK_FILTER_SIMPLE_RANGE_END_1");

                    Integer wifias2 = ConfigValues.getInteger("WORK_FILTER_SIMPLE_RANGE_START_2");
                    Integer wifibs2 = ConfigValues.getInteger("WORK_FILTER_SIMPLE_RANGE_END_2");


                    Integer wifiastart = ConfigValues.getInteger("WORK_FILTER_RANGE_START_MIN");
                    Integer wifiastart2 = ConfigValues.getInteger("WORK_FILTER_RANGE_START_MAX");
                    Integer wifibend = ConfigValues.getInteger("WORK_FILTER_RANGE_END_MIN");
                    Integer wifibend2 = ConfigValues.getInteger("WORK_FILTER_RANGE_END_MAX");

                    boolean isSimpleRangeFilter =  visitDate.isWithinHourRange(wifias,wifibs)
                        || visitDate.isWithinHourRange(wifias2, wifibs2);
                    boolean isComplexRangeFilter = visitDate.isWithinHourRanges(wifiastart,  wifiastart2, wifibend, wifibend2);

                    boolean startAndEndDaytime = isSimpleRangeFilter || isComplexRangeFilter;

                    // Requires a Monday-to-Friday, same-day visit longer than an hour, inside one
                    // of the configured hour windows, that does not match Home.
                    if (!isHome && isWorkDay && isWeekend && startAndEndDaytime && minDurationRespected) return true;
                }
                break;
            case Home:
                // True only when arrival and departure fall on different calendar days.
                if (visitDate != null) return !isWeekend;

                break;
        }
        return false;
    }
}
