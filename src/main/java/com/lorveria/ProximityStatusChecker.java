/*
 * Decides whether the SDK counts as fully set up by combining device registration, the server CMP
 * configuration, background location permission and the three user consents, and logs which of
 * those checks fail. The check is static and keeps no state of its own: it reads from the managers
 * passed in and from ConsentsManager and DeviceConfig. The nested adapter lets lifecycle listeners
 * override only the callbacks they need.
 */
package com.lorveria;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lorveria.cmp.CmpManager;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceConfig;
import com.lorveria.device.DeviceInfo;
import com.lorveria.helper.LogManager;
import com.lorveria.permissions.LocPermissionManager;
import com.lorveria.permissions.LocationPermissionHelper;

public class ProximityStatusChecker {

    /**
     * Checks that all conditions are fulfilled for the SDK to be properly set-up and logs the status:
     * - device created
     * - CMP received (when the CMP is enabled)
     * - Location Authorized always (above API 23)
     * - User consents given
     * @return true when the SDK is fully initialised
     */
    static boolean checkInitialised(Context appContext, DeviceInfo deviceInfo, boolean isSDKmanagerInitialised,
                                    CmpManager cmpManager, LocPermissionManager locPermissionManager){
        LogManager.log("ProximityManager", "logPublicManagerStatus", LogManager.Level.DEBUG);
        // Without a token or pid nothing is checked or logged, and the caller's own flag is
        // returned unchanged, so a false stays false until the device has both.
        if(deviceInfo.getToken() == null || deviceInfo.getPid() == null){
            LogManager.log("ProximityManager", "    - no need to log", LogManager.Level.DEBUG);
            return isSDKmanagerInitialised;
        }else{
            // The Always permission is required only on API 24 and above; on API 23 this is false
            // and the permission check is skipped.
            boolean isOsAboveDrawer = Build.VERSION.SDK_INT > 23;
            boolean isGoodDeviceConfig = locPermissionManager.getRegisteredDevice() != null;
            boolean isCmpReceived = cmpManager.getServerConfig() != null;
            boolean isLocAuthorizationAlways = LocationPermissionHelper.hasAlwaysPermission(appContext);

            // At least one of GeoData or GeoMedia plus the Singlespot consent is needed: GeoData
            // only with Singlespot gives true, but a missing Singlespot consent always gives
            // false.
            boolean isUserConsentOk =
                    (ConsentsManager.getGeoDataConsent(appContext) || ConsentsManager.getGeoMediaConsent(appContext)) &&
                            ConsentsManager.getSinglespotConsent(appContext);
            String deviceId = deviceInfo.getDeviceId();

            // The CMP condition only applies when DeviceConfig has the CMP enabled; otherwise a
            // missing server config does not block success.
            if(isGoodDeviceConfig && (isCmpReceived || !DeviceConfig.isCmpEnabled(appContext)) && (isLocAuthorizationAlways || !isOsAboveDrawer) && isUserConsentOk) {
                // The success line is printed only when the caller was not already initialised, so
                // repeated calls after success stay quiet.
                if(!isSDKmanagerInitialised) {
                    Log.d("LorveRia v2.5.2", "Successfully initialised: network" +
                            (DeviceConfig.isCmpEnabled(appContext)?", CMP":"") + ", Consents and Location Authorization are well set up for device: " + deviceId);
                }
                return true;
            }else{
                Log.d("LorveRia v2.5.2","Device ID " + deviceId + " Partially initialised : ");
                Log.d("LorveRia v2.5.2","    - Device created ------> " + (isGoodDeviceConfig ? "OK" : "NO"));
                // Only the checks that apply on this device and configuration get a status line.
                if(DeviceConfig.isCmpEnabled(appContext))
                    Log.d("LorveRia v2.5.2", "    - CMP received --------> " + (isCmpReceived ? "OK" : "NO"));
                if(isOsAboveDrawer)
                    Log.d("LorveRia v2.5.2", "    - Location `Always` ---> " + (isLocAuthorizationAlways ? "OK" : "NO"));
                Log.d("LorveRia v2.5.2", "    - User consent --------> " + (isUserConsentOk ? "OK" : "NO"));
                // The per-consent breakdown is logged only when the combined consent check failed.
                if(!isUserConsentOk){
                    LogManager.logDetail("LorveRia v2.5.2", "      - GeoData Consent --------> " + (ConsentsManager.getGeoDataConsent(appContext) ? "OK" : "NO"));
                    LogManager.logDetail("LorveRia v2.5.2", "      - GeoMedia Consent --------> " + (ConsentsManager.getGeoMediaConsent(appContext) ? "OK" : "NO"));
                    LogManager.logDetail("LorveRia v2.5.2", "      - SPT Vendor Consent --------> " + (ConsentsManager.getSinglespotConsent(appContext) ? "OK" : "NO"));
                }
                return false;
            }
        }
    }

    /**
     * Gives empty bodies for every callback except onActivityResumed, which subclasses must still
     * implement.
     */
    abstract static class ActivityCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }
}
