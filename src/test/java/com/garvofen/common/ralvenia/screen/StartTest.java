package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.Ralvenia;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from its launcher: the splash, the terms, the consents, the scanner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper (and the splash's background task) for the given time. */
    static void wait(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new start of the process: the app's shared parts are made again by the first screen. */
    static void freshProcess() throws Exception {
        java.lang.reflect.Field initialized = AppContext.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(AppContext.getInstance(), false);
        com.ralvenia.sdk.Sdk.shutdownSdk();
    }

    @Test
    public void theFirstRunGoesThroughTheTermsAndConsentsToTheTutorial() throws Exception {
        freshProcess();
        Ralvenia splash = Robolectric.buildActivity(Ralvenia.class).setup().get();
        wait(500);
        ShadowActivity.IntentForResult terms = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(ScreenCompleteTerms.class.getName(), terms.intent.getComponent().getClassName());
        assertEquals(103, terms.requestCode);

        ScreenCompleteTerms termsScreen = Robolectric.buildActivity(ScreenCompleteTerms.class, terms.intent).setup().get();
        assertEquals("file:///android_asset/complete_terms_conditions_en.html",
                shadowOf(termsScreen.<android.webkit.WebView>findViewById(R.id.screen_complete_terms_conditions_webview)).getLastLoadedUrl());
        termsScreen.findViewById(R.id.screen_complete_terms_accept_button).performClick();
        assertTrue(termsScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(termsScreen).getResultCode());
        shadowOf(splash).receiveResult(terms.intent, Activity.RESULT_OK, shadowOf(termsScreen).getResultIntent());

        AlertDialog gps = (AlertDialog) shadowOf(splash).getDialogById(100);
        assertTrue(gps.isShowing());
        click(gps, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppContext.getInstance().getSettings().isGeolocationEnabled());
        AlertDialog userData = (AlertDialog) shadowOf(splash).getDialogById(101);
        assertTrue(userData.isShowing());
        click(userData, DialogInterface.BUTTON_POSITIVE);
        wait(500);

        Intent scanner = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScreenScanner.class.getName(), scanner.getComponent().getClassName());
        assertEquals(1, scanner.getIntExtra(ScreenScanner.EXTRA_KEY_START_ANIMATION, 0));
        assertTrue(splash.isFinishing());
        assertFalse(AppContext.getInstance().getUsageState().isFirstRun());
        assertTrue(AppContext.getInstance().getUsageState().isTermsAccepted());

        ScreenScanner screen = Robolectric.buildActivity(ScreenScanner.class, scanner).setup().get();
        wait(2000);
        // The app asked about the location: the SDK does not ask again, and it has the answer.
        assertEquals(Arrays.asList(gps, userData), ShadowDialog.getShownDialogs());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("mtag_sdk_settings", 0)
                .getInt("MTAG_SDK_GLOBAL_GEOLOCALIZATION_DATA_ENABLED", -1));
        assertEquals(View.VISIBLE, screen.tutorialLayer.getVisibility());
        screen.tutorialLayer.performClick();
        assertEquals(View.GONE, screen.tutorialLayer.getVisibility());
    }

    @Test
    public void aFirstStartMakesTheFavouritesList() throws Exception {
        freshProcess();
        Robolectric.buildActivity(Ralvenia.class).setup();
        wait(500);
        ScreenMyLists lists = Robolectric.buildActivity(ScreenMyLists.class).setup().get();
        ScannerScreenTest.settle();
        assertTrue(((com.garvofen.common.ralvenia.adapters.ListItem) lists.adapter.getItems().get(0)).isFavourite());
    }

    private Ralvenia launch(int previousLaunches, boolean rated) throws Exception {
        freshProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("usage_state", 0).edit().putBoolean("first_run", false)
                .putBoolean("terms_accepted", true).putInt("launch_count", previousLaunches).putBoolean("rated", rated).commit();
        Ralvenia splash = Robolectric.buildActivity(Ralvenia.class).setup().get();
        wait(600);
        return splash;
    }

    @Test
    public void laterRunsOpenTheScannerAndEveryFifthAsksForARating() throws Exception {
        Ralvenia splash = launch(0, false);
        Intent scanner = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScreenScanner.class.getName(), scanner.getComponent().getClassName());
        assertEquals(2, scanner.getIntExtra(ScreenScanner.EXTRA_KEY_START_ANIMATION, 0));

        splash = launch(4, false);
        click((AlertDialog) shadowOf(splash).getDialogById(104), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ScreenScanner.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppContext.getInstance().getUsageState().hasRated());

        splash = launch(9, false);
        click((AlertDialog) shadowOf(splash).getDialogById(104), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(AppContext.getInstance().getUsageState().hasRated());
        assertEquals(ScreenScanner.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        splash = launch(14, false);
        click((AlertDialog) shadowOf(splash).getDialogById(104), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ScreenScanner.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garvofen.ralvenia", store.getDataString());
        assertTrue(AppContext.getInstance().getUsageState().hasRated());

        splash = launch(19, true);
        assertEquals(null, shadowOf(splash).getDialogById(104));
    }

    @Test
    @Config(qualifiers = "fr")
    public void theTermsAndPrivacyPagesFollowTheLanguageAndMailToUs() throws Exception {
        ScreenCompleteTerms terms = Robolectric.buildActivity(ScreenCompleteTerms.class).setup().get();
        assertEquals("file:///android_asset/complete_terms_conditions_fr.html",
                shadowOf(terms.<WebView>findViewById(R.id.screen_complete_terms_conditions_webview)).getLastLoadedUrl());
        ScreenPrivacyPolicy privacy = Robolectric.buildActivity(ScreenPrivacyPolicy.class).setup().get();
        WebView page = privacy.findViewById(R.id.screen_privacy_policy_webview);
        assertEquals("file:///android_asset/privacy_policy_fr.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:privacy@ralvenia.example?subject=Privacy"));
        Intent mail = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("privacy@ralvenia.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Privacy", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "de")
    public void aLanguageWithoutItsPagesGetsTheEnglishOnes() {
        ScreenPrivacyPolicy privacy = Robolectric.buildActivity(ScreenPrivacyPolicy.class).setup().get();
        assertEquals("file:///android_asset/privacy_policy_en.html",
                shadowOf(privacy.<WebView>findViewById(R.id.screen_privacy_policy_webview)).getLastLoadedUrl());
    }
}
