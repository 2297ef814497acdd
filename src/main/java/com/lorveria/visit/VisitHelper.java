package com.lorveria.visit;

import com.lorveria.geodata.model.LocationSample;
import com.lorveria.geodata.model.VisitGroup;
import com.lorveria.metadata.ConfigValues;

import java.util.ArrayList;

/** The rules that cut samples into visits, and the visit groups' counts. */
final class VisitHelper {

    private VisitHelper() {
    }

    /** Whether the sample is no newer than the previous one (a late or repeated fix). */
    static boolean isOldLocation(LocationSample location, LocationSample previous) {
        return location.getTime() <= previous.getTime();
    }

    /** Whether the sample lies farther from the visit's start than one place spans (VISIT_GROUP_DISTANCE_FILTER). */
    static boolean isOutsideVisitRange(LocationSample location, LocationSample start) {
        return location.distanceTo(start) > ConfigValues.getInteger("VISIT_GROUP_DISTANCE_FILTER");
    }

    static int countVisits(ArrayList<VisitGroup> groups) {
        int count = 0;
        for (VisitGroup group : groups) {
            count += group.getVisitCount();
        }
        return count;
    }

    /** The group holding the earliest visit. */
    static VisitGroup findEldestGroup(ArrayList<VisitGroup> groups) {
        VisitGroup eldest = null;
        for (VisitGroup group : groups) {
            if (eldest == null || group.getOldestArrival() < eldest.getOldestArrival()) {
                eldest = group;
            }
        }
        return eldest;
    }
}
