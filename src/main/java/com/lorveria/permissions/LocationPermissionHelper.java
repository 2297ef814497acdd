package com.lorveria.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** The location permissions granted: in use (fine or coarse), always (plus background from Android 10). */
public final class LocationPermissionHelper {

    private LocationPermissionHelper() {
    }

    private static boolean granted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasInUsePermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasAlwaysPermission(Context context) {
        return hasInUsePermission(context)
                && (Build.VERSION.SDK_INT < 29 || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
