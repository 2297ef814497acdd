package com.lorveria;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.lorveria.activity.ActivityHolder;
import com.lorveria.cmp.CmpManager;
import com.lorveria.cmp.view.CmpViewManager;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceConfig;
import com.lorveria.device.DeviceDataMigrator;
import com.lorveria.device.DeviceInfo;
import com.lorveria.geodata.model.LocationSample;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.JsonMerger;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.PermissionsHelper;
import com.lorveria.iab.IabPurposeStore;
import com.lorveria.locServices.LocServicesListener;
import com.lorveria.locServices.LocationService;
import com.lorveria.metadata.ConfigValues;
import com.lorveria.metadata.ErrorResponse;
import com.lorveria.metadata.ErrorStore;
import com.lorveria.network.DelayedExecutor;
import com.lorveria.network.NetworkClient;
import com.lorveria.permissions.LocPermissionManager;
import com.lorveria.permissions.LocationPermissionHelper;
import com.lorveria.processing.GeoDataManager;
import com.lorveria.visit.VisitManager;

import java.util.Date;

import org.json.JSONObject;

/**
 * Main controller class of the SDK
 */
public class ProximityManager implements LocServicesListener, CmpManager.CmpManagerListener, LocPermissionManager.Listener, GeoDataManager.Listener, ConsentsManager.Listener {

    private static final String LOG_TAG = "ProximityManager";

    /**
     * mAppContext, this is used to store the application context for preference storage, network calls, etc
     */
    private static Context mAppContext;

    /**
     * mProximityManager, this is the singleton instance of the proximity manager
     */
    private static volatile ProximityManager mProximityManager;

    /**
     * mRequestThrottler will manage the throttle of the different requests
     */
    private DelayedExecutor mRequestThrottler = new DelayedExecutor(500L);

    /**
     * mCmpManager will handle all the CMP related task
     */
    private CmpManager mCmpManager;

    /**
     * mNetworkApi will make all the networkRequests
     */
    private NetworkClient mNetworkApi;

    /**
     * mConsentsManager will handle requests to open/close the consent prompt, and indicate what is the current opt out level
     */
    private ConsentsManager mConsentsManager;

    /**
     * mLocationService handles all the location services requests
     */
    private LocationService mLocationService;

    /**
     * mIabData will keep the IAB strings and is used across the SDK
     */
    private IabPurposeStore mIabData = new IabPurposeStore();

    /**
     * mLocPermissionManager will handle the location permission requests
     */
    private LocPermissionManager mLocPermissionManager;

    /**
     * mIsActive indicate if the sdk is active or not
     */
    private boolean mIsActive = false;

    /**
     * mGeoDataManager will handle everything geodata
     */
    GeoDataManager mGeoDataManager;

    /**
     * mDeviceManager will manage device related features
     */
    private DeviceInfo mDeviceManager;

    /**
     * Private constructor of the singleton
     * @param appContext context stored for the whole SDK
     */
    private ProximityManager(Context appContext) {

        // The context given to the first getInstance call is stored unchanged and shared by the
        // whole SDK. finishInit treats it as an Activity when it is one, so this may hold an
        // Activity rather than the application context.
        mAppContext = appContext;

        LogManager.init(appContext);
        LogManager.log(LOG_TAG, "init", LogManager.Level.DEBUG);

        // Init runs synchronously on the calling thread. If finishInit throws, the fields assigned
        // after the failing step stay null, and the instance is still returned.
        initSafely(appContext);
    }

    /**************************************************************************************
     *
     *
     *
     *                  BELOW ARE PRIVATE FUNCTIONS
     *
     *
     *
     **************************************************************************************/


    /**
     * updateActiveState will check if all the conditions are met to validate the SDK is enabled.
     *
     * @param appContext unused, the stored application context is used instead
     */
    private void updateActiveState(Context appContext) {
        // The previous mIsActive value is passed in, so the checker can base the new state on the
        // old one.
        mIsActive = ProximityStatusChecker.checkInitialised(mAppContext, mDeviceManager, mIsActive, mCmpManager, mLocPermissionManager);
    }

