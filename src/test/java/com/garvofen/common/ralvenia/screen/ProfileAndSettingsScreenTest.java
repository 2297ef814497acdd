package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.synchronization.RalveniaLoginDialog;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.common.ralvenia.synchronization.SynchronizationTest;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.AppProfile;
import com.garvofen.switcher.AppSettings;
import com.ralvenia.account.AccountService;
import com.ralvenia.sdk.IUserData;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile and the settings, as the scanner's menu opens them; the account is its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsScreenTest {

    private AccountService account;
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void app() throws Exception {
        account = new AccountService();
        account.addAccount("ana@example.org", "secret");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AnalyticsLogger.SETTINGS, Context.MODE_PRIVATE).edit().putString("login_url", account.url("/login"))
                .putString("sync_url", account.url("/sync")).commit();
        AnalyticsLogger.init(app);
        AppContext.getInstance().initialize(app);
        AppContext.getInstance().completeInitialization();
    }

    @After
    public void stop() {
        account.stop();
    }

    private ActivityController<ScreenProfile> profile() {
        return Robolectric.buildActivity(ScreenProfile.class).setup();
    }

    private static void fill(ScreenProfile screen, int gender, int birthYear, String zip) {
        ((Spinner) screen.findViewById(R.id.screen_profile_gender_spinner)).setSelection(gender);
        Spinner years = screen.findViewById(R.id.screen_profile_spinner_year_of_birth);
        for (int i = 0; i < years.getCount(); i++) {
            if (String.valueOf(birthYear).equals(years.getItemAtPosition(i))) {
                years.setSelection(i);
            }
        }
        ((EditText) screen.findViewById(R.id.screen_profile_edittext_zipcode)).setText(zip);
    }

    /** Back, as the user leaves: the animated exit, then the pause of a finishing screen. */
    private static void back(ActivityController<ScreenProfile> controller) throws Exception {
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartTest.wait(1500);
        if (controller.get().isFinishing()) {
            controller.pause();
        }
        StartTest.wait(100);
    }

    @Test
    public void theProfileIsSavedOnLeavingAndADraftKeptWhilePaused() throws Exception {
        ActivityController<ScreenProfile> controller = profile();
        fill(controller.get(), 2, year - 30, "75 001");
        controller.pause();
        controller.resume();
        assertEquals(year - 30, RuntimeEnvironment.getApplication().getSharedPreferences(ScreenProfile.PROFILE_DATA, 0).getInt("age", 0));
        assertEquals(String.valueOf(year - 30),
                ((Spinner) controller.get().findViewById(R.id.screen_profile_spinner_year_of_birth)).getSelectedItem());
        assertEquals(2, ((Spinner) controller.get().findViewById(R.id.screen_profile_gender_spinner)).getSelectedItemPosition());

        back(controller);
        AppProfile saved = AppContext.getInstance().getProfile();
        assertEquals(IUserData.Gender.FEMALE, saved.getGender());
        assertEquals(30, saved.getAge());
        assertEquals(year - 30, saved.getYearOfBirth());
        assertEquals("75001", saved.getZipCode());
        assertTrue(saved.isActivated());
    }

    @Test
    public void anAgeUnderThirteenIsRefusedAndAChangeWithoutAnAgeIsAskedAbout() throws Exception {
        ActivityController<ScreenProfile> controller = profile();
        fill(controller.get(), 1, year - 10, "1000");
        back(controller);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profile_under_13_message), ShadowToast.getTextOfLatestToast());
        assertEquals(IUserData.Gender.UNKNOWN, AppContext.getInstance().getProfile().getGender());
        assertEquals("", AppContext.getInstance().getProfile().getZipCode());

        controller = profile();
        fill(controller.get(), 0, 0, "2000");
        back(controller);
        assertFalse(controller.get().isFinishing());
        AlertDialog ask = (AlertDialog) shadowOf(controller.get()).getDialogById(100);
        assertTrue(ask.isShowing());
        StartTest.click(ask, DialogInterface.BUTTON_POSITIVE);
        controller.pause();
        assertEquals("2000", AppContext.getInstance().getProfile().getZipCode());
        assertEquals(-1, AppContext.getInstance().getProfile().getAge());
    }

    @Test
    public void settingsAreKeptTheAccountSignsInSyncsAndOutAndThePagesOpen() throws Exception {
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        AppSettings kept = AppContext.getInstance().getSettings();
        boolean[] before = { kept.isSoundEnabled(), kept.isVibrationEnabled(), kept.isGeolocationEnabled(), kept.isPushNotifEnabled(),
                kept.isLotteryAllowed() };
        int[] toggles = { R.id.screen_settings_sound_button, R.id.screen_settings_vibrate_button, R.id.screen_settings_gps_button,
                R.id.screen_settings_notif_push_button, R.id.screen_settings_lottery_button };
        for (int toggle : toggles) {
            settings.findViewById(toggle).performClick();
        }
        boolean[] after = { kept.isSoundEnabled(), kept.isVibrationEnabled(), kept.isGeolocationEnabled(), kept.isPushNotifEnabled(),
                kept.isLotteryAllowed() };
        for (int i = 0; i < before.length; i++) {
            assertEquals(!before[i], after[i]);
        }
        SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
        boolean autoSync = engine.isAutoSyncAllowed(settings);
        settings.autoSyncButton.performClick();
        assertEquals(!autoSync, engine.isAutoSyncAllowed(settings));
        ((Spinner) settings.findViewById(R.id.screen_settings_currency_spinner)).setSelection(1);
        StartTest.wait(100);
        assertEquals("eur", kept.getCurrency());
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.screen_settings_copyright_text)).getText().toString());

        assertEquals(settings.getString(R.string.settings_never_synced), settings.lastSyncTextView.getText().toString());
        settings.syncNowButton.performClick();
        RalveniaLoginDialog login = (RalveniaLoginDialog) ShadowDialog.getLatestDialog();
        String signedIn = SynchronizationTest.call(account.url("/login/callback?login=ana%40example.org&password=secret"), null);
        SynchronizationTest.answer(login, signedIn);
        for (int i = 0; i < 100 && engine.getLastSyncTime() <= 0; i++) {
            StartTest.wait(100);
        }
        StartTest.wait(200);
        assertTrue(settings.lastSyncTextView.getText().toString().startsWith("Last synchronisation: "));
        assertEquals(settings.getString(R.string.settings_sign_out), settings.joinRalveniaButton.getText().toString());
        settings.joinRalveniaButton.performClick();
        StartTest.wait(100);
        assertFalse(engine.hasLogin());
        assertEquals(settings.getString(R.string.settings_join), settings.joinRalveniaButton.getText().toString());

        settings.findViewById(R.id.screen_settings_terms_and_conditions_button).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(ScreenCompleteTerms.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra(ScreenCompleteTerms.EXTRA_HIDE_BUTTONS, false));
        settings.findViewById(R.id.screen_settings_privacy_policy_button).performClick();
        assertEquals(ScreenPrivacyPolicy.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twitterSignsInThroughItsAuthorisationPageAndFacebookSignsOut() throws Exception {
        com.ralvenia.oauth.TwitterOAuthService twitter = new com.ralvenia.oauth.TwitterOAuthService("YOUR_TWITTER_CONSUMER_KEY");
        RuntimeEnvironment.getApplication().getSharedPreferences(AnalyticsLogger.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("twitter_oauth_url", twitter.url()).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(com.garvofen.common.ralvenia.ui.utils.ShareUtils.FACEBOOK_TOKEN, "fb-token").commit();
        final java.util.List<String> facebook = new java.util.ArrayList<String>();
        com.garvofen.common.facebook.android.SessionEvents.addLogoutListener(new com.garvofen.common.facebook.android.SessionEvents.LogoutListener() {
            public void onLogoutBegin() {
                facebook.add("begin");
            }

            public void onLogoutFinish() {
                facebook.add("finish");
            }
        });
        ActivityController<ScreenSettings> controller = Robolectric.buildActivity(ScreenSettings.class).setup();
        ScreenSettings settings = controller.get();
        settings.facebookConnectButton.performClick();
        assertEquals("[begin, finish]", facebook.toString());
        assertEquals(settings.getString(R.string.settings_connect_facebook), settings.facebookConnectButton.getText().toString());

        settings.twitterConnectButton.performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        com.garvofen.common.twitter.android.PrepareRequestTokenActivity twitterScreen = Robolectric
                .buildActivity(com.garvofen.common.twitter.android.PrepareRequestTokenActivity.class, signIn).setup().get();
        android.webkit.WebView page = twitterScreen.findViewById(R.id.webView);
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            StartTest.wait(100);
        }
        String authorize = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(twitter.url() + "authorize?oauth_token="));
        String link = SynchronizationTest.call(authorize, null).replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertTrue(twitterScreen.isFinishing());
        for (int i = 0; i < 50 && !com.garvofen.common.ralvenia.ui.utils.ShareUtils.isTwitterConnected(); i++) {
            StartTest.wait(100);
        }
        assertTrue(com.garvofen.common.ralvenia.ui.utils.ShareUtils.isTwitterConnected());
        assertEquals(1, twitter.accessTokens.size());
        controller.pause().stop().restart().resume();
        assertEquals(settings.getString(R.string.settings_disconnect_twitter), settings.twitterConnectButton.getText().toString());
        twitter.stop();
    }
}
