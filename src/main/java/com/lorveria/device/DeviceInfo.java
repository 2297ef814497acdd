package com.lorveria.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.PermissionsHelper;
import com.lorveria.permissions.LocationPermissionHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device as the backend knows it: its id (made once), its advertising id, the data last
 * posted, and what the backend answered (SDK on or off, state, token, pid). The activation flag
 * (activate/deactivate) is one stored value, whichever pair of names reads it.
 */
public class DeviceInfo {

    public interface GaidCallback {
        void onGaidReady();
    }

    private static final String PREFERENCES = "lorveria_device";

    private final Context context;
    private final SharedPreferences preferences;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
        preferences = preferences(context);
        if (!preferences.contains("device_id")) {
            preferences.edit().putString("device_id", UUID.randomUUID().toString()).commit();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getDeviceId() {
        return preferences.getString("device_id", null);
    }

    public String getGaid() {
        return preferences.getString("gaid", null);
    }

    public String getToken() {
        return preferences.getString("token", null);
    }

    public String getPid() {
        return preferences.getString("pid", null);
    }

    /** The state the backend gave the device; null until it answered. */
    public String getDeviceState() {
        return preferences.getString("device_state", null);
    }

    public JSONObject buildDeviceData(ConsentsManager consentsManager, int locationsCount, int visitsCount, Long isoToDisplayCount,
            int cmpProducerId) {
        JSONObject data = new JSONObject();
        try {
            data.put("deviceId", getDeviceId()).put("gaid", getGaid()).put("platform", "android")
                    .put("osVersion", Build.VERSION.RELEASE).put("model", Build.MODEL).put("sdkVersion", "2.5.2")
                    .put("appPackage", context.getPackageName())
                    .put("locationRequestMode", DeviceConfig.getLocationRequestMode(context).name())
                    .put("cmpMode", DeviceConfig.getCmpMode(context).name())
                    .put("consentData", ConsentsManager.getGeoDataConsent(context))
                    .put("consentMedia", ConsentsManager.getGeoMediaConsent(context))
                    .put("consentSdk", ConsentsManager.getSinglespotConsent(context))
                    .put("iabConsentString", consentsManager.getIabConsentStore().getConsentString(context))
                    .put("locationAlways", LocationPermissionHelper.hasAlwaysPermission(context))
                    .put("locationInUse", LocationPermissionHelper.hasInUsePermission(context))
                    .put("permissions", PermissionsHelper.getRecordedPermissions(context))
                    .put("locationsCount", locationsCount).put("visitsCount", visitsCount)
                    .put("isoToDisplayCount", isoToDisplayCount).put("cmpProducerId", cmpProducerId)
                    .put("active", isActive(context));
        } catch (JSONException e) {
            LogManager.error("DeviceInfo", e.toString());
        }
        return data;
    }

    /** Whether the data differs from that last posted successfully. */
    public boolean needsUpdate(JSONObject deviceData) {
        return !deviceData.toString().equals(preferences.getString("device_data", null));
    }

    public void saveDeviceData(JSONObject deviceData) {
        preferences.edit().putString("device_data", deviceData.toString()).apply();
    }

    /** Takes the backend's answer: SDK on or off ("enabled"), and the device's state, token and pid. */
    public void updateConfig(JSONObject response) {
        SharedPreferences.Editor editor = preferences.edit().putBoolean("sdk_enabled", response.optBoolean("enabled", isSdkEnabled()));
        for (String key : new String[] { "device_state", "token", "pid" }) {
            if (response.has(key) && !response.isNull(key)) {
                editor.putString(key, response.optString(key));
            }
        }
        editor.apply();
    }

    public boolean isSdkEnabled() {
        return isSdkEnabled(context);
    }

    public static boolean isSdkEnabled(Context context) {
        return preferences(context).getBoolean("sdk_enabled", true);
    }

    public void setLastFailureDate(long time) {
        preferences.edit().putLong("last_failure", time).apply();
    }

    /**
     * Reads the advertising id on a worker thread (of background priority when no screen waits
     * for it), keeps it, then calls back on the main thread. No callback when it cannot be read.
     */
    public void fetchGaid(final boolean background, final GaidCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                if (background) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
                try {
                    String gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    preferences.edit().putString("gaid", gaid).commit();
                } catch (Exception e) {
                    LogManager.warn("DeviceInfo", "No advertising id: " + e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onGaidReady();
                    }
                });
            }
        }).start();
    }

    public static boolean isActive(Context context) {
        return preferences(context).getBoolean("active", true);
    }

    public static void setActive(boolean active, Context context) {
        preferences(context).edit().putBoolean("active", active).apply();
    }

    public static boolean isActivated(Context context) {
        return isActive(context);
    }

    public static void setActivated(boolean activated, Context context) {
        setActive(activated, context);
    }
}
