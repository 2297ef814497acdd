package com.garvofen.common.ralvenia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.DataLayerTest;
import com.garvofen.ralvenia.R;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.tagservice.TagService;
import com.ralvenia.webapp.WebAppService;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web app screen, as the lottery dialog's "to the results" opens it, and its page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebAppScreenTest {

    private final ApplicationParserCallback data = new ApplicationParserCallback();
    private TagService service;
    private WebAppService web;
    private ScreenWebApp page;
    private ScreenWebApp.WebappApiInterface bridge;

    @Before
    public void webApp() throws Exception {
        service = ScannerScreenTest.licensedSdk(new HashMap<String, TagService.Code>());
        web = ScannerScreenTest.webApp();
        data.addMyListSync("Shop", null);
        page = Robolectric.buildActivity(ScreenWebApp.class, new Intent(RuntimeEnvironment.getApplication(), ScreenWebApp.class)
                .putExtra(ScreenWebApp.EXTRA_PARAM_URL, web.url("/"))).setup().get();
        bridge = (ScreenWebApp.WebappApiInterface) shadowOf(page.webView).getJavascriptInterface("WebappFunctions");
    }

    @After
    public void stop() {
        web.stop();
        service.stop();
    }

    private String lastCall() throws Exception {
        StartTest.wait(300);
        ScannerScreenTest.settle();
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private static JSONArray lists(String call, String function) throws Exception {
        assertTrue(call, call.startsWith("javascript:" + function + "("));
        return new JSONArray(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    @Test
    public void thePageReadsCreatesAndFillsListsOpensCodesAndCloses() throws Exception {
        assertEquals(web.url("/"), shadowOf(page.webView).getLastLoadedUrl());
        bridge.addToList("Shop");
        String updated = lastCall();
        assertTrue(updated, updated.startsWith("javascript:onListUpdated({\"name\":\"Shop\""));
        assertTrue(updated.contains("\"count\":1"));
        Cursor entries = AppContext.getInstance().getDataBaseUtil().getListsTable().getItemsByListName("Shop");
        entries.moveToFirst();
        assertEquals(web.url("/"), entries.getString(entries.getColumnIndex("selected")));
        entries.close();

        bridge.getLists();
        JSONArray loaded = lists(lastCall(), "onListsLoaded");
        assertEquals(2, loaded.length());
        assertEquals(1, loaded.getJSONObject(0).getInt("isFavorite"));
        assertEquals("Shop", loaded.getJSONObject(1).getString("name"));

        bridge.createList();
        Dialog name = shadowOf(page).getDialogById(100);
        ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText("Games");
        name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
        assertEquals("Games", lists(lastCall(), "onListsUpdated").getJSONObject(2).getString("name"));

        bridge.scan("http://shop.example/offer");
        assertEquals("http://shop.example/offer", lastCall());
        bridge.scan("just words");
        lastCall();
        AlertDialog text = (AlertDialog) shadowOf(page).getDialogById(104);
        assertTrue(text.isShowing());
        assertEquals("just words", shadowOf(text).getMessage().toString());

        // The shop's page, opened from the scanned code, is not the web app's: the bridge refuses it.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, "http://shop.example/offer", null);
        bridge.closeWebapp();
        lastCall();
        assertFalse(page.isFinishing());
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, web.url("/"), null);
        bridge.closeWebapp();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTakenNameAFullListAndAThirtyFirstListAreRefused() throws Exception {
        bridge.getLists();
        lastCall();
        bridge.createList();
        Dialog name = shadowOf(page).getDialogById(100);
        ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText("Shop");
        name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
        assertTrue(shadowOf(page).getDialogById(101).isShowing());

        for (int i = 0; i < 30; i++) {
            data.insertTagIntoList("Shop", false, DataLayerTest.tag("code " + i, ContentType.TEXT, ""), i, i);
        }
        for (int i = 0; i < 28; i++) {
            data.addMyListSync("List " + i, null);
        }
        bridge.onListsUpdated();
        lastCall();
        bridge.addToList("Shop");
        lastCall();
        assertTrue(shadowOf(page).getDialogById(102).isShowing());
        bridge.createList();
        name = shadowOf(page).getDialogById(100);
        ((EditText) name.findViewById(R.id.dialog_simple_edit_editor)).setText("One more");
        name.findViewById(R.id.dialog_simple_edit_button_leftmost).performClick();
        assertTrue(shadowOf(page).getDialogById(103).isShowing());
    }
}
