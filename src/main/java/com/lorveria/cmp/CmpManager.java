/*
 * Drives the in-app consent screen for the SDK, from fetching the server consent config to
 * deciding whether the screen may be shown and storing the user's answers.
 * fetchServerConsentConfig posts the current consent state to the server. The reply is merged into
 * the persisted SPTCmpServerConfig and CmpModel, and then startCmp runs the gate in canDisplayCmp.
 * When the view reports new consents, onCmpConsentsUpdated persists them and writes per-purpose
 * and per-vendor flags into the IAB store. It then schedules sendCmpDataToServer, whose result
 * records the last send failure time. serverConfig, cmpModel and pendingOnDemandDisplay are shared
 * state that the network callbacks and the public entry points both read and change.
 */
package com.lorveria.cmp;

import android.app.Activity;
import android.content.Context;

import com.lorveria.LorveRia;
import com.lorveria.cmp.model.CmpModel;
import com.lorveria.cmp.model.SPTCmpServerConfig;
import com.lorveria.cmp.view.CmpViewManager;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceConfig;
import com.lorveria.device.DeviceInfo;
import com.lorveria.helper.JsonMerger;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.IabConsentStore;
import com.lorveria.iab.IabPurposeStore;
import com.lorveria.metadata.ErrorResponse;
import com.lorveria.network.NetworkClient;
import com.lorveria.network.DelayedExecutor;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the in-app cmp (display at launch, display on demand, server conf retrieval...)
 */
public class CmpManager {

    /**
     * Which path asked for the screen. settings is the only value that later opens the view in
     * on-demand style and skips the page-change and retry checks.
     */
    public enum CmpDisplayType {
        atLaunch,
        onDemand,
        settings;


        /**
         * Gives the fixed label used in the display-decision logs. The default branch cannot be
         * reached for the three declared constants.
         */
        public String stringRepresentation () {

            switch (this) {
                case atLaunch:
                    return "atLaunch";
                case onDemand:
                    return "onDemand";
                case settings:
                    return "settings";
                default:
                    return "!valid CmpDisplayType";
            }
        }

    }

    /*
        Data
     */

    private Context appContext;
    /**
     * Holds the consent status and the IAB consent store that this class reads and writes.
     */
    private ConsentsManager consentsManager;
    /**
     * Used by sendCmpDataToServer. fetchServerConsentConfig uses the client passed to it instead.
     */
    private NetworkClient networkClient;
    /**
     * Receives completion and consent-update callbacks. It is called without a null check, so it
     * must be supplied.
     */
    private CmpManagerListener cmpManagerListener;

    /**
     * Restored from storage in the constructor and may be null until a server reply is parsed.
     * canDisplayCmp refuses to display while it is null.
     */
    private SPTCmpServerConfig serverConfig;
    private CmpModel cmpModel;
    private LorveRia.CMPEventsHandler cmpEventsHandler;

    /**
     * Set by scheduleCmpCheck and read when the delayed send runs, so the most recent call's value
     * is the one sent.
     */
    private boolean forceConsentRequest = false;

    /**
     * Runs the delayed upload. scheduleCmpCheck changes its delay before each schedule.
     */
    private DelayedExecutor retryTimer = new DelayedExecutor(5000);

    /**
     * Records an on-demand request made before any server config existed. The next startCmp call
     * turns into an on-demand display, and a failed config fetch clears it.
     */
    private boolean pendingOnDemandDisplay = false;

    /*
        Life
     */

    public CmpManager(Context context, ConsentsManager consentsManager, NetworkClient networkClient, CmpManagerListener cmpManagerListener) {

        LogManager.log("CmpManager", "CmpManager init", LogManager.Level.DEBUG);

        this.appContext = context;
        this.consentsManager = consentsManager;
        this.networkClient = networkClient;
        this.cmpManagerListener = cmpManagerListener;

        // Both values come from what was persisted earlier. The config can still be null here,
        // which is why later code checks it before use.
        serverConfig = SPTCmpServerConfig.retrieved(this.appContext);
        cmpModel = CmpModel.retrieve(this.appContext);
    }

