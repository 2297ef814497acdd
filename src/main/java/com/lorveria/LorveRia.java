package com.lorveria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ProximityKit is the front-class of the SDK.
 */
public class LorveRia {

    /**
     * Tag for general logs; the API-19 refusal messages below use the literal "LorveRia"
     * instead.
     */
    private static final String TAG = "ProximityKit";

    /**
     * Enum defining the local behaviour of the SDK.
     *
     * @deprecated use {@link LorveRia.LocationRequestMode} instead
     */
    @Deprecated
    public enum Mode {
        /**
         * @deprecated use {@link LocationRequestMode#serverBased} instead
         */
        serverBased,
        /**
         * @deprecated use {@link LocationRequestMode#onDemand} instead
         */
        onDemand
    }

    /**
     * Replaces Mode. The deprecated overloads only ever map to serverBased or onDemand, never
     * unknown.
     */
    public enum LocationRequestMode {
        serverBased,
        onDemand,
        unknown
    }

    /**
     * CMP display policy handed to the facade at init. The deprecated overloads only produce
     * atLaunch or notCmp, never onDemand or unknown.
     */
    public enum CmpMode {
        notCmp,
        atLaunch,
        onDemand,
        unknown
    }

    /**
     * Callbacks for CMP lifecycle events, passed through init to the facade.
     */
    public interface CMPEventsHandler {
        public void onCMPCompletion(boolean transparent, Error error);
        public void onCMPConsentsChanged();
        public void onCMPSettingsClose();
        public void onCMPDisplay();
        public void onCMPSettingsDisplay();
    }

    /**
     * Receives gathered geodata as JSON arrays, one method per kind: locations, traces and visits.
     */
    public interface GeoDataHandler{
        void onLocationsGathered(JSONArray payload);
        void onTracesGathered(JSONArray payload);
        void onVisitsGathered(JSONArray payload);
    }

    /**
     * Single-method callback with no arguments.
     */
    public interface LocationEventsCallback {
        public void onTrigger();
    }

    /**
     * Initializes the proximity SDK.
     * @param context Context on which the SDK initialised
     */
    public static synchronized void init(Context context) {
        // Every init overload is static synchronized on this class, so concurrent init calls from
        // different threads run one after another.
        ProximityKitFacade.initialiseOnDemand(context);
    }

    /**
     * Initializes the proximity SDK with the correct mode and CMP mode.
     * @param context Context on which the SDK initialised
     * @param locationRequestMode Mode in which the SDK should be initialised.
     * @param cmpMode Mode in which the CMP will be show.
     */
    public static synchronized void init(Context context, LocationRequestMode locationRequestMode, CmpMode cmpMode){
        // Same as the handler overload, but no CMP event callbacks are registered.
        ProximityKitFacade.initialiseWithoutHandler(context, locationRequestMode, cmpMode);
    }

    /**
     * Initializes the proximity SDK with the correct mode and CMP mode.
     * It also provides the handler with callbacks for CMP related events.
     * @param context Context on which the SDK initialised
     * @param locationRequestMode Mode in which the SDK should be initialised.
     * @param cmpMode Mode in which the CMP will be show.
     * @param handler CMP event handler
     */
    public static synchronized void init(Context context, LocationRequestMode locationRequestMode, CmpMode cmpMode, CMPEventsHandler handler){
        ProximityKitFacade.initialise(context, locationRequestMode, cmpMode, handler);
    }

    /**
     * Initializes the proximity SDK with the correct mode and CMP mode.
     * It also provides the handler with callbacks for CMP related events.
     *
     * @param context Context on which the SDK initialised
     * @param locationRequestMode Mode in which the SDK should be initialised.
     * @param cmpMode Mode in which the CMP will be show.
     * @param handler CMP event handler
     * @param oldGeoDataConsentDict old geoData consent dictionary to be migrated
     * @param oldCMPDict old CMP consent dictionary to migrate
     */
    public static synchronized void initWithMigration(Context context,
                                                      LocationRequestMode locationRequestMode, CmpMode cmpMode,
                                                      CMPEventsHandler handler, JSONObject oldGeoDataConsentDict,
                                                      JSONObject oldCMPDict) {
        // The two old dictionaries are handed to the facade as they are, alongside the usual init
        // arguments.
        ProximityKitFacade.initialise(context, locationRequestMode, cmpMode, handler, oldGeoDataConsentDict, oldCMPDict);
    }

