/*
 * Stand-in for the Google Maps v1 add-on (maps.jar), which no registry serves: only the base
 * activity CapptainMapActivity extends, with the one method a map screen must answer.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the map shows a route; asked by the map service. */
    protected abstract boolean isRouteDisplayed();
}