    /**
     * handles posting of DeviceData and all the device data process (consents and location services changes depending on the API)
     *
     * @param appContext used to start the CMP
     */
    private void postDeviceData(final Activity appContext) {

        LogManager.log(LOG_TAG, "postDeviceDataApi", LogManager.Level.DEBUG);

        Long isoToDisplayCount  = mConsentsManager.getConsentsModel().getIsoToDisplayCount();
        int  cmpProducerId      = mCmpManager.getCmpModel().getProducerId();
        // Without both lists nothing is built or posted, and the launch CMP is not started either.
        if (mGeoDataManager.getLocations() == null || mGeoDataManager.getVisits() == null) { return; }

        int listASize = mGeoDataManager.getLocations().size();
        int listBSize = mGeoDataManager.getVisits().size();

        final JSONObject deviceData = mDeviceManager.buildDeviceData(mConsentsManager, listASize, listBSize, isoToDisplayCount, cmpProducerId);
        // No network call is made when the payload matches the stored one or no GAID is known yet.
        // The launch CMP still starts in that case, but only when an activity was supplied.
        if (!mDeviceManager.needsUpdate(deviceData) || mDeviceManager.getGaid() == null) {
            if (appContext != null) {
                mCmpManager.startCmp(appContext, CmpManager.CmpDisplayType.atLaunch);
            }
            return;
        }

        NetworkClient.ResponseCallback deviceDataCallback = new NetworkClient.ResponseCallback() {

            @Override
            public void onSuccess(Context context, JSONObject response) {

                // Consents and device config are applied from the response before the enabled
                // state, permission config and CMP fetch, which read them.
                mConsentsManager.updateFromResponse(response);
                boolean wasSdkEnabled = mDeviceManager.isSdkEnabled();
                mDeviceManager.updateConfig(response);
                if (wasSdkEnabled != mDeviceManager.isSdkEnabled()) {
                    setEnabled(appContext, mDeviceManager.isSdkEnabled());
                }
                // The payload is saved only on success. onFailure and onError leave the stored
                // copy as it was.
                mDeviceManager.saveDeviceData(deviceData);
                ConfigValues.update(response, mAppContext);
                mLocPermissionManager.applyConfig(response);
                mLocPermissionManager.saveState();

                fetchCmpApi(appContext);

                // In atLaunch CMP mode no permission request is made here. The active state is
                // refreshed here only when requestPermissionsIfNeeded returns false.
                if (DeviceConfig.getCmpMode(mAppContext) != LorveRia.CmpMode.atLaunch) {
                    if (!mLocPermissionManager.requestPermissionsIfNeeded(appContext, mConsentsManager.hasConsent(mAppContext))) {
                        updateActiveState(mAppContext);
                    }
                }

                mConsentsManager.syncConsents();
                // Location updates are retried last, once consents, config and permissions have
                // been refreshed from the response.
                startListeningForLocations(mAppContext);
            }

            @Override
            public void onFailure(Context context) {

                // A failed CMP completion is reported only for posts made with an activity. The
                // preference-triggered post passes null and reports nothing.
                if (appContext != null && mCmpManager.getCmpEventsHandler() != null) {
                    mCmpManager.getCmpEventsHandler().onCMPCompletion(false, new Error("[LorveRia] Can't get Device Configuration"));
                }
                updateActiveState(mAppContext);
            }

            @Override
            public void onError(Context context, ErrorResponse error) {

                // Only onError records the failure time. onFailure does not.
                mDeviceManager.setLastFailureDate(new Date().getTime());

                if (appContext != null && mCmpManager.getCmpEventsHandler() != null) {
                    mCmpManager.getCmpEventsHandler().onCMPCompletion(false, new Error("[LorveRia] Can't get Device Configuration"));
                }
                updateActiveState(mAppContext);
            }
        };

        mNetworkApi.postDeviceData(deviceData, deviceDataCallback);
    }

