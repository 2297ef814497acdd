package com.garvofen.common.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.evriza.capptain.CapptainTest;
import com.evriza.capptain.android.sdk.reach.activity.CapptainTextAnnouncementActivity;
import com.garvofen.ralvenia.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    @Before
    public void setUp() throws Exception {
        CapptainTest.freshAgentAndService();
    }

    private static Intent announcement() {
        return new Intent(RuntimeEnvironment.getApplication(), CapptainTextAnnouncementActivity.class)
                .putExtra("id", "a1").putExtra("title", "New!").putExtra("body", "Read this").putExtra("url", "http://news.example/a1");
    }

    @Test
    public void textAnnouncementShowsItselfOpensItsUrlAndReports() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/a1")), browser);

        Activity screen = Robolectric.buildActivity(CapptainTextAnnouncementActivity.class, announcement()).setup().get();
        assertEquals("New!", ((TextView) screen.findViewById(R.id.capptain_title)).getText().toString());
        assertEquals("Read this", ((TextView) screen.findViewById(R.id.capptain_body)).getText().toString());
        screen.findViewById(R.id.capptain_action).performClick();
        assertEquals("http://news.example/a1", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());

        Activity again = Robolectric.buildActivity(CapptainTextAnnouncementActivity.class, announcement()).setup().get();
        again.findViewById(R.id.capptain_exit).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertEquals(Arrays.asList("sendReachFeedback com.garvofen.ralvenia action a1 null",
                "sendReachFeedback com.garvofen.ralvenia exit a1 null"), CapptainTest.received());
    }

    @Test
    public void noScanScreensShowTheirOwnTextAndReportTheChoice() {
        Class<?>[] screens = { NoScan1Week.class, NoScan1Month.class, NoScan1WeekSinceDL.class, NoScan1MonthSinceDL.class };
        int[] titles = { R.string.capptain_notification_no_scans_7_days_title, R.string.capptain_notification_no_scans_30_days_title,
                R.string.capptain_notification_never_scan_7_days_title, R.string.capptain_notification_never_scan_30_days_title };
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(titles[i]), shadowOf(dialog).getTitle().toString());
            dialog.getButton(i % 2 == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
        assertEquals(Arrays.asList(
                "sendEvent no_scan_1_week [event]", "sendEvent notification_no_scans_7_days [event]", "sendReachFeedback com.garvofen.ralvenia action null null",
                "sendEvent no_scan_1_month [event]", "sendEvent notification_no_scans_30_days [event]", "sendReachFeedback com.garvofen.ralvenia exit null null",
                "sendEvent no_scan_1_week_since_dl [event]", "sendEvent notification_never_scan_7_days [event]", "sendReachFeedback com.garvofen.ralvenia action null null",
                "sendEvent no_scan_1_month_since_dl [event]", "sendEvent notification_never_scan_30_days [event]", "sendReachFeedback com.garvofen.ralvenia exit null null"),
                CapptainTest.received());
    }
}
