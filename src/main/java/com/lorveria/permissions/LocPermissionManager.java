package com.lorveria.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.lorveria.LorveRia;
import com.lorveria.device.DeviceConfig;

import org.json.JSONObject;

/**
 * Asks for the location permission: the level the backend sets ("location_permission":
 * "request" inUse or always, at most "max_requests" times; inUse twice by default), only with the
 * user's consent and from a screen. Server-based apps are asked by the SDK; on-demand apps when
 * they ask. When a screen comes back with another permission than last seen, the listener hears.
 */
public class LocPermissionManager {

    public interface Listener {
        void locPermissionsManagerShallAutoUpdatePermissions(Context context);
    }

    public static final int REQUEST_CODE = 4242;

    private final Context context;
    private final Listener listener;
    private final SharedPreferences preferences;
    private String level = "inUse";
    private int maxRequests = 2;
    private int requests;
    private JSONObject registeredDevice;
    private ResumeWatcher watcher;

    public LocPermissionManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        preferences = context.getApplicationContext().getSharedPreferences("lorveria_location_permission", Context.MODE_PRIVATE);
    }

    public void init() {
        level = preferences.getString("level", level);
        maxRequests = preferences.getInt("max_requests", maxRequests);
        requests = preferences.getInt("requests", 0);
        try {
            String device = preferences.getString("registered_device", null);
            registeredDevice = device == null ? null : new JSONObject(device);
        } catch (org.json.JSONException e) {
            registeredDevice = null;
        }
        if (!preferences.contains("last_level")) {
            preferences.edit().putString("last_level", currentLevel(context)).apply();
        }
        if (context instanceof Activity && watcher == null) {
            watcher = new ResumeWatcher(this);
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(watcher);
        }
    }

    /** Takes the backend's permission settings and the device it registered. */
    public void applyConfig(JSONObject response) {
        JSONObject config = response.optJSONObject("location_permission");
        if (config != null) {
            level = config.optString("request", level);
            maxRequests = config.optInt("max_requests", maxRequests);
        }
        if (response.optJSONObject("device") != null) {
            registeredDevice = response.optJSONObject("device");
        }
    }

    public void saveState() {
        preferences.edit().putString("level", level).putInt("max_requests", maxRequests).putInt("requests", requests)
                .putString("registered_device", registeredDevice == null ? null : registeredDevice.toString()).apply();
    }

    public JSONObject getRegisteredDevice() {
        return registeredDevice;
    }

    /** Server-based apps: asks when the backend wants a permission the app lacks. */
    public boolean requestPermissionsIfNeeded(Activity activity, boolean hasConsent) {
        if (DeviceConfig.getLocationRequestMode(context) != LorveRia.LocationRequestMode.serverBased) {
            return false;
        }
        return request(activity, hasConsent);
    }

    public boolean requestOnDemand(Activity activity, boolean hasConsent) {
        return request(activity, hasConsent);
    }

    private boolean request(Activity activity, boolean hasConsent) {
        if (activity == null || !hasConsent || "none".equals(level) || requests >= maxRequests || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        boolean always = "always".equals(level);
        if (always ? LocationPermissionHelper.hasAlwaysPermission(context) : LocationPermissionHelper.hasInUsePermission(context)) {
            return false;
        }
        requests++;
        saveState();
        activity.requestPermissions(always && Build.VERSION.SDK_INT >= 29
                ? new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }
                : new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE);
        return true;
    }

    /** The requests made so far no longer count. */
    public void resetRequests() {
        requests = 0;
        saveState();
    }

    private static String currentLevel(Context context) {
        return LocationPermissionHelper.hasAlwaysPermission(context) ? "always"
                : LocationPermissionHelper.hasInUsePermission(context) ? "inUse" : "none";
    }

    /** Whether the location permission differs from the last one seen (which it then becomes). */
    public boolean havePermissionsChanged(Context context) {
        String now = currentLevel(context);
        boolean changed = !now.equals(preferences.getString("last_level", now));
        preferences.edit().putString("last_level", now).apply();
        return changed;
    }

    /** A screen comes back (as after the permission question): a changed permission is told. */
    static final class ResumeWatcher implements Application.ActivityLifecycleCallbacks {
        private final LocPermissionManager manager;

        ResumeWatcher(LocPermissionManager manager) {
            this.manager = manager;
        }

        public void onActivityResumed(Activity activity) {
            if (manager.havePermissionsChanged(activity)) {
                manager.listener.locPermissionsManagerShallAutoUpdatePermissions(activity);
            }
        }

        public void onActivityCreated(Activity activity, Bundle state) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        public void onActivityDestroyed(Activity activity) {
            if (activity == manager.context) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }
}