    /**
     * Registers Activity Callbacks
     */
    private void registerLifecycleCallbacks(Activity appContext) {

        if (appContext == null) {
            return;
        }
        try {
            // The callback is registered on the Application, so it fires for every activity
            // resumed after init. A pending CMP check is rescheduled on each resume.
            appContext.getApplication().registerActivityLifecycleCallbacks(new ProximityStatusChecker.ActivityCallbacksAdapter() {

                @Override
                public void onActivityResumed(Activity activity) {

                    if (mCmpManager.getCmpModel().getPendingCheck() != null) {
                        mCmpManager.scheduleCmpCheck(mAppContext, false);
                    }
                }
            });
        }
        catch (Exception e) {
            // A failed registration is only logged, and init carries on.
            LogManager.error(LOG_TAG, "Couldn't Register Activity Callbacks correctly");
        }
    }

    /**
     * Singleton call
     *
     * @param appContext context stored for the whole SDK
     * @return ProximityManager singleton instance
     */
    public static ProximityManager getInstance(Context appContext) {

        // This is double-checked creation. The volatile field and the second null check inside the
        // lock build the instance once, even when two threads pass the first check together. Later
        // calls ignore their argument.
        if (mProximityManager == null) {

            synchronized (CmpViewManager.class) {

                if (mProximityManager == null) {

                    mProximityManager = new ProximityManager(appContext);
                }
            }
        }
        return mProximityManager;
    }

    /**
     * Init a safe method to avoid crashing the client app for bugs happening inside the SDK.
     */
    private void initSafely(final Context appContext) {

        Runnable methodToInit = new Runnable() {

            @Override
            public void run() {

                finishInit(appContext);
            }
        };

        try {
            // Any Exception thrown during init is stored in the ErrorStore instead of reaching the
            // host app. postErrorsApi sends the stored errors once a GAID is known.
            methodToInit.run();
        }
        catch (Exception e) {

            ErrorResponse errorResponse = new ErrorResponse("Android ProximityManager", "Error while starting the sdk", e.toString(), null);

            ErrorStore errorStore = new ErrorStore(appContext);
            errorStore.save(errorResponse);
        }
    }

    /**
     * Starts receiving location updates
     *
     * @param appContext unused, the stored application context is used instead
     */
    private void startListeningForLocations(Context appContext) {

        LogManager.log(LOG_TAG, "************ startListeningForLocations ****************", LogManager.Level.DEBUG);

        // Updates start only when the service allows it and consent, a location permission, an
        // active device state and backend enablement are all present.
        if(mLocationService.canStartUpdates() && isReadyForLocation(mAppContext)) {
            mLocationService.startUpdates(mAppContext);
        }
    }

    /**
     * Stops receiving location updates
     *
     * @param appContext unused, the stored application context is used instead
     */
    private void stopListeningForLocation(Context appContext) {

        LogManager.log(LOG_TAG, "stopListeningForLocation", LogManager.Level.DEBUG);

        // The LocationService singleton is fetched again here instead of using the field, and the
        // field is refreshed with it.
        mLocationService = LocationService.getInstance(mAppContext, mIabData, this);
        mLocationService.stopUpdates(mAppContext);
    }


    /**************************************************************************************
     *
     *
     *
     *                  BELOW ARE LISTENER METHODS
     *
     *
     *
     **************************************************************************************/


    /**
     * Called by the CMP manager once the CMP is completed
     *
     * @param appContext unused, the stored application context is used instead
     */
    @Override
    public void cmpManagerCompletion(Context appContext) {

        // after cmp
        updateActiveState(mAppContext);
    }

