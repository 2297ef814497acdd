package com.ralvenia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evriza.capptain.CapptainTest;
import com.ralvenia.sdk.LicensedSdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.decoder.DecoderType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NfcAndWebAppTest {

    public static class Reader extends NfcActivity {
        static final List<Tag> READ = new ArrayList<Tag>();

        @Override
        public void onDecodeComplete(Tag tag) {
            READ.add(tag);
        }
    }

    public static class CapptainReader extends NfcCapptainActivity {
        @Override
        public void onDecodeComplete(Tag tag) {
            Reader.READ.add(tag);
        }
    }

    @Before
    public void setUp() throws Exception {
        CapptainTest.freshAgentAndService();
        LicensedSdk.start(RuntimeEnvironment.getApplication(), new com.garvofen.switcher.AppProfile(RuntimeEnvironment.getApplication()));
        Reader.READ.clear();
    }

    private static Activity read(Class<? extends Activity> type, NdefRecord... records) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        if (records.length > 0) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(records) });
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void uriTextAndFallbackRecordsReachTheDecodeCallback() {
        read(Reader.class, NdefRecord.createUri("http://nfc.example/a"));
        read(CapptainReader.class, NdefRecord.createTextRecord("en", "hello tag"));
        read(Reader.class, NdefRecord.createMime("text/uri-list", "geo:48.85,2.35".getBytes(Charset.forName("UTF-8"))));
        assertEquals(3, Reader.READ.size());
        assertEquals("http://nfc.example/a", Reader.READ.get(0).getRawData());
        assertEquals(BarcodeType.BARCODE_TYPE_NFC, Reader.READ.get(0).getBarcodeType());
        assertEquals("hello tag", Reader.READ.get(1).getRawData());
        assertEquals("geo:48.85,2.35", Reader.READ.get(2).getRawData());

        // A tag with nothing readable, or NFC turned off, closes the screen with no result.
        assertTrue(read(Reader.class).isFinishing());
        com.ralvenia.sdk.Sdk.Instance().getDecoder().setDecoderTypes(DecoderType.DECODER_QR.getValue());
        assertTrue(read(CapptainReader.class, NdefRecord.createUri("http://nfc.example/b")).isFinishing());
        assertEquals(3, Reader.READ.size());
    }

    private static WebAppActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class).putExtra(WebAppActivity.EXTRA_PARAM_URL, url);
        return Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
    }

    private static boolean pressBack(WebAppActivity app) {
        return app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void webAppBackKeyFollowsThePagesBackAction() {
        WebAppActivity app = open("http://webapp.example/page?x=1");
        WebView web = app.webView;
        assertEquals("http://webapp.example/page?x=1&wa_ba=wa_close", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://webapp.example/page?wa_ba=wa_close", shadowOf(open("http://webapp.example/page").webView).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        pressBack(app);
        assertTrue(app.isFinishing());

        app = open("http://webapp.example/page?x=1&wa_ba=wa_back");
        web = app.webView;
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/page?x=1&wa_ba=wa_back", null);
        shadowOf(web).pushEntryToHistory("http://webapp.example/first");
        shadowOf(web).pushEntryToHistory("http://webapp.example/second");
        pressBack(app);
        assertEquals("http://webapp.example/first", web.getUrl());

        // A page naming another back parameter loads the back page the SDK builds for it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/next?wa_ba=menu;jsessionid=S1", null);
        pressBack(app);
        assertEquals("http://www.tagservice.example/webapp/back.html;jsessionid=S1?wa_ba=menu", shadowOf(web).getLastLoadedUrl());
        // Links to other apps open them.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+33612");
        assertEquals("tel:+33612", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