    /**
     * Initializes the proximity SDK with the correct mode and CMP mode.
     * Does nothing below API 19.
     *
     * @param context parent activity
     * @param mode operational mode
     * @param atLaunch true to start the CMP at SDK init, false otherwise
     *
     * @deprecated use {@link #init(Context, LocationRequestMode, CmpMode)} instead
     */
    @Deprecated
    public static synchronized void init(Activity context, Mode mode, boolean atLaunch){
        // Only the deprecated overloads check the API level. The newer overloads call the facade
        // on any version.
        if (Build.VERSION.SDK_INT < 19) {
            LogManager.debug("LorveRia", "Acme SDK does not with Android version below API 19 and won't initialise");
            return;
        }
        LogManager.debug(TAG, "Calling init deprecated");
        // Any mode other than onDemand, including null, maps to serverBased. atLaunch false maps
        // to notCmp, so this path never yields CmpMode.onDemand.
        LorveRia.init(context,
                mode == Mode.onDemand ? LocationRequestMode.onDemand : LocationRequestMode.serverBased,
                atLaunch ? CmpMode.atLaunch : CmpMode.notCmp);
    }

    /**
     * Initializes the proximity SDK with the correct mode and CMP mode.
     * Does nothing below API 19.
     *
     * @param context parent activity
     * @param mode operational mode
     * @param atLaunch true to start the CMP at SDK init, false otherwise
     * @param eventsHandler CMP events handler
     *
     * @deprecated use {@link #init(Context, LocationRequestMode, CmpMode, LorveRia.CMPEventsHandler)} instead
     */
    @Deprecated
    public static synchronized void init(Activity context, Mode mode, boolean atLaunch, CMPEventsHandler eventsHandler){
        // Same API-level guard and mode mapping as the overload without a handler.
        if (Build.VERSION.SDK_INT < 19) {
            LogManager.debug("LorveRia", "Acme SDK does not support Android version below API 19 and won't initialise");
            return;
        }
        LogManager.debug(TAG, "Calling deprecated init with CMPEventsHandler");
        // The handler is forwarded unchanged; the facade decides what a null handler means.
        LorveRia.init(context,
                mode == Mode.onDemand ? LocationRequestMode.onDemand : LocationRequestMode.serverBased,
                atLaunch ? CmpMode.atLaunch : CmpMode.notCmp,
                eventsHandler);
    }

    /**
     * Starts the CMP.
     *
     * @param context parent activity
     *
     * @return true if the CMP was started, false otherwise
     */
    public static boolean startCmp(Activity context) {
        return ProximityKitFacade.startCmp(context);
    }

    /**
     * Forwards the caller's list of permissions not yet granted; the boolean comes straight from
     * the facade.
     */
    public static boolean updatePermission(Activity context, String[] notGrantedAndroidPermissions) {
        return ProximityKitFacade.updateAndroidPermissions(context, notGrantedAndroidPermissions);
    }

    /**
     * Requests the location permissions.
     *
     * @param context parent activity
     */
    public static boolean requestLocationPermissions(Activity context){
        return ProximityKitFacade.requestLocationPermissions(context);
    }

    public static boolean isSubjectToGDPR(Context context) {
        return ProximityKitFacade.isSubjectToGdpr(context);
    }

    /**
     * Delegates to the facade's refreshManager; no other call is made here.
     */
    public static void disableAllPlaceCallbacks(Context context) {
        ProximityKitFacade.refreshManager(context);
    }

