package com.lorveria.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorveria.LorveRia;
import com.lorveria.helper.LogManager;

/**
 * The app's setup of the SDK: the backend's address and key (the manifest's com.lorveria.API_URL
 * and com.lorveria.API_KEY meta-data), and the location request and CMP modes the app chose.
 */
public final class DeviceConfig {

    public static String apiUrl;
    public static String apiKey;

    private DeviceConfig() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lorveria_device_config", Context.MODE_PRIVATE);
    }

    public static void load(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            apiUrl = metaData == null ? null : metaData.getString("com.lorveria.API_URL");
            apiKey = metaData == null ? null : metaData.getString("com.lorveria.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.error("DeviceConfig", "Cannot read the app's meta-data: " + e);
        }
    }

    public static void setLocationRequestMode(Context context, LorveRia.LocationRequestMode mode) {
        preferences(context).edit().putString("location_request_mode", (mode == null ? LorveRia.LocationRequestMode.unknown : mode).name()).apply();
    }

    public static LorveRia.LocationRequestMode getLocationRequestMode(Context context) {
        try {
            return LorveRia.LocationRequestMode.valueOf(preferences(context).getString("location_request_mode", "unknown"));
        } catch (IllegalArgumentException e) {
            return LorveRia.LocationRequestMode.unknown;
        }
    }

    public static void setCmpMode(Context context, LorveRia.CmpMode mode) {
        preferences(context).edit().putString("cmp_mode", (mode == null ? LorveRia.CmpMode.unknown : mode).name()).apply();
    }

    public static LorveRia.CmpMode getCmpMode(Context context) {
        try {
            return LorveRia.CmpMode.valueOf(preferences(context).getString("cmp_mode", "unknown"));
        } catch (IllegalArgumentException e) {
            return LorveRia.CmpMode.unknown;
        }
    }

    /** Whether the SDK is the app's consent manager (CMP at launch or on demand). */
    public static boolean isUsedAsCmp(Context context) {
        LorveRia.CmpMode mode = getCmpMode(context);
        return mode == LorveRia.CmpMode.atLaunch || mode == LorveRia.CmpMode.onDemand;
    }

    /** Whether the consent screen may show: the SDK is the CMP and the backend keeps the SDK on. */
    public static boolean isCmpEnabled(Context context) {
        return context != null && isUsedAsCmp(context) && DeviceInfo.isSdkEnabled(context);
    }

    /** Whether the consent page's configuration can be asked of the backend. */
    public static boolean isCmpApiEnabled(Context context) {
        return isCmpEnabled(context) && apiUrl != null;
    }
}