    /**
     * Listener when the user updated its consent
     *
     * @param appContext activity used for the location permission request
     * @param asSettings only logged
     */
    @Override
    public void cmpManagerUpdatedConsents(Activity appContext, boolean asSettings) {

        LogManager.log(LOG_TAG, "cmpManagerUpdatedConsents " + (asSettings ? "asSettings" : ""), LogManager.Level.DEBUG);

        mLocPermissionManager.requestPermissionsIfNeeded(appContext, mConsentsManager.hasConsent(appContext));
        startListeningForLocations(mAppContext);
    }

    /**
     * Listener when a value preference changes
     */
    @Override
    public void executeWhenPreferenceHasChanged() {
        // Preference changes are funnelled through the 500 ms throttler. This keeps a burst of
        // changes from posting device data for each one.
        mRequestThrottler.execute(preferenceChangedTask);
    }

    /**
     * Listener from the LocPermissionManager
     *
     * @param appContext unused, the stored application context is used instead
     */
    @Override
    public void locPermissionsManagerShallAutoUpdatePermissions(Context appContext) {

        LogManager.log(LOG_TAG, "locPermissionsManagerShallAutoUpdatePermissions", LogManager.Level.DEBUG);

        checkAndUpdatePermissions(mAppContext);
        updateActiveState(mAppContext);
    }

    /**
     * Listener used when a location is received
     *
     * @param appContext context for preferences
     * @param location received location
     */
    @Override
    public void locationReceivedCallback(Context appContext, Location location) {

        LogManager.log(LOG_TAG, "locationReceivedCallback triggered", LogManager.Level.DEBUG);

        // Null locations are dropped before any sample is built.
        if (location == null) { return; }

        LocationSample locationSample = new LocationSample(appContext, location);

        // Geo data is sent only when addLocation returns true, not for every location received.
        if (mGeoDataManager.addLocation(mAppContext, locationSample)) {
            sendGeoData(mAppContext);
        }
    }

    /**************************************************************************************
     *
     *
     *
     *                  BELOW ARE VISIT MANAGER DELEGATE METHODS
     *
     *
     *
     **************************************************************************************/

    @Override
    public void visitManagerNeedsPreciseLocation(Context appContext, final VisitManager visitManager) {

        LogManager.log(LOG_TAG, "visitManagerNeedPreciseLocation", LogManager.Level.DEBUG);

        mLocationService.requestPreciseLocation(mAppContext, new LocationService.PreciseLocationCallback() {

            @Override
            public void onLocation(LocationSample sample) {

                // The precise-location callback may deliver a null sample, and the visit manager
                // is then not called.
                if (visitManager != null && sample != null) {
                    visitManager.updatePreciseLocation(sample, mAppContext);
                }
            }
        });
    }

    /**************************************************************************************
     *
     *
     *
     *                  BELOW ARE PRIVATE METHODS
     *
     *
     *
     **************************************************************************************/

    /**
     * configureWithGaid is called when we receive the gaid. It continues the init process
     *
     * @param appContext used to start the CMP
     */
    private void configureWithGaid(Activity appContext) {

        LogManager.log(LOG_TAG, "configure With GAID : " + mDeviceManager.getGaid(), LogManager.Level.DEBUG);

        // This runs only once a GAID is ready. Location start, the device data post, the geo data
        // send and the error post all need it.
        startListeningForLocations(appContext);
        postDeviceData(appContext);
        sendGeoData(appContext);
        postErrorsApi(appContext);
    }

    /**
     * get the CMP configuration
     *
     * @param appContext used to start the CMP
     */
    private void fetchCmpApi(Activity appContext) {

        // The CMP config is fetched only with an activity and only when the CMP API is enabled. A
        // null activity from a background GAID fetch skips it.
        if (appContext == null || !DeviceConfig.isCmpApiEnabled(appContext)) {
            return;
        }

        LogManager.log(LOG_TAG, "getCmpApi", LogManager.Level.DEBUG);

        mCmpManager.fetchServerConsentConfig(appContext, mNetworkApi);
    }


