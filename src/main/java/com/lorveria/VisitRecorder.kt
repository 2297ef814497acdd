/*
 * Converts an Android Location into a GeoCoordinate and passes it, tagged Home or Work, to the
 * visits manager reached through the ProximityManager for the given context.
 */
package com.lorveria

import android.content.Context
import android.location.Location
import com.lorveria.geodata.model.GeoCoordinate
import com.lorveria.geodata.model.SPTVisit

object VisitRecorder {

    @JvmStatic
    fun recordHomeVisit(context: Context, location: Location) {
        addVisit(context, location, SPTVisit.SPTVisitFilter.Home)
    }

    @JvmStatic
    fun recordWorkVisit(context: Context, location: Location) {
        addVisit(context, location, SPTVisit.SPTVisitFilter.Work)
    }

    private fun addVisit(context: Context, location: Location, filter: SPTVisit.SPTVisitFilter) {
        val proximityManager = ProximityManager.getInstance(context)
        // Only longitude and latitude are copied; the Location's altitude, accuracy and time are
        // not passed on.
        val geoCoordinate = GeoCoordinate()
        geoCoordinate.setLongitude(location.longitude)
        geoCoordinate.setLatitude(location.latitude)
        proximityManager.mGeoDataManager
            .getVisitsManager().addVisit(context, filter, geoCoordinate)
    }
}
