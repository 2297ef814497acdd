package com.garvofen.common.ralvenia.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.switcher.AnalyticsLogger;
import com.ralvenia.account.AccountService;
import com.ralvenia.sdk.IUserData;
import com.ralvenia.sdk.barcode.ContentType;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signing in through the login dialog and synchronising with the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    private AccountService account;
    private Activity activity;
    private SynchronizationEngine engine;
    private final List<String> events = new ArrayList<String>();
    private final List<String> dialogEvents = new ArrayList<String>();

    @Before
    public void accountAndApp() throws Exception {
        account = new AccountService();
        account.addAccount("ana@example.org", "secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplication().getSharedPreferences(AnalyticsLogger.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("login_url", account.url("/login")).putString("email_login_url", account.url("/login?known=1"))
                .putString("sync_url", account.url("/sync")).commit();
        AnalyticsLogger.init(activity);
        AppContext.getInstance().initialize(activity);
        engine = AppContext.getInstance().getSynchronizationEngine();
        engine.addListener(new SynchronizationEngine.ISynchronizationListener() {
            public void onSynchronizationFinished(int type, SynchronizationError error) {
                events.add("finished " + type + " " + error);
            }

            public void onSynchronizationStarted(int type) {
                events.add("started " + type);
            }

            public void onItemSynchronizationFinished(int type, SynchronizationError error) {
                events.add(type + " " + error);
            }

            public void onItemSynchronizationStarted(int type) {
            }

            public void updateProgress(int progress) {
            }
        });
    }

    @After
    public void stop() {
        account.stop();
    }

    private final RalveniaLoginDialog.DialogListener dialogListener = new RalveniaLoginDialog.DialogListener() {
        public void onComplete(Bundle values) {
            dialogEvents.add("signed in " + values.getString("login"));
        }

        public void onRalveniaError(SynchronizationError error) {
            dialogEvents.add("error " + error);
        }

        public void onError(RalveniaException e) {
            dialogEvents.add("failed");
        }

        public void onCancel() {
            dialogEvents.add("cancelled");
        }
    };

    /** GET or POST (with a body) on the stand-in; a redirect answers its Location. */
    public static String call(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        if (connection.getResponseCode() == 302) {
            return connection.getHeaderField("Location");
        }
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** The login page's web view going to the address (the account's answer). */
    public static void answer(RalveniaLoginDialog dialog, String url) {
        shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, url);
    }

    private void waitForSync() throws Exception {
        for (int i = 0; i < 500 && (events.isEmpty() || !events.get(events.size() - 1).startsWith("finished")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static List<String> raws(Cursor rows) {
        List<String> raws = new ArrayList<String>();
        while (rows.moveToNext()) {
            raws.add(rows.getString(rows.getColumnIndex("selected")));
        }
        rows.close();
        return raws;
    }

    @Test
    public void signingInThenSynchronisingBringsTheAccountAndTheDeviceTogether() throws Exception {
        call(account.url("/sync?login=ana%40example.org&scope=history"),
                "[{\"selected\":\"remote-code\",\"product_title\":\"Remote\",\"thumb_url\":\"NOTES\",\"type\":\"8\",\"icon\":\"type_notes\",\"user_edited\":\"false\"}]");
        call(account.url("/sync?login=ana%40example.org&scope=lists"),
                "[{\"list\":\"Gifts\",\"favourite\":false},{\"list\":\"Gifts\",\"favourite\":false,\"selected\":\"book\",\"thumb_url\":\"NOTES\",\"type\":\"8\"}]");
        call(account.url("/sync?login=ana%40example.org&scope=profile"), "[{\"gender\":\"FEMALE\",\"age\":30,\"year_of_birth\":0,\"zip_code\":\"\"}]");
        ApplicationParserCallback data = new ApplicationParserCallback();
        data.saveTagSync(DataLayerTest.tag("local-code", ContentType.TEXT, "Local"), null, UserEditedModifications.DONT_TOUCH, true, null, null);
        data.addGeneratedTag(DataLayerTest.tag("my-code", ContentType.TEXT, "Mine"), 1, 1);
        AppContext.getInstance().getProfile().setZipCode("75001");

        engine.showLoginDialog(activity, dialogListener);
        String signedIn = call(account.url("/login/callback?login=ana%40example.org&password=secret"), null);
        RalveniaLoginDialog dialog = (RalveniaLoginDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, signedIn);
        assertEquals("[signed in ana@example.org]", dialogEvents.toString());
        assertTrue(engine.hasLogin());

        assertTrue(engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_ALL));
        assertFalse(engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_HISTORY));
        waitForSync();
        assertEquals("[started 7, 1 NONE, 2 NONE, 4 NONE, 5 NONE, finished 7 NONE]", events.toString());
        assertTrue(raws(AppContext.getInstance().getDataBaseUtil().getHistoryTable().getItems(null)).contains("remote-code"));
        assertEquals("[book]", raws(AppContext.getInstance().getDataBaseUtil().getListsTable().getItemsByListName("Gifts")).toString());
        assertEquals(IUserData.Gender.FEMALE, AppContext.getInstance().getProfile().getGender());
        assertEquals("75001", AppContext.getInstance().getProfile().getZipCode());
        assertTrue(call(account.url("/sync?login=ana%40example.org&scope=history"), "[]").contains("local-code"));
        assertTrue(call(account.url("/sync?login=ana%40example.org&scope=codes"), "[]").contains("my-code"));
        assertTrue(engine.getLastSyncTime() > 0);

        engine.logout(activity);
        assertFalse(engine.hasLogin());
        assertEquals(-1, engine.getLastSyncTime());
    }

    @Test
    public void wrongPasswordsCancelsAndServerErrorsReachTheListeners() throws Exception {
        engine.showLoginDialogWithEmail(activity, dialogListener);
        RalveniaLoginDialog emailDialog = (RalveniaLoginDialog) ShadowDialog.getLatestDialog();
        String page = shadowOf(emailDialog.webView).getLastLoadedUrl();
        assertEquals(account.url("/login?known=1") + "&email=", page);
        shadowOf(emailDialog.webView).getWebViewClient().shouldOverrideUrlLoading(emailDialog.webView, "ralvenia://cancel");
        assertEquals("[cancelled]", dialogEvents.toString());
        assertFalse(emailDialog.isShowing());
        engine.showLoginDialog(activity, dialogListener);
        RalveniaLoginDialog leftWithBack = (RalveniaLoginDialog) ShadowDialog.getLatestDialog();
        leftWithBack.onBackPressed();
        assertEquals("[cancelled, cancelled]", dialogEvents.toString());
        assertFalse(leftWithBack.isShowing());

        engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_LISTS);
        waitForSync();
        assertEquals("[started 2, 2 UNSPECIFIED_ERROR, finished 2 UNSPECIFIED_ERROR]", events.toString());

        engine.showLoginDialog(activity, dialogListener);
        RalveniaLoginDialog dialog = (RalveniaLoginDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, "ralvenia://login?login=ana%40example.org");
        account.failWith = 500;
        events.clear();
        engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_MY_CODES);
        waitForSync();
        assertEquals("[started 4, 4 UNSPECIFIED_ERROR, finished 4 UNSPECIFIED_ERROR]", events.toString());
    }
}