    /**
     * This method will request all the permissions to the location permission manager
     *
     * @param appContext unused, the stored application context is used instead
     */
    private void checkAndUpdatePermissions(Context appContext) {

        LogManager.log(LOG_TAG, "checkAndUpdatePermissions", LogManager.Level.DEBUG);

        // A null permission list means nothing is updated and location updates are not retried
        // from this path.
        String[] androidPermissions = PermissionsHelper.getRequestedPermissions(mAppContext);
        if (androidPermissions != null) {
            updateAndroidPermissions(mAppContext, androidPermissions);
        }
    }

    /**
     * This method will finish the init phase of the SDK
     *
     * @param appContext context for preference, network requests, etc.
     */
    private void finishInit(Context appContext) {

        LogManager.log(LOG_TAG, "finishInit", LogManager.Level.DEBUG);

        // DeviceConfig is loaded first because NetworkClient below reads DeviceConfig.apiUrl and
        // apiKey. The migrations then run before any manager is built, so the managers read
        // already migrated values.
        DeviceConfig.load(appContext);

        // Device data migration
        DeviceDataMigrator.getInstance(appContext).migrateLegacyData();
        DeviceDataMigrator.getInstance(appContext).migratePreferences(appContext);

        // Configuration values migration
        ConfigValues.migrate(appContext);

        // initialize the mDeviceManager
        mDeviceManager   = new DeviceInfo(appContext);

        // will manage the network requests to our backend
        mNetworkApi      = new NetworkClient(appContext, DeviceConfig.apiUrl, DeviceConfig.apiKey, mDeviceManager.getDeviceId());

        //will hold all the consent related informations
        mConsentsManager = new ConsentsManager(appContext, mIabData, this);

        //will hold all the geodata
        mGeoDataManager  = new GeoDataManager(appContext, mNetworkApi, this);

        // Location Manager Init
        mLocationService = LocationService.getInstance(appContext, mIabData, this);

        // initialize the location permission manager
        mLocPermissionManager = new LocPermissionManager(appContext, this);
        mLocPermissionManager.init();

        // initialize the cmpManager
        mCmpManager = new CmpManager(appContext, mConsentsManager, mNetworkApi, this);
        // The consent-asked flag is reset on every init, once per singleton.
        mCmpManager.resetConsentAskedFlag(appContext);

        // When the start context is not an Activity, every following step gets null. The GAID is
        // then fetched in background mode, and no CMP is shown or fetched.
        Activity activity   = ProximityKitFacade.isActivity(appContext) ? (Activity) appContext : null;
        ActivityHolder.set(activity);
        updateDeviceManagerGaid(activity);
        registerLifecycleCallbacks(activity);

        // Permissions are requested with the current stored consent, before the GAID callback has
        // posted device data.
        mLocPermissionManager.requestPermissionsIfNeeded(activity, mConsentsManager.hasConsent(mAppContext));
        checkAndUpdatePermissions(appContext);
    }

    /**
     * This method will update each given permission, and refresh the need of the sdk to refresh the location in the background
     *
     * @param appContext context used to read location permissions
     * @param androidPermissions permissions to update
     */
    private void updateAndroidPermissions(Context appContext, String[] androidPermissions) {

        LogManager.log(LOG_TAG, "********* Update Android Permissions ********", LogManager.Level.DEBUG);

        for (String androidPermission : androidPermissions) {

            PermissionsHelper.updatePermission(appContext, androidPermission);
        }

        // The throttled device data post happens only when the permission manager reports a
        // change.
        if (mLocPermissionManager.havePermissionsChanged(appContext)) {
            mRequestThrottler.execute(preferenceChangedTask);
        }

        startListeningForLocations(appContext);
    }

