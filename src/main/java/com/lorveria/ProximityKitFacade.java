package com.lorveria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceConfig;
import com.lorveria.device.DeviceInfo;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.ConsentStorage;
import com.lorveria.iab.IabPurposeStore;

import org.json.JSONObject;

/**
 * Static entry point for the kit. It holds one shared ProximityManager, and most calls here either
 * forward to it or fall back to stored values when it is still null.
 */
public class ProximityKitFacade {

    /**
     * Stays null until an initialise call passes both early returns. Methods that check it fall
     * back or return false. Methods that don't check it require a prior successful initialise.
     */
    private static ProximityManager proximityManager;

    /**
     * Initialise LorveRia on the current context
     * Does nothing if no context is given
     *
     * @param context
     * @param mode     how location permission will be handled
     * @param cmpMode
     * @param listener a handler for CMP events
     */
    public static synchronized void initialise(Context context, LorveRia.LocationRequestMode mode, LorveRia.CmpMode cmpMode, LorveRia.CMPEventsHandler listener) {
        // Passes null for both previous consents, so setPreviousConsents does nothing on this
        // path.
        initialise(context, mode, cmpMode, listener, null, null);
    }

    /**
     * Initialise LorveRia on the current context
     *
     * @param context
     * @param mode    how location permission will be handled
     * @param cmpMode
     */
    public static synchronized void initialiseWithoutHandler(Context context, LorveRia.LocationRequestMode mode, LorveRia.CmpMode cmpMode) {
        initialise(context, mode, cmpMode, null);
    }


    /**
     * Initialise LorveRia with the onDemand location request mode and without CMP
     * The context can be an application or an activity
     * NB : For updateAndroidPermissions(activity, permission) and requestLocationPermissions(activity) function to work, the context passed to this method must be an activity
     *
     * @param context
     */
    public static synchronized void initialiseOnDemand(Context context) {
        // With CmpMode.notCmp, prepareInitialisation does not set the GDPR flag.
        initialise(context, LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp, null);
    }

    /**
     * Initialise LorveRia on the current context
     *
     * @param context
     * @param mode                    how location permission will be handled
     * @param cmpMode
     * @param previousVendorsConsents The previous vendorsConsents stored locally
     * @param previousPurposesConses  The previous purposesConses stored locally
     */
    public static synchronized void initialise(Context context, LorveRia.LocationRequestMode mode, LorveRia.CmpMode cmpMode, LorveRia.CMPEventsHandler listener, JSONObject previousVendorsConsents, JSONObject previousPurposesConses) {
        // Returning here leaves proximityManager unchanged, so a first call with a null context
        // leaves the kit uninitialised.
        if (context == null) {
            return;
        }

        // KITKAT is API 19. Older devices never get a manager, so every null-checked method below
        // falls back or returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LogManager.warn("LorveRia", "Singlespot SDK does not work with Android version below API 19 and won't initialise");
            return;
        }

        // The modes are stored before the manager is obtained. setPreviousConsents must come after
        // getInstance because it calls the static proximityManager.
        prepareInitialisation(context, mode, cmpMode);
        proximityManager = ProximityManager.getInstance(context);
        setPreviousConsents(context, previousVendorsConsents, previousPurposesConses, cmpMode);

