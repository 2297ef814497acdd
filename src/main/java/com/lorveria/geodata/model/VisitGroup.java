package com.lorveria.geodata.model;

import java.util.ArrayList;

/** Visits to one place: their centre is the place. */
public class VisitGroup {

    private ArrayList<SPTVisit> visits = new ArrayList<SPTVisit>();

    public ArrayList<SPTVisit> getVisits() {
        return visits;
    }

    public int getVisitCount() {
        return visits.size();
    }

    public void addVisit(SPTVisit visit) {
        visits.add(visit);
    }

    /** The mean of the visits' positions. */
    public GeoCoordinate getCenter() {
        GeoCoordinate center = new GeoCoordinate();
        for (SPTVisit visit : visits) {
            center.setLatitude(center.getLatitude() + visit.getLatitude() / visits.size());
            center.setLongitude(center.getLongitude() + visit.getLongitude() / visits.size());
        }
        return center;
    }

    /** Metres from the centre to the visit; the greatest distance when the group is empty. */
    public float distanceTo(SPTVisit visit) {
        return visits.isEmpty() ? Float.MAX_VALUE : getCenter().distanceTo(visit);
    }

    /** The earliest arrival of its visits; the greatest time when it has none. */
    public long getOldestArrival() {
        long oldest = Long.MAX_VALUE;
        for (SPTVisit visit : visits) {
            oldest = Math.min(oldest, visit.getArrivalTime());
        }
        return oldest;
    }

    public void removeOldestVisit() {
        SPTVisit oldest = null;
        for (SPTVisit visit : visits) {
            if (oldest == null || visit.getArrivalTime() < oldest.getArrivalTime()) {
                oldest = visit;
            }
        }
        visits.remove(oldest);
    }
}
