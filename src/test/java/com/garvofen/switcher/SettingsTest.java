package com.garvofen.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvofen.common.ralvenia.application.AppContext;
import com.ralvenia.sdk.IUserData$Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, profile, usage state and server addresses: their defaults, and kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAndProfileHaveTheirDefaultsAndOutliveARestart() {
        AppContext.getInstance().initialize(context);
        AppSettings settings = AppContext.getInstance().getSettings();
        AppProfile profile = AppContext.getInstance().getProfile();
        assertTrue(settings.isSoundEnabled() && settings.isVibrationEnabled() && settings.isPushNotifEnabled());
        assertFalse(settings.isGeolocationEnabled());
        assertEquals("", settings.getCurrency());
        assertEquals(-1, profile.getAge());
        assertEquals(IUserData$Gender.UNKNOWN, profile.getGender());
        settings.setSoundEnabled(false);
        settings.setGeolocationEnabled(true);
        settings.setCurrency("eur");
        profile.setGender(IUserData$Gender.FEMALE);
        profile.setAge(30);
        profile.setZipCode("75001");

        AppContext.getInstance().initialize(context);
        settings = AppContext.getInstance().getSettings();
        assertFalse(settings.isSoundEnabled());
        assertTrue(settings.isGeolocationEnabled());
        assertEquals("eur", settings.getCurrency());
        assertEquals(IUserData$Gender.FEMALE, AppContext.getInstance().getSdkConfiguration().getGender());
        assertEquals(30, AppContext.getInstance().getSdkConfiguration().getAge());
        assertEquals("75001", AppContext.getInstance().getProfile().getZipCode());
    }

    @Test
    public void usageStateCountsLaunchesAndKeepsTermsAndRating() {
        AppContext.getInstance().initialize(context);
        AppContext.UsageState usage = AppContext.getInstance().getUsageState();
        assertEquals(1, usage.getLaunchCount());
        assertTrue(usage.isFirstRun());
        assertFalse(usage.isTermsAccepted() || usage.hasRated());
        usage.setFirstRun(false);
        usage.markTermsAccepted();
        usage.setRated(true);
        AppContext.getInstance().getScanEvents().on1dScanned();

        AppContext.getInstance().initialize(context);
        usage = AppContext.getInstance().getUsageState();
        assertEquals(2, usage.getLaunchCount());
        assertFalse(usage.isFirstRun());
        assertTrue(usage.isTermsAccepted() && usage.hasRated());
        assertEquals(1, usage.getScanCount(true));
        assertEquals(0, usage.getScanCount(false));
    }

    @Test
    public void serverAddressesAreSettings() {
        AnalyticsLogger.init(context);
        assertEquals(context.getString(com.garvofen.ralvenia.R.string.server_sync_url), AnalyticsLogger.getSyncUrl());
        context.getSharedPreferences(AnalyticsLogger.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("sync_url", "http://127.0.0.1:1/sync").putString("lottery_result_url", "http://127.0.0.1:1/r").commit();
        assertEquals("http://127.0.0.1:1/sync", AnalyticsLogger.getSyncUrl());
        assertEquals("http://127.0.0.1:1/r", AnalyticsLogger.getLotteryResultConfig()[0]);
    }
}
