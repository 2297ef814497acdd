package com.evriza.capptain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.evriza.capptain.android.sdk.CapptainActivityManager;
import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;
import com.evriza.capptain.android.sdk.activity.CapptainActivityGroup;
import com.evriza.capptain.android.sdk.activity.CapptainExpandableListActivity;
import com.evriza.capptain.android.sdk.activity.CapptainLauncherActivity;
import com.evriza.capptain.android.sdk.activity.CapptainListActivity;
import com.evriza.capptain.android.sdk.activity.CapptainMapActivity;
import com.evriza.capptain.android.sdk.activity.CapptainPreferenceActivity;
import com.evriza.capptain.android.sdk.activity.CapptainTabActivity;
import com.evriza.capptain.service.CapptainService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CapptainTest {

    /** A fresh agent (Robolectric keeps statics between tests) and the stand-in service bindable. */
    public static void freshAgentAndService() throws Exception {
        Field instance = CapptainAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CapptainActivityManager.getInstance().clearCurrentActivity();
        CapptainService.RECEIVED.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CapptainService.class),
                Robolectric.buildService(CapptainService.class).create().get().onBind(null));
    }

    /** The calls the service received, each as "method arg arg...". */
    public static List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<String>();
        synchronized (CapptainService.RECEIVED) {
            for (List<Object> call : CapptainService.RECEIVED) {
                StringBuilder text = new StringBuilder();
                for (Object part : call) {
                    text.append(text.length() == 0 ? "" : " ").append(part instanceof Bundle ? new java.util.TreeSet<String>(((Bundle) part).keySet()) : part);
                }
                calls.add(text.toString());
            }
        }
        return calls;
    }

    @Before
    public void setUp() throws Exception {
        freshAgentAndService();
    }

    public static class HomeActivity extends CapptainActivity {
        @Override
        protected Bundle getCapptainActivityExtra() {
            Bundle extra = new Bundle();
            extra.putString("from", "test");
            return extra;
        }
    }

    public static class SecondActivity extends CapptainActivity {
    }

    @Test
    public void activitiesReportStartAndEndInOrder() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        second.pause();
        assertEquals(Arrays.asList("startActivity Home [from]", "endActivity", "startActivity Second null", "endActivity"), received());
    }

    public static class ListScreen extends CapptainListActivity {
    }

    public static class ExpandableListScreen extends CapptainExpandableListActivity {
    }

    public static class TabScreen extends CapptainTabActivity {
    }

    public static class GroupScreen extends CapptainActivityGroup {
    }

    public static class LauncherScreen extends CapptainLauncherActivity {
    }

    public static class PreferenceScreen extends CapptainPreferenceActivity {
    }

    public static class MapScreen extends CapptainMapActivity {
        @Override
        protected boolean isRouteDisplayed() {
            return false;
        }
    }

    @Test
    public void everyBaseActivityReportsItsScreen() {
        List<Class<? extends Activity>> screens = Arrays.asList(ListScreen.class, ExpandableListScreen.class, TabScreen.class,
                GroupScreen.class, LauncherScreen.class, PreferenceScreen.class, MapScreen.class);
        List<String> expected = new ArrayList<String>();
        for (Class<? extends Activity> screen : screens) {
            Robolectric.buildActivity(screen).setup().pause();
            expected.add("startActivity " + screen.getSimpleName() + " null");
            expected.add("endActivity");
        }
        assertEquals(expected, received());
    }

    @Test
    public void callsWaitForTheServiceAndAreFlushedOnceBound() {
        CapptainAgent agent = CapptainAgent.getInstance(RuntimeEnvironment.getApplication());
        Bundle properties = new Bundle();
        properties.putString("event", "on_create");
        agent.sendEvent("screen", properties);
        agent.sendAppInfo(new Bundle());
        agent.sendReachFeedback("app", "action", "token", null);
        final Bundle[] info = new Bundle[1];
        agent.getInfo(result -> info[0] = result);
        // Nothing has reached the service before the bind completes on the main looper.
        assertTrue(CapptainService.RECEIVED.isEmpty());
        assertEquals(Arrays.asList("sendEvent screen [event]", "sendAppInfo []", "sendReachFeedback app action token null", "getInfo"), received());
        assertEquals(4, info[0].getInt("received"));

        agent.setEnabled(false);
        agent.sendEvent("dropped", null);
        assertEquals(4, received().size());
    }

    @Test
    public void uncaughtExceptionsGoToTheService() {
        CapptainAgent.getInstance(RuntimeEnvironment.getApplication()).flushPending();
        received();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals("CrashHandler", handler.getClass().getSimpleName());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException previousHandlerRethrew) {
            // The handler that was there before runs after the report.
        }
        List<Object> crash = CapptainService.RECEIVED.get(CapptainService.RECEIVED.size() - 1);
        assertEquals(Arrays.asList("sendError", "crash"), crash.subList(0, 2));
        Bundle details = (Bundle) crash.get(2);
        assertEquals("java.lang.IllegalStateException", details.getString("class"));
        assertEquals("boom", details.getString("message"));
        assertTrue(details.getString("stacktrace").contains("uncaughtExceptionsGoToTheService"));
    }
}