    public static void registerPlaceBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        ProximityKitFacade.registerPlaceBroadcastReceiver(context, broadcastReceiver);
    }

    public static void registerDepartmentBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        ProximityKitFacade.registerDepartmentBroadcastReceiver(context, broadcastReceiver);
    }

    public static void setCustomPlaceCallback(Context context, SPTPlaceCallbackConfig config) {
        ProximityKitFacade.setCustomPlaceCallback(context, config);
    }

    public static void setEnterHomeCallback(Context context, SPTPlaceCallbackConfig config) {
        ProximityKitFacade.setEnterHomeCallback(context, config);
    }

    public static void setExitHomeCallback(Context context, SPTPlaceCallbackConfig config) {
        ProximityKitFacade.setExitHomeCallback(context, config);
    }

    public static void setEnterWorkCallback(Context context, SPTPlaceCallbackConfig config) {
        ProximityKitFacade.setEnterWorkCallback(context, config);
    }

    public static void setExitWorkCallback(Context context, SPTPlaceCallbackConfig config) {
        ProximityKitFacade.setExitWorkCallback(context, config);
    }

    /**
     * departmentId is passed through unchecked.
     */
    public static void setDepartmentChangeCallback(Context context, int departmentId) {
        ProximityKitFacade.setDepartmentChangeCallback(context, departmentId);
    }

    public static boolean isWorkPlaceAvailable(Context context) {
        return ProximityKitFacade.isPlaceCallbackAvailable(context, SPTPlaceCallbackConfig.PlaceType.WORK);
    }

    public static boolean isHomePlaceAvailable(Context context) {
        return ProximityKitFacade.isPlaceCallbackAvailable(context, SPTPlaceCallbackConfig.PlaceType.HOME);
    }

    public static boolean isAtHome(Context context) {
        // Only the place type is forwarded; context does not reach the facade.
        return ProximityKitFacade.isAtPlace(SPTPlaceCallbackConfig.PlaceType.HOME);
    }

    public static boolean isAtWork(Context context) {
        return ProximityKitFacade.isAtPlace(SPTPlaceCallbackConfig.PlaceType.WORK);
    }

    public static boolean setGeoDataConsent(Context context, boolean geoDataConsent) {
        return ProximityKitFacade.setGeoDataConsent(context, geoDataConsent);
    }

    public static boolean getGeoDataConsent(Context context) {
        return ProximityKitFacade.getGeoDataConsent(context);
    }

    public static boolean setGeoMediaConsent(Context context, boolean geoMediaConsent) {
        return ProximityKitFacade.setGeoMediaConsent(context, geoMediaConsent);
    }

    public static boolean getGeoMediaConsent(Context context) {
        return ProximityKitFacade.getGeoMediaConsent(context);
    }

    public static boolean setSinglespotConsent(Context context, boolean singlespotConsent) {
        return ProximityKitFacade.setSinglespotConsent(context, singlespotConsent);
    }

    public static boolean getSinglespotConsent(Context context) {
        return ProximityKitFacade.getSinglespotConsent(context);
    }

    public static boolean openCMPSettings(Activity context) {
        return ProximityKitFacade.openCmpSettings(context);
    }

    public static String getIABConsentString(Context context) {
        return ProximityKitFacade.getIabConsentString(context);
    }

    public static String getIABParsedPurposeConsents(Context context) {
        return ProximityKitFacade.getIabParsedPurposeConsents(context);
    }

    public static String getIABParsedVendorConsents(Context context) {
        return ProximityKitFacade.getIabParsedVendorConsents(context);
    }

    /**
     * Routing is not one-to-one by name. Vendor consent goes to the facade's Alt method, purpose
     * consent to the Legacy one.
     */
    public static boolean isConsentGivenForIABVendor(Context context, int vendorId) {
        return ProximityKitFacade.isConsentGivenForIabVendorAlt(context, vendorId);
    }

    public static boolean isConsentGivenForIABPurpose(Context context, int purposeId) {
        return ProximityKitFacade.isConsentGivenForIabPurposeLegacy(context, purposeId);
    }

    /**
     * Vendor legitimate interest is answered by the facade's isConsentGivenForIabVendor. Keep
     * these pairings when renaming facade methods.
     */
    public static boolean isLegitimateInterestGivenForIABVendor(Context context, int vendorId) {
        return ProximityKitFacade.isConsentGivenForIabVendor(context, vendorId);
    }

    /**
     * Purpose legitimate interest is answered by the facade's Alt purpose method.
     */
    public static boolean isLegitimateInterestGivenForIABPurpose(Context context,  int purposeId) {
        return ProximityKitFacade.isConsentGivenForIabPurposeAlt(context, purposeId);
    }

    /**
     * Special-feature opt-in is answered by the facade's isConsentGivenForIabPurpose, with
     * featureId passed as the id.
     */
    public static boolean isIABSpecialFeatureOptedIn(Context context, int featureId) {
        return ProximityKitFacade.isConsentGivenForIabPurpose(context, featureId);
    }

    public static boolean isConsentGivenForIABStack(Context context, int stackId) {
        return ProximityKitFacade.isConsentGivenForPurposeStack(context, stackId);
    }

    public static boolean isConsentGivenForCustomVendor(Context context, String uid) {
        return ProximityKitFacade.isConsentGivenForCustomVendor(context, uid);
    }

    public static boolean isConsentGivenForCustomPurpose(Context context, String uid) {
        return ProximityKitFacade.isConsentGivenForCustomPurpose(context, uid);
    }

    public static void activate(Context context) {
        ProximityKitFacade.activate(context);
    }

    public static void deactivate(Context context) {
        ProximityKitFacade.deactivate(context);
    }

    public static boolean isActivated(Context context) {
        return ProximityKitFacade.isActivated(context);
    }

    /**
     * Synchronized on the class monitor, like init, so a handler change cannot interleave with an
     * init call.
     */
    public static synchronized void setGeoDataHandlers(GeoDataHandler handler) {
        ProximityKitFacade.setGeoDataHandlers2(handler);
    }
}
