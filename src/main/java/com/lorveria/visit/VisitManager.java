package com.lorveria.visit;

import android.content.Context;

import com.lorveria.geodata.model.GeoCoordinate;
import com.lorveria.geodata.model.LocationSample;
import com.lorveria.geodata.model.SPTVisit;
import com.lorveria.geodata.model.VisitGroup;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.StorageHelper;
import com.lorveria.location.trace.TraceListener;
import com.lorveria.metadata.ConfigValues;
import com.lorveria.network.DelayedExecutor;

import java.util.ArrayList;

/**
 * Singleton that groups incoming location samples into visits, persists the in-progress visit
 * after every change, and clusters finished visits into groups used to work out home and work
 * places.
 */
public class VisitManager {


    private static VisitManager instance = null;

    private GeoCoordinate homeLocation;
    private GeoCoordinate workLocation;
    private ArrayList<LocationSample> currentVisitLocations;

    private DelayedExecutor executor = new DelayedExecutor(10L);

    private int visitLocationCount = 0;
    private LocationSample previousLocation = null;

    private LocationSample visitStartLocation = null;
    private LocationSample visitPreciseLocation = null;
    private VisitManagerListener listener;
    private TraceListener traceListener;
    private ArrayList<VisitGroup> visitGroups;

    /**
     * Restores the in-progress visit, so processing continues across restarts from the last saved
     * sample, count, start and precise location.
     */
    private void loadState(Context context) {
        currentVisitLocations = StorageHelper.loadList("VM_CURRENT_VISIT_LOCATIONS_LIST", LocationSample[].class, context);
        visitLocationCount = StorageHelper.loadInt("SPT_VM_CURRENT_VISIT_LOCATION_COUNT", context);
        previousLocation = StorageHelper.load(context, "SPT_VM_PREVIOUS_LOCATION", LocationSample.class);
        visitStartLocation = StorageHelper.load(context, "SPT_VM_CURRENT_VISIT_START_LOCATION", LocationSample.class);
        visitPreciseLocation = StorageHelper.load(context, "SPT_VM_CURRENT_VISIT_PRECISE_LOCATION", LocationSample.class);
    }

    private VisitManager(Context context, VisitManagerListener listener, TraceListener traceListener) {
        this.listener = listener;
        this.traceListener = traceListener;
        this.loadState(context);
        visitGroups = VisitStorage.loadVisitGroups(context);
    }

    /**
     * Only the first call builds the instance. Context and listeners passed on later calls are
     * ignored.
     */
    public static synchronized VisitManager getInstance(Context context, VisitManagerListener visitManagerListener, TraceListener traceListener) {
        if (instance == null) {
            instance = new VisitManager(context, visitManagerListener, traceListener);
        }
        return instance;
    }

    private void sendSingleLocationTrace(Context context) {
        // A count below 2 means the visit holds at most one sample, so that sample is reported
        // alone as a trace point.
        if (previousLocation != null && visitLocationCount < 2) {
            LogManager.debug("VisitManager", "Location is considered part of a trace");
            traceListener.onTraceLocation(context, previousLocation);
        } else {
            LogManager.debug("VisitManager", "Location isn't considered part of a trace");
        }
    }


    /**
     * Closes the current visit first, so it is reported before the distant sample becomes the
     * start of a new one.
     */
    private void handleDistantLocation(Context context, LocationSample location) {
        LogManager.debug("VisitManager", "Location is considered too far away to be part of the same visit");
        checkVisitEnd(context);
        startNewVisit(context, location);
    }

    /**
     * A null sample leaves the current visit untouched. The sample list is not saved here; it is
     * saved by the next addLocationToVisit call.
     */
    private void startNewVisit(Context context, LocationSample location) {


        if (location == null) {
            return;
        }

        LogManager.log("VisitManager", "Starting a new visit", LogManager.Level.DEBUG);

        visitLocationCount = 0;
        visitStartLocation = location;
        visitPreciseLocation = null;
        currentVisitLocations = new ArrayList<>();

        StorageHelper.saveInt("SPT_VM_CURRENT_VISIT_LOCATION_COUNT", visitLocationCount, context);
        StorageHelper.save(context, "SPT_VM_CURRENT_VISIT_START_LOCATION", visitStartLocation);
        StorageHelper.save(context, "SPT_VM_CURRENT_VISIT_PRECISE_LOCATION", visitPreciseLocation);
    }