    /**
     * The Proximity Kit will only consider the location received when certain condition are met.
     * This methods will return the result of this condition.
     *
     * @param appContext unused, the stored application context is used instead
     * @return boolean indicating whether the SDK is ready for locations
     */
    private boolean isReadyForLocation(Context appContext) {

        LogManager.Level logDebug = LogManager.Level.DEBUG;

        boolean hasConsent = mConsentsManager.hasConsent(mAppContext);
        // Either the always or the in-use location permission is enough here.
        boolean hasLoc = LocationPermissionHelper.hasAlwaysPermission(mAppContext) || LocationPermissionHelper.hasInUsePermission(mAppContext);
        boolean hasDeviceStates = (DeviceInfo.isActive(mAppContext) && mDeviceManager.getDeviceState() != null);

        // All four conditions must hold. For example, consent and permission with the SDK disabled
        // by the backend still gives false.
        boolean isReadyForLocation = (hasDeviceStates && hasLoc && hasConsent && mDeviceManager.isSdkEnabled());

        if (!isReadyForLocation) {

            LogManager.log(LOG_TAG, " - DeviceDataManager isActive  : " + DeviceInfo.isActive(mAppContext), logDebug);
            LogManager.log(LOG_TAG, " - isActivate                  : " + DeviceInfo.isActive(mAppContext), logDebug);
            LogManager.log(LOG_TAG, " - mDeviceState != null        : " + (mDeviceManager.getDeviceState() != null), logDebug);
            LogManager.log(LOG_TAG, " - loc always || in Use        : " + hasLoc, logDebug);
            LogManager.log(LOG_TAG, " - this.isSdkEnabled()         : " + mDeviceManager.isSdkEnabled(), logDebug);
            LogManager.log(LOG_TAG, " - consent                     : " + hasConsent, logDebug);
        }
        LogManager.log(LOG_TAG, "   => isReadyForLocation      : " + isReadyForLocation, logDebug);

        return isReadyForLocation;
    }

    /**
     * Set Activate and store it in local preferences
     *
     * @param active boolean used to indicate the state of SDK
     * @param appContext unused, the stored application context is used instead
     */
    void setActivate(Context appContext, boolean active) {

        LogManager.log(LOG_TAG, "************ Set Activate ****************", LogManager.Level.VERBOSE);
        LogManager.log(LOG_TAG, " - activate   : " + active, LogManager.Level.VERBOSE);
        LogManager.log(LOG_TAG, " - isActive() : " + DeviceInfo.isActive(mAppContext), LogManager.Level.VERBOSE);

        // Nothing happens when the stored flag already matches. Otherwise the new value is
        // persisted before updates are started or stopped.
        if (active != DeviceInfo.isActive(mAppContext)) {

            DeviceInfo.setActive(active, mAppContext);

            if (active) {
                startListeningForLocations(mAppContext);
            }
            else {
                stopListeningForLocation(mAppContext);
            }
        }
    }

    /**
     * Send Geolocation details to backend
     *
     * @param appContext unused, the stored application context is used instead
     */
    private void sendGeoData(Context appContext) {

        String tag = "GeoDataAPI";

        LogManager.log(tag, "*********** Send Geo Data ***********", LogManager.Level.DEBUG);

        String deviceGaid = mDeviceManager.getGaid();

        // An empty GAID counts as missing. The fetch runs in background mode, and its callback
        // calls configureWithGaid(null), which sends geo data again.
        if (deviceGaid == null || deviceGaid.isEmpty()) {

            LogManager.log(tag, "    - mGAID NULL      : -> fetch and return", LogManager.Level.DEBUG);
            // Get gaid then continue the init
            updateDeviceManagerGaid(null);
            return;
        }

        LogManager.log(tag, "    - mGAID             : " + mDeviceManager.getGaid(), LogManager.Level.DEBUG);
        mGeoDataManager.sendGeoData(mAppContext, mDeviceManager.getDeviceId(), mDeviceManager.getGaid());
    }

    /**
     * updateDeviceManagerGAID is called when we want to fetch the device GAID.
     *
     * @param appContext used to trigger initialization of the SDK
     */
    private void updateDeviceManagerGaid(final Activity appContext) {

        LogManager.log(LOG_TAG, "updateDeviceManagerGAID", LogManager.Level.DEBUG);

        // The first argument is true when no activity is available, so the fetch runs in
        // background mode.
        mDeviceManager.fetchGaid(appContext == null, new DeviceInfo.GaidCallback() {
            @Override
            public void onGaidReady() {
                configureWithGaid(appContext);
            }
        });
    }

