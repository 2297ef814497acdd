package com.lorveria.visit;

import android.content.Context;

import com.lorveria.geodata.model.GeoCoordinate;
import com.lorveria.geodata.model.SPTVisit;
import com.lorveria.geodata.model.VisitGroup;
import com.lorveria.metadata.ConfigValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Home and work from the visit groups: the place of the group with most visits that match the
 * filter (SPTVisit.matchesFilter: overnight stays for home, working hours for work), at least two,
 * and not at the other place.
 */
final class VisitAnalyzer {

    static final int LEAST_VISITS = 2;

    private VisitAnalyzer() {
    }

    private static int matching(VisitGroup group, SPTVisit.SPTVisitFilter filter) {
        int count = 0;
        for (SPTVisit visit : group.getVisits()) {
            if (visit.matchesFilter(filter)) {
                count++;
            }
        }
        return count;
    }

    /** Saves the filter's place when it is found elsewhere than it stood; true when it changed. */
    static boolean updatePlace(Context context, SPTVisit.SPTVisitFilter filter, GeoCoordinate home, GeoCoordinate work,
            ArrayList<VisitGroup> groups) {
        int distance = ConfigValues.getInteger("VISIT_GROUP_DISTANCE_FILTER");
        GeoCoordinate current = filter == SPTVisit.SPTVisitFilter.Home ? home : work;
        GeoCoordinate other = filter == SPTVisit.SPTVisitFilter.Home ? work : home;
        VisitGroup best = null;
        int bestCount = LEAST_VISITS - 1;
        for (VisitGroup group : groups) {
            int count = matching(group, filter);
            if (count > bestCount && (other == null || group.getCenter().distanceTo(other) >= distance)) {
                best = group;
                bestCount = count;
            }
        }
        if (best == null || (current != null && best.getCenter().distanceTo(current) < distance)) {
            return false;
        }
        if (filter == SPTVisit.SPTVisitFilter.Home) {
            VisitStorage.saveHomeLocation(context, best.getCenter());
        } else {
            VisitStorage.saveWorkLocation(context, best.getCenter());
        }
        return true;
    }

    /**
     * The visit's type ("home" for an overnight stay, "work" for one in working hours) and the
     * rank of its place among the groups by visits (0 the most visited; -1 for a new place).
     */
    static void classifyVisit(SPTVisit visit, ArrayList<VisitGroup> groups) {
        visit.setType(visit.matchesFilter(SPTVisit.SPTVisitFilter.Home) ? "home"
                : visit.matchesFilter(SPTVisit.SPTVisitFilter.Work) ? "work" : "");
        ArrayList<VisitGroup> ranked = new ArrayList<VisitGroup>(groups);
        Collections.sort(ranked, new Comparator<VisitGroup>() {
            public int compare(VisitGroup a, VisitGroup b) {
                return b.getVisitCount() - a.getVisitCount();
            }
        });
        int distance = ConfigValues.getInteger("VISIT_GROUP_DISTANCE_FILTER");
        for (int rank = 0; rank < ranked.size(); rank++) {
            if (ranked.get(rank).distanceTo(visit) < distance) {
                visit.setTypeRank(rank);
                return;
            }
        }
        visit.setTypeRank(-1);
    }
}