    public synchronized void processLocation(Context context, LocationSample location) {

        // A visit only counts as in progress once it has both a start and at least one accepted
        // sample.
        boolean wasVisitInProgress = previousLocation != null && visitStartLocation != null;

        if (wasVisitInProgress) {
            boolean isOldLocation = VisitHelper.isOldLocation(location, previousLocation);
            boolean isLocationOutsideVisitRange = VisitHelper.isOutsideVisitRange(location, visitStartLocation);

            // An old sample only triggers the end check. A visit that is not ended is kept, and the
            // sample is still appended to it below.
            if (isOldLocation) {
                checkVisitEnd(context);
            } else if (isLocationOutsideVisitRange) {
                handleDistantLocation(context, location);
            }
        }

        // Reached with a null start on the very first sample, after a visit was ended, or after a
        // previous start was skipped for a null sample. After handleDistantLocation the start is
        // already set, so no second visit is opened.
        if (visitStartLocation == null) {
            startNewVisit(context, location);
        }

        addLocationToVisit(context, location);

    }

    /**
     * Does nothing without a listener. Work is evaluated before home, and both calls see the home
     * and work values read from storage just before.
     */
    public void refreshLocations(Context context) {
        if (listener == null) return;
        homeLocation = VisitStorage.loadHomeLocation(context);
        workLocation = VisitStorage.loadWorkLocation(context);

        boolean workUpdated = VisitAnalyzer.updatePlace(context, SPTVisit.SPTVisitFilter.Work,
                homeLocation, workLocation, visitGroups);

        boolean homeUpdated = VisitAnalyzer.updatePlace(context, SPTVisit.SPTVisitFilter.Home,
                homeLocation, workLocation, visitGroups);

        if (workUpdated) {
            listener.onPlaceUpdated(context, SPTVisit.SPTVisitFilter.Work);
        }

        if (homeUpdated) {
            listener.onPlaceUpdated(context, SPTVisit.SPTVisitFilter.Home);
        }
    }

    /**
     * The position and arrival time come from the precise sample when one was recorded, otherwise
     * from the start sample. The departure time is the time of the given sample.
     */
    private void endVisit(Context context, LocationSample location) {

        LogManager.log("VisitManager", "Ending Visit and sending it to GeoDataManager. It has " + currentVisitLocations.size() + " locations", LogManager.Level.DEBUG);

        LocationSample visitLocation = visitStartLocation;
        if (visitPreciseLocation != null) {
            visitLocation = visitPreciseLocation;
        }

        SPTVisit visit = new SPTVisit();
        visit.updateFromLocation(visitLocation);
        visit.setArrivalTime(visitLocation == null ? 0L : visitLocation.getTime());
        visit.setDepartureTime(location.getTime());
        visit.setLocations(currentVisitLocations);

        // Classification runs before the visit is grouped and stored, so the stored copy carries
        // its type. The listener is told only after the groups are saved.
        VisitAnalyzer.classifyVisit(visit, visitGroups);
        onVisitReceived(visit, context);
        listener.onVisitEnded(context, this, visit);
        visitStartLocation = null;
        StorageHelper.save(context, "SPT_VM_CURRENT_VISIT_START_LOCATION", visitStartLocation);
    }


    private void addLocationToVisit(Context context, LocationSample location) {
        if (location == null) {
            return;
        }

        // The first sample of a visit is forwarded to onVisitLocation only when the second one
        // arrives, because each call passes the sample before the current one.
        visitLocationCount++;

        if (visitLocationCount > 1) {
            traceListener.onVisitLocation(context, previousLocation);
        }
        previousLocation = location;
        currentVisitLocations.add(location);

        LogManager.log("VisitManager", "Adding location to current visit. Current Visit has " + currentVisitLocations.size() + " locations", LogManager.Level.DEBUG);

        // Updates are reported from the second sample onward. A single-sample visit is never
        // announced.
        if (visitLocationCount >= 2) {
            listener.onVisitUpdated(context, this);
        }

        StorageHelper.save(context, "VM_CURRENT_VISIT_LOCATIONS_LIST", currentVisitLocations);
        StorageHelper.saveInt("SPT_VM_CURRENT_VISIT_LOCATION_COUNT", visitLocationCount, context);
        StorageHelper.save(context, "SPT_VM_PREVIOUS_LOCATION", previousLocation);
    }

