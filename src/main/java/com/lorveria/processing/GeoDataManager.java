package com.lorveria.processing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorveria.LorveRia;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.geodata.model.ConsentedEvent;
import com.lorveria.geodata.model.GeoCoordinate;
import com.lorveria.geodata.model.LocationSample;
import com.lorveria.geodata.model.SPTVisit;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.StorageHelper;
import com.lorveria.location.trace.TraceListener;
import com.lorveria.metadata.ConfigValues;
import com.lorveria.metadata.ErrorResponse;
import com.lorveria.network.NetworkClient;
import com.lorveria.visit.VisitManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geodata: the samples received (at most the limit, the oldest dropped first), the visits and
 * the traces the VisitManager makes of them, kept until the backend took them. Ten waiting
 * samples call for a send; each send also hands the app's handler what it may use (the events
 * gathered with geomedia consent). Entering and leaving home or work is broadcast to the place
 * callbacks asked for.
 */
public class GeoDataManager implements VisitManager.VisitManagerListener, TraceListener {

    public interface Listener {
        void visitManagerNeedsPreciseLocation(Context context, VisitManager visitManager);
    }

    public static final String PLACE_CALLBACK = "com.singlespot.broadcast.PLACE_CALLBACK";
    static final int SEND_BATCH = 10;

    private final Context context;
    private final NetworkClient network;
    private final Listener listener;
    private final ArrayList<LocationSample> locations;
    private final ArrayList<SPTVisit> visits;
    private final ArrayList<LocationSample> traces;
    private final ArrayList<SPTPlaceCallbackConfig> placeCallbacks;
    private LorveRia.GeoDataHandler handler;
    private SPTPlaceCallbackConfig.PlaceType currentPlace;
    private boolean preciseAsked;
    private boolean sending;

    public GeoDataManager(Context context, NetworkClient network, Listener listener) {
        this.context = context.getApplicationContext();
        this.network = network;
        this.listener = listener;
        locations = StorageHelper.loadList("GDM_LOCATIONS", LocationSample[].class, this.context);
        visits = StorageHelper.loadList("GDM_VISITS", SPTVisit[].class, this.context);
        traces = StorageHelper.loadList("GDM_TRACES", LocationSample[].class, this.context);
        placeCallbacks = StorageHelper.loadList("GDM_PLACE_CALLBACKS", SPTPlaceCallbackConfig[].class, this.context);
    }

    private void save() {
        StorageHelper.save(context, "GDM_LOCATIONS", locations);
        StorageHelper.save(context, "GDM_VISITS", visits);
        StorageHelper.save(context, "GDM_TRACES", traces);
    }

    public List<LocationSample> getLocations() {
        return locations;
    }

    public List<SPTVisit> getVisits() {
        return visits;
    }

    public void setGeoDataHandler(LorveRia.GeoDataHandler handler) {
        this.handler = handler;
    }

    private VisitManager visitManager(Context context) {
        return VisitManager.getInstance(context, this, this);
    }

    /** Keeps the sample and hands it to the visits; true when enough samples wait to be sent. */
    public synchronized boolean addLocation(Context context, LocationSample sample) {
        if (sample.getTime() == 0) {
            return false;
        }
        locations.add(sample);
        trim(context);
        save();
        visitManager(context).processLocation(context, sample);
        return locations.size() >= SEND_BATCH;
    }

    public synchronized void setGeoDataLimit(Context context, int limit) {
        StorageHelper.saveInt("GDM_LIMIT", limit, context);
        trim(context);
        save();
    }

    private void trim(Context context) {
        int limit = StorageHelper.loadInt("GDM_LIMIT", context);
        while (limit > 0 && locations.size() > limit) {
            locations.remove(0);
        }
    }

    private static JSONArray toJson(List<? extends ConsentedEvent> events, String seed, boolean mediaOnly) {
        JSONArray json = new JSONArray();
        for (ConsentedEvent event : events) {
            if (!mediaOnly || event.hasConsentMedia()) {
                json.put(event.toJson(seed));
            }
        }
        return json;
    }

