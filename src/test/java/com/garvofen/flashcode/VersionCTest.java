package com.garvofen.flashcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.AdsActivity;
import com.InterneAdActivity;
import com.garvofen.ralvenia.MainActivity;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.garvofen.switcher.AnalyticsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorveria.LorveRiaTest;
import com.lorveria.backend.BackendService;
import com.ralvenia.ads.AdSelectionService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Version "c": its splash (as the host starts it), the ad screen and the internal ad. */
@RunWith(RobolectricTestRunner.class)
public class VersionCTest {

    private AdSelectionService ads;

    @Before
    public void adService() throws Exception {
        ads = new AdSelectionService();
        RuntimeEnvironment.getApplication().getSharedPreferences(AnalyticsLogger.SETTINGS, 0).edit()
                .putString("ad_selection_url", ads.url("/selectionRegieV2.php")).commit();
    }

    @After
    public void stop() throws Exception {
        ads.stop();
        LorveRiaTest.freshProcess();
    }

    @Test
    public void theSplashTurnsCrashReportingOnAsksForConsentThenOpensTheMainScreen() throws Exception {
        LorveRiaTest.freshProcess();
        BackendService backend = new BackendService("ralvenia-app");
        LorveRiaTest.pointAt(backend.url());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        LorveRiaTest.settle(2500);
        LorveRiaTest.press(LorveRiaTest.consentScreen(), "Accept all");
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        backend.stop();
        LorveRiaTest.freshProcess();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LorveRiaTest.settle(2500);
        assertNull(LorveRiaTest.consentScreen());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private AdsActivity adScreen() throws Exception {
        AdsActivity screen = Robolectric.buildActivity(AdsActivity.class).setup().get();
        LorveRiaTest.settle(1500);
        return screen;
    }

    @Test
    public void theAdScreenTriesTheSelectionInOrderAndOpensTheInternalAd() throws Exception {
        ads.regies.add(new String[] { "adMobs" });
        ads.regies.add(new String[] { "Interne", ads.url("/images/sale.png"), "http://shop.example/sale" });
        ads.regies.add(new String[] { "NoAd" });
        AdsActivity screen = adScreen();
        Intent internal = shadowOf(screen).getNextStartedActivity();
        assertEquals(InterneAdActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals(ads.url("/images/sale.png"), internal.getStringExtra("imageUrl"));
        assertEquals("http://shop.example/sale", internal.getStringExtra("url"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRecentAdOrNoNetworkLeadsStraightToTheApp() throws Exception {
        ads.regies.add(new String[] { "Interne", ads.url("/images/sale.png"), "http://shop.example/sale" });
        ads.delayMinutes = 30;
        new RalveniaConfigs(RuntimeEnvironment.getApplication()).setConfig("date_regie_delay",
                new SimpleDateFormat("yyy-MM-dd HH:mm:ss").format(new Date()));
        AdsActivity screen = adScreen();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, ads.requests.size());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen = adScreen();
        assertTrue(screen.isFinishing());
        assertEquals(1, ads.requests.size());
    }

    @Test
    public void theInternalAdShowsItsImageOpensItsLinkAndClosesAfterFiveSeconds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterneAdActivity.class)
                .putExtra("imageUrl", ads.url("/images/sale.png")).putExtra("url", "http://shop.example/sale");
        InterneAdActivity ad = Robolectric.buildActivity(InterneAdActivity.class, intent).setup().get();
        ImageView image = ad.findViewById(R.id.imageViewInterneAd);
        for (int i = 0; i < 40 && image.getDrawable() == null; i++) {
            LorveRiaTest.settle(100);
        }
        assertNotNull(image.getDrawable());
        assertTrue(ads.requests.contains("/images/sale.png"));
        image.performClick();
        Intent opened = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example/sale", opened.getDataString());
        LorveRiaTest.settle(5000);
        assertTrue(ad.isFinishing());
    }
}