    /**
     * Starts or stops the location updates according to the enabled mode
     *
     * @param appContext unused, the stored application context is used instead
     * @param enabled indicates if the SDK is enabled and is used to relay the backend information
     */
    private void setEnabled(Context appContext, boolean enabled) {

        LogManager.log(LOG_TAG, "setEnabled : " + enabled, LogManager.Level.DEBUG);

        if (enabled) {
            startListeningForLocations(mAppContext);
        }
        else {
            stopListeningForLocation(mAppContext);
        }
    }

    /**
     * Task run by the request throttler: resets the throttler and posts the device data without activity
     */
    private Runnable preferenceChangedTask = new Runnable() {

        @Override
        public void run() {

            // A new 500 ms throttler replaces the one that ran this task before the post is made.
            // The post passes a null activity, so no CMP is started.
            mRequestThrottler = new DelayedExecutor(500L);
            ProximityManager.this.postDeviceData(null);
        }};

    /**************************************************************************************
     *
     *
     *
     *                  BELOW ARE PACKAGE-PRIVATE METHODS
     *
     *
     *
     **************************************************************************************/

    /**
     * This method will update the given permissions and refresh the active state
     *
     * @param appContext context for shared preferences
     * @param permissions permissions to update
     */
    void updatePermissions(Context appContext, String[] permissions) {

        LogManager.log(LOG_TAG, "********* Update Android Permissions ********", LogManager.Level.DEBUG);

        // Earlier permission requests are cleared before the permissions are re-read.
        mLocPermissionManager.resetRequests();
        updateAndroidPermissions(appContext, permissions);
        updateActiveState(mAppContext);
    }

    /**
     * Setter for the geoDataCallback
     * @param handler GeoDataHandler given to process the received event
     */
    void setGeoDataHandler(LorveRia.GeoDataHandler handler) {

        LogManager.log(LOG_TAG, "setGeoDataHandler", LogManager.Level.DEBUG);
        if (handler != null && mGeoDataManager != null) {
            mGeoDataManager.setGeoDataHandler(handler);
        }
    }

    /**
     * This method will trigger the posting logic for unsent errors
     * @param appContext unused, the stored application context is used instead
     */
    private void postErrorsApi(Context appContext) {

        LogManager.log(LOG_TAG, "postErrorsApi", LogManager.Level.DEBUG);

        if (mNetworkApi.getErrorsApi() == null) {
            return;
        }

        mNetworkApi.getErrorsApi().postErrors(mAppContext, mDeviceManager.getGaid(), mDeviceManager.getDeviceId(), mNetworkApi);
    }

    /**
     * This method will start the CMP for onDemand CMP mode
     * @param appContext activity used to start the CMP
     * @return boolean value to indicate if we actually started the CMP. It returns false if the CMP mode is not set to onDemand
     */
    boolean startCmp(Activity appContext) {

        LogManager.log(LOG_TAG, "startCmp", LogManager.Level.DEBUG);

        // This is allowed only in onDemand CMP mode. In the other modes the CMP is started by the
        // init flow.
        if (DeviceConfig.getCmpMode(mAppContext) != LorveRia.CmpMode.onDemand) {
            LogManager.error(LOG_TAG, "You cannot use startCmp if your CmpMode is not set to onDemand");
            return false;
        }
        mCmpManager.startCmp(appContext, CmpManager.CmpDisplayType.onDemand);
        return  true;
    }