        // A null listener leaves any handler set by an earlier initialise in place.
        if (listener != null)
            proximityManager.setCmpEventsHandler(listener);

    }

    private static void prepareInitialisation(Context context, LorveRia.LocationRequestMode mode, LorveRia.CmpMode cmpMode) {
        // Any CMP mode other than notCmp marks the user as subject to GDPR. isSubjectToGdpr then
        // reports true.
        if (cmpMode != LorveRia.CmpMode.notCmp) {
            IabPurposeStore iabPurposeStore = new IabPurposeStore();
            iabPurposeStore.setSubjectToGdpr(ConsentStorage.SubjectToGdpr.CMPGDPREnabled, context);
        }

        // A non-activity context only produces error logs. Initialisation still continues and the
        // modes are still stored.
        if (!isActivity(context)) {
            // shall be an activity or these methods will not work !
            if (mode == LorveRia.LocationRequestMode.serverBased) {
                LogManager.error("LorveRia", "An activity shall be passed as context in init methods if 'LocationRequestMode.serverBased' is used !!! Location permissions won't be requested");
            }

            if (cmpMode == LorveRia.CmpMode.atLaunch)
                LogManager.error("LorveRia", "An activity shall be passed as context in init methods if 'CmpMode.atLaunch' is used !!! Consents won't be requested");
        }

        DeviceConfig.setLocationRequestMode(context, mode);
        DeviceConfig.setCmpMode(context, cmpMode);
    }

    private static void setPreviousConsents(Context context, JSONObject previousVendorsConsents, JSONObject previousPurposesConsents, LorveRia.CmpMode cmpMode) {

        // Both objects are required. If only one is given, both are ignored and nothing is logged.
        if ((previousPurposesConsents != null) && (previousVendorsConsents != null)) {
            // Previous consents are applied only when this kit acts as the CMP. Otherwise they are
            // rejected with an error log.
            if (cmpMode != LorveRia.CmpMode.notCmp) {
                proximityManager.updateCmpConfig(context, previousVendorsConsents, previousPurposesConsents);
            } else {
                LogManager.error("ProximityKit", "previousVendorsConsents and previousPurposesConsents can only be set if Singlespot is used as CMP");
            }
        }
    }

    /**
     * Starts the CMP flow
     *
     * @param activity
     * @return false if called before initialisation
     */
    static boolean startCmp(Activity activity) {
        LogManager.verbose("ProximityKit", "Calling startCmp");
        // Reads the static field once, so the null check and the call use the same reference.
        ProximityManager manager = proximityManager;
        if (manager != null) {
            return manager.startCmp(activity);
        }
        LogManager.error("ProximityKit", "startCmp called before initialisation");
        return false;
    }

    /**
     * Check the consent for a purpose stack
     *
     * @param context
     * @param purpose
     * @return true if the consent for the purpose stack is given otherwise false
     */
    static boolean isConsentGivenForPurposeStack(Context context, int purpose) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForPurposeStack for IABPurposeStack: " + purpose);
        // Requires a prior successful initialise, since proximityManager is used directly.
        return proximityManager.hasStoredValue(context, purpose);
    }


    /**
     * Enable LorveRia
     *
     * @param context
     */
    static void activate(Context context) {
        LogManager.verbose("ProximityKit", "Calling activate");
        // Before initialisation, the flag is written straight to DeviceInfo under the application
        // context. isActivated reads that same store either way.
        if (proximityManager != null)
            proximityManager.setActivate(context, true);
        else
            DeviceInfo.setActivated(true, context.getApplicationContext());
    }

    /**
     * Disable LorveRia
     *
     * @param context
     */
    static void deactivate(Context context) {
        LogManager.verbose("ProximityKit", "Calling deactivate");

        if (proximityManager != null)
            proximityManager.setActivate(context, false);
        else {
            DeviceInfo.setActivated(false, context.getApplicationContext());
        }
    }

    /**
     * Check LorveRia is active
     *
     * @param context
     * @return detection enabled or not
     */
    static boolean isActivated(Context context) {
        LogManager.verbose("ProximityKit", "Calling isActivated");
        // Always reads DeviceInfo, whether or not the manager exists.
        return DeviceInfo.isActivated(context.getApplicationContext());
    }

    /**
     * Check the consent for an IAB purpose against the stored consent string
     *
     * @param context
     * @param purpose
     * @return true if the consent for the purpose is given otherwise false
     */
    static boolean isConsentGivenForIabPurpose(Context context, int purpose) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForIABPurpose for IABPurpose: " + purpose);
        // The consent string is read from the store on each call. These three purpose checks
        // differ only in which ConsentsManager method decodes it.
        return ConsentsManager.isPurposeConsentGiven(purpose, new IabPurposeStore().getConsentString(context));
    }

    /**
     * Check the consent for an IAB purpose against the stored consent string
     *
     * @param context
     * @param purpose
     * @return true if the consent for the purpose is given otherwise false
     */
    static boolean isConsentGivenForIabPurposeLegacy(Context context, int purpose) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForIABPurpose for IABPurpose: " + purpose);
        return ConsentsManager.isPurposeConsentGivenLegacy(purpose, new IabPurposeStore().getConsentString(context));
    }


    /**
     * Check the consent for an IAB purpose against the stored consent string
     *
     * @param context
     * @param purpose
     * @return true if the consent for the purpose is given otherwise false
     */
    static boolean isConsentGivenForIabPurposeAlt(Context context, int purpose) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForIABPurpose for IABPurpose: " + purpose);
        return ConsentsManager.isPurposeConsentGivenAlt(purpose, new IabPurposeStore().getConsentString(context));
    }

    /**
     * Returns the stored IAB consent string
     *
     * @param context
     * @return the consent string
     */
    static String getIabConsentString(Context context) {
        LogManager.verbose("ProximityKit", "Calling getIABConsentString");
        return new IabPurposeStore().getConsentString(context);
    }

    /**
     * Returns the parsed IAB purpose consents
     *
     * @param context
     * @return consents for the purposes
     */
    static String getIabParsedPurposeConsents(Context context) {
        LogManager.verbose("ProximityKit", "Calling getIABParsedPurposeConsents");
        return new IabPurposeStore().getParsedPurposes(context);
    }

    /**
     * Returns the parsed IAB vendor consents
     *
     * @param context
     * @return consents for the vendors
     */
    static String getIabParsedVendorConsents(Context context) {
        LogManager.verbose("ProximityKit", "Calling getIABParsedVendorConsents");
        return new IabPurposeStore().getParsedVendors(context);
    }


    /**
     * Check the consent for an IAB vendor against the stored consent string
     *
     * @param context
     * @param vendorId
     * @return consent for the specified vendor Id
     */
    static boolean isConsentGivenForIabVendor(Context context, int vendorId) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForIABVendor for IABVendor: " + vendorId);
        return ConsentsManager.isVendorConsentGiven(vendorId, new IabPurposeStore().getConsentString(context));
    }


    /**
     * Check the consent for an IAB vendor against the stored consent string
     *
     * @param context
     * @param vendorId
     * @return consent for the specified vendor Id
     */
    static boolean isConsentGivenForIabVendorAlt(Context context, int vendorId) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForIABVendor for IABVendor: " + vendorId);
        return ConsentsManager.isVendorConsentGivenAlt(vendorId, new IabPurposeStore().getConsentString(context));
    }

    /**
     * Check the consent for a custom purpose
     *
     * @param context
     * @param name
     * @return consent for the specified purpose Name
     */
    static boolean isConsentGivenForCustomPurpose(Context context, String name) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForCustomPurpose for purpose: " + name);
        return new IabPurposeStore().isCustomPurposeConsentGiven(name, context);
    }

    /**
     * Check the consent for a custom vendor
     *
     * @param context
     * @param id
     * @return consent for the specified vendor Id
     */
    static boolean isConsentGivenForCustomVendor(Context context, String id) {
        LogManager.verbose("ProximityKit", "Calling isConsentGivenForCustomVendor for vendor: " + id);
        return new IabPurposeStore().isCustomVendorConsentGiven(id, context);
    }


    /**
     * Return Consent for GeoData feature
     *
     * @param context
     * @return true if consent for GeoData is given otherwise false
     */
    static boolean getGeoDataConsent(Context context) {
        LogManager.verbose("ProximityKit", "Calling getGeoDataConsent");
        return ConsentsManager.getGeoDataConsent(context);
    }

    /**
     * Returns true only when the value reaches the IAB store. Before initialisation, the value is
     * kept on the ConsentsManager singleton and false is returned.
     */
    static boolean setGeoDataConsent(Context context, boolean value) {
        if (proximityManager == null) {
            ConsentsManager.getInstance().setGeoDataConsent(value);
            return false;
        }

        // When this kit is the CMP, manual consent is refused. Nothing is stored and false is
        // returned.
        if (DeviceConfig.isUsedAsCmp(context)) {
            Log.d("LorveRia", " - setGeoDataConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.verbose("ProximityKit", "Calling setGeoDataConsent as: " + value);
        IabPurposeStore iabPurposeStore = new IabPurposeStore();
        iabPurposeStore.setGeoDataConsent(value, context);
        return true;
    }


    /**
     * Return Consent for GeoMedia feature
     *
     * @param context
     * @return true if consent for GeoMedia is given otherwise false
     */
    static boolean getGeoMediaConsent(Context context) {
        LogManager.verbose("ProximityKit", "Calling getGeoMediaConsent");
        return ConsentsManager.getGeoMediaConsent(context);
    }

    static boolean setGeoMediaConsent(Context context, boolean value) {
        if (proximityManager == null) {
            ConsentsManager.getInstance().setGeoMediaConsent(value);
            return false;
        }

        if (DeviceConfig.isUsedAsCmp(context)) {
            Log.d("LorveRia", " - setGeoMediaConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.verbose("ProximityKit", "Calling setGeoMediaConsent as: " + value);
        // This warning is logged on every successful call, whatever the value.
        LogManager.error("ProximityKit", "Warning: If your CMP provider is using IABTcf v2, this function will have no effect on the sdk behavior");

        IabPurposeStore iabPurposeStore = new IabPurposeStore();
        iabPurposeStore.setGeoMediaConsent(value, context);
        return true;
    }

    /**
     * Set the SDK consent
     *
     * @param context
     * @param value
     * @return true if the consent was set through the initialised manager otherwise false
     */
    static boolean setSinglespotConsent(Context context, boolean value) {
        // Same contract as setGeoDataConsent. Here, though, an initialised manager receives the
        // value instead of IabPurposeStore.
        if (proximityManager == null) {
            ConsentsManager.getInstance().setSinglespotConsent(value);
            return false;
        }

        if (DeviceConfig.isUsedAsCmp(context)) {
            Log.d("LorveRia", " - setSinglespotConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.verbose("ProximityKit", "Calling setSinglespotConsent as: " + value);
        proximityManager.setConsent(value);

        return true;
    }


    /**
     * Return the SDK consent
     *
     * @param context
     * @return true if the SDK consent is given otherwise false
     */
    static boolean getSinglespotConsent(Context context) {
        LogManager.verbose("ProximityKit", "Calling getSinglespotConsent");
        return ConsentsManager.getSinglespotConsent(context);
    }

    /**
     * Check whether the stored GDPR status is CMPGDPREnabled
     *
     * @param context
     * @return true if subject to GDPR otherwise false
     */
    static boolean isSubjectToGdpr(Context context) {
        LogManager.verbose("ProximityKit", "Calling isSubjectToGDPR");
        // Any stored status other than CMPGDPREnabled counts as not subject to GDPR.
        switch (new IabPurposeStore().getSubjectToGdpr(context)) {
            case CMPGDPREnabled:
                return true;
            default:
                return false;
        }
    }

    /**
     * Open Cmp setting UI
     *
     * @param activity
     * @return false if called before initialisation
     */
    static boolean openCmpSettings(Activity activity) {
        if (proximityManager != null) {
            LogManager.verbose("ProximityKit", "Calling openCMPSettings");
            return proximityManager.openCmpSettings(activity);
        }
        LogManager.error("ProximityKit", "openCMPSettings called before initialisation");
        return false;
    }


    /**
     * Starts geodata processing on the Proximity manager
     *
     * @param context
     */
    static void refreshManager(Context context) {
        // Requires a prior successful initialise, since proximityManager is used directly.
        proximityManager.startGeoData(context);
    }

    /**
     * Check if Context is an activity
     *
     * @return true if the context is an activity otherwise false
     */
    static boolean isActivity(Context context) {
        // An Application or Service context gives false, which disables the activity-only flows
        // noted in initialise.
        return context instanceof Activity;
    }


    /**
     * Define an instant callback to be triggered whenever a Place Enter is detected
     *
     * @param config a configuration file to define callback semantic/handling
     */
    static void setEnterHomeCallback(Context context, SPTPlaceCallbackConfig config) {
        LogManager.verbose("ProximityKit", "Calling setEnterHomeCallback");
        // With a null config, the default config is used. Either way, the object passed in is
        // mutated before it is handed to the manager.
        if (config == null)
            config = SPTPlaceCallbackConfig.getDefaultConfig();
        // Transition and type are forced here, so any values the caller set on the config are
        // overwritten.
        config.setTransition(SPTPlaceCallbackConfig.PlaceTransition.ENTER);
        config.setType(SPTPlaceCallbackConfig.PlaceType.HOME);
        proximityManager.setPlaceCallbackConfig(context, config);
    }

    /**
     * Define an instant callback to be triggered whenever a Place Enter is detected
     *
     * @param config a configuration file to define callback semantic/handling
     */
    static void setEnterWorkCallback(Context context, SPTPlaceCallbackConfig config) {
        LogManager.verbose("ProximityKit", "Calling setEnterWorkCallback");
        if (config == null)
            config = SPTPlaceCallbackConfig.getDefaultConfig();
        config.setTransition(SPTPlaceCallbackConfig.PlaceTransition.ENTER);
        config.setType(SPTPlaceCallbackConfig.PlaceType.WORK);
        proximityManager.setPlaceCallbackConfig(context, config);
    }

    /**
     * Define an instant callback to be triggered whenever a Place Exit is detected
     *
     * @param config: a parameters file used to define Instant callback behaviour
     */
    static void setExitHomeCallback(Context context, SPTPlaceCallbackConfig config) {
        LogManager.verbose("ProximityKit", "Calling setExitHomeCallback");
        if (config == null)
            config = SPTPlaceCallbackConfig.getDefaultConfig();
        config.setTransition(SPTPlaceCallbackConfig.PlaceTransition.EXIT);
        config.setType(SPTPlaceCallbackConfig.PlaceType.HOME);
        proximityManager.setPlaceCallbackConfig(context, config);
    }

    /**
     * Define an instant callback to be triggered whenever a Place Exit is detected
     *
     * @param config a configuration file to define callback semantic/handling
     */
    static void setExitWorkCallback(Context context, SPTPlaceCallbackConfig config) {
        LogManager.verbose("ProximityKit", "Calling setExitWorkCallback");
        if (config == null)
            config = SPTPlaceCallbackConfig.getDefaultConfig();
        config.setTransition(SPTPlaceCallbackConfig.PlaceTransition.EXIT);
        config.setType(SPTPlaceCallbackConfig.PlaceType.WORK);
        proximityManager.setPlaceCallbackConfig(context, config);
    }

    /**
     * Registers a custom place callback. Unlike the home and work setters, the transition set on
     * the config is kept and only the type is forced.
     */
    static void setCustomPlaceCallback(Context context, SPTPlaceCallbackConfig config) {
        LogManager.verbose("ProximityKit", "Calling setCustomPlaceCallback");
        if (config == null)
            config = SPTPlaceCallbackConfig.getDefaultConfig();

        // An id of 0 is treated as unset. It is only warned about, and the callback is still
        // registered.
        if (config.getId() == 0) {
            Log.w("LorveRia", "No id was set for CustomPlaceCallback. Make sure you select a unique id in order to correctly parse the returned broadcast");
        }

        config.setTransition(config.getTransition());
        config.setType(SPTPlaceCallbackConfig.PlaceType.CUSTOM);
        proximityManager.setPlaceCallbackConfig(context, config);
    }

    /**
     * Check if the user is at a place
     *
     * @param placeType the place type to check
     * @return true if the user is at a place of placeType otherwise false.
     */
    static boolean isAtPlace(SPTPlaceCallbackConfig.PlaceType placeType) {
        // Requires a prior successful initialise. A null placeType fails in the log line before
        // the manager is reached.
        LogManager.verbose("ProximityKit", "Calling isAtPlace: " + placeType.toString());
        return proximityManager.isPlaceTypeEnabled(placeType);
    }

    /**
     * Verify Place callback is available
     *
     * @param placeType the place type to check
     * @return boolean
     */
    static boolean isPlaceCallbackAvailable(Context ctx, SPTPlaceCallbackConfig.PlaceType placeType) {
        LogManager.verbose("ProximityKit", "Calling isPlaceCallbackAvailable: " + placeType.toString());
        return proximityManager.canDetectPlace(ctx, placeType);
    }

    /**
     * Register BroadcastReceiver for PlaceDetected
     *
     * @param receiver
     */
    static void registerPlaceBroadcastReceiver(Context ctx, BroadcastReceiver receiver) {
        LogManager.verbose("ProximityKit", "Calling registerPlaceBroadcastReceiver");
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action used when place broadcasts are sent. LocalBroadcastManager
        // delivers only within this app's process.
        intentFilter.addAction("com.singlespot.broadcast.PLACE_CALLBACK");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter);
    }

    /**
     * Register a LocalBroadcaster for detected department change
     *
     * @param ctx
     * @param receiver
     */
    static void registerDepartmentBroadcastReceiver(Context ctx, BroadcastReceiver receiver) {
        LogManager.verbose("ProximityKit", "Calling registerDepartmentBroadcastReceiver");
        IntentFilter intentFilter = new IntentFilter();
        // Department changes use their own action, so a receiver registered here gets no place
        // callbacks.
        intentFilter.addAction("com.singlespot.broadcast.DEPARTMENT_CALLBACK");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter);
    }

    /**
     * Define a new GeoDataHandler
     *
     * @param listener used to return valid filtered geoData
     */
    static synchronized void setGeoDataHandlers2(LorveRia.GeoDataHandler listener) {
        // Synchronized like initialise, so it sees a manager assigned by a completed initialise
        // call.
        if (proximityManager == null) {
            LogManager.error("LorveRia", "setGeoDataHandlers() called before SDK Initialisation.");
            return;
        }
        LogManager.info("ProximityKit", "Calling setGeoDataHandlers");
        proximityManager.setGeoDataHandler(listener);
    }

    /**
     * Define the department change callback
     *
     * @param ctx
     * @param departmentId
     */
    static void setDepartmentChangeCallback(Context ctx, int departmentId) {
        LogManager.verbose("ProximityKit", "Calling setDepartmentChangeCallback");

        // Requires a prior successful initialise. The department id is passed to the manager as a
        // geodata limit.
        proximityManager.setGeoDataLimit(ctx, departmentId);
    }


    /**
     * Update permissions to be able to later request the missing ones
     * @param act
     * @param manifestPermissions: List authorizations requested by the app's AndroidManifest
     * @return false if called before initialisation
     */
    static boolean updateAndroidPermissions(Activity act, String[] manifestPermissions){
        // Returns true once the manager has been given the permissions. It does not mean any
        // permission was granted.
        if (proximityManager != null){
            proximityManager.updatePermissions(act, manifestPermissions);
             LogManager.verbose("ProximityKit", "Calling updateAndroidPermissions");
            return true;
        }else{
            LogManager.error("ProximityKit", "updatePermission called before initialisation");
            return false;
        }
    }


    /**
     * Request location permissions
     * @param act
     * @return false if called before initialisation
     */
    static boolean requestLocationPermissions(Activity act){
        if (proximityManager != null){
            LogManager.verbose("ProximityKit", "Calling requestLocationPermissions");
            // The result comes from the manager. False can also mean the request was not made
            // after initialisation.
            return proximityManager.onDemandLocAuthRequest(act);
        }else{
            LogManager.error("ProximityKit", "requestLocationPermissions called before initialisation");
            return false;
        }
    }

}