    public LorveRia.CMPEventsHandler getCmpEventsHandler() {
        return this.cmpEventsHandler;
    }

    public SPTCmpServerConfig getServerConfig() {
        return this.serverConfig;
    }

    public CmpModel getCmpModel() {
        return this.cmpModel;
    }

    /**
     * Set a cmp events manager instance
     *
     * @param cmpEventsHandler The handler notified of CMP events
     */
    public void setCmpEventsHandler(LorveRia.CMPEventsHandler cmpEventsHandler) {
        this.cmpEventsHandler = cmpEventsHandler;
    }

    /**
     * Fetch the server consent config, then try to display the CMP
     */
    public void fetchServerConsentConfig(final Activity activity, NetworkClient networkClient) {

        // The page id stays null when no config has been stored yet, so the server receives a
        // request with no current page.
        String cmpPageId = null;
        if (serverConfig != null) {
            cmpPageId = serverConfig.getConsentPageId();
        }

        JSONObject consentList = cmpModel.getConsentListJson();

        // Sends the page id, IAB string, parsed purposes and vendors, the saved consent list and
        // the device locale. This lets the server choose what to return.
        JSONObject jsonContent = CmpRequestBuilder.buildConsentPagePayload(activity, consentsManager.getIabConsentStore(), cmpPageId, consentList);
        networkClient.fetchCmpConfig(appContext, jsonContent, new NetworkClient.ResponseCallback() {
            @Override
            public void onSuccess(Context context, JSONObject response) {
                // A success reply always leads to startCmp with atLaunch, even when the reply is
                // empty.
                handleServerConsentConfig(activity, response);
            }

            @Override
            public void onFailure(Context context) {
                // A transport failure goes through the same path as a server error, with no error
                // details.
                onError(context, null);
            }

            @Override
            public void onError(Context context, ErrorResponse error) {
                // The handler is told the config could not be received, and the listener is still
                // told the manager has finished. Dropping the pending flag means a queued
                // on-demand display will not run later.
                if (CmpManager.this.cmpEventsHandler != null) {
                    Error ableToShowError = new Error("[LorveRia] Cannot receive Cmp Configuration");
                    CmpManager.this.cmpEventsHandler.onCMPCompletion(false, ableToShowError);
                }
                cmpManagerListener.cmpManagerCompletion(CmpManager.this.appContext);
                CmpManager.this.pendingOnDemandDisplay = false;
            }
        });
    }

    private void handleServerConsentConfig(Activity activity, JSONObject response) {

        // An empty reply keeps the stored config and consents untouched. The display check below
        // still runs against whatever config already exists.
        if (response.length() > 0) {
            updateServerConfig(appContext, response);
            saveConsentsFromResponse(appContext, response);
            // Reloads the consents that the two calls above just persisted, so the consents
            // manager matches them.
            consentsManager.updateConsents(ConsentsManager.readConsents(activity));
        }

        startCmp(activity, CmpDisplayType.atLaunch);
    }

    /**
     * Records the outcome of the last data upload. Success clears the failure timestamp to null
     * and failure stores the current time in milliseconds. The value is saved right away.
     */
    private void updateLastAskedTime(Context context, boolean success) {

        Long updatedTime = null;

        if (!success) {
            updatedTime = new Date().getTime();
        }

        cmpModel.setLastSendFailureTs(updatedTime);
        cmpModel.save(appContext);
    }

    private void updateServerConfig(Context context, JSONObject response) {
        LogManager.log("CmpManager", " *************** Update Server Consent Config ***************** : ", LogManager.Level.DEBUG);

        // If the reply cannot be parsed into a config, the method returns and the existing config
        // is kept as is.
        SPTCmpServerConfig config = SPTCmpServerConfig.fromJSON(response);

        LogManager.log("CmpManager", "    - serverConsentConfiguration != null : " + (config != null), LogManager.Level.DEBUG);
        if (config == null) {
            return;
        }

        // The first config replaces the null field. After that the same instance is updated in
        // place, so holders of getServerConfig see the new values.
        if (this.serverConfig == null) {
            this.serverConfig = config;
        } else {
            this.serverConfig.updateFromJSON(response);
        }

        this.serverConfig.save(appContext);
    }

