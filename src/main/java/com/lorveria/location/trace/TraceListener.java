package com.lorveria.location.trace;

import android.content.Context;

import com.lorveria.geodata.model.LocationSample;

import java.util.ArrayList;

/** Samples that are no visit (traces: one alone, or several too short a stay), and a visit's samples. */
public interface TraceListener {
    void onTraceLocation(Context context, LocationSample location);

    void onTraceLocations(Context context, ArrayList<LocationSample> locations);

    void onVisitLocation(Context context, LocationSample location);
}
