package com.lorveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.lorveria.backend.BackendService;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The LorveRia SDK through its public calls, as an app uses it, against its backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LorveRiaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendService backend;
    private final List<String> events = new ArrayList<String>();
    private final LorveRia.CMPEventsHandler handler = new LorveRia.CMPEventsHandler() {
        public void onCMPCompletion(boolean success, Error error) {
            events.add("completion " + success + (error == null ? "" : " " + error.getMessage()));
        }

        public void onCMPConsentsChanged() {
            events.add("consents");
        }

        public void onCMPSettingsClose() {
            events.add("settings closed");
        }

        public void onCMPDisplay() {
            events.add("display");
        }

        public void onCMPSettingsDisplay() {
            events.add("settings");
        }
    };

    @Before
    public void backend() throws Exception {
        freshProcess();
        backend = new BackendService("ralvenia-app");
        pointAt(backend.url());
    }

    @After
    public void stop() throws Exception {
        backend.stop();
        freshProcess();
    }

    /** The manifest's backend address, here this machine's stand-in (none: null). */
    public static void pointAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        android.os.Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (url == null) {
            metaData.remove("com.lorveria.API_URL");
        } else {
            metaData.putString("com.lorveria.API_URL", url);
        }
    }

    /** A new start of the app's process: the SDK's single instances are made again. */
    public static void freshProcess() throws Exception {
        Object[][] singletons = { { ProximityKitFacade.class, "proximityManager" }, { ProximityManager.class, "mProximityManager" },
                { com.lorveria.consents.ConsentsManager.class, "instance" }, { com.lorveria.locServices.LocationService.class, "instance" },
                { com.lorveria.visit.VisitManager.class, "instance" }, { com.lorveria.cmp.view.CmpViewManager.class, "instance" } };
        for (Object[] singleton : singletons) {
            java.lang.reflect.Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void settle(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static Dialog consentScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void find(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static List<View> views(Dialog dialog) {
        List<View> found = new ArrayList<View>();
        find(dialog.getWindow().getDecorView(), found);
        return found;
    }

    public static void press(Dialog dialog, String text) throws Exception {
        for (View view : views(dialog)) {
            if (view instanceof Button && !(view instanceof CheckBox) && text.equals(((Button) view).getText().toString())) {
                view.performClick();
                settle(500);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void tick(Dialog dialog, String text, boolean checked) {
        for (View view : views(dialog)) {
            if (view instanceof CheckBox && text.equals(((CheckBox) view).getText().toString())) {
                ((CheckBox) view).setChecked(checked);
                return;
            }
        }
        throw new AssertionError("no box " + text);
    }

    @Test
    public void theConsentScreenAtLaunchRecordsAndSendsTheConsentsAndIsNotShownAgain() throws Exception {
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, handler);
        settle(1500);
        Dialog consents = consentScreen();
        assertNotNull(consents);
        WebView page = null;
        for (View view : views(consents)) {
            page = view instanceof WebView ? (WebView) view : page;
        }
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Consent page page-1"));
        assertEquals("[display]", events.toString());
        press(consents, "Accept all");
        assertEquals("[display, consents, completion true]", events.toString());
        assertTrue(LorveRia.getGeoDataConsent(app) && LorveRia.getGeoMediaConsent(app) && LorveRia.getSinglespotConsent(app));
        assertTrue(LorveRia.isSubjectToGDPR(app));
        settle(6000);
        JSONObject sent = backend.cmpData.get(0);
        assertEquals("acceptAll", sent.getString("finalAction"));
        assertEquals("page-1", sent.getString("filter"));
        assertTrue(new JSONObject(sent.getString("consents")).toString().contains("\"storage_key\":\"sdk_consent\",\"iab_id\":755,\"consent\":true"));
        assertEquals(LorveRia.getIABConsentString(app), sent.getString("iabConsentString"));

        freshProcess();
        events.clear();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, handler);
        settle(1500);
        assertEquals(null, consentScreen());
        assertEquals("[completion false]", events.toString());
    }

    @Test
    public void withoutAServerTheFlowCompletesWithAnErrorAndAChangedPageIsAskedAgain() throws Exception {
        backend.stop();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, handler);
        settle(1500);
        assertEquals("[completion false [LorveRia] Can't get Device Configuration]", events.toString());

        backend = new BackendService("ralvenia-app");
        pointAt(backend.url());
        freshProcess();
        events.clear();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, handler);
        settle(1500);
        press(consentScreen(), "Refuse all");
        assertFalse(LorveRia.getGeoDataConsent(app));

        backend.pageId = "page-2";
        freshProcess();
        events.clear();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, handler);
        settle(1500);
        assertNotNull(consentScreen());
        assertEquals("[display]", events.toString());
    }

    @Test
    public void consentOnDemandAndAsSettingsAnswerTheConsentQueries() throws Exception {
        Activity activity = screen();
        assertFalse(LorveRia.startCmp(activity));
        LorveRia.init(activity, LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.onDemand, handler);
        settle(1500);
        assertEquals(null, consentScreen());
        assertTrue(LorveRia.startCmp(activity));
        Dialog consents = consentScreen();
        press(consents, "Settings");
        for (String box : new String[] { "Store and read information on the device", "Measure the audience with geodata", "LorveRia", "A partner" }) {
            tick(consents, box, true);
        }
        press(consents, "Save");
        assertEquals("[completion false, display, settings, settings closed, consents, completion true]", events.toString());
        assertTrue(LorveRia.isConsentGivenForIABPurpose(app, 1));
        assertFalse(LorveRia.isConsentGivenForIABPurpose(app, 2));
        assertTrue(LorveRia.isConsentGivenForIABVendor(app, 755));
        assertTrue(LorveRia.isConsentGivenForCustomVendor(app, "partner_vendor"));
        assertFalse(LorveRia.isConsentGivenForCustomPurpose(app, "geomedia_consent"));
        assertFalse(LorveRia.isConsentGivenForIABStack(app, 42));
        assertTrue(LorveRia.getIABParsedPurposeConsents(app).startsWith("100000001"));
        assertTrue(LorveRia.getGeoDataConsent(app) && !LorveRia.getGeoMediaConsent(app));

        events.clear();
        assertTrue(LorveRia.openCMPSettings(activity));
        consents = consentScreen();
        assertEquals("[settings]", events.toString());
        press(consents, "Accept all");
        assertTrue(LorveRia.isConsentGivenForIABStack(app, 42));
        assertTrue(LorveRia.isConsentGivenForIABPurpose(app, 3));
        assertFalse(LorveRia.isLegitimateInterestGivenForIABPurpose(app, 3));
        LorveRia.startCmp(activity);
        assertEquals(null, consentScreen());
    }

    @Test
    public void consentsAreSetByHandOnlyWhenTheSdkIsNotTheConsentManager() throws Exception {
        assertFalse(LorveRia.setGeoDataConsent(app, true));
        assertFalse(LorveRia.getGeoDataConsent(app));
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp);
        assertTrue(LorveRia.getGeoDataConsent(app));
        assertFalse(LorveRia.isSubjectToGDPR(app));
        assertTrue(LorveRia.setSinglespotConsent(app, true));
        assertTrue(LorveRia.setGeoMediaConsent(app, true));
        assertTrue(LorveRia.getSinglespotConsent(app) && LorveRia.getGeoMediaConsent(app));

        freshProcess();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.onDemand);
        assertFalse(LorveRia.setGeoDataConsent(app, false));
        assertTrue(LorveRia.getGeoDataConsent(app));
    }

    /** Consents given by the app (it is not the consent manager) and the SDK started for locations. */
    private Activity collecting(LorveRia.LocationRequestMode mode) throws Exception {
        LorveRia.setGeoDataConsent(app, true);
        LorveRia.setGeoMediaConsent(app, true);
        LorveRia.setSinglespotConsent(app, true);
        Activity activity = screen();
        LorveRia.init(activity, mode, LorveRia.CmpMode.notCmp);
        settle(1500);
        return activity;
    }

    @Test
    public void theLocationPermissionIsAskedOnDemandWithConsentTwiceAtMost() throws Exception {
        Activity bare = screen();
        LorveRia.init(bare, LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp);
        settle(1500);
        assertFalse(LorveRia.requestLocationPermissions(bare));

        freshProcess();
        backend.permission = "always";
        Activity serverBased = collecting(LorveRia.LocationRequestMode.serverBased);
        assertFalse(LorveRia.requestLocationPermissions(serverBased));
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(serverBased).getLastRequestedPermission().requestedPermissions[1]);

        freshProcess();
        Activity activity = collecting(LorveRia.LocationRequestMode.onDemand);
        assertTrue(LorveRia.updatePermission(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }));
        assertTrue(LorveRia.requestLocationPermissions(activity));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(LorveRia.requestLocationPermissions(activity));
        assertFalse(LorveRia.requestLocationPermissions(activity));
    }

    private final Calendar day = Calendar.getInstance();

    /** A fix at the place (home: 0, work: 1, elsewhere: 2), on the given day of the week at the hour. */
    private static Location fix(int place, Calendar when) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85 + place * 0.05);
        location.setLongitude(2.35);
        location.setAccuracy(20);
        location.setTime(when.getTimeInMillis());
        location.setElapsedRealtimeNanos(when.getTimeInMillis() * 1000000L);
        return location;
    }

    private void at(int place, int dayOffset, int hour) throws Exception {
        Calendar when = (Calendar) day.clone();
        when.add(Calendar.DATE, dayOffset);
        when.set(Calendar.HOUR_OF_DAY, hour);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(place, when));
        settle(100);
    }

    @Test
    public void locationsAreCollectedAndUploadedWhileActive() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        collecting(LorveRia.LocationRequestMode.onDemand);
        day.set(2026, Calendar.DECEMBER, 7, 0, 0, 0);
        for (int hour = 8; hour < 18; hour++) {
            at(2, 0, hour);
        }
        settle(500);
        JSONObject sent = backend.geodata.get(0);
        assertEquals(10, sent.getJSONArray("locations").length());
        assertEquals(backend.devices.get(0).getString("deviceId"), sent.getString("deviceId"));
        assertNotNull(sent.getString("gaid"));
        assertTrue(sent.getJSONArray("locations").getJSONObject(0).getBoolean("consentData"));

        LorveRia.deactivate(app);
        assertFalse(LorveRia.isActivated(app));
        for (int hour = 8; hour < 18; hour++) {
            at(2, 1, hour);
        }
        settle(500);
        assertEquals(1, backend.geodata.size());
        LorveRia.activate(app);
        for (int hour = 8; hour < 18; hour++) {
            at(2, 2, hour);
        }
        settle(500);
        assertEquals(2, backend.geodata.size());
    }

    /** The visits that the SDK hands to the app's handler, each time as one payload. */
    private static List<JSONArray> visitsGathered() {
        final List<JSONArray> visits = new ArrayList<JSONArray>();
        LorveRia.setGeoDataHandlers(new LorveRia.GeoDataHandler() {
            public void onLocationsGathered(JSONArray payload) {
            }

            public void onTracesGathered(JSONArray payload) {
            }

            public void onVisitsGathered(JSONArray payload) {
                visits.add(payload);
            }
        });
        return visits;
    }

    @Test
    public void staysBecomeVisitsHomeAndWorkAreFoundAndTheirCallbacksBroadcast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        collecting(LorveRia.LocationRequestMode.onDemand);
        List<JSONArray> visits = visitsGathered();
        final List<String> broadcasts = new ArrayList<String>();
        LorveRia.registerPlaceBroadcastReceiver(app, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("transition") + " " + intent.getStringExtra("type"));
            }
        });
        LorveRia.setEnterHomeCallback(app, null);
        LorveRia.setExitWorkCallback(app, null);

        day.set(2026, Calendar.DECEMBER, 7, 0, 0, 0); // a Monday
        for (int night = 0; night < 2; night++) {
            at(0, night, 19);
            at(0, night, 23);
            at(0, night + 1, 7);
            at(1, night + 1, 9);
            at(1, night + 1, 13);
            at(1, night + 1, 17);
        }
        assertTrue(LorveRia.isHomePlaceAvailable(app));
        assertFalse(LorveRia.isWorkPlaceAvailable(app));
        at(0, 2, 19);
        assertTrue(LorveRia.isWorkPlaceAvailable(app));
        at(0, 2, 22);
        assertTrue(LorveRia.isAtHome(app));
        assertEquals("[ENTER HOME]", broadcasts.toString());
        at(1, 3, 9);
        at(1, 3, 12);
        assertTrue(LorveRia.isAtWork(app));
        at(0, 3, 18);
        assertEquals("[ENTER HOME, EXIT WORK]", broadcasts.toString());

        String types = "";
        for (JSONArray payload : visits) {
            for (int i = 0; i < payload.length(); i++) {
                types += payload.getJSONObject(i).optString("type") + " ";
            }
        }
        assertTrue(types, types.startsWith("home work home"));
    }

    @Test
    public void aVisitTakesItsPlaceFromTheFreshPreciseFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        collecting(LorveRia.LocationRequestMode.onDemand);
        List<JSONArray> visits = visitsGathered();
        // A stay from 12 minutes ago; the fix that answers the visit's precise request is 8 minutes old.
        long now = System.currentTimeMillis();
        for (int minute : new int[] { -12, -9, -8, -1, 0, 1, 2, 3, 4, 5 }) {
            day.setTimeInMillis(now + minute * 60000L);
            Location location = fix(minute < 0 ? 0 : 2, day);
            location.setLatitude(minute == -8 ? 48.8505 : location.getLatitude());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            settle(100);
        }
        settle(500);
        assertEquals(48.8505, visits.get(0).getJSONObject(0).getDouble("latitude"), 0.00001);
    }

    @Test
    public void anErrorAtStartIsKeptAndPostedAtTheNextStart() throws Exception {
        pointAt(null);
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp);
        settle(1000);
        assertEquals(0, backend.devices.size());

        freshProcess();
        pointAt(backend.url());
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp);
        settle(1500);
        JSONObject posted = backend.errors.get(0).getJSONArray("errors").getJSONObject(0);
        assertEquals("Error while starting the sdk", posted.getString("message"));
        assertTrue(posted.getString("detail").contains("com.lorveria.API_URL"));

        freshProcess();
        LorveRia.init(screen(), LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp);
        settle(1500);
        assertEquals(1, backend.errors.size());
    }

    @Test
    public void anotherConsentManagersStringAnswersEachQueryFromItsOwnField() throws Exception {
        java.time.Instant now = java.time.Instant.now();
        String consentString = com.iabtcf.encoder.TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now).cmpId(7)
                .cmpVersion(1).consentScreen(1).consentLanguage("FR").vendorListVersion(9).tcfPolicyVersion(2)
                .addPurposesConsent(1).addPurposesLITransparency(2).addSpecialFeatureOptIns(1).addVendorConsent(755)
                .addVendorLegitimateInterest(756).encode();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", consentString).commit();
        assertTrue(LorveRia.isConsentGivenForIABPurpose(app, 1) && !LorveRia.isConsentGivenForIABPurpose(app, 2));
        assertTrue(LorveRia.isLegitimateInterestGivenForIABPurpose(app, 2) && !LorveRia.isLegitimateInterestGivenForIABPurpose(app, 1));
        assertTrue(LorveRia.isIABSpecialFeatureOptedIn(app, 1) && !LorveRia.isIABSpecialFeatureOptedIn(app, 2));
        assertTrue(LorveRia.isConsentGivenForIABVendor(app, 755) && !LorveRia.isConsentGivenForIABVendor(app, 756));
        assertTrue(LorveRia.isLegitimateInterestGivenForIABVendor(app, 756) && !LorveRia.isLegitimateInterestGivenForIABVendor(app, 755));

        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "not a consent string").commit();
        assertFalse(LorveRia.isConsentGivenForIABPurpose(app, 1));
    }
}