    /**
     * onDemandLocAuthRequest starts the location permission request when the location request mode is onDemand
     *
     * @param appContext given by SDK Client, to start the Location permission optin
     * @return false if the location request mode is not onDemand, otherwise the result of the request
     */
    boolean onDemandLocAuthRequest(Activity appContext) {

        LogManager.log(LOG_TAG, "onDemandLocAuthRequest", LogManager.Level.DEBUG);

        // This returns false outside onDemand location request mode. Other modes request the
        // permission from the init and response flows.
        if (DeviceConfig.getLocationRequestMode(appContext) != LorveRia.LocationRequestMode.onDemand) {
            return false;
        }
        return mLocPermissionManager.requestOnDemand(appContext, mConsentsManager.hasConsent(mAppContext));
    }

    /**
     * method called by external client app to setGeoDataLimit
     * @param appContext needed to access shared preferences
     * @param limit value defining the storage capacity of the geo data
     */
    void setGeoDataLimit(Context appContext, int limit){

        mGeoDataManager.setGeoDataLimit(appContext, limit);
    }
    /**
     * This method will save the CMPEventsHandler to be called at the end of the CMP
     *
     * @param cmpEventsHandler Handler to return either an error or the consents
     */
    void setCmpEventsHandler(LorveRia.CMPEventsHandler cmpEventsHandler) {

        LogManager.log(LOG_TAG, "setCMPEventsHandler", LogManager.Level.DEBUG);
        if (mCmpManager != null) {
            mCmpManager.setCmpEventsHandler(cmpEventsHandler);
        }
    }

    /**
     * This method will open the CMP settings page
     * @param appContext used to start the CMP
     */
    boolean openCmpSettings(Activity appContext) {
        LogManager.log(LOG_TAG, "openCmpSettings", LogManager.Level.DEBUG);
        return mCmpManager.startCmp(appContext, CmpManager.CmpDisplayType.settings);
    }

    /**
     * This method will indicate if the local preferences contain values for the vendor
     * @param appContext needed to access shared preferences
     * @param vendorId id to look in shared preferences
     */
    boolean hasStoredValue(Context appContext, int vendorId) {

        // The vendor id is looked up as its decimal string form.
        return JsonMerger.hasValue(appContext, String.valueOf(vendorId));
    }

    /**
     * external facade function to set completly the consent
     *
     * @param consent boolean value indicating which mode to use for compliance consent
     */
    void setConsent(Boolean consent) {
        mConsentsManager.setConsent(consent);
    }

    /**
     * This method will migrate the consent data into compliance data
     *
     * @param appContext need to access local preferences
     * @param consentData values for the vendor_consents
     * @param purposeConsentData values for purpose_consents
     */
    void updateCmpConfig(Context appContext, JSONObject consentData, JSONObject purposeConsentData) {

        mCmpManager.migrateLegacyConsents(appContext, consentData, purposeConsentData);
    }

    /**
     * This method is a relay for Place callback config
     * @param appContext need for accessing shared preference
     * @param _config config used as proposal
     */
    void setPlaceCallbackConfig(Context appContext, SPTPlaceCallbackConfig _config) {
        mGeoDataManager.setPlaceCallbackConfig(appContext, _config);
    }

    /**
     * This method is use to start geo data after stopping it
     * @param appContext needed to access local preferences
     */
    void startGeoData(Context appContext) {

        mGeoDataManager.startGeoData(appContext);
    }

    /**
     * This method returns a boolean whether the place type is enabled or not in geo data
     * @param type PlaceType given by the external app
     */
    boolean isPlaceTypeEnabled(SPTPlaceCallbackConfig.PlaceType type) {

        return mGeoDataManager.isPlaceTypeEnabled(type);
    }

    /**
     * canDetectPlace is a CoreLocation-like API to know if the SDK is able to detect a specific type
     * of place.
     * @param appContext used to read the location permission
     * @param type PlaceType to detect
     */
    boolean canDetectPlace(Context appContext, SPTPlaceCallbackConfig.PlaceType type) {

        // Place detection requires the always permission. The in-use permission alone returns
        // false.
        if (!LocationPermissionHelper.hasAlwaysPermission(appContext)) {
            return false;
        }
        return mGeoDataManager.canDetectPlace(type);
    }
}
