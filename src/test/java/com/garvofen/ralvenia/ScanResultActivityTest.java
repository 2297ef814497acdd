package com.garvofen.ralvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;

import java.io.File;
import java.nio.file.Files;

import com.garvofen.ralvenia.db.FreshDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanResultActivityTest {

    @Before
    public void freshDatabase() throws Exception {
        FreshDatabase.reset();
    }


    private static CodeItem store(int type, String content) {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        CodeItem code = new CodeItem();
        code.setType(type);
        code.setFormat("QR");
        code.setContent(content);
        DatabaseManager.getInstance().addCode(code);
        return code;
    }

    private static WebView open(int codeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class).putExtra("codeID", codeId);
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
        return (WebView) result.findViewById(R.id.webview_wt_service);
    }

    @Test
    public void looksUpTheScannedCodeAndKeepsThePageTitle() {
        CodeItem code = store(CodeItem.TYPE.WEBSITES, "http://example.com/a b");
        WebView page = open(code.getCodeId());
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("https://codelookup.example/service", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertEquals("QR", url.getQueryParameter("format"));
        assertEquals("http://example.com/a b", url.getQueryParameter("cont"));
        assertEquals("website", url.getQueryParameter("type"));
        assertEquals("ANDROID", url.getQueryParameter("os"));
        assertEquals("tagreader", url.getQueryParameter("flavor"));
        assertEquals("EUR", url.getQueryParameter("currency"));
        assertTrue(url.getQueryParameter("uuid").matches("[0-9a-f-]{36}"));

        shadowOf(page).getWebViewClient().onPageFinished(page, url.toString());
        assertEquals(page.getTitle(), DatabaseManager.getInstance().getCodeById(code.getCodeId()).getTitle());
    }

    @Test
    public void withNoCodeShowsTheExampleProduct() {
        Uri url = Uri.parse(shadowOf(open(-1)).getLastLoadedUrl());
        assertEquals("EAN", url.getQueryParameter("format"));
        assertEquals("9999999999999", url.getQueryParameter("cont"));
        assertEquals("", url.getQueryParameter("type"));
    }

    @Test
    public void pageLinksGoToTheAppThatTakesThem() throws Exception {
        WebView page = open(store(CodeItem.TYPE.SMS, "SMSTO:+33612:hello").getCodeId());
        ScanResultActivity screen = (ScanResultActivity) page.getContext();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+33612"));
        assertEquals("tel:+33612", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "smsto:+33612");
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:+33612", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/"));
        assertEquals("http://other.example/", shadowOf(page).getLastLoadedUrl());

        String card = "BEGIN:VCARD\nN:Doe;John\nEND:VCARD";
        page = open(store(CodeItem.TYPE.VCARD, card).getCodeId());
        screen = (ScanResultActivity) page.getContext();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, card);
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/x-vcard", contact.getType());
        assertEquals(card, new String(Files.readAllBytes(new File(contact.getData().getPath()).toPath()), "UTF-8"));
    }
}
