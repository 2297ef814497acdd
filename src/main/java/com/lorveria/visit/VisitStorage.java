package com.lorveria.visit;

import android.content.Context;

import com.lorveria.geodata.model.GeoCoordinate;
import com.lorveria.geodata.model.SPTVisit;
import com.lorveria.geodata.model.VisitGroup;
import com.lorveria.helper.StorageHelper;

import java.util.ArrayList;

/** The visit groups and the home and work places, kept across starts. */
final class VisitStorage {

    private VisitStorage() {
    }

    static ArrayList<VisitGroup> loadVisitGroups(Context context) {
        return StorageHelper.loadList("SPT_VM_VISIT_GROUPS", VisitGroup[].class, context);
    }

    static void saveVisitGroups(Context context, ArrayList<VisitGroup> groups) {
        StorageHelper.save(context, "SPT_VM_VISIT_GROUPS", groups);
    }

    static GeoCoordinate loadHomeLocation(Context context) {
        return StorageHelper.load(context, "SPT_VM_HOME_LOCATION", GeoCoordinate.class);
    }

    static GeoCoordinate loadWorkLocation(Context context) {
        return StorageHelper.load(context, "SPT_VM_WORK_LOCATION", GeoCoordinate.class);
    }

    static void saveHomeLocation(Context context, GeoCoordinate location) {
        StorageHelper.save(context, "SPT_VM_HOME_LOCATION", location);
    }

    static void saveWorkLocation(Context context, GeoCoordinate location) {
        StorageHelper.save(context, "SPT_VM_WORK_LOCATION", location);
    }

    /** A visit with a position, an arrival, and a departure after it. */
    static boolean isValidVisit(SPTVisit visit) {
        return visit != null && visit.getArrivalTime() > 0 && visit.getDepartureTime() > visit.getArrivalTime()
                && !(visit.getLatitude() == 0.0 && visit.getLongitude() == 0.0);
    }
}