    private void checkVisitEnd(Context context) {
        if (previousLocation == null || visitStartLocation == null) {
            return;
        }

        // The span runs from the visit start to the last accepted sample, with VISIT_MANAGER_TMIN
        // in minutes. Example: TMIN 15 gives 900000 ms.
        boolean durationGreaterThanTmin = (previousLocation.getTime() - visitStartLocation.getTime()) > ConfigValues.getInteger("VISIT_MANAGER_TMIN") * 60000;

        // There are three outcomes. A long enough visit with at least two samples is ended. A
        // short one with at least two samples goes to the trace listener as a copied list.
        // Anything else goes out as a single-sample trace.
        if (durationGreaterThanTmin && visitLocationCount > 1) {
            LogManager.log("VisitManager", "Ending current visit with location", LogManager.Level.DEBUG);
            endVisit(context, previousLocation);
        } else if (!durationGreaterThanTmin && visitLocationCount > 1) {
            ArrayList<LocationSample> tmpLocations = new ArrayList<>(currentVisitLocations);
            traceListener.onTraceLocations(context, tmpLocations);
        } else {
            sendSingleLocationTrace(context);
        }

    }

    /**
     * Only Work and Home are stored. The None filter is ignored.
     */
    public void setLocationFor(Context context, SPTVisit.SPTVisitFilter filter, GeoCoordinate location) {
        switch (filter) {
            case Work:
                workLocation = location;
                VisitStorage.saveWorkLocation(context, location);
                break;
            case Home:
                homeLocation = location;
                VisitStorage.saveHomeLocation(context, location);
                break;
        }
    }

    /**
     * Returns null for None, or when the place was never set or loaded.
     */
    public GeoCoordinate getLocationFor(SPTVisit.SPTVisitFilter filter) {
        switch (filter) {
            case Work:
                return workLocation;
            case Home:
                return homeLocation;
        }
        return null;
    }

    /** Keeps the fix for the visit when it is less than 10 minutes old. */
    public void updatePreciseLocation(LocationSample gpsLocation, Context context) {
        if (gpsLocation != null && System.currentTimeMillis() - gpsLocation.getTime() < 10 * 60000L) {
            visitPreciseLocation = gpsLocation;
            StorageHelper.save(context, "SPT_VM_CURRENT_VISIT_PRECISE_LOCATION", gpsLocation);
        }
    }

    /**
     * Adds the visit to the nearest group if that group is strictly closer than
     * VISIT_GROUP_DISTANCE_FILTER. Otherwise it starts a new group, which is always the case when
     * there are no groups yet.
     */
    private void addVisitToGroups(SPTVisit visit, final Context context) {

        VisitGroup bestGroup = null;
        float minimalDistance = Float.MAX_VALUE;
        for (VisitGroup group : visitGroups) {
            float distance = group.distanceTo(visit);
            if (distance < minimalDistance) {
                minimalDistance = distance;
                bestGroup = group;
            }
        }
        int distanceFilter = ConfigValues.getInteger("VISIT_GROUP_DISTANCE_FILTER");

        if (bestGroup != null && minimalDistance < distanceFilter) {
            bestGroup.addVisit(visit);
        } else {
            //create new group and add to store
            bestGroup = new VisitGroup();
            bestGroup.addVisit(visit);
            visitGroups.add(bestGroup);
        }

        // The place refresh runs later through the executor. It reads the groups as they stand
        // when it runs, which is after the trim below.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                refreshLocations(context);
            }
        };
        executor.execute(myRunnable);

        int bufferSize = ConfigValues.getInteger("VISIT_BUFFER_SIZE");
        int visitsCount = VisitHelper.countVisits(visitGroups);

        // Only one visit is removed per added visit, so the total drops back by one each time.
        if (visitsCount > bufferSize) {
            trimVisitGroups();
        }
    }

    private void trimVisitGroups() {

        VisitGroup eldestVisitGroup = VisitHelper.findEldestGroup(visitGroups);

        eldestVisitGroup.removeOldestVisit();
        // A group emptied by the trim is dropped, so no empty group stays in the list.
        if (eldestVisitGroup.getVisitCount() == 0) {
            visitGroups.remove(eldestVisitGroup);
        }

    }

    /**
     * Invalid visits are neither grouped nor saved.
     */
    public void onVisitReceived(SPTVisit visit, Context context) {
        if (VisitStorage.isValidVisit(visit)) {
            addVisitToGroups(visit, context);
            VisitStorage.saveVisitGroups(context, visitGroups);
        }
    }

    public GeoCoordinate getWorkLocation() {
        return workLocation;
    }

    public GeoCoordinate getHomeLocation() {
        return homeLocation;
    }

    public interface VisitManagerListener {
        void onVisitEnded(Context context, VisitManager visitManager, SPTVisit visit);

        void onVisitUpdated(Context context, VisitManager visitManager);

        void onPlaceUpdated(Context context, SPTVisit.SPTVisitFilter filter);
    }

}