    // Save consent object from the Cmp server if they exist
    private void saveConsentsFromResponse(Context context, JSONObject response) {
        // A key missing from the reply leaves its value null. A null consent list is then written
        // over any saved list.
        String iabConsentString = null;
        String consentList = null;

        try {

            if (response.has("iab_consent_string")) {
                iabConsentString = response.getString("iab_consent_string");
            }

            if (response.has("consents_list")) {
                consentList = response.getJSONObject("consents_list").toString();
            }
        } catch (JSONException e) {
            // A parse error stops reading the reply. Whatever was read before it is still saved
            // and applied below.
            e.printStackTrace();
        }

        cmpModel.setConsentList(consentList);
        cmpModel.save(appContext);
        applyConsentStrings(appContext, consentList, iabConsentString);
    }

    private void showCmpView(Activity activity, CmpDisplayType type) {
        // Reset consents
        boolean isOnDemand = type == CmpDisplayType.settings;
        // Clears the model and the launch count before the view opens, so the counters start again
        // from this display.
        resetCmpDisplayState(appContext);

        // Display
        final Activity activityToDisplay = activity;
        CmpViewManager.getInstance().show(activity, isOnDemand, cmpModel.getConsentList(), serverConfig, cmpEventsHandler);
        CmpViewManager.getInstance().setListener(new CmpViewManager.CmpViewListener() {
            @Override
            public void onConsentsUpdated(String consentList, String iabConsentString, String finalAction, String consentPageId, boolean isOnDemand) {
                onCmpConsentsUpdated(activityToDisplay, consentList, iabConsentString, finalAction, consentPageId, isOnDemand);
            }
        });
    }