    /** Hands the waiting geodata to the app's handler and sends it; what the backend took is dropped. */
    public synchronized void sendGeoData(Context context, String deviceId, String gaid) {
        if (sending || (locations.isEmpty() && visits.isEmpty() && traces.isEmpty())) {
            return;
        }
        if (handler != null) {
            handler.onLocationsGathered(toJson(locations, deviceId, true));
            handler.onVisitsGathered(toJson(visits, deviceId, true));
            handler.onTracesGathered(toJson(traces, deviceId, true));
        }
        final int[] sent = { locations.size(), visits.size(), traces.size() };
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceId", deviceId).put("gaid", gaid).put("locations", toJson(locations, deviceId, false))
                    .put("visits", toJson(visits, deviceId, false)).put("traces", toJson(traces, deviceId, false));
        } catch (JSONException e) {
            LogManager.error("GeoDataManager", e.toString());
            return;
        }
        sending = true;
        network.sendGeoData(payload, new NetworkClient.ResponseCallback() {
            public void onSuccess(Context context, JSONObject response) {
                synchronized (GeoDataManager.this) {
                    locations.subList(0, Math.min(sent[0], locations.size())).clear();
                    visits.subList(0, Math.min(sent[1], visits.size())).clear();
                    traces.subList(0, Math.min(sent[2], traces.size())).clear();
                    save();
                    sending = false;
                }
            }

            public void onFailure(Context context) {
                sending = false;
            }

            public void onError(Context context, ErrorResponse error) {
                sending = false;
            }
        });
    }

    /** Sets the callback for its place and transition (a custom one per id), in place of the earlier one. */
    public synchronized void setPlaceCallbackConfig(Context context, SPTPlaceCallbackConfig config) {
        for (int i = placeCallbacks.size() - 1; i >= 0; i--) {
            SPTPlaceCallbackConfig old = placeCallbacks.get(i);
            if (old.getType() == config.getType() && old.getTransition() == config.getTransition()
                    && (config.getType() != SPTPlaceCallbackConfig.PlaceType.CUSTOM || old.getId() == config.getId())) {
                placeCallbacks.remove(i);
            }
        }
        placeCallbacks.add(config);
        StorageHelper.save(context, "GDM_PLACE_CALLBACKS", placeCallbacks);
    }

    /** Starts the geodata afresh: no place callback is left. */
    public synchronized void startGeoData(Context context) {
        placeCallbacks.clear();
        StorageHelper.save(context, "GDM_PLACE_CALLBACKS", placeCallbacks);
    }

    /** Whether the device is at that place now. */
    public boolean isPlaceTypeEnabled(SPTPlaceCallbackConfig.PlaceType type) {
        return type == currentPlace;
    }

    /** Whether the place is known (home and work once found; custom places are not). */
    public boolean canDetectPlace(SPTPlaceCallbackConfig.PlaceType type) {
        VisitManager visitManager = visitManager(context);
        visitManager.refreshLocations(context);
        return (type == SPTPlaceCallbackConfig.PlaceType.HOME ? visitManager.getHomeLocation()
                : type == SPTPlaceCallbackConfig.PlaceType.WORK ? visitManager.getWorkLocation() : null) != null;
    }

    private SPTPlaceCallbackConfig.PlaceType placeOf(VisitManager visitManager, LocationSample sample) {
        int distance = ConfigValues.getInteger("VISIT_GROUP_DISTANCE_FILTER");
        visitManager.refreshLocations(context);
        GeoCoordinate home = visitManager.getHomeLocation();
        GeoCoordinate work = visitManager.getWorkLocation();
        if (home != null && home.distanceTo(sample) < distance) {
            return SPTPlaceCallbackConfig.PlaceType.HOME;
        }
        if (work != null && work.distanceTo(sample) < distance) {
            return SPTPlaceCallbackConfig.PlaceType.WORK;
        }
        return null;
    }

    private void moveTo(Context context, SPTPlaceCallbackConfig.PlaceType place) {
        if (place == currentPlace) {
            return;
        }
        if (currentPlace != null) {
            broadcast(context, currentPlace, SPTPlaceCallbackConfig.PlaceTransition.EXIT);
        }
        currentPlace = place;
        if (place != null) {
            broadcast(context, place, SPTPlaceCallbackConfig.PlaceTransition.ENTER);
        }
    }

    private void broadcast(Context context, SPTPlaceCallbackConfig.PlaceType place, SPTPlaceCallbackConfig.PlaceTransition transition) {
        for (SPTPlaceCallbackConfig config : new ArrayList<SPTPlaceCallbackConfig>(placeCallbacks)) {
            if (config.getType() == place && config.getTransition() == transition) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PLACE_CALLBACK).putExtra("type", place.toString())
                        .putExtra("transition", transition.toString()).putExtra("id", config.getId()));
            }
        }
    }

    public synchronized void onVisitEnded(Context context, VisitManager visitManager, SPTVisit visit) {
        SPTVisit ended = new SPTVisit(visit, false);
        ended.setConsentData(ConsentsManager.getGeoDataConsent(context));
        ended.setConsentMedia(ConsentsManager.getGeoMediaConsent(context));
        visits.add(ended);
        save();
        preciseAsked = false;
        moveTo(context, null);
    }

    /** The visit goes on: once per visit a precise fix is asked for; being at home or work is told. */
    public synchronized void onVisitUpdated(Context context, VisitManager visitManager) {
        if (!preciseAsked) {
            preciseAsked = true;
            listener.visitManagerNeedsPreciseLocation(context, visitManager);
        }
        if (!locations.isEmpty()) {
            moveTo(context, placeOf(visitManager, locations.get(locations.size() - 1)));
        }
    }

    public void onPlaceUpdated(Context context, SPTVisit.SPTVisitFilter filter) {
        LogManager.info("GeoDataManager", filter + " place found");
    }

    public synchronized void onTraceLocation(Context context, LocationSample location) {
        traces.add(location);
        save();
    }

    public synchronized void onTraceLocations(Context context, ArrayList<LocationSample> locations) {
        traces.addAll(locations);
        save();
    }

    public void onVisitLocation(Context context, LocationSample location) {
        // the sample stays with its visit
    }
}
