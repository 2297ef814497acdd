package com.lorveria.locServices;

import android.content.Context;
import android.location.Location;

public interface LocServicesListener {
    void locationReceivedCallback(Context context, Location location);
}