    /**
     * Writes the IAB consent string and each custom purpose or vendor flag from a JSON consent
     * list into the shared IAB store. It is used for server replies and for answers from the view
     * alike.
     */
    private void applyConsentStrings(Context context, String consentStringContent, String iabConsentString) {

        IabConsentStore consentStore = consentsManager.getIabConsentStore();

        // The IAB string is written unless a config exists and marks it as locked. The write
        // happens even when the consent list is null.
        if (serverConfig == null || !this.serverConfig.getConsentStringLocked()) {
           consentsManager.saveIabConsentString(iabConsentString, appContext);
        }

        if (consentStringContent == null) {
            return;
        }

        try {
            JSONObject consentJObject = new JSONObject(consentStringContent);

            // Each top-level purpose is handled recursively, so nested mapped purposes are written
            // as well.
            if (consentJObject.has("purposes")) {
                JSONArray consentPurpose = consentJObject.getJSONArray("purposes");
                for (int i = 0; i < consentPurpose.length(); i++) {
                    JSONObject p = consentPurpose.getJSONObject(i);
                    applyPurposeConsents(appContext, p, consentStore);
                }
            }

            if (consentJObject.has("vendors")) {
                JSONArray consentVendors = consentJObject.getJSONArray("vendors");
                for (int i = 0; i < consentVendors.length(); i++) {
                    JSONObject v = consentVendors.getJSONObject(i);

                    // A vendor entry needs both a consent flag and a storage key, and entries
                    // without them are skipped. A consent value that is not boolean reads as false
                    // through optBoolean.
                    if (!v.has("consent") || !v.has("storage_key")) {
                        continue;
                    }

                    Boolean vendorConsent = v.optBoolean("consent");


                    consentStore.setConsent(vendorConsent, v.getString("storage_key"), appContext);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one purpose's consent under its storage key and then walks into its mapped purposes.
     * A JSONException stops work on this purpose and on its children.
     */
    private void applyPurposeConsents(Context context, JSONObject purpose, IabConsentStore consentStore)  {

        try {
            if (purpose.has("consent") && purpose.has("storage_key")) {
                Boolean purposeConsent = purpose.optBoolean("consent");
                consentStore.setConsent(purposeConsent, purpose.getString("storage_key"), appContext);
            }

            // A purpose with no mapped purposes, or an explicit JSON null, is a leaf, and the
            // method stops here.
            if (!purpose.has("mapped_purposes") || purpose.isNull("mapped_purposes")) {
                return;
            }

            if (purpose.has("consent")) {
                // A purpose that has children is also stored as a stack. An iab_id of 3 gives the
                // key stack3. A missing iab_id throws and skips the children.
                String purposeCustomStorageKey = "stack" + purpose.getString("iab_id");

                Boolean purposeConsent = purpose.optBoolean("consent");
                // Store the consent flag of the stack itself
                IabPurposeStore purposeStore = new IabPurposeStore();
                purposeStore.setConsent(purposeConsent, purposeCustomStorageKey, this.appContext);
            }

            // Children use the same rules, so stacks can nest to any depth.
            JSONArray mappedPurposes = purpose.getJSONArray("mapped_purposes");
            for (int i = 0; i < mappedPurposes.length(); i++) {
                JSONObject subPurpose = mappedPurposes.getJSONObject(i);
                applyPurposeConsents(appContext, subPurpose, consentStore);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Send cmp data to server

    private void sendCmpDataToServer(Context context) {

        IabConsentStore iabInfo = consentsManager.getIabConsentStore();
        JSONObject cmpAuditConsent = CmpRequestBuilder.buildCmpDataPayload(appContext, iabInfo, cmpModel);
        if (cmpAuditConsent == null) {
            LogManager.log("CmpManager", "Couldn't properly create JSON to store cmp data on the server", LogManager.Level.DEBUG);
            return;
        }

        // A single filter entry that holds the current consent page id. serverConfig is
        // dereferenced here without a null check.
        String[] vendorFilters = new String[1];
        vendorFilters[0] = serverConfig.getConsentPageId();



        // forceConsentRequest is the value left by the most recent scheduleCmpCheck call.
        networkClient.sendCmpData(appContext, cmpAuditConsent, vendorFilters, forceConsentRequest, new NetworkClient.ResponseCallback() {
            @Override
            public void onSuccess(Context context, JSONObject response) {
                updateLastAskedTime(appContext, true);
            }

            @Override
            public void onFailure(Context context) {
                updateLastAskedTime(appContext, false);
            }

            @Override
            public void onError(Context context, ErrorResponse error) {
                updateLastAskedTime(appContext, false);
            }
        });
    }

    // Reset Cmp Consent related data (Model, but also caches)

    private void resetCmpDisplayState(Context context) {
        // Reset consent data
        cmpModel.reset();
        cmpModel.setLaunchCount(0);

        // Only update timestamp if it's undefined
        Long ts = cmpModel.getDisplayedAt();
        // Keeps the first display time when the model already has one. Only an unset value gets
        // the current time.
        if (ts == null) {
            cmpModel.setDisplayedAt(new Date().getTime());
        }

        cmpModel.save(appContext);
    }

    /*
        Custom Logic
     */

    /**
     * Determine if the consent page id differs from the last one recorded
     *
     * @return true if the consent page has changed
     */
    private boolean hasConsentPageChanged() {

        String consentPageId = serverConfig.getConsentPageId();
        String lastConsentPageId = cmpModel.getLastConsentPageId();

        // Both null gives false. A new id with no saved one stays true. A saved id with no new one
        // is true. Two ids are compared by value, so abc against abc is false.
        boolean consentPageHasChanged = true;
        if (consentPageId == null && lastConsentPageId == null) {
            consentPageHasChanged = false;
        } else if (!(consentPageId != null && lastConsentPageId == null)) {
            if (consentPageId == null) {
                consentPageHasChanged = true;
            } else {
                consentPageHasChanged = !consentPageId.equals(lastConsentPageId);
            }
        }

        LogManager.log("DISPLAY CMP", "    - consentPageHasChanged : " + consentPageHasChanged +
                " (last " + lastConsentPageId + " new " + consentPageId + ")", LogManager.Level.DEBUG);

        return consentPageHasChanged;
    }

    /**
     * Allows showing the page again after enough launches or enough time since consent was last
     * asked. Either condition alone is enough.
     */
    private boolean shouldRetryCmp() {
        LogManager.log("DISPLAY CMP", "    - Check Retry CMP Conditions ", LogManager.Level.DEBUG);

        long elapsedTime = 0;
        Long lastCheckConsentAskedTs = consentsManager.getConsentStatus().getLastAskedTimestamp();
        // Without a last-asked timestamp the elapsed time stays 0, so only the launch threshold
        // can pass.
        if (lastCheckConsentAskedTs != null) {
            elapsedTime = new Date().getTime() - consentsManager.getConsentStatus().getLastAskedTimestamp();
        }

        long delayThreshold = 0;
        if(serverConfig != null) {
            // Days are turned into milliseconds. For example 2 days gives 2 * 24 * 3600 * 1000 =
            // 172,800,000.
            delayThreshold = (serverConfig.getMinDays() * 24 * 3600 * 1000);
        }

        boolean isOverLaunchesThreshold = (cmpModel.getLaunchCount() >= serverConfig.getMinLaunches());
        // The comparison is strict, so an elapsed time exactly equal to the threshold does not
        // pass.
        boolean isOverDaysThreshold = (elapsedTime > delayThreshold);

        LogManager.log("DISPLAY CMP", "        - isOverLaunchesThreshold   : " + isOverLaunchesThreshold  +
                " (" + cmpModel.getLaunchCount() + " / " + serverConfig.getMinLaunches() + ")", LogManager.Level.DEBUG);
        LogManager.log("DISPLAY CMP", "        - isOverDaysThreshold       : " + isOverDaysThreshold +
                " (" + elapsedTime / (1000 * 60 * 60) + "h / " + delayThreshold / (1000 * 60 * 60) + "h)", LogManager.Level.DEBUG);

        return isOverLaunchesThreshold || isOverDaysThreshold;
    }

    private boolean isConsentPageContentValid() {
        String consentPageUrl = serverConfig.getConsentPageUrl();
        String consentPageContent = serverConfig.getConsentPageContent();

        // The page counts as invalid when either the content or the URL holds the literal text
        // null. This check depends on both getters returning non-null strings.
        boolean isConsentPageContentValid = !(consentPageContent.equals("null") || consentPageUrl.equals("null"));

        if (!isConsentPageContentValid) {
            LogManager.log("DISPLAY CMP", "    - ConsentPageContent != null : " + consentPageContent.equals("null"), LogManager.Level.DEBUG);
            LogManager.log("DISPLAY CMP", "    - ConsentPageUrl != null     : " + consentPageUrl.equals("null"), LogManager.Level.DEBUG);
        }

        return isConsentPageContentValid;
    }

    /**
     * Implemented by the owner to learn when consents changed and when a CMP flow ended.
     */
    public interface CmpManagerListener {
        void cmpManagerUpdatedConsents(Activity activityToDisplay, boolean isOnDemand);
        void cmpManagerCompletion(Context context);
    }

    /*
        Public Logic
     */

    public void scheduleCmpCheck(Context context, boolean forceConsent) {
        this.forceConsentRequest = forceConsent;

        // Sets the timer delay just before scheduling. The delay is always the same value here,
        // replacing the one given at construction.
        this.retryTimer.setDelay(5);
        retryTimer.schedule(new Runnable() {
            @Override
            public void run() {
                sendCmpDataToServer(appContext);
            }
        });
    }

    /**
     * Clears the asked marker so that canDisplayCmp no longer applies the retry thresholds. The
     * model is saved only if the marker was set.
     */
    public void resetConsentAskedFlag(Context context) {

        if (cmpModel.isConsentAsked()) {
            cmpModel.clearConsentAsked();
            cmpModel.save(appContext);
        }
    }

    /**
     * Imports purpose and vendor consents from an older format only when no consent list is saved
     * yet. It merges the two JSON objects and saves the result as the new list.
     */
    public void migrateLegacyConsents(Context context, JSONObject previousConsent, JSONObject previousPurpose) {
        String consentList = cmpModel.getConsentList();

        LogManager.log("CMP Migration", "********* Migrate Cmp *************", LogManager.Level.INFO);
        // This line is logged before the check and appears even when migration goes ahead.
        LogManager.log("CMP Migration", " - Consent list existing -> return", LogManager.Level.INFO);

        if(consentList != null && !consentList.isEmpty()) {
            return;
        }

        // Retro compatibility
        LogManager.log("CMP Migration", consentList, LogManager.Level.VERBOSE);

        LogManager.log("CMP Migration", "Previous purpose", LogManager.Level.INFO);
        LogManager.log("CMP Migration", previousPurpose != null ? previousPurpose.toString() : " -- No --", LogManager.Level.INFO);
        LogManager.log("CMP Migration", "Previous vendors", LogManager.Level.INFO);
        LogManager.log("CMP Migration", previousConsent != null ? previousConsent.toString() : " -- No --", LogManager.Level.INFO);

        // Nothing is migrated and nothing is reset when both inputs are absent.
        if(previousConsent == null && previousPurpose == null) {
            return;
        }

        JSONObject mergedConsent = JsonMerger.merge(previousConsent, previousPurpose);
        // Existing consents are cleared before the merged list is stored, so the migrated list
        // becomes the only source.
        consentsManager.resetConsents();

        cmpModel.setConsentList(mergedConsent.toString());
        cmpModel.save(appContext);
    }

    /**
     * Returns true only when the view was asked to show. A false result for a type other than
     * settings first reports completion to the handler and the listener.
     */
    public boolean startCmp(Activity activity, CmpDisplayType displayType) {

        // An on-demand request that arrives before any config exists is queued and not refused.
        // The atLaunch call made after a successful fetch then picks it up.
        if (serverConfig == null && displayType == CmpDisplayType.onDemand) {
            LogManager.log("CmpManager", "StartCmp wa called but we're waiting for Server consent config", LogManager.Level.DEBUG);
            pendingOnDemandDisplay = true;
            return false;
        }

        // Any pending request turns the current call into an on-demand display, whatever type the
        // caller passed.
        if (pendingOnDemandDisplay) {
            displayType = CmpDisplayType.onDemand;
            pendingOnDemandDisplay = false;
        }

        if (canDisplayCmp(displayType, activity)) {
            showCmpView(activity, displayType);
        } else {
            // Do not call if cmp from settings
            if (displayType != CmpDisplayType.settings) {
                if (this.cmpEventsHandler != null) {
                    this.cmpEventsHandler.onCMPCompletion(false, null);
                }
                cmpManagerListener.cmpManagerCompletion(appContext);
            }
            return false;
        }

        return true;
    }

    /**
     * The order matters. Global switches and state come first, then mode rules. A missing consent
     * allows display right away, settings skips the later checks, and the last checks decide
     * whether to ask again.
     */
    private boolean canDisplayCmp(CmpDisplayType displayType, Activity activity) {

        LogManager.log("DISPLAY CMP", "********** IsLOCAL_TAG Possible ***********", LogManager.Level.DEBUG);
        LogManager.log("DISPLAY CMP", " -> For display type  : " + displayType.stringRepresentation(), LogManager.Level.DEBUG);

        if (!DeviceInfo.isSdkEnabled(appContext)) {
            LogManager.log("DISPLAY CMP", "    - NOT SDK enabled => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (!DeviceConfig.isCmpEnabled(activity)) {
            LogManager.log("DISPLAY CMP", "    - NOT Is CMP => FALSE", LogManager.Level.DEBUG);

            return false;
        }

        if (activity == null) {
            LogManager.log("DISPLAY CMP", "    - Activity == null => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (serverConfig == null) {
            LogManager.log("DISPLAY CMP", "    - CMP conf == null => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (CmpViewManager.getInstance().isDisplaying()) {
            LogManager.log("DISPLAY CMP", "    - CMP already displaying => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        // On-demand display needs onDemand mode and no consent set yet.
        if ((displayType == CmpDisplayType.onDemand) &&
                (DeviceConfig.getCmpMode(appContext) != LorveRia.CmpMode.onDemand || consentsManager.getConsentStatus().isConsentSet())) {
            LogManager.log("DISPLAY CMP", "    - Demand CMP but not mode onDemand => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        // At launch display is allowed in atLaunch mode, or in any mode once consent has been set,
        // so the page can be asked again.
        if (displayType == CmpDisplayType.atLaunch
                && !(DeviceConfig.getCmpMode(appContext) == LorveRia.CmpMode.atLaunch || consentsManager.getConsentStatus().isConsentSet())) {
            LogManager.log("DISPLAY CMP", "    -LOCAL_TAG at launch but not mode atLaunch && no retry since no consents yet => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        // First-time consent is shown here without looking at page changes, retry thresholds,
        // content validity or shouldAskConsent.
        if (!consentsManager.getConsentStatus().isConsentSet()) {
            LogManager.log("DISPLAY CMP", "    - Consent not set => TRUE ", LogManager.Level.DEBUG);
            return true;
        }

        if (displayType == CmpDisplayType.settings) {
            LogManager.log("DISPLAY CMP", "    -LOCAL_TAG settings => TRUE", LogManager.Level.DEBUG);
            return true;
        }

        // Only display again when the consent page has changed
        if (!hasConsentPageChanged()) {
            return false;
        }

        // Retry thresholds apply only when the model marks consent as already asked.
        if (cmpModel.isConsentAsked() && !shouldRetryCmp()) {
            LogManager.log("DISPLAY CMP", "    - Consent already asked && Retry CMP not fulfilled => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        if (!isConsentPageContentValid()) {
            LogManager.log("DISPLAY CMP", "    - isConsentConfigContent not OK => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        if (!serverConfig.getShouldAskConsent()) {
            LogManager.log("DISPLAY CMP", "    - NOT shouldAskConsent => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        return true;
    }


    /**
     * Handles the view's final answer. It notifies the listener, persists the answer and its
     * timestamps, applies the consent flags, notifies the handler and schedules the upload.
     */
    private void onCmpConsentsUpdated(Activity activity, String consentList, String iabConsentString,
                                     String finalAction, String consentPageId, boolean isOnDemand) {
        cmpManagerListener.cmpManagerUpdatedConsents(activity, isOnDemand);

        // The same timestamp is used for the model's display time and for the consent status, and
        // shouldRetryCmp measures elapsed time from the latter.
        long lastCheckConsentAskedTs = new Date().getTime();

        cmpModel.setFinalAction(finalAction);
        cmpModel.setConsentPageId(consentPageId);
        cmpModel.setConsentList(consentList);
        cmpModel.reset();
        cmpModel.setDisplayedAt(lastCheckConsentAskedTs);
        consentsManager.getConsentStatus().setLastAskedTimestamp(lastCheckConsentAskedTs);
        consentsManager.getConsentStatus().save(appContext);
        // Set launch count to 0
        cmpModel.setLaunchCount(0);

        if (!isOnDemand) {
            // Only a display that is not on demand marks the page as seen. After an on-demand
            // answer hasConsentPageChanged can still report a change.
            cmpModel.setLastConsentPageId(serverConfig.getConsentPageId());
        }

        cmpModel.save(appContext);

        // Runs after the model is saved, so the flags written here match the consent list just
        // stored.
        applyConsentStrings(activity, consentList, iabConsentString);

        if (this.cmpEventsHandler != null) {
            this.cmpEventsHandler.onCMPConsentsChanged();
        }

        // On-demand answers set forceConsentRequest for the delayed upload, while other answers
        // clear it.
        scheduleCmpCheck(appContext, isOnDemand);
    }
}
